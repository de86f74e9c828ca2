/*
 * A background task that loads one page bitmap from two URLs and hands it back through the task's
 * handler. onRun builds a BitmapHolder tagged with the page number, and getMessage wraps that
 * holder in a message.
 */
package com.bn.nook.reader.ui;

import android.os.Message;
import android.os.Process;

import com.bn.nook.reader.model.BitmapHolder;
import com.bn.nook.reader.tasks.BaseTask;

public class ImgFetcher extends BaseTask {
	private String mUrl1;
	private String mUrl2;
	private int mPageNumber;
	private int mScreenWidth = -1;
	private int mScreenHeight = -1;
	private BitmapHolder mBitmapHolder;
	
	public ImgFetcher(String url1, String url2, int pageNumber, int screenWidth, int screenHeight) {
		mUrl1 = url1;
		mUrl2 = url2;
		mPageNumber = pageNumber;
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
	}
	
	public ImgFetcher(String url1, String url2, int pageNumber) {
		this(url1, url2, pageNumber, -1, -1);
	}

	@Override
	public void onRun() {				
		// A positive priority value runs this thread below Android's default priority of 0.
		Process.setThreadPriority(1);
		
		System.currentTimeMillis();
		
		mBitmapHolder = new BitmapHolder();
		mBitmapHolder.setPage(mPageNumber);
		// The third argument is true only for page 0.
		mBitmapHolder.setBitmap(ImageUtils.loadMultiBitmap(mUrl1, mUrl2, (mPageNumber == 0)));
	}
	
	/**
	 * Override this method to return a custom message object
	 */
	@Override
	protected Message getMessage(int messageType) {
    	// Returns null until onRun has produced a holder, or when no handler is set.
    	if ((mBitmapHolder != null) && (mHandler != null)) {
			return mHandler.obtainMessage(messageType, 201, 0, mBitmapHolder);
    	}

		return null;
	}
	
}
