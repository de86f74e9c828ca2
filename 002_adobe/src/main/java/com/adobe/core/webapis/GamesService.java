package com.adobe.core.webapis;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.adobe.app.AppEnvironment;
import com.adobe.app.AppManager;
import com.adobe.core.entity.ApkInfo;
import com.adobe.core.entity.CommentItem;
import com.adobe.core.entity.FeaturedGamesInfo;
import com.adobe.core.entity.GameFeedItem;
import com.adobe.core.entity.GameStatus;
import com.adobe.core.exception.ConnectionException;
import com.adobe.core.model.Game;
import com.adobe.core.webapis.adapter.GameRatingAdapter;
import com.adobe.core.webapis.adapter.GameStatusAdapter;
import com.adobe.core.webapis.adapter.SearchResultsAdapter;
import com.adobe.core.webapis.adapter.TrendingGamesAdapter;
import com.adobe.core.webapis.adapter.UserGamesAdapter;
import com.adobe.mobile_playpanel.PollBroadcastReceiver;
import com.adobe.mobile_playpanel.adclients.AdobeAds;
import com.adobe.mobile_playpanel.adclients.AppLiftAds;
import com.adobe.mobile_playpanel.adclients.BaseAdClient;
import com.adobe.mobile_playpanel.adclients.InMobiAds;
import com.adobe.mobile_playpanel.util.DateTime;
import com.adobe.mobile_playpanel.util.GameStatuUti;
import com.adobe.mobile_playpanel.util.PanelLog;
import com.adobe.mobile_playpanel.util.SQLhelper;
import com.adobe.mobile_playpanel.util.ThreadPool;
import com.adobe.mobile_playpanel.util.VersionUtl;

import java.net.HttpURLConnection;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static service class for the games web APIs.
 */
public class GamesService
{
	private static final String TAG = "GamesService";
	private static boolean sArePopularGamesAllowed = true; // BY DEFAULT, set it to true.
	public static final String GAME_TYPE_BOOKMARKED = "b";
	public static final String GAME_TYPE_FEATURED = "f";
	public static final String GAME_TYPE_POPULAR  = "h";
	public static final String FIRST_FEATURED_GAME_FROM_SERVER = "FirstFeaturedGameFromServerPreference";
	public static final int FEATURED_GAME_ADOBE = 0;
	public static final int FEATURED_GAME_THIRD_PARTY = 1;
	/**
	 *For fetching Trending and Popular Games, we're using 3 parallel tasks and this is the number of parallel tasks that we need to create.   
	 */
	private static final int PARALLEL_TASKS_COUNT = 3;
	
	/**Gets the game rating(s)
	 * HTTP GET request
	 * 
	 * @param gameid 
	 * @return user game rating as float
	 * @throws ConnectionException
	 */
	public static float getGameRating(String gameid) throws ConnectionException
	{
		// Stays 0.0 when the response cannot be parsed, so a parse failure looks like a zero
		// rating. Network failures are rethrown instead.
		float userRating = 0.0f;		
		try 
		{
			URIParams uriParams = new URIParams();			
			uriParams.add("gameid", gameid == null ? "" : gameid);	
			URI u = Utils.buildURI("user/getGameRating/", uriParams);
			String result = Utils.getResponseContent(u);
			GameRatingAdapter response = Utils.createFromJson(result, GameRatingAdapter.class);
			userRating = response.getUserRating();			
		} 
		catch (ConnectionException e)
		{
			throw e;
		}
		catch (Exception e) 
		{
			PanelLog.printStackTrace(e);			
		}

		return userRating;
	}
	
	/**Sets the game rating
	 * HTTP POST request
	 * 
	 * @param gameid 
	 * @param rating
	 * @return true - If rating was successful else false
	 * @throws ConnectionException
	 */
	public static boolean setGameRating(String gameid, String rating) throws ConnectionException
	{
		boolean result = false;		
		try 
		{
			URIParams uriParams = new URIParams();			
			uriParams.add("gameid", gameid);	
			// The rating is parsed as a float and rounded to the nearest whole number: "3.6" is
			// sent as 4 and "2.5" as 3. A null or non-numeric rating throws here, so no request is
			// sent and false is returned.
			uriParams.add("rating", String.valueOf(Math.round(Float.parseFloat(rating))));			
			URI u = Utils.buildURI("user/setGameRating/", null);
			int status = Utils.postResponseStatus(u, uriParams);
			// Only HTTP 200 counts as success; any other status returns false without an
			// exception.
			if (HttpURLConnection.HTTP_OK == status)
				result = true;
		} 
		catch (ConnectionException e)
		{
			throw e;
		}
		catch (Exception e) 
		{
			PanelLog.printStackTrace(e);			
		}			
		return result;		
	}
	
	/**This method is used to get the user's games.
	 * It checks for the game type; and gets the game accordingly.
	 * @param gameType Refers to the type of game that we need to invoke. 
	 * @return list of games, or null on error
	 * @throws ConnectionException
	 */
	private static List<Game> invokeUserGetGamesAPI(String gameType) throws ConnectionException
	{
		// Stays null when the request succeeds but parsing fails; callers must tell null apart
		// from an empty list.
		List<Game> userAddedList = null;		
		try 
		{
			URIParams uriParams = new URIParams();			
			uriParams.add("fields", gameType == null ? "" : gameType);	
			uriParams.add("locale", AppEnvironment.getDeviceLocale());			
			uriParams.add("genre", "all");
			uriParams.add("platform", "android");
			URI u = Utils.buildURI("user/getGames/", uriParams);
			String response = Utils.getResponseContent(u);
			UserGamesAdapter userGamesAdapter = Utils.createFromJson(response, UserGamesAdapter.class);
			userAddedList = userGamesAdapter.getUsergames();			
		} 
		catch (ConnectionException e)
		{
			throw e;
		}
		catch (Exception e) 
		{
			PanelLog.e(TAG, e.toString());
			PanelLog.printStackTrace(e);			
		}
		return userAddedList;
	}
	
