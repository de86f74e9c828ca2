/*
 * Records an index, page number, rectangle and source id, with index and page number at -1 until
 * set.
 */
package com.bn.nook.drpcommon.model;

import android.graphics.RectF;

public class GVView {
    private int mIndex = -1;
    private int mPageNum = -1;
    private RectF mRect;
    private String mSourceId;
    
    public GVView()
    {
    }
    
    public int getIndex() { return mIndex; }
    
    public int getPageNum() { return mPageNum;}
    
    /**
     * Both getRect and setRect copy the RectF, so changing a rectangle passed in or handed out
     * never changes the stored one.
     */
    public RectF getRect() {return new RectF(mRect);}
    
    public String getSourceId() {return mSourceId;}
    
    public void setIndex(int index) { mIndex = index;}
    
    public void setPageNum(int pageNum) { mPageNum = pageNum;}
    
    public void setRect(RectF rect) { mRect = new RectF(rect);}
    
    public void setSourceId(String sourceId) { mSourceId = sourceId;}
    
    @Override
    public String toString()
    {
        return " GVView  index " + mIndex + " pageNum " + mPageNum;
    }
}
