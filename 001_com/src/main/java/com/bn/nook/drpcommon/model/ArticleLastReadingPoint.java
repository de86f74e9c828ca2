/*
 * Holds one vertical scroll offset, given at construction and replaceable later through
 * setScrollY.
 */
package com.bn.nook.drpcommon.model;

public class ArticleLastReadingPoint {
    private int mScrollY;
   
    public ArticleLastReadingPoint(int scrollY) {
        this.mScrollY = scrollY;
    }
    
    public int getScrollY() {
        return mScrollY;
    }
    
    public void setScrollY(int scrollY) {
        mScrollY = scrollY;
    }
}