	/**This method is used to get the adobe trending and popular games.
	 * This method will get the games from server and then filter the games to remove the duplicates.
	 * it will send the response to the caller UI and the view will then show these games. 
	 * @return List of Games (trending and popular)
	 * @throws ConnectionException 
	 */
	public static List<Game> getTrendingAndPopularGames() throws ConnectionException, InterruptedException
	{
		PanelLog.Debug("GameService", "getTrendingAndPGames");
		// The latch count must match the three tasks submitted below; each task counts down once
		// after its work, and await() blocks until all three have done so.
		final CountDownLatch doneSignal = new CountDownLatch(PARALLEL_TASKS_COUNT);
		//update the shared preference for allowing popular games
		ThreadPool.submitTask(new ShouldShowPopularGamesTask(doneSignal));
		
		//Submit the TrendingGames task
		List<Game> trendingGamesList = new ArrayList<Game>();
		ThreadPool.submitTask(new TrendingGamesRunnableTask(doneSignal, trendingGamesList));
		
		//Submit the AdobePopularGamesTask
		List<Game> popularGamesList = new ArrayList<Game>();
		ThreadPool.submitTask(new AdobeGetPopularGameTask(doneSignal, popularGamesList));
		
		//Wait for all tasks to be finished
		doneSignal.await();
		
		// Taken before the popular games are appended, so it marks where the trending part ends.
		// The worker threads filled both lists before counting down, and await() makes their
		// writes visible here.
		final int trendingGameCount = trendingGamesList.size();
		//add popular games to our list
		trendingGamesList.addAll(popularGamesList);
		
		removeDuplicatesAndMingleGames(trendingGamesList, trendingGameCount);
		//Remove all incompatible games from the list
		removeIncompatibleGames(trendingGamesList);
		return trendingGamesList;
	}
	
	/** This method will calls Adobe getFeatureApps service and
	 * creates third party and Adobe featured games list.
	 * then adds the appropriate list  to the customcomp appManager
	 */
	public static boolean getFeaturedGames() throws InterruptedException
	{
		boolean result = true;
		List<Game> partnerFeaturedGameList = new ArrayList<Game>();
		List<Game> adobeFeaturedGameList = new ArrayList<Game>();
		
		getFeaturedGamesInternal(partnerFeaturedGameList, adobeFeaturedGameList);
		
		//Remove all incompatible games from partnerGamesList and adobeFeaturedGames list
		removeIncompatibleGames(partnerFeaturedGameList);
		removeIncompatibleGames(adobeFeaturedGameList);
		//Remove duplicate games 
		removeDuplicateAds(partnerFeaturedGameList, adobeFeaturedGameList);	
		AppManager.getInstance().setGameList(adobeFeaturedGameList, partnerFeaturedGameList);
		
		if(partnerFeaturedGameList != null && adobeFeaturedGameList != null && (partnerFeaturedGameList.size() + adobeFeaturedGameList.size()) > 0){
			AppManager.setLastUpdateTime("FeaturedGamesUpdateTime");
		}
		else {			
			// Nothing usable came from the server, so the last stored featured games are shown.
			// They are added as stored, without the compatibility and duplicate filtering above.
			// false means the store was empty too, or reading it failed.
			Context context = AppManager.getInstance();
			List<FeaturedGamesInfo> adobeFeaturedGamesInfo = SQLhelper.getInstance(context).getAdobeFeaturedGames();
			List<FeaturedGamesInfo> thirdPartyFeaturedGamesInfo = SQLhelper.getInstance(context).getThirdPartyFeaturedGames();
			int featuredAppsCount = adobeFeaturedGamesInfo.size() + thirdPartyFeaturedGamesInfo.size();
			try{
				if(featuredAppsCount > 0) {
					//adobe featured games
					for(FeaturedGamesInfo currentFeaturedGame : adobeFeaturedGamesInfo){
						adobeFeaturedGameList.add(currentFeaturedGame.getGame());
					}
					//Partner featured games
					for(FeaturedGamesInfo currentFeaturedGame : thirdPartyFeaturedGamesInfo){
						partnerFeaturedGameList.add(currentFeaturedGame.getGame());				
					}	
					AppManager.getInstance().setGameList(adobeFeaturedGameList, partnerFeaturedGameList);	
				}
				else {
					result = false;
				}
			} catch (Exception e) {
				result = false;
			};			
		}
		
		return result;
		
	}
	
