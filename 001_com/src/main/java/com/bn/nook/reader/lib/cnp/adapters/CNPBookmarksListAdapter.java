/*
 * Backs the bookmarks list, where each row shows a bookmark's chapter name, page string, added
 * label and, when there is one, a thumbnail. In appliance mode the count is padded up to a
 * multiple of six. The padding positions give null items, Long.MIN_VALUE ids, invisible rows and
 * disabled clicks. Rows are recycled through a ViewHolder kept in the view tag, and the layout is
 * picked by whether the item has a thumbnail. Thumbnail bitmaps come from loadImage, which a
 * subclass can replace.
 */
package com.bn.nook.reader.lib.cnp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.cnp.model.CNPBookmarksItemData;
import com.lorvoro.lib.epdcommon.EpdUtils;

import java.util.ArrayList;

public class CNPBookmarksListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<CNPBookmarksItemData> mElements;

    public CNPBookmarksListAdapter(Context context, ArrayList<CNPBookmarksItemData> data) {
        mContext = context;
        mElements = data;

        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        if (EpdUtils.isApplianceMode()) {
            // Pad up to whole pages of 6 items
            return (int)Math.ceil((float)mElements.size() / 6) * 6;
        } else {
            return mElements.size();
       }
    }

    @Override
    public CNPBookmarksItemData getItem(int position) {
        if (position < mElements.size()) {
            return mElements.get(position);
        } else {
            return null;
       }
    }

    @Override
    public long getItemId(int position) {
        if (position < mElements.size()) {
            return position;
        } else {
            // Padding positions get an id that no real row uses, since real ids equal their
            // position.
            return Long.MIN_VALUE;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CNPBookmarksItemData item = null;

        if (position < mElements.size()) {
              item = mElements.get(position);
        }

        ViewHolder holder;

        // A recycled row that has a thumbnail view can still serve an item without a thumbnail,
        // because the thumbnail is set to GONE further down.
        if (convertView == null || (item != null && item.getThumbnail() != null
                && ((ViewHolder) convertView.getTag()).thumbnail == null)) {
            holder = new ViewHolder();
            // The layout follows the item; a recycled row without a thumbnail view is inflated
            // again for an item that has a thumbnail.
            if (item != null && item.getThumbnail() != null) {

                // Inflating with a null parent leaves the root's layout parameters to the list.
                convertView = mInflater.inflate(R.layout.cnp_bookmarks_listitem_with_thumbnail,
                      null);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.cnp_item_thumbnail);
            } else {

                convertView = mInflater.inflate(R.layout.cnp_bookmarks_listitem, null);
            }

            holder.chapterInfo = (TextView) convertView.findViewById(R.id.cnp_bookmark_chapter_info);
            holder.textPageNo = (TextView) convertView.findViewById(R.id.cnp_bookmark_item_pageno);
            holder.timestamp = (TextView) convertView.findViewById(R.id.cnp_bookmark_item_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (item == null) {
            // INVISIBLE rather than GONE, so a padding row still takes up its place on the page.
            convertView.setVisibility(View.INVISIBLE);
            return convertView;
        } else {
            convertView.setVisibility(View.VISIBLE);
       }

        if (!TextUtils.isEmpty(item.getChapterName())) {
            holder.chapterInfo.setText(item.getChapterName());
        } else {
            holder.chapterInfo.setText("");
        }

        holder.textPageNo.setText(item.getPageString());

        if (!TextUtils.isEmpty(item.getTimestamp())) {
            holder.timestamp.setText(item.getLabelAdded(mContext));
        } else {
            holder.timestamp.setText("");
        }

        // Only rows inflated from the thumbnail layout have this view, so rows from the plain
        // layout skip the thumbnail handling.
        if (holder.thumbnail != null) {
            if (item.getThumbnail() != null) {
                holder.thumbnail.setVisibility(View.VISIBLE);
                try {
                    int thumbnailWidth = mContext.getResources().getDimensionPixelSize(
                              R.dimen.cnp_thumbnail_width);

                    // With the default loadImage this sets a null bitmap, which leaves the view
                    // without an image.
                    holder.thumbnail.setImageBitmap(loadImage(item.getThumbnail(), thumbnailWidth, 0));
                } catch (Exception e) {
                    // Any failure, whether resolving the dimension or loading the image, hides the
                    // thumbnail instead of breaking the row.
                    holder.thumbnail.setVisibility(View.GONE);
                }
            } else {
                holder.thumbnail.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Padding rows cannot be clicked, and real rows keep the base adapter's answer.
        if (position < mElements.size()) {

            return super.isEnabled(position);
        } else {

            return false;
        }
    }


    /**
     * Returns null here, so the thumbnail shows no image unless a subclass overrides this.
     */
    protected Bitmap loadImage(String imagePath, int width, int height) {
        return null;
    }

    static class ViewHolder {
        TextView chapterInfo;
        TextView textPageNo;
        TextView timestamp;
        ImageView thumbnail;
    }
}
