/*
 * Feeds a ListView with one row per note or highlight, filling each row from a CNPNotesItemData in
 * the caller's list. In appliance mode getCount pads the total up to a multiple of three. getItem,
 * getItemId, isEnabled and getView then treat positions past the real list as filler that has no
 * item, cannot be selected and is drawn invisible. getView picks one of two row styles from
 * whether the item has note text, and takes the colour and chapter line from getHighlightColor and
 * getChapterNameByPage.
 */
package com.bn.nook.reader.lib.cnp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.cnp.model.CNPNotesItemData;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;

import java.util.ArrayList;

public class CNPNotesListAdapter extends BaseAdapter{
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * The caller's list, stored without copying. Every position check compares against its current
     * size, so the next getCount or getView call sees any change to it.
     */
    private ArrayList<CNPNotesItemData> mElements;

    public CNPNotesListAdapter(Context context, ArrayList<CNPNotesItemData> data) {
        mContext = context;
        mElements = data;
        mInflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount() {
    	if (EpdUtils.isApplianceMode()) {
            // add fake views to the total count for a fuller page
            int maxCountPerPage = 3;
            // Rounds up to full pages of three. For example, 7 items give ceil(7/3) = 3 pages, so
            // 9 rows, the last two of them filler. An empty list stays at 0.
            return ((int)Math.ceil((float)mElements.size() / maxCountPerPage)) * maxCountPerPage;
        }
        return mElements.size();
    }

    @Override
    public Object getItem(int position) {
    	// Positions at or past the real size are filler rows from getCount's padding and have no
    	// item, so null is returned.
    	if (position < mElements.size()) {
            return mElements.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
    	if (position < mElements.size()) {
            return position;
        }
        // Filler rows get Long.MIN_VALUE as their id, which no real row can have, because real ids
        // are their non-negative positions.
        return Long.MIN_VALUE;
    }
    
    /**
     * Caches the five text views of an inflated row in its tag, so recycled rows skip the
     * findViewById lookups.
     */
    static class ViewHolder {
        TextView textPageNo;
        TextView textChapInfo;
        TextView textTimeStamp;
        TextView textHighlightContent;
        TextView textNoteContent;
    }
    
    @Override
    public boolean isEnabled(int position) {
        if (position < mElements.size()) {
            // need to call super here, to support setEnabled and isEnabled
            return super.isEnabled(position);
        }
        // fake views should be disabled
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        
        CNPNotesItemData data;
        if (position < mElements.size()) {
            data = mElements.get(position);
        } else {
            // fake data for the extra views when EPD
            data = null;
        }
        
        if(convertView == null){
            holder = new ViewHolder();
            // Inflated with no parent, so the root's layout attributes are not resolved against
            // the list.
            convertView = mInflater.inflate(R.layout.cnp_notes_listitem, null);
            holder.textPageNo = (TextView)convertView.findViewById(R.id.cnp_note_item_pageno);
            holder.textChapInfo = (TextView)convertView.findViewById(R.id.cnp_note_chapter_info);
            holder.textTimeStamp = (TextView)convertView.findViewById(R.id.cnp_note_item_time);
            holder.textHighlightContent = (TextView)convertView.findViewById(R.id.cnp_note_item_highlight_content);
            holder.textNoteContent = (TextView)convertView.findViewById(R.id.cnp_note_item_note_content);
            convertView.setTag(holder);
        } else{
            // A recycled row may have been filler or either row style. Each branch below therefore
            // resets the visibility of every part it may hide, so nothing carries over.
            holder = (ViewHolder) convertView.getTag();
        }
        
        if (data == null) {
            // fake data for the extra views when EPD. make them hidden, so they don't take up
            // unnecessary space. ok to reuse the views, since they don't hold onto any data
            convertView.setVisibility(View.INVISIBLE);
            return convertView;
        } else {
            convertView.setVisibility(View.VISIBLE);
        }
        
        // An item whose note text is null or empty is a highlight-only entry: it shows the added
        // time and a colour span on the text. An item with a note shows the edited time, a
        // coloured background and the note.
        boolean isCreate = TextUtils.isEmpty(data.getNoteContent());
        
        String chapterName = getChapterNameByPage(data.getPageNo());
        // An empty or unknown chapter name hides the line. Appliance mode uses INVISIBLE instead
        // of GONE so that the row height stays fixed.
        if(!TextUtils.isEmpty(chapterName)){
        	holder.textChapInfo.setText(chapterName);
            holder.textChapInfo.setVisibility(View.VISIBLE);
        } else {
            // keep an invisible hint for the appliance
            holder.textChapInfo.setVisibility(
                    EpdUtils.isApplianceMode() ? View.INVISIBLE : View.GONE);
        }
        // set the invisible view even when EPD has no chapter, so that each row stays the same height
        holder.textPageNo.setText(data.getLabelPageNum(mContext));
        // Both label getters return null for an empty timestamp, and the check below hides the
        // view in that case.
        String timeString = isCreate ? data.getLabelLastAdded(mContext) : data.getLabelLastEdited(mContext);
        if(TextUtils.isEmpty(timeString)){
        	holder.textTimeStamp.setVisibility(
        	        EpdUtils.isApplianceMode() ? View.INVISIBLE : View.GONE);
        } else {
        	holder.textTimeStamp.setText(timeString);
            holder.textTimeStamp.setVisibility(View.VISIBLE);
        }
        
        int colorToUseInt = getHighlightColor(data.getHighlightColor());
        if(isCreate){
            Spannable spannable = new SpannableStringBuilder(data.getHighlightContent());
            // Colours only the characters of the highlight, from 0 to its length. The view's own
            // background is cleared because a recycled note row may have set it.
            spannable.setSpan(new BackgroundColorSpan(colorToUseInt),
                    0, spannable.length(), 0);
            holder.textHighlightContent.setText(spannable);
            holder.textHighlightContent.setBackgroundColor(Color.TRANSPARENT);
            holder.textNoteContent.setVisibility(EpdUtils.isApplianceMode() ?
                    View.INVISIBLE : View.GONE);
        } else {
            holder.textHighlightContent.setText(data.getHighlightContent());
            holder.textHighlightContent.setBackgroundColor(colorToUseInt);
            holder.textNoteContent.setVisibility(View.VISIBLE);
            holder.textNoteContent.setText(data.getNoteContent());
        }
        return convertView;
    }

    /**
     * In appliance mode this always returns the gray value. Otherwise it matches the converted
     * string, ignoring case, against the blue and yellow forms and falls back to green for every
     * other value.
     */
    private int getHighlightColor(String colorStr) {
        final int COLOR_ID_BLUE = 0xFF66BBD6; // #66BBD6
        final int COLOR_ID_YELLOW = 0xFFFFDD90;  // #FFDD90
        final int COLOR_ID_GREEN = 0xFFA6E0A4; // #A6E0A4

        if (EpdUtils.isApplianceMode()) {
            // Epd drawing this color would actually be gray.
            // Force it to this gray value instead of checking colorType when comparing
            return 0xFFCCCCCC;
        } else {
            colorStr = ReaderCommonUIUtils.convertColorString(colorStr);
            if(colorStr.equalsIgnoreCase("0x66BBD6")) return COLOR_ID_BLUE;
            if(colorStr.equalsIgnoreCase("0xFFDD90")) return COLOR_ID_YELLOW;

            return COLOR_ID_GREEN;
        }
    }
    
    /**
     * Returns null when the page string does not parse or is negative. Integer.parseInt also
     * throws NumberFormatException for null, so a null page is logged and skipped the same way.
     * Otherwise it finds the chapter index for the page on Book.getInstance() and returns that
     * chapter's name trimmed; for example, "12" gives the name of the chapter holding page 12.
     */
    private String getChapterNameByPage(String pageNo){
    	String chapName = null;
    	int pageNoInt = -1;
    	try {
    	    pageNoInt = Integer.parseInt(pageNo);
    	} catch (NumberFormatException e) {
            Log.w("CNPNotesListAdapter", "Invalid page number: " + pageNo);
        }
    	if(pageNoInt >= 0){
    	    Book book = Book.getInstance();
    		chapName = book.getChapterName(book.getChapterIndex(pageNoInt));
    		if(chapName != null) chapName = chapName.trim();
    	}
    	return chapName;
    }

}
