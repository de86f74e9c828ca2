/*
 * Mutable holder pairing a bitmap with a page number, with plain getters and setters and no
 * checks.
 */
package com.bn.nook.reader.model;

import android.graphics.Bitmap;

public class BitmapHolder {
    private Bitmap mBitmap;
    private int mPage;

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getPage() {
        return mPage;
    }

    public void setBitmap(Bitmap bmp) {
        mBitmap = bmp;
    }

    public void setPage(int page) {
        mPage = page;
    }
}
