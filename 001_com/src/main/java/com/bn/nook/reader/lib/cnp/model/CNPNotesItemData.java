/*
 * Holds one note or highlight for CNPNotesListAdapter: the page as a string, the timestamp, the
 * highlight text, optional note text and a colour string. Its label getters format these through
 * string resources. They return null or an empty string when the needed value is empty, so the
 * adapter can hide or blank the view.
 */
package com.bn.nook.reader.lib.cnp.model;

import android.content.Context;
import android.text.TextUtils;

import com.lorvoro.app.lib.R;

public class CNPNotesItemData{
    private String mPageNo;
    private String mTimestamp;
    private String mHighlightContent;
    private String mNoteContent;
    /**
     * The raw colour string, which the adapter matches after conversion; any value other than its
     * blue and yellow forms draws green.
     */
    private String mHighlightColor;

    public CNPNotesItemData(String pageStr, String timestamp, String hcontent, String ncontent, String color){
        mPageNo = pageStr;
        mTimestamp = timestamp;
        mHighlightContent = hcontent;
        mNoteContent = ncontent;
        mHighlightColor = color;
    }

    public String getHighlightColor(){
        return mHighlightColor;
    }

    public String getHighlightContent(){
        return mHighlightContent;
    }

    /**
     * Null for a null or empty timestamp. The adapter shows this label only for items that have
     * note text.
     */
    public String getLabelLastEdited(Context context){
        if(TextUtils.isEmpty(mTimestamp))
            return null;
        else {
            return String.format(context.getResources().getString(R.string.timestamp_last_edited_label), mTimestamp); 
        }
    }
    
    public String getLabelLastAdded(Context context){
        if(TextUtils.isEmpty(mTimestamp))
            return null;
        else {
            return String.format(context.getResources().getString(R.string.timestamp_added_label), mTimestamp);
        }
    }

    public String getLabelPageNum(Context context){
        // An empty page gives an empty label rather than a formatted one with no number.
        if(TextUtils.isEmpty(mPageNo)) return "";
        else return String.format(context.getResources().getString(R.string.page_number_label), mPageNo);
    }

    /**
     * A null or empty value makes the adapter treat the item as a highlight without a note.
     */
    public String getNoteContent(){
        return mNoteContent;
    }

    public String getPageNo(){
        return mPageNo;
    }

    @Override
    public String toString(){
        return "p: " + mPageNo + " Note: " + mNoteContent; 
    }
}
