/*
 * Shows a game's description, using the game id passed in the fragment's arguments. The id is read
 * in onCreate, the layout is inflated in onCreateView, and in onActivityCreated the game is
 * fetched from AppManager and its description is written into the text view.
 */
package com.adobe.mobile_playpanel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adobe.app.AppManager;
import com.adobe.core.model.Game;
import com.adobe.mobile_playpanel.util.FontManager;

public class GameInfoFragment extends Fragment {

	private static String url;
	private Game game;
	private String gameId;

	private Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 20:
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(url);
				intent.setData(content_url);
				startActivity(intent);
				break;

			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The lookup goes through the activity's view tree, which holds this fragment's layout
		// once it is attached.
		TextView description = (TextView) this.getActivity().findViewById(
				R.id.game_intro_text);

		FontManager.changeViewFont(description, FontManager.ROBOTO_REGULAR);

		// If the lookup throws or the game or its details are null, the error is only printed, and
		// the text view keeps the text the layout gave it.
		try {
			this.game = AppManager.getGameById(gameId);
			description.setText(this.game.getGame().getDescription());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.gameId = this.getArguments().getString("gameId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.game_info, container, false);
		return view;
	}

}
