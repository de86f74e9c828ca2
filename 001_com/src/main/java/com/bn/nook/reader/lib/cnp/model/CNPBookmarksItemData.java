/*
 * Holds one bookmark row's values as given, with getters and a localised "added" label built from
 * the timestamp and a resource string.
 */
package com.bn.nook.reader.lib.cnp.model;

import android.content.Context;

import com.lorvoro.app.lib.R;

public class CNPBookmarksItemData{
    private int    mPageNo;
    private String mPageString;
    private String mChapterName;
    private String mReadPoint;
    private String mTimestamp;
    private String mThumbnail;
    
    public CNPBookmarksItemData(int pageNo, String pageStr, String chapName, String rp, String timestamp, String thumbnail){
        mPageNo = pageNo;
        mPageString = pageStr;
        mChapterName = chapName;
        mReadPoint = rp;
        mTimestamp = timestamp;
        mThumbnail = thumbnail;
    }

    /** The readers' bookmark lists give the page, its label, the snippet and the time only. */
    public CNPBookmarksItemData(int pageNo, String pageStr, String snippet, String timestamp) {
        // The snippet goes into the chapter-name field, so getChapterName returns it for items
        // built here. Read point and thumbnail stay null.
        this(pageNo, pageStr, snippet, null, timestamp, null);
    }

    public String getChapterName() {
        return mChapterName;
    }

    public String getLabelAdded(Context context) {
        // Formats the stored timestamp into the timestamp_added_label resource without checking
        // for an empty value, unlike the notes and lookup-word labels.
        return String.format(context.getResources().getString(R.string.timestamp_added_label), mTimestamp);
    }

    public String getPageString() {
        return mPageString;
    }

    public int getPageNo() {
        return mPageNo;
    }

    public String getReadPoint() {
        return mReadPoint;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public String getTimestamp() {
        return mTimestamp;
    }
    
}
