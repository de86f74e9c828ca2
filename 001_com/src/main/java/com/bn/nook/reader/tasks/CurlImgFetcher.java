/*
 * Loads ImageData for one index from a ContentImageProvider on a worker thread and hands it to the
 * handler as the message object.
 */
package com.bn.nook.reader.tasks;

import android.os.Message;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.adapters.ContentImageProvider;
import com.bn.nook.reader.model.ImageData;

public class CurlImgFetcher extends BaseTask {
    private ContentImageProvider mContentImageProvider;
    private int mIndex;
    private boolean mIsHiResolution;
    private ImageData mImageData;

    public CurlImgFetcher(int index, boolean isHiResolution, ContentImageProvider contentImageProvider) {
        mIndex = index;
        mContentImageProvider = contentImageProvider;
        mIsHiResolution = isHiResolution;
    }

    @Override
    public void onRun() {
        // The provider's second argument receives the inverse of the high-resolution flag.
        mImageData = mContentImageProvider.getImageData(mIndex, !mIsHiResolution);
        Log.d("CurlImgFetcher", "mImageData = " + mImageData);
    }

    @Override
    protected Message getMessage(int request_code) {
        // With no data, returning null makes BaseTask send an empty message holding only the
        // request code.
        if (mImageData != null && mHandler != null) {
            return mHandler.obtainMessage(request_code, 910, 0, mImageData);
        } else {
            return null;
        }
    }
}
