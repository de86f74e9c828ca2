/*
 * Shows a single strip of trending games, each a title and icon from the screen_home_trending
 * layout, limited to as many as the screen width allows. getView inflates a row only when no view
 * is recycled and looks up its children on every call. Icons load through the ImageLoader given by
 * setImageLoader, which must be set before rows are drawn.
 */
package com.adobe.mobile_playpanel.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.core.model.Game;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.util.FontManager;
import com.adobe.mobile_playpanel.util.ImageLoader;
import com.adobe.mobile_playpanel.util.ScreenUti;

import java.util.ArrayList;
import java.util.List;

public class ScreenHomeTrendingAdapter extends BaseAdapter {
    private Context context;
    ImageLoader imageLoader;
    private List<Game> data = new ArrayList<Game>();
    private LayoutInflater mInflater;

    public ScreenHomeTrendingAdapter(final Context context, final List<Game> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        if (this.data == null) {
            System.out.println("Couldn't get Game item counts,please ensure you are connecting to the server!");
            return 0;
        } else {
            // number of items that fit across the screen width
            final int numberCapacity = (ScreenUti.getScreenMetrics((Activity) this.context).widthPixels - 11) / 120;
            return this.data.size() > numberCapacity ? numberCapacity : this.data.size();
        }
    }

    @Override
    public Object getItem(final int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        // The inflater is fetched from the context again on every call and kept in the field.
        this.mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            view = this.mInflater.inflate(R.layout.screen_home_trending, null);
        }

        final TextView trending_text = (TextView) view.findViewById(R.id.screen_home_trendingName);
        final ImageView trending_img = (ImageView) view.findViewById(R.id.screen_home_trendingimg);
        // Any failure while filling the row, such as a missing ImageLoader, is printed and the
        // view is returned with whatever was set before it.
        try {
            FontManager.changeViewFont(trending_text, FontManager.ROBOTO_THIN);
            final Game gameitem = this.data.get(position);
            trending_text.setText(gameitem.getGame().getTitle());
            this.imageLoader.DisplayImage(gameitem.getGame().getIconURL(), trending_img, ImageLoader.ImageViewType.RECTANGULAR_CORNERS);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    public void setImageLoader(final ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

}
