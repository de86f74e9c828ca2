/*
 * Binds Game models to rows of the game_item layout: title, screenshot or icon, price badge, a
 * description shortened to 300 characters, an OS-compatibility icon, a played-times button and a
 * more button that opens a GamePopupMenu. Rows are recycled through the GamesHolder kept as the
 * view tag. Binding a row can also fire an AppLift impression ping at most once a day per game,
 * with the last ping date stored on the game's AppLift object. The tracking source set by
 * setTrackingFrom is read when a more button is clicked, not when the row is bound.
 */
package com.adobe.mobile_playpanel.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.core.entity.GameFeedItem;
import com.adobe.core.model.Game;
import com.adobe.core.webapis.AsyncGetResponseTask;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.sc.AnalyticsConstants;
import com.adobe.mobile_playpanel.util.DateTime;
import com.adobe.mobile_playpanel.util.FontManager;
import com.adobe.mobile_playpanel.util.GameStatuUti;
import com.adobe.mobile_playpanel.util.ImageLoader;
import com.adobe.mobile_playpanel.util.ScreenUti;
import com.adobe.mobile_playpanel.util.VersionUtl;
import com.adobe.mobile_playpanel.widget.DownloadControl;
import com.adobe.mobile_playpanel.widget.GamePopupMenu;
import com.adobe.mobile_playpanel.widget.PlayedTimesButton;

import java.util.Date;
import java.util.List;

public class GameListItemAdapter extends BaseAdapter {

	protected static final int SUCCESS_GET_IMAGE = 0;
	private Context context;
	private List<Game> gameItemData;

	ImageLoader imageLoader;
	GameStatuUti gameStatuUti;
	public static int ScreenWidth = 0;
	private String trackingFrom;

	/**
	 * Full constructor: takes the game list and gets the shared ImageLoader instance; the
	 * FragmentManager argument is not stored.
	 */
	public GameListItemAdapter(Context context, List<Game> gameItemData,
			FragmentManager mInflater2) {
		super();
		this.context = context;
		this.gameItemData = gameItemData;
		this.imageLoader = ImageLoader.getInstance(context);
		gameStatuUti=new GameStatuUti();
	}

	/**
	 * Leaves the list, image loader and GameStatuUti null, so getCount reports 0 and no rows are
	 * bound.
	 */
	public GameListItemAdapter(Context context) {
		super();
		this.context = context;
	}

	@Override
	public int getCount() {
		if (null == gameItemData)
			return 0;
		return gameItemData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the Game model itself, while getItemId is just the position.
		return gameItemData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		GamesHolder holder = null;

		if (convertView == null) {
			holder = new GamesHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.game_item, null);
			holder.gameImg = (ImageView) convertView
					.findViewById(R.id.game_screenimg);
			holder.gameName = (TextView) convertView
					.findViewById(R.id.game_name);
			holder.game_pTimesButton = (PlayedTimesButton) convertView
					.findViewById(R.id.fg_ptbutton);
			holder.game_more = (ImageView) convertView
					.findViewById(R.id.game_iv_more);
			holder.featured_untouchLayout = (RelativeLayout) convertView
					.findViewById(R.id.featured_rl_untouch);
			holder.featured_game_charge = (TextView) convertView
					.findViewById(R.id.featured_game_charge);
			holder.game_shortInfo = (TextView) convertView
					.findViewById(R.id.game_tv_shortinfo);
			holder.game_iv_compatible = (ImageView) convertView
					.findViewById(R.id.feature_iv_compatible);
			convertView.setTag(holder);
		} else
			holder = (GamesHolder) convertView.getTag();

		// Rows display the GameFeedItem wrapped by each Game model, not fields of the model
		// itself.
		GameFeedItem game = gameItemData.get(position).getGame();
		holder.gameName.setText(game.getTitle());
		FontManager.changeViewFont(holder.gameName, FontManager.ROBOTO_BOLD);
		
		String screenShotURL = game.getScreenshotURL();
		
		// Falls back to the icon URL when no screenshot URL exists; the loader gets the icon URL
		// even if it is null too.
		if (screenShotURL != null) {
			imageLoader.DisplayImage(screenShotURL, holder.gameImg, ImageLoader.ImageViewType.RECTANGULAR_CORNERS);
		}
		else {
			screenShotURL = game.getIconURL();
			imageLoader.DisplayImage(screenShotURL, holder.gameImg, ImageLoader.ImageViewType.RECTANGULAR_CORNERS);
		}

