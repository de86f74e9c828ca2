/*
 * Builds a BitmapHolder for one page by loading a bitmap from two URLs, either scaled to the given
 * screen size or unscaled, and delivers the holder as the obj of the Handler message with arg1
 * 910.
 */
package com.bn.nook.drpcommon.tasks;

import com.bn.nook.drpcommon.model.BitmapHolder;
import com.bn.nook.drpcommon.utils.ImageUtils;

/*
 * Image Loader task for DRP book pages.
 */
public class ImgFetcher extends BaseTask {

	private BitmapHolder mBitmapHolder;
	private String mURL, mURL2;
	private int mPage;
	private boolean mIsLoadScaledImages;
	private int mScreenWidth = -1, mScreenHeight = -1;

	public ImgFetcher(String url, String url2, int page, boolean isLoadScaledImages, int screenWidth,
			int screenHeight) {
		mURL = url;
		mURL2 = url2;
		mPage = page;
		mIsLoadScaledImages = isLoadScaledImages;
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
	}

	@Override
	public void onRun() {

		// On Android's process priority scale a positive value is less favourable than the default
		// 0, so this lowers the pool thread's priority.
		android.os.Process.setThreadPriority(1);
		mBitmapHolder = new BitmapHolder();
		mBitmapHolder.setPage(mPage);
		if (mIsLoadScaledImages) {
			// The third argument is true only for page 0.
			mBitmapHolder.setBmp(ImageUtils.loadScaledMultiBitmap(mURL, mURL2, mPage == 0, mScreenWidth, mScreenHeight));
		} else {
			mBitmapHolder.setBmp(ImageUtils.loadMultiBitmap(mURL, mURL2, mPage == 0));
		}

	}

	@Override
	protected android.os.Message getMessage(int awhat) {
		// The holder is created before the bitmap loads, so a load that throws still sends the
		// holder, without a bitmap, under 5001.
		if (mBitmapHolder != null && mHandler != null) {
			return mHandler.obtainMessage(awhat, 910, 0, mBitmapHolder);
		} else {
			return null;
		}
	}

}
