/*
 * Binds a list of Game objects to rows of the my_games_downloaded layout for a list view. getView
 * inflates a row once, caches its child views in a Holder stored as the view's tag, then on every
 * call refills the icon, title, publisher, fonts and download control from the Game at that
 * position. Rows alternate white and grey backgrounds through two view types, so getItemViewType
 * and getViewTypeCount must stay in step.
 */
package com.adobe.mobile_playpanel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.core.model.Game;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.sc.AnalyticsConstants;
import com.adobe.mobile_playpanel.util.FontManager;
import com.adobe.mobile_playpanel.util.ImageLoader;
import com.adobe.mobile_playpanel.widget.DownloadControl;
import com.adobe.mobile_playpanel.widget.PlayedTimesButton;

import java.util.List;

public class MyGameAdapter extends BaseAdapter {
    /**
     * Returned by getViewTypeCount; it must equal the number of distinct values getItemViewType
     * can return, which is two (0 and 1).
     */
    private int typeCounter = 2;
    Context context;
    List<Game> data;

    public MyGameAdapter(final Context context, final List<Game> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows rather than calling into a
        // missing list.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(final int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The id comes from the hash of the game's own id rather than the row index, so it follows
        // the same game if the list is reordered.
        return data.get(position).getGame().getId().hashCode();
    }

    @Override
    public int getItemViewType(final int position) {
        // Even positions give type 0 and odd give 1, e.g. rows 0, 1, 2 are types 0, 1, 0; the list
        // recycles views only within a type, and getView uses the type to pick the white or grey
        // background.
        return position % 2;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        Holder holder;
        // Only a freshly inflated row looks up its children; recycled rows reuse the Holder from
        // the tag, which is why the tag is set before the view is returned.
        if (view == null) {
            holder = new Holder();
            view = LayoutInflater.from(context).inflate(R.layout.my_games_downloaded, null);
            holder.gameIcon = (ImageView) view.findViewById(R.id.game_downloaded_icon);
            holder.gameName = (TextView) view.findViewById(R.id.game_downloaded_name);
            holder.gameStateBtn = (DownloadControl) view.findViewById(R.id.downloaded_state_btn);
            holder.gameContainerLayout = (LinearLayout) view.findViewById(R.id.mygame_item_container);
            holder.gamePublisher = (TextView) view.findViewById(R.id.mygame_tv_publicsher);
            holder.mygame_pTimesButton = (PlayedTimesButton) view.findViewById(R.id.mygame_ptbutton);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        if (getItemViewType(position) == 0) {
            holder.gameContainerLayout.setBackgroundColor(context.getResources().getColor(R.color.game_item_background_white));
        } else {
            holder.gameContainerLayout.setBackgroundColor(context.getResources().getColor(R.color.game_item_background_grey));
        }
        // Tracking source and fragment tag are set on every bind, so the download control reports
        // this screen whichever row it last served.
        holder.gameStateBtn.setTrackingFrom("MyGames");
        holder.gameStateBtn.setFragmentTag(AnalyticsConstants.FragmentTag.MyGame);
        final Game gameitem = data.get(position);
        // show icon, name, publisher and play times
        ImageLoader.getInstance(context).DisplayImage(gameitem.getGame().getIconURL(), holder.gameIcon, ImageLoader.ImageViewType.RECTANGULAR_CORNERS);
        holder.gameName.setText(gameitem.getGame().getTitle());
        holder.gamePublisher.setText(gameitem.getGame().getPublisherName());
        FontManager.changeViewFont(holder.gameName, FontManager.ROBOTO_BOLD);
        FontManager.changeViewFont(holder.gamePublisher, FontManager.ROBOTO_THIN_ITALIC);
        holder.gameStateBtn.setFocusable(false);
        holder.gameStateBtn.setGameFeedItem(gameitem.getGame());
        // The control's state is set to the fixed value 3 with a null second argument on every
        // row, whatever the game.
        holder.gameStateBtn.setCurrentStatu(3, null);
        holder.mygame_pTimesButton.setPlayedTimes(123456789);
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return typeCounter;
    }

    static class Holder {
        ImageView gameIcon;
        TextView gameName;
        DownloadControl gameStateBtn;
        LinearLayout gameContainerLayout;
        TextView gamePublisher;
        PlayedTimesButton mygame_pTimesButton;

    }
}
