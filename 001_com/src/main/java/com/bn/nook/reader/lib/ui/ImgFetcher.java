/*
 * Background task that loads one reader page's bitmap, made from one or two images, for a handler.
 * onRun must finish before getMessage yields anything: it stores a BitmapHolder with the page
 * number and the decoded bitmap, which getMessage wraps with arg1 201.
 */
package com.bn.nook.reader.lib.ui;

import android.graphics.Bitmap;
import android.os.Message;
import android.os.Process;

import com.bn.nook.reader.lib.model.BitmapHolder;
import com.bn.nook.reader.lib.util.BaseTask;

public class ImgFetcher extends  BaseTask{
	
	private String mUrl1;
	private String mUrl2;
	private int mPageNumber;
	private boolean mIsLoadScaledImages = false;
	private int mScreenWidth = -1;
	private int mScreenHeight = -1;
	private BitmapHolder mBitmapHolder;
			
	public ImgFetcher(String currPageLeftUrlStr,
			String currPageRightUrlStr, int currPageNumber,
			boolean isLoadByBestFitStream, int screenWidth, int screenHeight) {

		this.mUrl1 = currPageLeftUrlStr;
		this.mUrl2 = currPageRightUrlStr;
		this.mPageNumber = currPageNumber;
		this.mIsLoadScaledImages = isLoadByBestFitStream;
		this.mScreenWidth = screenWidth;
		this.mScreenHeight = screenHeight;
	}

	/**
	 * Scaled loading is off here, so the screen sizes of -1 are never read.
	 */
	public ImgFetcher(String currPageLeftUrlStr,
			String currPageRightUrlStr, int currPageNumber) {
		this(currPageLeftUrlStr, currPageRightUrlStr, currPageNumber,
				false, -1, -1);
	}

	
	@Override
	public void onRun() {
		// Lowers this thread's priority before the decode work.
		Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE);
		
		long start = System.currentTimeMillis();
		Bitmap bitmap;
		mBitmapHolder = new BitmapHolder();
		mBitmapHolder.setPage(mPageNumber);
		
		if (mIsLoadScaledImages) {
			// Only page 0 has its left image drawn into the right half of the combined bitmap.
			bitmap = ImageUtils.loadScaledMultiBitmap(mUrl1, mUrl2,(mPageNumber==0?true:false) , mScreenWidth,
					mScreenHeight);
		} else {
			bitmap = ImageUtils.loadMultiBitmap(mUrl1, mUrl2,(mPageNumber==0?true:false));
		}
		
		mBitmapHolder.setBitmap(bitmap);
	}

	@Override
	protected Message getMessage(int tag) {
		if (mBitmapHolder == null || mHandler == null)
			return null;
		return mHandler.obtainMessage(tag, 201, 0, mBitmapHolder);
	}

}
