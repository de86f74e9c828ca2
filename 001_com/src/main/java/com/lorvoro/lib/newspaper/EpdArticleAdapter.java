/*
 * Feeds a list view with article rows for a publication's table of contents, where a null entry
 * stands for a tall blank spacer between sections. Each row shows a chapter name styled as a
 * header or as an indented entry, an optional summary and a thumbnail loaded in the background
 * from the epub whose path setEpub stores. That path must be set before rows with thumbnails are
 * shown, or the load fails and the thumbnail is hidden. Images go through an ImageHelper backed by
 * a cache kept on the activity.
 */
package com.lorvoro.lib.newspaper;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.styleutils.NookStyle;

import java.util.ArrayList;

public class EpdArticleAdapter extends BaseAdapter {
    /**
     * Null entries are allowed and mark spacers; getItem, isEnabled and getView treat them and
     * positions past the end the same way.
     */
    private ArrayList<PublicationData.Article> mElements = new ArrayList<PublicationData.Article>();
    private ImageHelper mImageHelper;
    private String mEpubPath;
    private Activity mActivity;

    private static class ViewHolder {
        ImageView thumbnail;
        TextView textSummary;
        TextView textChapterName;
    }

    public EpdArticleAdapter(  Activity context) {
        Activity activity = context;
        mActivity = activity;
        // The cache is stored in a retained fragment of the activity, so adapters created for the
        // same activity share one memory and disk cache.
        final ImageCache imageCache = ImageCache.findOrCreateImageCache(activity);
        mImageHelper = new ImageHelper(activity, imageCache);
    }

    @Override
    public int getCount() {
        return mElements.size();
    }

    @Override
    public Object getItem(int pos) {
        return pos < mElements.size() ? mElements.get(pos) : null;
    }

    @Override
    public long getItemId(int pos) {
        return pos < mElements.size() ? pos : Long.MIN_VALUE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Spacers and positions past the end cannot be clicked or selected, which is why
        // areAllItemsEnabled returns false.
        return getItem(position) != null;
    }

    /** Add an article to the EpdArticleAdapter. A null article is shown as a spacer. */
    public void add(PublicationData.Article article) {
        mElements.add(article);
        notifyDataSetChanged();
    }

    /** remove all objects from the EpdArticleAdapter */
    public void clear() {
        mElements.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PublicationData.Article article = position < mElements.size() ? mElements.get(position) : null;

        if (getItem(position) == null) {
            // Empty view used as spacing between TOC headers.
            final View separator = new View(mActivity, null);
            separator.setEnabled(false);
            // AbsListView layout params take pixels, so this spacer is 1500 raw pixels tall, not
            // scaled by screen density.
            separator.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1500)); // Form bigger space between chapters
            return separator;
        } else {
            // Only a LinearLayout is recycled, so a plain spacer View handed back by the list is
            // never reused as an article row.
            View rowView = convertView instanceof LinearLayout ? convertView : null;
            ViewHolder holder = null;

            // reuse views
            if (rowView == null) {
                holder = new ViewHolder();
                rowView = LayoutInflater.from(mActivity).inflate(R.layout.epd_article_adapter_item, null);
                rowView.setBackgroundResource(R.drawable.cnp_nav_listitem_bkg);
                holder.textSummary = rowView.findViewById(R.id.cnp_item_chapter_summary);
                holder.thumbnail = rowView.findViewById(R.id.cnp_item_chapter_thumbnail);
                holder.textChapterName = rowView.findViewById(R.id.cnp_item_chapter_name);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            if (article == null) {
                rowView.setVisibility(View.INVISIBLE);
            } else {
                rowView.setVisibility(View.VISIBLE);

                // set the first title of an edition view style
                if (article != null) {
                    String headlineString = setChapterNameAlignment(article.headline.toString());
                    // A headline counts as a header when alignment added no leading spaces, that
                    // is when trimming removed at most 10 characters.
                    boolean isHeader = headlineString.length() == headlineString.trim().length();
                    if (EpdUtils.isApplianceMode()) {
                        if (!isHeader) {
                            holder.textChapterName.setTypeface(NookStyle.createTypeface("mundo_sans_light", Typeface.NORMAL));
                        } else {
                            holder.textChapterName.setTypeface(NookStyle.createTypeface("mundo_sans_book", Typeface.NORMAL));
                        }
                    }
                    holder.textChapterName.setText(headlineString);

                    if (!EpdUtils.isApplianceMode()) {
                        holder.textChapterName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isHeader ? 19 : 18);
                    }


                    // Set Lead image
                    if (article.thumbnail != null) {
                        try {
                            // Requests a 300 by 200 decode; loadBitmap throws when the epub path
                            // is empty or the image path ends in a separator, and the catch below
                            // then hides the thumbnail.
                            mImageHelper.loadBitmap(
                                    mEpubPath,
                                    article.thumbnail,
                                    holder.thumbnail,
                                    false,
                                    300,
                                    200);
                            holder.thumbnail.setVisibility(View.VISIBLE);
                            holder.thumbnail.invalidate();
                        } catch (Exception e) {
                            holder.thumbnail.setVisibility(View.GONE);
                        }
                    } else {
                        holder.thumbnail.setVisibility(View.GONE);
                    }

                    if (holder.textSummary != null) {
                        if (article.summary != null) {
                            // The summary is hidden when it repeats the headline, compared against
                            // the aligned text including any added spaces.
                            if (!headlineString.equals(article.summary.toString())) {
                                holder.textSummary.setText(article.summary);
                                holder.textSummary.setVisibility(View.VISIBLE);
                            } else {
                                holder.textSummary.setVisibility(View.GONE);
                            }
                        } else {
                            holder.textSummary.setVisibility(View.GONE);
                        }
                    }
                }
            }
            return rowView;
        }
    }

    public void setEpub(String path) {
        mEpubPath = path;
    }

    /**
     * Trims the text, then adds four spaces per loop while more than 10 removed characters remain,
     * subtracting 10 each time; 25 trimmed characters go 25, 15, then stop at 5, giving 8 spaces,
     * while exactly 10 gives none.
     */
    private String setChapterNameAlignment(String text){
        int fLength = text.length();
        text = text.trim();
        int sLength = text.length();

        int difference = fLength - sLength;
        while (difference>10){
            text = "    " + text;
            difference = difference - 10;
        }
        return  text;
    }
}
