/*
 * Holds one table-of-contents entry: an id, chapter number and name as strings, a nesting level, a
 * thumbnail string, a summary, a current-chapter flag and an object the caller attaches. It only
 * stores values and checks or derives nothing.
 */
package com.bn.nook.reader.commonui;

public class CNPContentsItemData{
    /**
     * Nesting depth of the entry. It stays 0 unless set, and the three-argument constructor leaves
     * it that way.
     */
    private int mSubChapterLevel = 0;
    private int mItemId;
    private String mChapterName;
    private String mChapterNo;
    private String mThumbnail;
    private String mSummary;
    /**
     * Opaque to this class and returned unchanged by getAppObj.
     */
    private Object mAppObj;
    private boolean mCurrentChapter = false;
    

    /**
     * Leaves the strings and the attached object null, the id and level 0 and the flag false, for
     * callers that fill fields through setters.
     */
    public CNPContentsItemData() {
       
    }

    public CNPContentsItemData(int itemId, String chapterNo, String chapterName) {
        mItemId = itemId ;
        setChapterNo(chapterNo);
        setChapterName(chapterName);
        setAppObj(null);        
    }

    /**
     * Adds the nesting level to the three-argument form.
     */
    public CNPContentsItemData(int itemId, String chapterNo, String chapterName, int subChapterLevel) {
        this(itemId,chapterNo,chapterName);
        setSubChapterLevel(subChapterLevel);
    }
    
    /**
     * Same as the 3-argument form, but attaches appObj instead of null.
     */
    public CNPContentsItemData(int itemId, String chapterNo, String chapterName, Object appObj) {
        this(itemId,chapterNo,chapterName);
        setAppObj(appObj);
    }

    public Object getAppObj() {
        return mAppObj;
    }

    public String getChapterName() {
        return mChapterName;
    }

    public String getChapterNo() {
        return mChapterNo;
    }
    
    public int getItemId() {
        return mItemId;
    }
    
    public int getSubChapterLevel() {
        return mSubChapterLevel;
    }
    
    public String getSummary() {
        return mSummary;
    }
    
    public String getThumbnail() {
        return mThumbnail;
    }
    
    public boolean isCurrentChapter() {
        return mCurrentChapter;
    }
    
    public void setAppObj(Object appObj) {
        this.mAppObj = appObj;
    }

    public void setChapterName(String chapterName) {
        this.mChapterName = chapterName;
    }

    public void setChapterNo(String chapterNo) {
        this.mChapterNo = chapterNo;
    }
    
    public void setCurrentChapter(boolean currentChapter) {
        this.mCurrentChapter = currentChapter;
    }
    
    public void setItemId(int itemId) {
        this.mItemId = itemId;
    }
    
    public void setSubChapterLevel(int chapterLevel) {
        this.mSubChapterLevel = chapterLevel;
    }
    
    public void setSummary(String summary) {
        this.mSummary = summary;
    }
    
    public void setThumbnail(String thumbnail) {
        this.mThumbnail = thumbnail;
    }

}