	/** This method will merge the popular games into the trending games list.
	 * It will remove any duplicates that might be present in the two tasks and then merge these.
	 * @param gamesList List of games
	 * @param trendingGameCount The number of games in the list which are actually trending games
	 */
	private static void removeDuplicatesAndMingleGames(final List<Game> gamesList, int trendingGameCount)
	{
		int totalGameCount = gamesList.size();
		// The dedupe and the interleaving only run when there is at least one trending game and at
		// least one popular game; otherwise the list is returned exactly as fetched, duplicates
		// included.
		if(trendingGameCount > 0 && trendingGameCount < totalGameCount)
		{
			//loop through all possible popular games.
			for(int i = trendingGameCount; i < totalGameCount; i++)
			{
				Game currentGameObj = gamesList.get(i);
				GameFeedItem currentGame = currentGameObj.getGame();
				//loop up previous till trendingGames.
				for(int j = i - 1; j >= 0; j--)
				{
					Game secondGameObj = gamesList.get(j);
					GameFeedItem secondGameFeedItem = secondGameObj.getGame();
					if(currentGame.getPackageName() != null && secondGameFeedItem.getPackageName() != null && 
							currentGame.getPackageName().equalsIgnoreCase(secondGameFeedItem.getPackageName()))
					{
						//its a duplicate, remove the game at position j
						gamesList.remove(j);
						// Removing index j shifts the current entry down by one, so i and the total
						// are reduced, and the boundary too when j was a trending game, before the
						// loop's i++ moves to the next unvisited entry.
						--i;
						--totalGameCount;
						if(j < trendingGameCount)
							--trendingGameCount; //since the number of trending games have now reduced.
						break; //for loop
					}
				}
			}
			//at this point, we've removed all rows with duplicate entries;
			//now lets shuffle rows to mingle trending and popular games.
			int currentIndexTrending = 1;
			int currentIndexPopular  = trendingGameCount;
			if(trendingGameCount > 0)
			{
				// Moves each popular game to the slot right after a trending game. With T0 T1 T2
				// P0 P1 P2 the list becomes T0 P0 T1 T2 P1 P2, then T0 P0 T1 P1 T2 P2; the third
				// move takes index 5 to index 5. The insert index is never above the removal
				// index, so removing first does not shift the target slot. Popular games beyond
				// the trending count stay at the end.
				while(currentIndexTrending < (2 * trendingGameCount) && currentIndexPopular < totalGameCount)
				{
					Game currentGame = null;
					currentGame = gamesList.remove(currentIndexPopular);
					gamesList.add(currentIndexTrending, currentGame);
					currentIndexTrending += 2;
					++currentIndexPopular;
				}
			}			
		}
	}
	/**Removes duplicate ads if it is already present in adobeFeaturedAppList 
	 * @ param partnerFeaturedGameList, adobeFeaturedGameList
	 */ 
	
	private static void removeDuplicateAds(List<Game> partnerFeaturedGameList, List<Game> adobeFeaturedGameList) 
	{
		try 
		{
			// For each partner ad, removes at most the first Adobe entry with the same package
			// name, ignoring case, so the partner copy wins. Any exception ends the pass, and
			// entries already removed stay removed.
			for (Game appItem : partnerFeaturedGameList) 
			{
				String partnerAppPackageName = appItem.getGame().getPackageName();
				Iterator<Game> itrAdobeApps = adobeFeaturedGameList.iterator();
				Game currentAdobeApp;

				while (itrAdobeApps.hasNext()) 
				{
					currentAdobeApp = itrAdobeApps.next();
					if (currentAdobeApp.getGame().getPackageName().equalsIgnoreCase(partnerAppPackageName)) 
					{
						itrAdobeApps.remove();
						break;
					}
				}
			}
		} 
		catch (Exception e) 
		{
			
		}
	}
	
	/**
	 * This is used to Get the Trending Games
	 * 
	 * @param dateTimeStamp 
	 * @return trending games as List<Game>
	 * @throws ConnectionException
	 */
	public static List<Game> getTrendingGames(Date dateTimeStamp) throws ConnectionException
	{	
		PanelLog.Debug("GameService", "getTrendingGames");
		List<Game> trendinggames = null;
		
		try
		{
			// A new formatter is made on every call because this runs on pool threads and
			// SimpleDateFormat instances must not be shared between threads. A null timestamp
			// throws inside the try and yields null.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			PanelLog.Debug(TAG, "timestamp:" + formatter.format(dateTimeStamp));
			
			URIParams uriParams = new URIParams();
			uriParams.add("timestamp", formatter.format(dateTimeStamp));
			uriParams.add("locale", AppEnvironment.getDeviceLocale());			
			uriParams.add("genre", "all");
			uriParams.add("platform", "android");
			URI u = Utils.buildURI("user/getTrendingGames/", uriParams);
			String result = Utils.getResponseContent(u);
			TrendingGamesAdapter response = Utils.createFromJson(result, TrendingGamesAdapter.class);
			trendinggames = response.getTrendinggames();
			// Returns null on any non-network failure. TrendingGamesRunnableTask then fails on
			// addAll(null), logs it and leaves its list empty.
			removeIncompatibleGames(trendinggames);
		}
		catch (ConnectionException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			PanelLog.printStackTrace(e);
			trendinggames = null;
		}
		return trendinggames;
	}
	
	/**This method is used to get the bookmarked game from the server.
	 * It will fetch the bookmarked game list from the server, and then send the list back to the UI
	 */
	public static List<Game> getBookmarkedGames() throws ConnectionException
	{
		return invokeUserGetGamesAPI(GAME_TYPE_BOOKMARKED);
	}
	
	/**This method is used to get the user added gamelist
	 * This will fetch the user added gamelist from the server and send the list with the user added games back to the UI 
	 * @param authToken
	 * @param userid
	 */
	public static List<Game> getUserAdded(String authToken, String userid)
	{
		return null;
	}
	
