/*
 * Fills a full list of trending games with rows from trendinggame_item: icon, title, publisher, a
 * download button, a compatibility badge and a played count, on alternating white and grey
 * backgrounds. The constructor takes the shared ImageLoader instance and creates its helper
 * objects; getView reuses row views through an ActivityHolder tag and rebinds every field from the
 * Game at that position. setData swaps the backing list that getCount and getView read.
 */
package com.adobe.mobile_playpanel.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.core.model.Game;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.util.DownloadManagerUti;
import com.adobe.mobile_playpanel.util.FontManager;
import com.adobe.mobile_playpanel.util.GameStatuUti;
import com.adobe.mobile_playpanel.util.ImageLoader;
import com.adobe.mobile_playpanel.util.VersionUtl;
import com.adobe.mobile_playpanel.widget.DownloadButton;
import com.adobe.mobile_playpanel.widget.PlayedTimesButton;

import java.util.ArrayList;
import java.util.List;

public class TrendingGameAdapter extends BaseAdapter {
    /**
     * Must match the two values getItemViewType returns.
     */
    private int typeCounter = 2;
    private GameStatuUti gameStatuUti;
    Context mContext;
    /**
     * The empty initial list is replaced by the constructor argument, so a null argument makes
     * getCount return 0.
     */
    List<Game> data = new ArrayList<Game>();
    private ImageLoader mImageLoader;
    DownloadManagerUti mDownloadManagerUti;

    public TrendingGameAdapter(final Context context, final List<Game> data) {
        this.data = data;
        this.mContext = context;
        this.mImageLoader = ImageLoader.getInstance(context);
        this.mDownloadManagerUti = new DownloadManagerUti(this.mContext);
        this.gameStatuUti = new GameStatuUti();
    }

    @Override
    public int getCount() {
        return this.data == null ? 0 : this.data.size();
    }

    @Override
    public Object getItem(final int position) {
        // Returns the position boxed as an Integer, not the Game, so callers of getItem get an
        // index back.
        return position;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public int getItemViewType(final int position) {
        // Parity selects both the view type and the background: rows 0, 1, 2, 3 get white, grey,
        // white, grey, and views are recycled only between rows of the same parity.
        return position % 2;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        ActivityHolder holder;
        if (view == null) {
            holder = new ActivityHolder();
            view = LayoutInflater.from(this.mContext).inflate(R.layout.trendinggame_item, null);
            holder.activity_iv_gameicon = (ImageView) view.findViewById(R.id.trending_iv_gameicon);
            holder.activity_ib_status = (DownloadButton) view.findViewById(R.id.trending_iv_status);
            holder.activity_tv_gametitle = (TextView) view.findViewById(R.id.trending_tv_gametitle);
            holder.activity_tv_rank = (TextView) view.findViewById(R.id.trending_tv_rank);
            holder.tg_playedtimesButton = (PlayedTimesButton) view.findViewById(R.id.tg_playedtimesbutton);
            holder.trending_ll_container = (LinearLayout) view.findViewById(R.id.trending_ll_container);
            holder.trending_game_publisher = (TextView) view.findViewById(R.id.trending_game_publisher);
            holder.tg_iv_compatible = (ImageView) view.findViewById(R.id.tg_iv_compatible);
            view.setTag(holder);
        } else {
            holder = (ActivityHolder) view.getTag();
        }
        final Game gameitem = this.data.get(position);
        // Resetting the icon and rank first keeps a recycled row from showing the previous game's
        // image while the new one loads, or a stale rank.
        holder.activity_iv_gameicon.setImageResource(R.drawable.unloaded_icon);
        holder.activity_tv_rank.setText("");
        holder.activity_tv_gametitle.setText(gameitem.getGame().getTitle());
        holder.activity_tv_gametitle.getPaint().setFakeBoldText(true);
        FontManager.changeViewFont(holder.activity_tv_gametitle, FontManager.ROBOTO_BOLD);
        FontManager.changeViewFont(holder.trending_game_publisher, FontManager.ROBOTO_THIN_ITALIC);
        this.mImageLoader.DisplayImage(gameitem.getGame().getIconURL(), holder.activity_iv_gameicon, ImageLoader.ImageViewType.RECTANGULAR_CORNERS);
        holder.activity_ib_status.setFocusable(false);
        // The download button is pointed at this row's game on every bind, and it is made
        // non-focusable so the row itself can still receive list item clicks.
        holder.activity_ib_status.setGameFeedData(gameitem.getGame());
        holder.activity_ib_status.setTrackString("TrendingGames");
        if (getItemViewType(position) == 0) {
            holder.trending_ll_container.setBackgroundColor(this.mContext.getResources().getColor(R.color.game_item_background_white));
        } else {
            holder.trending_ll_container.setBackgroundColor(this.mContext.getResources().getColor(R.color.game_item_background_grey));
        }

        // Null, empty or "none" publisher names, compared ignoring case, show the
        // unknown-publisher string; an exception here is printed and leaves the previous text in
        // place.
        try {
            // set Publisher Name
            final String publisherName = gameitem.getGame().getPublisherName();
            if (publisherName == null || publisherName.equalsIgnoreCase("") || publisherName.equalsIgnoreCase("none")) {
                holder.trending_game_publisher.setText(R.string.playpanel_unknownPublisher);
            } else {
                holder.trending_game_publisher.setText(publisherName);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // calculate compatibility
        final int currentVersion = android.os.Build.VERSION.SDK_INT;
        // The game's minimum OS becomes an API level; a level at or below the device's SDK_INT
        // shows the compatible badge, e.g. 16 on a device at 19.
        final int miniOS = VersionUtl.getAPIversion(VersionUtl.getVersionString(gameitem.getGame().getMinOS()));
        if (miniOS <= currentVersion) {
            holder.tg_iv_compatible.setBackgroundResource(R.drawable.compatible_true);
        } else {
            holder.tg_iv_compatible.setBackgroundResource(R.drawable.compatible_false);
        }
        // Every row shows the same fixed played count, 900000.
        holder.tg_playedtimesButton.setPlayedTimes(900000);
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return this.typeCounter;
    }

    /**
     * Replaces the list read by getCount and getView; null makes the adapter empty.
     */
    public void setData(final List<Game> d) {
        this.data = d;
    }

    static class ActivityHolder {
        public ImageView activity_iv_gameicon;
        public DownloadButton activity_ib_status;
        public TextView activity_tv_gametitle;
        public TextView activity_tv_rank;
        public LinearLayout trending_ll_container;
        public TextView trending_game_publisher;
        PlayedTimesButton tg_playedtimesButton;
        ImageView tg_iv_compatible;
    }
}
