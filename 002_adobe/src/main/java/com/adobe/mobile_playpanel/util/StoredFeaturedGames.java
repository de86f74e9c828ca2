/*
 * Keeps one shared store for featured games, backed by SQLhelper and opened on first use.
 * updateFeaturedGamesDB is the main path: under the database lock it resets positions, saves or
 * repositions each game at its list index, deletes unused rows and marks success, then unlocks. It
 * then broadcasts a widget update and splits games lacking screenshots across three background
 * tasks; each task asks ImageLoader for the images and broadcasts again when it is done.
 */
package com.adobe.mobile_playpanel.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.adobe.app.AppManager;
import com.adobe.core.entity.FeaturedGamesInfo;
import com.adobe.core.model.Game;
import com.adobe.mobile_playpanel.appwidget.FeaturedGamesWidgetProvider;

import java.util.ArrayList;
import java.util.List;

public class StoredFeaturedGames {

	public static int UNUSED_POSITION = -1;
	/**
	 * saveOrUpdateGame treats this value from featuredGamePositionInDB as "not stored". Both
	 * values are public and non-final.
	 */
	public static int INVALID_POSITION = -2;

	static StoredFeaturedGames storedFeaturedGames = null;
	SQLhelper sqlHelper;

	/**
	 * Not synchronized; the context is used only by the first call, which creates the instance.
	 */
	public static StoredFeaturedGames getInstance(Context mcontext) {

		if (storedFeaturedGames == null) {
			storedFeaturedGames = new StoredFeaturedGames(mcontext);
		}
		return storedFeaturedGames;
	}

	private StoredFeaturedGames(Context mcontext) {
		sqlHelper = SQLhelper.getInstance(mcontext);
		// opens Database connection
		try {
			// A failed open is ignored, and the instance is still created and cached.
			sqlHelper.openDatabase();
		} catch (Exception e) {
		}
	}

	public List<FeaturedGamesInfo> getFeaturedGames() {
		return sqlHelper.getFeaturedGames();
	}

	public void saveGame(FeaturedGamesInfo gameInfo) {
		// save only valid gameInfo
		if (gameInfo != null && gameInfo.getGame() != null && gameInfo.getGame().getGame() != null) {
			sqlHelper.InsertFeaturedGame(gameInfo);
		}

	}

	public void saveOrUpdateGame(FeaturedGamesInfo gameInfo) {
		if (gameInfo != null) {
			final String gameId = gameInfo.getGameId();

			// Stored at 3 with new position 3 means nothing is written; stored at 5 means the
			// position is updated; not stored means the row is inserted.
			int pos = sqlHelper.featuredGamePositionInDB(gameId);
			if (pos == INVALID_POSITION) {
				saveGame(gameInfo);
			} else if (pos != gameInfo.getPosition()) {
				// update position in DB
				sqlHelper.updateFeaturedGameInfo(gameInfo);
			}
		}
	}

	public void updateFeaturedGamesDB(Context context, List<Game> featuredGameList) {

		// The finally block releases the lock even if a step throws. In that case success is not
		// marked and the exception propagates, so the widget broadcast and the screenshot fetch
		// are skipped.
		sqlHelper.lockDB(); // lock DB before resetting the positions and updating the DB.
		try {
		sqlHelper.resetFeaturedGameInfoPositions();
		// add all the new games while updating their position
		for (int i = 0; i < featuredGameList.size(); i++) {
			Game game = featuredGameList.get(i);

			final FeaturedGamesInfo gameInfo = new FeaturedGamesInfo();
			gameInfo.setPosition(i);
			gameInfo.setGame(game);
			// Each game must carry a nested game object, or getId throws here. The position is the
			// list index, so the third game gets 2.
			gameInfo.setGameId(game.getGame().getId());
			saveOrUpdateGame(gameInfo);
		}
		// delete games from DB that are not in the current list
		sqlHelper.deleteAllUnusedGames();
		sqlHelper.dbOperationSuccessful(); // call this before unlocking DB
		} finally {
			sqlHelper.unlockDB();
		}
		// update Widget
		Intent intent = new Intent(context, FeaturedGamesWidgetProvider.class);
		intent.setAction(FeaturedGamesWidgetProvider.UPDATE_LIST);
		context.sendBroadcast(intent);
		// fetch pending images
		fetchFeaturedGamesScreenshot();
	}