	/**This will get all the game reviews for the game.
	 * This will get the reviews of the game and return the list to the UI.
	 * @param authToken
	 * @param gameid
	 */
	public static List<CommentItem> getGameReview(String authToken, String gameid)
	{
		return null;
	}
	
	/**Add the bookmarked game for the user.
	 * This will call the web service for adding the particular game as bookmarked game for the user. 
	 * @param gameid 
	 * @return true - If successfully added a bookmarked game else false
	 * @throws ConnectionException
	 */
	public static boolean setBookmarkedGame(String gameid) throws ConnectionException
	{
		boolean result = false;		
		try 
		{
			URIParams uriParams = new URIParams();			
			uriParams.add("gameid", gameid);	
			URI u = Utils.buildURI("comments/add/", null);
			int status = Utils.postResponseStatus(u, uriParams);
			if (HttpURLConnection.HTTP_OK == status)
				result = true;
		} 
		catch (ConnectionException e)
		{
			throw e;
		}
		catch (Exception e) 
		{
			PanelLog.printStackTrace(e);			
		}		
		return result;		
	}
	
	/**This method is used to delete the bookmarked game for the user.
	 * It sends the request to delete the game as bookmarked 
	 * @param authToken
	 * @param gameid
	 */
	public static void deleteBookmarkedGame(String authToken, String gameid)
	{
		//TODO: call the connexions api to delete the bookmarked game
	}
	/**This method is used to get the GameStatus for a particular gameID
	 * 
	 * @param gameID
	 * @return GameStatus for the game
	 * @throws ConnectionException
	 */
	public static GameStatus getStatus(String gameID) throws ConnectionException
	{
		GameStatus status = null;
		try
		{
			URIParams uriParams = new URIParams();			
			uriParams.add("gameid", gameID);
			URI u = Utils.buildURI("games/getStats/", uriParams);
			String result = Utils.getResponseContent(u);
			GameStatusAdapter response = Utils.createFromJson(result, GameStatusAdapter.class);
			status = response.getGameStats();			
		}
		catch (ConnectionException e)
		{
			throw e;
		}		
		catch(Exception e)
		{
			PanelLog.e("GameService", "Error in get Status");
		}
		return status;
	}
	public static boolean setGamePlayedFromPlaypanel(String gameid) throws ConnectionException
	{
		boolean result = false;
		// Nothing is sent unless AppManager allows updates; false then means skipped, not failed.
		// Here true is returned whenever the post does not throw, whatever the status.
		if(AppManager.isAllowUpdate()){
			try 
			{
				URIParams uriParams = new URIParams();			
				uriParams.add("gameid", gameid);
				URI u = Utils.buildURI("user/setPlayedFromConnexions/", null);
				Utils.postResponseContent(u, uriParams);
				result = true;
			}
			catch (ConnectionException e)
			{
				throw e;
			}
			catch (Exception e) 
			{
				PanelLog.printStackTrace(e);				
			}			
		}		
		return result;				
	}
	public static boolean setManyGamesPlayedFromBrowser(JSONObject games) throws ConnectionException
	{
		boolean result = false;
		if(AppManager.isAllowUpdate())
		{
			try 
			{
				URIParams uriParams = new URIParams();			
				uriParams.add("gameinfo", games.toString());
				URI u = Utils.buildURI("user/setManyPlayedFromBrowser/", null);
				int status = Utils.postResponseStatus(u, uriParams);
				if (HttpURLConnection.HTTP_OK == status)
					result = true;
			}
			catch (ConnectionException e)
			{
				throw e;
			}
			catch (Exception e) 
			{
				PanelLog.printStackTrace(e);				
			}
		}			
		return result;		
	}
	
	public static boolean setGamePlayedFromAndroid(String gameid) throws ConnectionException
	{
		boolean result = false;	
		if(AppManager.isAllowUpdate())
		{
			try 
			{
				URIParams uriParams = new URIParams();			
				uriParams.add("gameid", gameid);
				URI u = Utils.buildURI("user/setPlayedFromBrowser/", null);
				int status = Utils.postResponseStatus(u, uriParams);
				if (HttpURLConnection.HTTP_OK == status)
					result = true;
			}
			catch (ConnectionException e)
			{
				throw e;
			}
			catch (Exception e) 
			{
				PanelLog.printStackTrace(e);				
			}
		}		
		return result;		
	}
	
