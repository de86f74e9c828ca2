/*
 * Holds one looked-up word with its id, page, time and highlight text, and can travel in a Parcel
 * between Android components. writeToParcel and the Parcel constructor move the same five fields
 * in the same order, and CREATOR is what Android uses to rebuild items.
 */
package com.bn.nook.reader.lib.cnp.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorvoro.app.lib.R;

public class CNPLookupWordsItemData implements Parcelable {
    private int     mItemId;
    private String  mLookupWord;
    private String  mPageNo;
    private String  mTimestamp;
    private String  mHighlightContent;
    
    public CNPLookupWordsItemData(int lwid, String word, String page, String time, String hcontent){
        mItemId = lwid;
        mLookupWord = word;
        mPageNo = page;
        mTimestamp = time;
        mHighlightContent = hcontent;
    }
    
    /**
     * Reads in exactly the order writeToParcel writes: the int id, then word, page, timestamp and
     * highlight text. Changing one side without the other shifts every field that follows.
     */
    protected CNPLookupWordsItemData(Parcel in) {
        mItemId = in.readInt();
        mLookupWord = in.readString();
        mPageNo = in.readString();
        mTimestamp = in.readString();
        mHighlightContent = in.readString();
    }
    
    @Override
    public int describeContents() {
        // Returns 0 because the contents hold no file descriptors.
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeInt(mItemId);
    	dest.writeString(mLookupWord);
    	dest.writeString(mPageNo);
    	dest.writeString(mTimestamp);
    	dest.writeString(mHighlightContent);
    }
    
    /**
     * Android looks up this static field by name to rebuild items, and arrays of them, from a
     * Parcel.
     */
    public static final Parcelable.Creator<CNPLookupWordsItemData> CREATOR = 
            new Creator<CNPLookupWordsItemData>() {
                @Override
                public CNPLookupWordsItemData createFromParcel(Parcel source) {
                    return new CNPLookupWordsItemData(source);
                }

                @Override
                public CNPLookupWordsItemData[] newArray(int size) {
                    return new CNPLookupWordsItemData[size];
                }
            };
    public String getLookupWord() {
        return mLookupWord;
    }
    
    public String getLabelPageNum(Context context){
        // Unlike the notes version, an empty page is still formatted into the page_number_label
        // resource.
        return String.format(context.getResources().getString(R.string.page_number_label), mPageNo);
    }
    
    public String getLabelAdded(Context context){
        // Returns null for a null or empty timestamp so callers can hide the label.
        if(TextUtils.isEmpty(mTimestamp))
            return null;
        else {
            return String.format(
                    context.getResources().getString(R.string.timestamp_added_label), mTimestamp);
        }
    }

    public String getHighlightContent(){
        return mHighlightContent;
    }
    
    @Override
    public String toString(){
        // Leaves out the id and the highlight text.
        return mLookupWord + ", p: " + mPageNo + ", time: " + mTimestamp; 
    }
}