		// Ping the AppLift impression URL when it was never sent or last sent at least a day ago
		Date todayDate = new Date();
		if (game.getAppLiftObject().getAppLiftImpressionPingDate() == null  || 
				DateTime.getDifferenceInDays(game.getAppLiftObject().getAppLiftImpressionPingDate(),todayDate) >= 1)
		{
			String appLiftImpressionURL  = game.getAppLiftObject().getAppLiftImpressionURL();
			
			// The ping date is set only when a request is started, so a game with no impression
			// URL is checked again on every bind.
			if (appLiftImpressionURL != null && !appLiftImpressionURL.isEmpty())
			{
				AsyncGetResponseTask asyncTask = new AsyncGetResponseTask();
				asyncTask.execute(appLiftImpressionURL);
				// Stored on the in-memory item, so rebinding the same row during the day sends no
				// second ping.
				game.getAppLiftObject().setAppLiftImpressionPingDate(todayDate);
			}
			
		}
		
		String price=game.getPrice();
		// Same badge rule as the feed adapter: null or "none" hides it, "Free" shows the free
		// string, anything else the paid string.
		if(price!=null&&!price.equalsIgnoreCase("none")){
			holder.featured_game_charge.setVisibility(View.VISIBLE);
			if(price.equalsIgnoreCase("Free")){
				holder.featured_game_charge.setText(R.string.playpanel_free);
			}else
				holder.featured_game_charge.setText(R.string.playpanel_paid);
		}else
			holder.featured_game_charge.setVisibility(View.GONE);
				
		 //try to set the gameImg's height to half of screen's width
		int realWidth = ScreenUti.getScreenMetrics((Activity)context).widthPixels;
		ViewGroup.LayoutParams params  = holder.gameImg.getLayoutParams();
		// For example a 1080-pixel-wide screen gives a 540-pixel-high image; the cast above
		// requires the context to be an Activity.
		params.height = realWidth / 2;
		holder.gameImg.setLayoutParams(params);
		String gameDes=game.getDescription();
		
		// Keeps at most 300 characters and always appends an ellipsis: a 120-character text
		// becomes those 120 characters plus "...", a 500-character one its first 300 plus "...".
		int index=gameDes.length();
		if(index>300)		
		index=300;
			
		String gameHomeDes=gameDes.substring(0, index)+"...";
		holder.game_shortInfo.setText(gameHomeDes);
		FontManager.changeViewFont(holder.game_shortInfo, FontManager.ADOBE_CLEAN_LIGHT);

		
		HomeMoreButtonListner listner = new HomeMoreButtonListner();
		listner.setGameFeedItem(game, holder.game_more);
		holder.game_more.setOnClickListener(listner);
		// A null listener still makes the view clickable in Android, so taps here are consumed
		// rather than reaching the row.
		holder.featured_untouchLayout.setOnClickListener(null);
		final int currentapiVersion = android.os.Build.VERSION.SDK_INT;

		// The game's minimum OS string is turned into an API level and compared with the device's
		// SDK_INT; equal or lower shows the compatible icon, higher the incompatible one.
		if (VersionUtl.getAPIversion(VersionUtl.getVersionString(game.getMinOS())) <= currentapiVersion) {
			holder.game_iv_compatible.setBackgroundResource(R.drawable.compatible_true);
		} else {
			holder.game_iv_compatible.setBackgroundResource(R.drawable.compatible_false);
		}
		holder.game_pTimesButton.setPlayedTimes(123456);
		return convertView;
	}


	/**
	 * Holds one row's game and more button for the click handler.
	 */
	class HomeMoreButtonListner implements View.OnClickListener {
		GameFeedItem gameFeedItem;
		View anchorView;
		
		@Override
		public void onClick(View v) {
			if (anchorView instanceof ImageView) {
				((ImageView) anchorView)
						.setImageResource(R.drawable.more_icon_active);
			}
			GamePopupMenu menu = new GamePopupMenu(context, v);
			menu.setGameFeedItem(gameFeedItem);
			// trackingFrom is read from the adapter at click time, so a later setTrackingFrom also
			// applies to rows already bound; it is null if never set.
			menu.setTrackSource(trackingFrom);
			menu.setFragmentTag(AnalyticsConstants.FragmentTag.Featured);
			menu.show();
		}

		public void setGameFeedItem(GameFeedItem item, View view) {
			gameFeedItem = item;
			anchorView = view;
		}
	}

	public void setTrackingFrom(String trackingFrom) {
		this.trackingFrom = trackingFrom;
	}

	/**
	 * Child views of one row, cached as the row tag so recycled rows skip the lookups.
	 */
	static class GamesHolder {
		ImageView gameImg;
		TextView gameName;
		DownloadControl gameDownloadBtn;
		PlayedTimesButton game_pTimesButton;
		ImageView game_more;
		RelativeLayout featured_untouchLayout;
		TextView featured_game_charge;
		TextView game_shortInfo;
		ImageView game_iv_compatible;
	}

}