	public static void setPlayedFromSearched(final String gameid)
	{
		if(AppManager.isAllowUpdate())
		{
			// Runs on its own thread and returns at once; the caller gets no result, and every
			// error is discarded.
			Thread t = new Thread(new Runnable() {
				
				public void run() {					
					try 
					{
						URIParams uriParams = new URIParams();			
						uriParams.add("gameid", gameid);
						URI u = Utils.buildURI(
								"user/setSearchedGame/", null);
						Utils.postResponseStatus(u, uriParams);
					} 
					catch (Exception e) 
					{
					}
				}
			});
			t.start();

		}
					
	}
	
	
	/**This method is used to get the info of packages names.
	 * If the package is present in our db, then it will get the game information from the db; otherwise it will return it as APKInfo 
	 * @param ids Array of package id's which have to be fetched from the game APK's 
	 * @return Array of ApkInfo containing game  
	 * @throws ConnectionException 
	 */
	public static ApkInfo[] addMany(String[] ids) throws ConnectionException
	{
		try
		{	
			URIParams query = new URIParams();
			StringBuilder sb = new StringBuilder();
			//add data
		    for (String id : ids) 
		    {
		    	if (id == null)
		    		continue;
		    	// Null ids are skipped. ["a", null, "b"] gives [{"url":"a"},{"url":"b"}]; if every
		    	// id is null or the array is empty, "urls" is sent as an empty string, not "[]".
		    	if (sb.length() == 0) 
		    		sb.append('[');
		    	else 
		    		sb.append(',');	    	
		    	sb.append("{\"url\":\"" + id+"\"}");
		    }
		    if (sb.length() > 0) 
		    {
		    	sb.append(']');
		    }
		    query.add("urls", sb.toString());
			URI u = Utils.buildURI("games/addMany/", null);
			String resultsString = Utils.postResponseContent(u, query);
			if(resultsString == null)
			{
				return null;
			}
			//errors while parsing the response are not logged
			try
			{
				List<String> idList = Arrays.asList(ids);
				List<ApkInfo> apkList = new ArrayList<ApkInfo>();
				ApkInfo apkInfo;
				// If the response as a whole cannot be parsed, null is returned, the same as a
				// null response.
				JSONObject result = new JSONObject(resultsString);
				JSONArray list = result.getJSONArray("games");
				int size = list.length();
				JSONObject currentJson;
				for (int i=0; i<size; i++)
				{
					try
					{
					   currentJson = list.getJSONObject(i);
					   //get game list from result
					   int resultCode = Integer.parseInt(currentJson.getString("code"));
					   boolean serverHasGameEntry = false;
					   // An entry becomes a game only when its code is 200 and its package name is
					   // one of the requested ids, matched exactly. Every other entry is kept as a
					   // non-game ApkInfo built from its "url". An entry that fails to parse is
					   // dropped.
					   if(resultCode == 200)
					   {			   			    
						    GameFeedItem item = Utils.createFromJson(currentJson.getJSONObject("game").toString(), GameFeedItem.class);
							String id = item.getPackageName();						
							//TODO: . check if this is really needed
							if (idList.contains(id))
							{
								apkInfo = new ApkInfo(id);
								apkInfo.setChecked(true);
								apkInfo.setGame(true);
								apkInfo.setGameId(item.getId());
								apkInfo.setGame(new Game());
								apkInfo.getGame().setGame(item);
								apkList.add(apkInfo);
								serverHasGameEntry = true;
							}
					   }
					   if(!serverHasGameEntry)
					   {
						   apkInfo = new ApkInfo(currentJson.getString("url"));
						   apkInfo.setChecked(true);
						   apkInfo.setGame(false);
						   apkList.add(apkInfo);
					   }					
				   }
				   catch (Exception ex)
				   {
					   //TODO:Error handling to be done later
				   }
				}
				return apkList.toArray(new ApkInfo[apkList.size()]);
			}
			catch (Exception e)
			{
			}
			return null;
		}		
		catch (ConnectionException ce) 
		{
			throw ce;
		} 
		catch (Exception e)
		{
			PanelLog.printStackTrace(e);
		}
		return null;
	}
	
	/**This method is called when we want to track install.
	 * It uses the AsyncTask to keep the UI responsive. 
	 * @param gameId gameId returned from the server
	 */
	public static void trackInstall(String gameId, String gamePackageName)
	{	
		PanelLog.Debug(TAG, "enter trackInstall" );		
		
		AsyncTask<String, Integer, Integer> trackTask = new AsyncTask<String, Integer, Integer>(){

			@Override
			protected Integer doInBackground(String... params) {
				PanelLog.Debug(TAG, "enter trackInstall async task with game id:" + params[0]);		
				uploadInstallInfoToServer(params[0], params[1]);
				return null;
			}			
		};
		// Parameters are passed in the order gameId, package name, matching params[0] and
		// params[1] in doInBackground.
		trackTask.execute(gameId, gamePackageName);		
	}
	
	/**This method is used to call trackInstall API to upload the installed game information to the server
	 * @param gameId 
	 */
	private static void uploadInstallInfoToServer(String gameId, String gamePackageName)
	{
		try 
		{
			PanelLog.Debug(TAG, "uploadInstallInfoToServer with game id:" + gameId + " packageName: "+ gamePackageName);		
			
			URIParams uriParams = new URIParams();
			if (gameId != null)
			{
				String platform = "adobe";
				// The platform is the text before the first underscore: "inmobi_123" gives
				// "inmobi", and "applift_7" gives source "android.applift" with the package name
				// as gameid. An id without an underscore counts as an Adobe game and is sent
				// unchanged. A null gameId sends nothing.
				int inxStart = gameId.indexOf("_");
				if(inxStart != -1) //ids without a prefix are Adobe games
				{
					platform = gameId.substring(0, inxStart); //get the platform name
				}
				if(platform.equals("inmobi"))
				{
					uriParams.add("source", "android.inmobi");		
					uriParams.add("gameid", gamePackageName);
				}
				else if(platform.equals("adobe"))
				{
					uriParams.add("source", "android");	
					uriParams.add("gameid", gameId);
				}
				else 
				{
					uriParams.add("source", "android." +platform);
					uriParams.add("gameid", gamePackageName);
				}								
				URI u = Utils.buildURI("games/install/", null);
				PanelLog.Debug(TAG, "URI:" + u.toASCIIString());
				String result = Utils.postResponseContent(u, uriParams);
				if(result != null)
				{
					PanelLog.Debug(TAG, "Response:" + result);
				}
			}
		} 
		catch (ConnectionException ce) 
		{
			//just log it and hide it
			PanelLog.e(TAG, "Message: " + ce.getMessage() + " Stack:" + ce.getStackTrace().toString());
		}
		catch (Exception e)
		{
			PanelLog.printStackTrace(e);																	
		}		
	}
		
