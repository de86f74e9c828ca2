/*
 * Binds LiveFeedItem entries to rows of the activity_item layout for a ListView. Each row shows
 * the user name, a recommends-or-plays verb, the game title, a rating widget, a price badge, a
 * formatted timestamp, a game image and the user avatar. getView reuses inflated rows through the
 * ActivityHolder stored as the view tag, and reads from the list given to the constructor or to
 * setData. The ImageLoader has no default and must be supplied through setmImageLoader before rows
 * are bound. Each row's more button gets its own MoreButtonListner, which opens a GamePopupMenu
 * for that row's game.
 */
package com.adobe.mobile_playpanel.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.app.AppManager;
import com.adobe.core.entity.GameFeedItem;
import com.adobe.core.entity.LiveFeedItem;
import com.adobe.core.model.Game;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.util.FontManager;
import com.adobe.mobile_playpanel.util.GameStatuUti;
import com.adobe.mobile_playpanel.util.ImageLoader;
import com.adobe.mobile_playpanel.util.ScreenUti;
import com.adobe.mobile_playpanel.widget.GamePopupMenu;
import com.adobe.mobile_playpanel.widget.ReviewsWithRate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class ActivityListViewAdapter extends BaseAdapter {

	/**
	 * Feed entries read by getView at the row position; replaced wholesale by setData.
	 */
	List<LiveFeedItem> data;
	Context mContext;
	/**
	 * Left null by the constructor; getView dereferences it after most fields are set, so binding
	 * before setmImageLoader ends in the catch with no images loaded.
	 */
	private ImageLoader mImageLoader;
	GameStatuUti gameStatuUti;

	public ActivityListViewAdapter(Context context, List<LiveFeedItem> data) {
		this.data = data;
		mContext = context;
		gameStatuUti=new GameStatuUti();
	}
 
	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ActivityHolder holder = null;

		// A null convertView means no recycled row exists, so the layout is inflated and its child
		// views are looked up once and cached in a holder; recycled rows get the holder back from
		// the tag.
		if (convertView == null) {
			holder = new ActivityHolder();

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.activity_item, null);
			holder.activity_iv_gameicon = ((ImageView) convertView
					.findViewById(R.id.activity_iv_gameicon));
			holder.activity_iv_user_avator = ((ImageView) convertView
					.findViewById(R.id.activity_iv_user_avator));
			holder.activity_tv_name = ((TextView) convertView
					.findViewById(R.id.activity_tv_name));
			holder.activity_tv_action = ((TextView) convertView
					.findViewById(R.id.activity_tv_action));
			holder.activity_tv_gamename = ((TextView) convertView
					.findViewById(R.id.activity_tv_gamename));
			holder.activity_tv_timesmark = ((TextView) convertView
					.findViewById(R.id.activity_tv_timesmark));
			holder.activity_tv_reviewRate = ((ReviewsWithRate) convertView
					.findViewById(R.id.screen_home_ActivityRate));
			holder.activity_tv_more = ((ImageView) convertView
					.findViewById(R.id.activity_iv_more));
			holder.activity_rl_untouchable = (RelativeLayout) convertView
					.findViewById(R.id.activity_rl_untoucharea);
			convertView.setTag(holder);
			// Assigned after setTag, which still works because the tag holds the same holder
			// object.
			holder.activity_tv_charge=(TextView)convertView.findViewById(R.id.activity_tv_charge);
		} else
			holder = (ActivityHolder) convertView.getTag();

		// Any exception while binding, such as a null user or game, or a context that is not an
		// Activity, is printed and the row is returned with whatever was set before the failure.
		try {
			LiveFeedItem item = data.get(position);

			holder.activity_tv_name.setText(item.getUser().getName() + " ");
			String price=item.getGame().getPrice();
			// A null price or "none" hides the badge; "Free" in any case shows Free and every
			// other value shows Paid.
			if (price!=null&&(!price.equalsIgnoreCase("none"))) {
				holder.activity_tv_charge.setVisibility(View.VISIBLE);
				if(price.equalsIgnoreCase("Free")){
					holder.activity_tv_charge.setText("Free");
				}else
					holder.activity_tv_charge.setText("Paid");
			}else holder.activity_tv_charge.setVisibility(View.GONE);
			holder.activity_tv_name.getPaint().setFakeBoldText(true);
			// Only a type equal to "recommends", ignoring case, uses the recommends string; every
			// other type, including null, falls back to plays.
			if ("recommends".equalsIgnoreCase(item.getType())) {
				holder.activity_tv_action.setText(mContext
						.getString(R.string.playpanel_recommends) + " ");
			} else {
				holder.activity_tv_action.setText(mContext
						.getString(R.string.playpanel_plays) + " ");
			}

			gameStatuUti.getRate(holder.activity_tv_reviewRate, item.getGame());
			
			holder.activity_tv_gamename.setText(item.getGame().getTitle());
			FontManager.changeViewFont(holder.activity_tv_gamename, FontManager.ROBOTO_BOLD);
			FontManager.changeViewFont(holder.activity_tv_name, FontManager.ROBOTO_BOLD);
			FontManager.changeViewFont(holder.activity_tv_action, FontManager.ROBOTO_BOLD);
			
			FontManager.changeViewFont(holder.activity_tv_timesmark, FontManager.ROBOTO_THIN);

			MoreButtonListner listner = new MoreButtonListner();
			listner.setGameFeedItem(item.getGame(), holder.activity_tv_more, false);
			holder.activity_tv_more.setOnClickListener(listner);
			// Android's setOnClickListener marks the view clickable even with a null listener, so
			// taps on this area are consumed instead of reaching the list row.
			holder.activity_rl_untouchable.setOnClickListener(null);

			DateFormat dateFormatter = DateFormat.getDateInstance();
			DateFormat timeFormatter = new SimpleDateFormat("hh:mm a");

			int realWidth = ScreenUti.getScreenMetrics((Activity) mContext).widthPixels;
			ViewGroup.LayoutParams params  = holder.activity_iv_gameicon.getLayoutParams();
			// Image height is the screen width scaled by 1530/3200, multiplied first so integer
			// division loses only the remainder: a 1080-pixel-wide screen gives 1080 * 1530 / 3200
			// = 516.
			params.height = realWidth * 1530 / 3200;
			holder.activity_iv_gameicon.setLayoutParams(params);

			// Time comes first with a lowercased marker, then the locale's default date, for
			// example "09:05 pm" followed by the date; the AM/PM replacements only change text
			// when the formatter emits those markers.
			holder.activity_tv_timesmark.setText(timeFormatter.format(
					item.getTimestamp()).replace("AM", "am").replace("PM", "pm")
					+ " " + dateFormatter.format(item.getTimestamp()));

			String url = item.getGame().getScreenshotURL();
			// Fallback order is the feed item's screenshot, then the screenshot of the game
			// AppManager holds for the same id, then that game's icon; if all are null, a null URL
			// goes to the loader.
			if(url == null) {
				Game gameModel = AppManager
						.getGameById(item.getGame().getId());
				if (gameModel != null) {
					url = gameModel.getGame().getScreenshotURL();
				}

				if (url == null && gameModel != null) {
					url = gameModel.getGame().getIconURL();
				}
			}
			
			mImageLoader.DisplayImage(url, holder.activity_iv_gameicon, ImageLoader.ImageViewType.RECTANGULAR_CORNERS);
			mImageLoader.DisplayImage(item.getUser().getAvatarURL(),
					holder.activity_iv_user_avator, ImageLoader.ImageViewType.RECTANGULAR_CORNERS);
			return convertView;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;

	}

	/**
	 * Carries one row's game and more-button view to the click; showPrice is forwarded to the
	 * popup menu, and this adapter always sets it to false.
	 */
	class MoreButtonListner implements View.OnClickListener {
		GameFeedItem gameFeedItem;
		View anchorView;
		boolean showPrice;
		@Override
		public void onClick(View v) {
			// The anchor's icon is switched to the active drawable; nothing in this listener
			// switches it back.
			if (anchorView instanceof ImageView) {
				((ImageView) anchorView)
						.setImageResource(R.drawable.more_icon_active);
			}
			// The menu is anchored to the clicked view and tagged with the home tracking source.
			GamePopupMenu menu = new GamePopupMenu(mContext, v);
			menu.setGameFeedItem(gameFeedItem,showPrice);
			menu.setTrackSource("home");
			menu.show();
		}

		public void setGameFeedItem(GameFeedItem item, View view,boolean showButton) {
			gameFeedItem = item;
			anchorView = view;
			showPrice=showButton;
		}
	}

	/**
	 * Cached child views of one row, stored as the row's tag so recycled rows skip findViewById.
	 */
	static class ActivityHolder {
		public ImageView activity_iv_gameicon;
		public ImageView activity_iv_user_avator;
	
		public TextView activity_tv_name;
		public TextView activity_tv_action;
		public TextView activity_tv_gamename;
		public ReviewsWithRate activity_tv_reviewRate;
		public TextView activity_tv_timesmark;
		public ImageView activity_tv_more;
		public RelativeLayout activity_rl_untouchable;
		public TextView activity_tv_charge;

	}

	/**
	 * Only swaps the list reference; the adapter is not notified here, so callers must call
	 * notifyDataSetChanged themselves for the list to refresh.
	 */
	public void setData(List<LiveFeedItem> data) {
		this.data = data;
	}

	public void setmImageLoader(ImageLoader mImageLoader) {
		this.mImageLoader = mImageLoader;
	}

}
