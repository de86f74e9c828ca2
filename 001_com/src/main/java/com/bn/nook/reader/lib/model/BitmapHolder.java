/*
 * Plain holder pairing a bitmap with a page number; the setters store and the getters return the
 * same references, with no checks.
 */
package com.bn.nook.reader.lib.model;

import android.graphics.Bitmap;

public class BitmapHolder
{
    private Bitmap mBitmap;
    private int mPage;
    
    public Bitmap getBitmap()
    {
        return mBitmap;
    }
    
    public int getPage()
    {
        return mPage;
    }
    
    public void setBitmap(Bitmap bmp)
    {
        mBitmap = bmp;
    }
    
    public void setPage(int page)
    {
        mPage = page;
    }
}