	public static void adImpressionsComplete(String[] adImpressionDetails)
	{
		try 
		{
			URIParams uriParams = new URIParams();
			Map<String, Integer> numbers = new HashMap<String, Integer>();
			// Counts impressions per ad source. ["inmobi","adobe","inmobi"] is sent as
			// {"inmobi":[{},{}],"adobe":[{}]}, one empty object per impression. Key order follows
			// the HashMap and is not fixed. An empty array sends nothing.
			for(String adSource : adImpressionDetails)
			{
				int count;
				if(numbers.containsKey(adSource))
				{
					count = numbers.get(adSource);
					++count;
				}
				else
				{
					count = 1;
				}				
				numbers.put(adSource, count);
			}
			if(!numbers.isEmpty())
			{
				StringBuilder sb = new StringBuilder();
				sb.append('{');
				Set<String> keys = numbers.keySet();
				for (String key : keys) 
				{
					sb.append("\"" +key+"\":[");
					int noOfImpressions = numbers.get(key);
					for(int i = 0; i < noOfImpressions; i++)
					{
						if(i > 0)
							sb.append(',');
						
						sb.append("{}");
					}
					sb.append("],");
				}
			    //delete the last comma.
				if(sb.charAt(sb.length() - 1) == ',')
					sb.deleteCharAt(sb.length() - 1);
				
				sb.append("}");
				uriParams.add("impressions", sb.toString());
				URI u = Utils.buildURI("app/adImpressionsComplete/", null);
				PanelLog.Debug(TAG, "URI:" + u.toASCIIString());
				String result = Utils.postResponseContent(u, uriParams);
				if(result != null)
				{
					PanelLog.Debug(TAG, "Response:" + result);
				}
			}
			
		} 
		catch (ConnectionException ce) 
		{
			//just log it and hide it
			PanelLog.e(TAG, "Message: " + ce.getMessage() + " Stack:" + ce.getStackTrace().toString());
		}
		catch (Exception e)
		{
			PanelLog.printStackTrace(e);																	
		}		
	}

	/**
	 * Calls the remote method to perform serch and returns the serch results
	 * @param searchTerm The actual search term 
	 * @param startIndex The index in the database from where the records have to be fetched
	 * @param onlyTitleSearch If this is set to true, then the search is performed ONLY in the title; otherwise the search is performed on both title as well as description 
	 * @return List containing the search results 
	 */
	public static SearchResultsAdapter.SearchResultWrapper getSearchResult(String searchTerm, int startIndex, 
			boolean onlyTitleSearch)
	{
		SearchResultsAdapter.SearchResultWrapper searchResults = null;
		try {
			// A fixed page size of 30; startIndex is passed through unchanged, so callers page in
			// steps of 30. Any failure, network errors included, returns null rather than
			// throwing.
			int size = 30;//number of results per page
			String response = "";
			URIParams params = new URIParams();
			params.add("qstr", searchTerm);
			params.add("qtype", "search");
			params.add("qstart", "" + startIndex);
			params.add("qsize", "" + size);
			if(onlyTitleSearch){
				params.add("qtitleOnly", "true");
			}else{
				params.add("qtitleOnly", "false");
			}			
			params.add("qcategory", "android");
			URI u = Utils.buildURI("games/getSearchResult/", params);
			response = Utils.getResponseContent(u);
			if(response != null)
			{
				searchResults = SearchResultsAdapter.parseSearchResult(response);
			}			
		} catch (Exception e) {
		}
		return searchResults; 
	}
	
	/** Calls the remote method for search suggestions based on the user's input
	 * @param searchTerm The actual search term for which suggestions are needed 
	 * @return List of search suggestions
	 */
	public  static List<SearchResultsAdapter.SearchSuggestionsWrapper> getSearchSuggestions(String searchTerm)
	{
		List<SearchResultsAdapter.SearchSuggestionsWrapper> searchSuggestions = null;
		try {
			URIParams params = new URIParams();
			params.add("qstr", searchTerm);
			params.add("qtype","suggest");
			params.add("qtitleOnly","true");
			params.add("qcategory", "android");
			URI u = Utils.buildURI("games/getSearchResult/", params);
			String response = Utils.getResponseContent(u);
			if(response != null)
			{
				searchSuggestions = SearchResultsAdapter.parseSearchSuggestions(response);
			}
		}catch(Exception e){
		}
		return searchSuggestions;
	}
	
