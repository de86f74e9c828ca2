/*
 * Fetches one item's ImageData from a ContentImageProvider and hands it to the Handler as the obj
 * of the result message, with arg1 910.
 */
package com.bn.nook.drpcommon.tasks;

import com.bn.nook.drpcommon.adapters.ContentImageProvider;
import com.bn.nook.drpcommon.misc.ImageData;

public class CurlImgFetcher extends BaseTask {

	private boolean mIsHiResolution;
	private int mIndex;
	private ContentImageProvider mContentImageProvider;

	private ImageData mImageData;

	public CurlImgFetcher(int index, boolean isHiResolution, ContentImageProvider coImageProvider) {
		mIndex = index;
		mContentImageProvider = coImageProvider;
		mIsHiResolution = isHiResolution;
	}

	@Override
	public void onRun() {
		// The provider's second argument is the inverse of the hi-resolution flag, so a
		// hi-resolution request passes false.
		mImageData = mContentImageProvider.getImageData(mIndex, !mIsHiResolution);
	}

	@Override
	protected android.os.Message getMessage(int awhat) {
		// If onRun threw before assigning mImageData, the failure is sent as an empty 5001
		// message.
		if (mImageData != null && mHandler != null) {
			return mHandler.obtainMessage(awhat, 910, 0, mImageData);
		} else {
			return null;
		}
	}

}
