/*
 * A loading screen that fetches a game's comments on a background thread and reports the result
 * through a Handler supplied to its constructor. The game id comes from the arguments in onCreate,
 * and the fetch starts in onActivityCreated. Results go out as GameDetailsActivity's complete or
 * error codes. The no-argument constructor leaves the handler null, and in that case the result is
 * dropped.
 */
package com.adobe.mobile_playpanel;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.app.AppManager;
import com.adobe.core.entity.CommentItem;
import com.adobe.core.webapis.CommentService;

import java.util.List;

@SuppressLint("ValidFragment")
public class GameDetailsLoadingFragment extends Fragment {
	private String gameId;
	/**
	 * Written from the background thread and also returned as the task's result.
	 */
	private List<CommentItem> commentItem;
	private Handler detailsHandler;

	public GameDetailsLoadingFragment() {
	}

	@SuppressLint("ValidFragment")
	public GameDetailsLoadingFragment(Handler hanlder) {
		this.detailsHandler = hanlder;
	}

	private void asyncGetComments() {
		AsyncCommentsTask asyncCommentsTask = new AsyncCommentsTask();
		asyncCommentsTask.execute();
	}

	private final class AsyncCommentsTask extends
			AsyncTask<String, Integer, List<CommentItem>> {

		@Override
		protected List<CommentItem> doInBackground(String... params) {

			try {
				String token = null;
				String userId = null;
				if (AppManager.getToken() != null) {
					token = AppManager.getToken();
					userId = AppManager.getUserID();
				}
				// A failed fetch is logged and returned as null, which onPostExecute reports as an
				// error.
				commentItem = CommentService.getForGame(gameId);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return commentItem;
		}

		@Override
		protected void onPostExecute(List<CommentItem> result) {
			super.onPostExecute(result);
			// An instance made with the no-argument constructor has no handler, so the result is
			// discarded.
			if (detailsHandler == null) {
				return;
			}
			// A null list, from an exception or from the service itself, sends Get_Rates_ERROR
			// with no payload.
			if (result != null) {
				Message msg = new Message();
				msg.what = GameDetailsActivity.Get_Rates_COMPLETE;
				msg.obj = result;
				detailsHandler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = GameDetailsActivity.Get_Rates_ERROR;
				detailsHandler.sendMessage(msg);
			}

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.asyncGetComments();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must be present, or this throws; a missing "gameId" key leaves the id
		// null.
		this.gameId = this.getArguments().getString("gameId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_loading, container,
				false);
		return view;
	}

}