	public static void getFeaturedGamesInternal(List<Game> partnerFeaturedGameList, List<Game> adobeFeaturedGameList)
	{
		try
		{
			JSONObject responseObject;
			URIParams params = new URIParams();
			params.add("deviceid", AppManager.getInstance().generateRandomString());	
			params.add("userAgentString", Utils.getBrowserUserAgent());
		    params.add("osVersion", Build.VERSION.RELEASE);
		    params.add("deviceModel", Build.MODEL);
		    URI u = Utils.buildURI("ads/fetch/", params);
			String response = "";
			response = Utils.getResponseContent(u);
			if(response == null)
				return;
			
			responseObject = new JSONObject(response);
			JSONObject adInfoJSONObject = responseObject.getJSONObject("ads");
			
			try
			{
				// The notification frequency is optional; if it is missing, the poll timer is left
				// as it was and the ads are still read.
				int pollForNoticeFrequency = adInfoJSONObject.getInt("notificationFrequency");
				PollBroadcastReceiver.setNotificationFrequency(pollForNoticeFrequency);
				PollBroadcastReceiver.startNotificationTimer(AppManager.getInstance());
			}
			catch(Exception e){/*empty catch*/}
							
			JSONArray featuredAdsJSONArray = adInfoJSONObject.getJSONArray("list");
			int featuredAdsJSONArraySize = featuredAdsJSONArray.length();
			for(int iterator = 0; iterator < featuredAdsJSONArraySize; iterator++)
			{
				JSONObject appInfoJSONObject;
				try
				{
					appInfoJSONObject = featuredAdsJSONArray
							.getJSONObject(iterator);
					GameFeedItem gameFeedsItem = new GameFeedItem();
					gameFeedsItem.setTitle(appInfoJSONObject.getString("title"));
					String appPackageName = appInfoJSONObject.getString("bundleID");
					boolean isAdAlredyInstalled = false; 
					try
					{
						isAdAlredyInstalled = GameStatuUti.checkAppInstalled(AppManager.getInstance().getApplicationContext(), appPackageName);
					}
					catch(Exception e){/*empty catch*/}
					// Ads for apps already installed on the device are never offered.
					if(isAdAlredyInstalled)
					{
						continue;
					}
					// getString throws when "videoURL" is missing, which skips the whole entry; a
					// blank value is allowed and leaves the video unset.
					String adVideoURL = appInfoJSONObject.getString("videoURL");
					if(adVideoURL != null && adVideoURL.trim().length() != 0)
					{
						gameFeedsItem.setVideoURL(adVideoURL);
					}
					gameFeedsItem.setPackageName(appPackageName);
					gameFeedsItem.setAndroidURL("https://play.google.com/store/apps/details?id="
							+ appInfoJSONObject.getString("bundleID"));
					gameFeedsItem.setDescription(appInfoJSONObject.getString("description"));
					String appIconURL = appInfoJSONObject.getString("iconURL");
					// This is for resizing Ad icon.
					appIconURL = appIconURL.replace("_50x50_", "_200x200_");
					gameFeedsItem.setIconURL(appIconURL);
					gameFeedsItem.setAverageRating(appInfoJSONObject.getString("averageRating"));
					
					String appPrice = appInfoJSONObject.getString("price");
					// An empty price or "free" in any case counts as free; every other value is
					// stored as "paid".
					if(appPrice.equals("") || appPrice.equalsIgnoreCase("free"))
					{
						gameFeedsItem.setPrice("free");
					}
					else
					{
						gameFeedsItem.setPrice("paid");
					}
					
					gameFeedsItem.setMinOS(appInfoJSONObject
							.getString("minOS"));
					gameFeedsItem.setMinDownloads(appInfoJSONObject
							.getString("minDownloads"));
					gameFeedsItem.setPublisherName(appInfoJSONObject
							.getString("publisherName"));
	
					// Screenshots are optional. When there are any, the first one also becomes the
					// main screenshot.
					try {
						JSONArray imageUrls = appInfoJSONObject
								.getJSONArray("screenshots");
						if (imageUrls.length() > 0) {
							gameFeedsItem.setScreenshotURL(imageUrls.getString(0));
							ArrayList<String> list = new ArrayList<String>();
							for (int j = 0; j < imageUrls.length(); j++) {
								list.add(imageUrls.getString(j));
							}
							gameFeedsItem.setScreenshotList(list);
						}
					} catch (Exception e) {

					}
					
					String downloadURL = appInfoJSONObject.getString("url");						
					String impressionTrackURL = appInfoJSONObject.getString("impressionTrackURL");
					String clickTrackURL = appInfoJSONObject.getString("clickTrackURL");
					String clientName = appInfoJSONObject.getString("source");;
					BaseAdClient adClient;
					
					if (clientName.equalsIgnoreCase("inmobi")) 
					{
						adClient = new InMobiAds(downloadURL, impressionTrackURL, clickTrackURL);
						adClient.setJS(appInfoJSONObject.getString("js"));
						//add id of the form inmobi_[hashCode]
						//Inmobi ads are ordered only by index, not by id
						gameFeedsItem.setId("inmobi" + "_" + gameFeedsItem.hashCode());
						gameFeedsItem.setRank(iterator + 1);
					}
					else if (clientName.equalsIgnoreCase("adobe")) 
					{
						adClient = new AdobeAds(downloadURL, impressionTrackURL, clickTrackURL);
						gameFeedsItem.setId(appInfoJSONObject.getString("id")); 
						
					} else 
					{
						adClient = new AppLiftAds(clientName, downloadURL,
								impressionTrackURL, clickTrackURL);
						//add id of the form [partnerName]_[hashCode]
						gameFeedsItem.setId(clientName + "_" + gameFeedsItem.hashCode());
					}
					gameFeedsItem.setAdClient(adClient);
					Game adGame = new Game();
					adGame.setGame(gameFeedsItem);
					if (adClient.isThirdParty()) 
					{					
						partnerFeaturedGameList.add(adGame);
						gameFeedsItem.setRank(iterator+1);
						// Recorded only when the very first server entry is parsed and kept; if
						// that entry is installed or malformed, the stored value from an earlier
						// fetch stays.
						if(iterator == 0)
							addFirstGameSentPreferences(FEATURED_GAME_THIRD_PARTY);
					}
					else
					{
						adobeFeaturedGameList.add(adGame);
						// Third-party ads are ranked by their position in the server list plus
						// one, Adobe ads by position plus 51. The first entry gets rank 1 as a
						// partner ad and rank 51 as an Adobe ad. Skipped entries still use up
						// their position, so ranks can have gaps.
						gameFeedsItem.setRank(iterator + 50 + 1);
						if(iterator == 0)
							addFirstGameSentPreferences(FEATURED_GAME_ADOBE);
					}
				}
				catch(Exception e){/*empty catch*/}
			}
		}
		catch(Exception e){/*empty catch*/}
	}
	