	public void fetchFeaturedGamesScreenshot() {
		List<FeaturedGamesInfo> gameList = sqlHelper.getFeaturedGamesWithoutScreenShot();

		if (gameList == null || gameList.isEmpty()) {
			return;
		}

		// split the games round-robin into three lists
		List<FeaturedGamesInfo> list1 = new ArrayList<FeaturedGamesInfo>();
		List<FeaturedGamesInfo> list2 = new ArrayList<FeaturedGamesInfo>();
		List<FeaturedGamesInfo> list3 = new ArrayList<FeaturedGamesInfo>();

		int i = 0;
		for (FeaturedGamesInfo fge : gameList) {
			// Games are dealt in turn: with 7 games, indexes 0, 3 and 6 go to list1, 1 and 4 to
			// list2, and 2 and 5 to list3. With fewer than three games, some lists stay empty but
			// still get a task.
			switch (i % 3) {
			case 0:
				list1.add(fge);
				break;
			case 1:
				list2.add(fge);
				break;
			case 2:
				list3.add(fge);
				break;
			}
			i++;
		}

		// Any exception while getting the application context or starting the tasks is ignored.
		try {
			Context context = AppManager.getInstance().getApplicationContext();
			AsyncTaskHelper.execute(new FetchFeaturedGamesScreenshot(context, list1));
			AsyncTaskHelper.execute(new FetchFeaturedGamesScreenshot(context, list2));
			AsyncTaskHelper.execute(new FetchFeaturedGamesScreenshot(context, list3));
		} catch (Exception e) {
			// do nothing.
		}
	}

	// Fetches featured games screenshots in the background.
	private class FetchFeaturedGamesScreenshot extends AsyncTask<Void, FeaturedGamesInfo, Void> {

		Context mContext;
		List<FeaturedGamesInfo> mFeaturedGamesList;

		public FetchFeaturedGamesScreenshot(Context context, List<FeaturedGamesInfo> featuredGamesList) {
			this.mContext = context;
			this.mFeaturedGamesList = featuredGamesList;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (mFeaturedGamesList != null) {
				try {
					// Waits 2 seconds before the first game, then 250 ms between games.
					// publishProgress hands each game to onProgressUpdate, which runs on the UI
					// thread.
					Thread.sleep(2000);
				} catch (Exception e) {
					// do nothing
				}

				for (FeaturedGamesInfo fge : mFeaturedGamesList) {
					try {
						publishProgress(fge);
						Thread.sleep(250);
					} catch (Exception e) {
						// do nothing
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(FeaturedGamesInfo... fgi) {
			try {
				// Uses the enclosing store's sqlHelper, which this inner class can reach because
				// it is not static.
				ImageLoader.getInstance(mContext).fetchGameImage(fgi[0], sqlHelper);
			} catch (Exception e) {
				// do nothing
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// update widget when the task is done
			Intent intent = new Intent(mContext, FeaturedGamesWidgetProvider.class);
			intent.setAction(FeaturedGamesWidgetProvider.UPDATE_LIST);
			mContext.sendBroadcast(intent);
		}
	}

	public void saveGame(FeaturedGamesInfo[] gameInfos) {
		// A null array throws NullPointerException; null elements are skipped.
		for (FeaturedGamesInfo gameInfo : gameInfos) {
			if (gameInfo != null) {
				saveGame(gameInfo);
			}
		}
	}

	public void removeGameByID(String gameID) {

		sqlHelper.removeFeaturedGameByID(gameID);
	}

	/**
	 * Unlike the array saveGame, a null array is tolerated here.
	 */
	public void removeGameByGameInfo(FeaturedGamesInfo[] gameInfos) {
		if (gameInfos != null) {
			for (FeaturedGamesInfo gameInfo : gameInfos) {
				if (gameInfo != null) {
					removeGameByID(gameInfo.getGameId());
				}
			}
		}
	}

	public Game getGameForPackage(String packageName) {
		return sqlHelper.getGameForPackage(packageName);
	}

	public byte[] getImageByteArray(String gameId) {
		return sqlHelper.getImageByteArray(gameId);
	}

	public void closeDatabase() {
		try {
			// Errors on close are ignored, and the cached instance is not cleared, so getInstance
			// keeps returning this object.
			sqlHelper.closeDatabase();
		} catch (Exception e) {
		}
	}
}
