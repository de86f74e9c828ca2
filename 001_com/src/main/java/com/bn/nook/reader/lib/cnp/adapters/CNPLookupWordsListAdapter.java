/*
 * Backs the list of looked-up words. Each row shows the page label, an optional added-time label,
 * the word, and the surrounding highlighted passage with the word underlined in the default reader
 * color. In appliance mode the count is padded to a multiple of three, and padding positions give
 * null items, Long.MIN_VALUE ids, invisible rows and disabled clicks. Every row uses a single
 * layout whose views are kept in a ViewHolder in the tag.
 */
package com.bn.nook.reader.lib.cnp.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.cnp.model.CNPLookupWordsItemData;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;

import java.util.ArrayList;

public class CNPLookupWordsListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<CNPLookupWordsItemData> mElements;

    public CNPLookupWordsListAdapter(Context context, ArrayList<CNPLookupWordsItemData> data) {
        mContext = context;
        mElements = data;

        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        if (EpdUtils.isApplianceMode()) {
            // Pad up to whole pages of 3 items
            return (int)Math.ceil((float)mElements.size() / 3) * 3;
        } else {
            return mElements.size();
        }
    }
    @Override
    public Object getItem(int position) {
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
        CNPLookupWordsItemData item = null;

        if (position < mElements.size()) {
            item = mElements.get(position);
        }

        ViewHolder holder;

        // Only one layout is used, so any recycled view fits any item without being inflated
        // again.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.cnp_lookupwords_listitem, null);

            holder.textPageNo = (TextView) convertView.findViewById(R.id.cnp_note_item_pageno);
            holder.textTimeStamp = (TextView) convertView.findViewById(R.id.cnp_note_item_time);
            holder.textHighlightContent = (TextView) convertView.findViewById(R.id.cnp_note_item_highlight_content);
            holder.textLookupWord = (TextView) convertView.findViewById(R.id.cnp_lookupword);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (item == null) {
            // A padding row keeps its space but shows nothing, and it returns before any field is
            // read from the null item.
            convertView.setVisibility(View.INVISIBLE);
            return convertView;
        } else {
            convertView.setVisibility(View.VISIBLE);
        }

        holder.textPageNo.setText(item.getLabelPageNum(mContext));

        String timeStamp = item.getLabelAdded(mContext);

        // An empty added label removes the time view from the layout instead of leaving a blank
        // line.
        if (TextUtils.isEmpty(timeStamp)) {
            holder.textTimeStamp.setVisibility(View.GONE);
        } else {
            holder.textTimeStamp.setText(timeStamp);
            holder.textTimeStamp.setVisibility(View.VISIBLE);
        }

        String word = item.getLookupWord();

        holder.textLookupWord.setText(word);
        String highlightContent = item.getHighlightContent();
        int hightContentColor = mContext.getResources().getColor(R.color.reader_settings_default);
        // The word and its color are passed to the utility, which returns the passage as a
        // CharSequence so any styling it applies reaches the TextView.
        CharSequence highlightContentUnderlined = ReaderCommonUIUtils.setHighlightUnderlineKeyword(
                                highlightContent, word, hightContentColor);
        holder.textHighlightContent.setText(highlightContentUnderlined);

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

    static class ViewHolder {
        TextView textPageNo;
        TextView textTimeStamp;
        TextView textLookupWord;
        TextView textHighlightContent;
    }
}
