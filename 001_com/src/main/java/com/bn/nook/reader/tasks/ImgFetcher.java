/*
 * Loads a bitmap for one page from two URLs, optionally scaled to the given screen size, wraps it
 * with the page number in a DrpBitmapHolder, and posts the holder as the message object.
 */
package com.bn.nook.reader.tasks;

import android.os.Message;

import com.bn.nook.reader.model.DrpBitmapHolder;
import com.bn.nook.reader.ui.ImageUtils;

public class ImgFetcher extends BaseTask {
    private String mURL;
    private String mURL2;
    private int mPage;
    private boolean mIsLoadScaledImages;

    private DrpBitmapHolder mBitmapHolder;
    private int mScreenWidth = -1;
    private int mScreenHeight = -1;

    public ImgFetcher(String url, String url2, int page, boolean isLoadScaledImages, int screenWidth, int screenHeight) {
        mURL = url;
        mURL2 = url2;
        mPage = page;
        mIsLoadScaledImages = isLoadScaledImages;

        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
    }

    @Override
    public void onRun() {
        // Positive values lower the thread's priority below the default of zero, so image loading
        // yields to other work.
        android.os.Process.setThreadPriority(1);
        mBitmapHolder = new DrpBitmapHolder();
        // The holder exists before loading starts, so if loading throws, the failure message still
        // carries the holder with its page set.
        mBitmapHolder.setPage(mPage);
        if (mIsLoadScaledImages){
            mBitmapHolder.setBmp(ImageUtils.loadScaledMultiBitmap(mURL, mURL2, mPage == 0 ? true : false, mScreenWidth, mScreenHeight));
        }else {
            mBitmapHolder.setBmp(ImageUtils.loadMultiBitmap(mURL, mURL2,  mPage == 0 ? true : false));
        }
    }

    @Override
    protected Message getMessage(int request_code) {
        if (mBitmapHolder != null && mHandler != null) {
            return mHandler.obtainMessage(request_code, 910, 0, mBitmapHolder);
        } else {
            return null;
        }
    }
}
