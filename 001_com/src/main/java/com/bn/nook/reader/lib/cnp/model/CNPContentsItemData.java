/*
 * Holds one table-of-contents row: the chapter name, its page number and page label, an optional
 * summary and thumbnail, and a flag marking the current chapter.
 */
package com.bn.nook.reader.lib.cnp.model;

public class CNPContentsItemData{
    private String mChapterName;
    private int mChapterPage;
    private String mPageString;
    private String mSummary;
    private String mThumbnail;
    /**
     * Starts false for every item and changes only through setCurrentChapter, so the caller must
     * mark the current chapter itself.
     */
    private boolean mCurrentChapter = false;

    public CNPContentsItemData(String name, int chapterPage, String pageString, String summary, String thumbnail){
        mChapterName = name;
        mChapterPage = chapterPage;
        mPageString = pageString;
        mSummary = summary;
        mThumbnail = thumbnail;
    }
    
    public CNPContentsItemData(String name, int chapterPage, String pageString){
        // Leaves summary and thumbnail null for rows that have none.
        this(name, chapterPage, pageString, null, null);
    }

    public String getChapterName(){ return mChapterName; }
    public int getChapterPage(){ return mChapterPage; }
    public String getPageString(){ return mPageString; }
    public String getSummary(){ return mSummary; }
    public String getThumbnail(){ return mThumbnail; }
    public boolean isCurrentChapter(){ return mCurrentChapter; }
    public void setCurrentChapter(boolean val) {mCurrentChapter = val;}
}
