/*
 * Holds one rendered page bitmap with the values that identify it (page, page type, base location,
 * offset, screen number, position) and a lazily created byte array that mirrors its pixels.
 * Callers get the array through getByteBuffer, then copy pixels in either direction with
 * syncBitmapToBuffer or syncBufferToBitmap. Both copies do nothing until the array exists, and
 * nothing once the bitmap is recycled. recycle and setLoaded free the pixels, and setScreenStart
 * asks the reader engine for the current screen position.
 */
package com.bn.nook.reader.lib.util;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.nio.ByteBuffer;

public class BitWrapper {

    private String mBaseLocation;
    private Bitmap mBitmap;
    private byte[] mByteBuffer;
    private String mLocation;
    private int mOffsetFromBase;
    private int mScreenNumber;
    private double mScreenStart;

    public BitWrapper() {
    }

    public BitWrapper(Bitmap bmp, PointF naturalSize, final int page,
            final int pageType, final int currentPosition) {
        setBitmap(bmp);
        mNaturalSize = naturalSize;
        mPage = page;
        mPageType = pageType;
        mCurrentPosition = currentPosition;
    }

    public BitWrapper(Bitmap bmp, PointF naturalSize, final int page,
            final int pageType, boolean initForCurl, final int currentPosition) {
        // Delegates all shared setup so that only the curl flag differs from the five-argument
        // form.
        this(bmp, naturalSize, page, pageType, currentPosition);
        mInitForCurl = initForCurl;
    }

    public String getBaseLocation() {
        return mBaseLocation;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Lazily allocates the byte buffer with the size of the bitmap.
     */
    public ByteBuffer getByteBuffer(){

        // A bitmap must be set before the first call, because wrap is given the field as it
        // stands.
        if( mByteBuffer == null && mBitmap != null) {
            // Sized by getByteCount so a full copy fits, e.g. 600 by 800 at four bytes per pixel
            // gives 1,920,000 bytes; the array is kept even if a different bitmap is set later.
            mByteBuffer = new byte[mBitmap.getByteCount()];
        }
        // Each call wraps the same array in a new buffer at position zero, so writes through any
        // returned buffer land in the shared array.
        return ByteBuffer.wrap(mByteBuffer);
    }

    /**
     * Use the byte buffer of the wrapper to update the bitmap
     */
    public void syncBufferToBitmap(){

        if (mBitmap != null && !mBitmap.isRecycled() && mByteBuffer != null) {

            // A fresh wrap starts at position zero, so the copy reads the array from its first
            // byte.
            ByteBuffer buffer = ByteBuffer.wrap(mByteBuffer);
            mBitmap.copyPixelsFromBuffer(buffer);
        }
    }

    /**
     * Use the bitmap to populate the byte buffer
     */
    public void syncBitmapToBuffer(){
        // The array is never allocated here; getByteBuffer has to run first or the copy is
        // skipped.
        if (mBitmap != null && !mBitmap.isRecycled() && mByteBuffer != null) {
            mBitmap.copyPixelsToBuffer(ByteBuffer.wrap(mByteBuffer));
        }
    }

	public int getCurrentPosition() {
		return mCurrentPosition;
	}

	/**
	 * A missing bitmap, or a bitmap of zero bytes, counts as none.
	 */
	public boolean isNotNullBitmap(){
		return mBitmap != null && mBitmap.getByteCount() != 0;
	}

    public String getLocation() {
        return mLocation;
    }

    public PointF getNaturalSize() {
        return mNaturalSize;
    }

    public int getOffsetFromBase() {
        return mOffsetFromBase;
    }

    public int getPage() {
        return mPage;
    }

    public int getPageType() {
        return mPageType;
    }

    public int getScreenNumber() {
        return mScreenNumber;
    }

    public double getScreenStart() {
        return mScreenStart;
    }

    public boolean isInitForCurl() {
        return mInitForCurl;
    }

    public void recycle() {
    	if(getBitmap()!=null){
	        if (!getBitmap().isRecycled()) {
	            getBitmap().recycle();
	        }
	        // Dropping the reference makes later syncs and isNotNullBitmap treat the wrapper as
	        // empty.
	        setBitmap(null);
    	}
    }

    public void setBitmap(final Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setLoaded(boolean loaded, String loc, PointF naturalSize) {
        mLocation = loc;
        setNaturalSize(naturalSize);

        // Recycles but keeps the reference, which is why the sync methods check isRecycled and
        // recycle skips a second recycle.
        if (!loaded && getBitmap() != null) {
            getBitmap().recycle();
        }
    }

    public void setPageType(int pageType){
    	mPageType = pageType;
    }
  
    /** This stuff identifies the bitmap
     * @param baseLoc
     * @param offset
     * @param nextScreenNumber 
     */
    public void setParameters(String baseLoc, int offset, int nextScreenNumber) {
        mBaseLocation = baseLoc;
        mOffsetFromBase = offset;
        mScreenNumber = nextScreenNumber;
    }

    public void setScreenStart() {
        // Turns the engine's current screen start into a page position value.
        mScreenStart = ReaderApplication.getReaderEngineInterface()
                .getPagePosition(
                        ReaderApplication.getReaderEngineInterface()
                                .getScreenStart());
    }

    @Override
    public String toString() {
        return "page = " + mPage + ", page type " + mPageType + ", base loc = "
                + mBaseLocation + ", offset from base = " + mOffsetFromBase
                + ", screen number = " + mScreenNumber + ", location = "
                + mLocation + " bitmap = " + mBitmap;
    }

    protected void setNaturalSize(PointF naturalSize) {
        mNaturalSize = naturalSize;
    }
    
    private PointF mNaturalSize;
    private int mDimension = -1;
    private int mID = -1;
    private int mPrevDimension = -1;
    private int mCurrentPosition;
    private boolean mInitForCurl = false;
    private int mIndex = -1;
    private int mPage;
    private int mPageType;
}
