/*
 * Shows up to NUM featured games as tiles sized to half the screen width, each with a title, price
 * label, screenshot or icon, compatibility badge and an overflow button that opens a
 * GamePopupMenu. getView binds the Game at a position, computing the shared image size once from
 * the Activity's display metrics, and sends each game's impression ping at most once a day.
 * setImageLoader must be called before rows are drawn; setMaxRowCount can widen the row limit, and
 * getViewHeight reports the row height once a bound view has been measured.
 */
package com.adobe.mobile_playpanel.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.adobe.mobile_playpanel.util.PanelLog;
import com.adobe.mobile_playpanel.util.ScreenUti;
import com.adobe.mobile_playpanel.util.VersionUtl;
import com.adobe.mobile_playpanel.widget.GamePopupMenu;
import com.adobe.mobile_playpanel.widget.PlayedTimesButton;

import java.util.Date;
import java.util.List;

public class ScreenHomeFeatureAdapter extends BaseAdapter {
    private Context context;
    private List<Game> gameItemData;
    // maximum number of featured items shown; raised by setMaxRowCount
    private static int NUM = 4;
    ImageLoader imageLoader;
    GameStatuUti gameStatuUti;
    private int imgWidth = -1;
    private int imgHeight = -1;
    private int mViewHeight = -1;

    public ScreenHomeFeatureAdapter(final Context context, final List<Game> data) {
        this.context = context;
        this.gameItemData = data;
        this.gameStatuUti = new GameStatuUti();
    }

    /**
     * Height is half the width and computed once; e.g. a width of 459 gives (int) 229.5 = 229.
     */
    private int getImgHeight() {
        if (this.imgHeight == -1) {
            PanelLog.d("ScreenHomeFeatureAdapter", "getImgHeight is not calaculated");
            this.imgHeight = (int) (0.5 * getImgWidth());
        }
        return this.imgHeight;
    }

    /**
     * Subtracts 54 density-independent pixels from the screen width and halves the result with
     * integer division after the cast; e.g. 1080 pixels at density 3 gives (1080 - 162) / 2 = 459.
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    private int getImgWidth() {
        if (this.imgWidth == -1) {
            PanelLog.d("ScreenHomeFeatureAdapter", "getViewHeight is not calaculated");
            final DisplayMetrics metric = ScreenUti.getScreenMetrics((Activity) context);
            final float density = metric.density;
            this.imgWidth = (int) (ScreenUti.getScreenMetrics((Activity) this.context).widthPixels - density * 54.0F) / 2;
        }
        return this.imgWidth;
    }

    @Override
    public int getCount() {
        // Caps the count at NUM, so with 10 games and NUM of 4 only positions 0 to 3 are ever
        // requested; null data gives 0.
        return this.gameItemData == null ? 0 : this.gameItemData.size() > NUM ? NUM : this.gameItemData.size();
    }

    @Override
    public Object getItem(final int position) {
        return this.gameItemData.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    /**
     * Click handler for a row's overflow icon; setGameFeedItem must run before a click so the
     * popup has the game and the icon to highlight.
     */
    class HomeMoreButtonListner implements View.OnClickListener {
        GameFeedItem gameFeedItem;
        View anchorView;

        @Override
        public void onClick(final View semiRoot) {
            // Switches the icon to its active drawable when the anchor is an ImageView, then opens
            // the menu anchored at the clicked view with the home tracking values.
            if (this.anchorView instanceof ImageView) {
                ((ImageView) this.anchorView).setImageResource(R.drawable.more_icon_active);
            }
            final GamePopupMenu menu = new GamePopupMenu(ScreenHomeFeatureAdapter.this.context, semiRoot);
            menu.setGameFeedItem(this.gameFeedItem);
            menu.setTrackSource("home");
            menu.setFragmentTag(AnalyticsConstants.FragmentTag.Home);
            menu.show();
        }

