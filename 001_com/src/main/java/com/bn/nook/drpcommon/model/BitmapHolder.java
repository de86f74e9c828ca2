/*
 * Pairs a Bitmap with a page number; they stay null and 0 until their setters are called.
 */
package com.bn.nook.drpcommon.model;

import android.graphics.Bitmap;

public class BitmapHolder
{
    private Bitmap mBmp;
    private int mPageNumber;
    
    public Bitmap getBmp() { return mBmp;}
    
    public int getPage() { return mPageNumber;}
    
    public void setBmp(Bitmap bmp) { mBmp = bmp;}
    
    public void setPage(int page) { mPageNumber = page;}
}