	private static void addFirstGameSentPreferences(int value){		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppManager.getInstance().getApplicationContext());
		SharedPreferences.Editor editor = sharedPreferences.edit();
	    editor.putInt(FIRST_FEATURED_GAME_FROM_SERVER,  value);		    
	    // commit() writes synchronously and blocks the calling thread, which here is the thread
	    // doing the featured-games fetch.
	    editor.commit();
	}
	
	/**Returns a value which will indicate if the first featured game from server was Adobe or Third party
	 */
	public static int getFirstGameSentFromServer()
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppManager.getInstance().getApplicationContext());
        // Defaults to third party when no featured fetch has stored a value yet.
        return sharedPreferences.getInt(FIRST_FEATURED_GAME_FROM_SERVER, FEATURED_GAME_THIRD_PARTY);
	}
	
	
    /**Removes incompatible games
     * @param gameList The list of games from which incompatible games have to be removed
     */
    private static void removeIncompatibleGames(List<Game> gameList)
    {
    	if(gameList != null && !gameList.isEmpty())
    	{
    		final int currentAndroidVersion = Build.VERSION.SDK_INT;
    		int minOsAsNumber ;
    		String minOs;
    		Iterator<Game> gameListItr = gameList.iterator();
    		Game featuredGame;
    		GameFeedItem gameFeedItem;
    		while(gameListItr.hasNext())
    		{
    			featuredGame = gameListItr.next();
    			gameFeedItem = featuredGame.getGame();
    			// Games whose minimum OS cannot be read are kept. A game is removed only when its
    			// required API level is above the device's SDK_INT. The list is changed in place,
    			// and null or empty lists are left alone.
    			minOs = VersionUtl.getVersionString(gameFeedItem.getMinOS());
    			if(minOs!= null)
    			{
    				minOsAsNumber = VersionUtl.getAPIversion(minOs);
    				if(minOsAsNumber > currentAndroidVersion)
    				{
    					gameListItr.remove();
    				}
    			}
    		}
    	}
    }
    
    /** Task which is responsible for fetching the latest trending games from the server.
     */
    static class TrendingGamesRunnableTask implements Runnable
    {
    	private final CountDownLatch doneSignal;
    	private final List<Game> trendingGames;
    	TrendingGamesRunnableTask(final CountDownLatch doneSignal, final List<Game> trendingGames)
    	{
    		this.doneSignal     = doneSignal;
    		this.trendingGames  = trendingGames;
    	}
		public void run() 
    	{
    		try
    		{
    			trendingGames.addAll(GamesService.getTrendingGames(DateTime.getTimeStampForTrendingGames()));
    		}
    		catch (Exception e)
			{
				PanelLog.e(TAG, e.toString());
			}
    		// Counts down even after a failure, so getTrendingAndPopularGames does not wait
    		// forever for this task.
    		doneSignal.countDown();
		}
    }
    
    static class AdobeGetPopularGameTask implements Runnable
    {
    	private final CountDownLatch doneSignal;
    	private List<Game> gameList;
    	AdobeGetPopularGameTask(final CountDownLatch doneSignal, final List<Game> gameList)
    	{
    		this.doneSignal  = doneSignal;
    		this.gameList    = gameList;
    	}
		public void run()
    	{
			try
    		{
				// The shared preference decides whether popular games are fetched at all; when it
				// is off, this list stays empty and only trending games are returned.
				if(AppManager.getSharedPrefsForAllowPopularGames())
				{
				   List<Game> popularGames = GamesService.invokeUserGetGamesAPI(GAME_TYPE_POPULAR);
				   if(popularGames != null)
				   {
    			      gameList.addAll(popularGames);
				   }
				}
    		}
    		catch (ConnectionException e)
			{
				PanelLog.e(TAG, e.toString());
			}
    	   doneSignal.countDown();
		}
    }
    
    /**
     * This task updates the shared preference that tells whether we're allowed to download popular games for the user.
     *
     * This task will be called in every call to getTrendingAndPopularGames.
     */
    static class ShouldShowPopularGamesTask implements Runnable
    {
    	private final CountDownLatch doneSignal;
    	
    	public ShouldShowPopularGamesTask(final CountDownLatch doneSignal)
    	{
    		this.doneSignal = doneSignal;
    	}
    	
		@Override
		public void run() 
		{
			// sArePopularGamesAllowed is never reassigned in this class, so this stores true on
			// every run.
			boolean isAllowedToDownloadPopularGames = sArePopularGamesAllowed;
			AppManager.updateSharedPrefForAllowingPopularGames(isAllowedToDownloadPopularGames);
			doneSignal.countDown();
		}                    	
    }
}