        public void setGameFeedItem(final GameFeedItem gameFeedItem, final View anchorView) {
            this.gameFeedItem = gameFeedItem;
            this.anchorView = anchorView;
        }

    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        Holder holder;
        if (view != null) {
            holder = (Holder) view.getTag();
        } else {
            holder = new Holder();
            view = LayoutInflater.from(this.context).inflate(R.layout.screen_home_feature, null);
            holder.gameName = (TextView) view.findViewById(R.id.screen_home_featureName);
            holder.screenHomeFeatureimg = (ImageView) view.findViewById(R.id.screen_home_feature_img);
            holder.playedTimesButton = (PlayedTimesButton) view.findViewById(R.id.home_featured_ptbutton);
            // Image size is applied only when a row is inflated; recycled views keep these layout
            // params, so every tile shares the size from getImgWidth and getImgHeight.
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.screenHomeFeatureimg.getLayoutParams();
            params.width = getImgWidth();
            params.height = getImgHeight();
            holder.screenHomeFeatureimg.setLayoutParams(params);
            holder.iv_more = (ImageView) view.findViewById(R.id.home_iv_more);
            holder.screen_home_charge = (TextView) view.findViewById(R.id.screen_home_charge);
            holder.screen_home_untouchLayout = (RelativeLayout) view.findViewById(R.id.home_featured_untouchable);
            holder.home_fg_im_compatible = (ImageView) view.findViewById(R.id.home_fg_compatible);

            // The played count is set once per inflated view to a fixed value and is not touched
            // when the row is rebound.
            holder.playedTimesButton.setPlayedTimes(99000);
            view.setTag(holder);
        }
        // Any exception while binding is printed, the remaining binding steps for this row are
        // skipped, and the view is still returned; for example, without an ImageLoader the
        // DisplayImage call throws before the listener, badge and ping are set.
        try {
            final GameFeedItem gameItem = this.gameItemData.get(position).getGame();
            holder.gameName.setText(gameItem.getTitle());
            String screenshot_imgURI = "";
            screenshot_imgURI = gameItem.getScreenshotURL();
            FontManager.changeViewFont(holder.gameName, FontManager.ROBOTO_BOLD);
            FontManager.changeViewFont(holder.screen_home_charge, FontManager.ROBOTO_REGULAR);
            final String priceType = gameItem.getPrice();
            // Visibility is reset first because a recycled view may have been hidden for an
            // earlier row; null or "none" hides the label, "Free" in any case shows the free text,
            // and any other value shows the paid text.
            holder.screen_home_charge.setVisibility(View.VISIBLE);
            if (priceType == null || priceType.equalsIgnoreCase("none")) {
                holder.screen_home_charge.setVisibility(View.GONE);
            } else if (priceType.equalsIgnoreCase("Free")) {
                holder.screen_home_charge.setText(R.string.playpanel_free);
            } else {
                holder.screen_home_charge.setText(R.string.playpanel_paid);
            }

            // Prefers the screenshot and falls back to the icon only when the screenshot URL is
            // null; an empty string still takes the screenshot branch.
            if (screenshot_imgURI != null) {
                this.imageLoader.DisplayImage(screenshot_imgURI, holder.screenHomeFeatureimg, ImageLoader.ImageViewType.RECTANGULAR_CORNERS);
            } else {
                final String iconURI = gameItem.getIconURL();
                if (iconURI != null) {
                    this.imageLoader.DisplayImage(iconURI, holder.screenHomeFeatureimg, ImageLoader.ImageViewType.RECTANGULAR_CORNERS);
                }
            }
            // A new listener on each bind ties the overflow button to this row's game, since a
            // recycled view would otherwise keep the previous row's item.
            final HomeMoreButtonListner listner = new HomeMoreButtonListner();
            listner.setGameFeedItem(gameItem, holder.iv_more);
            holder.iv_more.setOnClickListener(listner);
            holder.screen_home_untouchLayout.setOnClickListener(null);

            // calculate compatibility
            final int currentVersion = android.os.Build.VERSION.SDK_INT;
            // The game's minimum OS is turned into an API level and compared with the device's; an
            // equal level counts as compatible.
            final int miniOS = VersionUtl.getAPIversion(VersionUtl.getVersionString(gameItem.getMinOS()));
            if (miniOS <= currentVersion) {
                holder.home_fg_im_compatible.setBackgroundResource(R.drawable.compatible_true);
            } else {
                holder.home_fg_im_compatible.setBackgroundResource(R.drawable.compatible_false);
            }
            // ping the impression URL at most once a day
            final Date currentDate = new Date();
            // Pings when no date is stored or the stored one is at least a day old; the date is
            // recorded only when a non-empty URL is sent, so a game without a URL is checked again
            // on every bind.
            if (gameItem.getAppLiftObject().getAppLiftImpressionPingDate() == null
                    || DateTime.getDifferenceInDays(gameItem.getAppLiftObject().getAppLiftImpressionPingDate(), currentDate) >= 1) {
                final String appLiftImpressionURL = gameItem.getAppLiftObject().getAppLiftImpressionURL();
                if (appLiftImpressionURL != null && !appLiftImpressionURL.isEmpty()) {
                    new AsyncGetResponseTask().execute(appLiftImpressionURL);
                    gameItem.getAppLiftObject().setAppLiftImpressionPingDate(currentDate);
                }
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
        // all rows share the same height, so the first measured view gives the row height
        if (this.mViewHeight < 0 && view.getMeasuredHeight() > 0) {
            this.mViewHeight = view.getMeasuredHeight();
        }
        return view;
    }

    public int getViewHeight() {
        return this.mViewHeight;
    }

    static class Holder {
        public TextView gameName;
        public ImageView screenHomeFeatureimg;
        public TextView screen_home_charge;
        PlayedTimesButton playedTimesButton;
        ImageView home_fg_im_compatible;
        public ImageView iv_more;
        public RelativeLayout screen_home_untouchLayout;
        public RelativeLayout screen_home_featured_rlayout;
    }

    /**
     * getView loads every image through this loader, so it has to be set before the list draws
     * rows.
     */
    public void setImageLoader(final ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Two tiles per row: rowCount 3 gives 6, which raises NUM from 4 to 6; a later call with
     * rowCount 1 gives 2 and leaves NUM at 6, since the limit only grows.
     */
    public void setMaxRowCount(final int rowCount) {
        final int count = 2 * rowCount;
        if (count > NUM) {
            NUM = count;
        }
    }

}
