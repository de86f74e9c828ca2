/*
 * Runs a fast page-flip overlay for the reader while a page key is held, and turns short presses
 * into single or double page changes. onKeyDown and onKeyUp count presses. A second key-down with
 * no key-up starts fast mode, and each later key-down calls flip. On release, one press waits 300
 * ms for a second tap, two presses send a separate message, and anything else stops fast mode.
 * flip posts work to the main-thread handler. That work drops frames that come faster than the EPD
 * delay, moves the reader engine, renders the page into one of three rotating bitmaps and passes
 * it with "page of total" text to FastFlipView. createBitmapCache can fill those bitmaps in
 * advance on a background thread that shares mBitmaps with getPage under a lock.
 */
package com.bn.nook.reader.fastflip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.ui.FastFlipView;
import com.bn.nook.reader.util.DrpReaderEngine;
import com.lorvoro.lib.epdcommon.EpdDelaySettings;
import com.lorvoro.lib.epdcommon.EpdUtils;
import bitmaps.BitmapReference;

import java.util.Timer;
import java.util.TimerTask;

public class FastFlipManager
{

    private static final String TAG = FastFlipManager.class
            .getSimpleName();

    private FastFlipView mFastFlipView;
    private ReaderActivity mActivity;

    /**
     * A ring of three page bitmaps indexed by mCurrentCacheIndex modulo 3, so consecutive renders
     * go to different slots.
     */
    private Bitmap[] mBitmaps = new Bitmap[3];
    private int mCurrentCacheIndex;
    private boolean mIsFastMode = false;
    private OnFinishListener mOnFinishListener;
    private String mPageInfoString;
    private int mPageInfoVerticalOffset;
    /**
     * The time in milliseconds that onKeyUp waits after a single release before treating it as a
     * single tap.
     */
    private long KEY_TAP_TIMEOUT = 300;
    private Timer mTimer;

    private int mKeyDownCount = 0;
    private int mKeyUpCount = 0;
    private ViewGroup mRoot;
    /**
     * The time of the last drawn frame, which flip compares against the EPD fast-flip delay.
     */
    private long mLastDrawTime = 0;

    private Handler mHandler;
    private int mWidth;
    private int mHeight;

    private int mPixelFormat = PixelFormat.RGB_565;
    private Bitmap.Config mBitmapConfig = Bitmap.Config.RGB_565;

    /**
     * Allocates only the slots that are still empty, locking on each slot so that it cannot race
     * getPage allocating the same index.
     */
    private Thread createCacheThread = new Thread()
    {

        @Override
        public void run()
        {
            super.run();
            for (int i = 0; i < 3; i++)
            {
                synchronized (mBitmaps)
                {
                    if (mBitmaps[i] == null)
                    {
                        mBitmaps[i] = Bitmap.createBitmap(mWidth, mHeight,
                                mBitmapConfig);
                    }
                }
            }
        }
    };
    private static Timer mTapTimer = null;

    public static interface OnFinishListener
    {
        public void OnFinish();
    }

    public FastFlipManager(Context context, ViewGroup root, int pWidth,
            int pHeight, OnFinishListener pListener)
    {
        mActivity = (ReaderActivity) context;
        mWidth = pWidth;
        mHeight = pHeight;
        mOnFinishListener = pListener;
        mRoot = root;
        mHandler = new Handler();
        initFastFlipView();
        mTimer = new Timer("FastFlip");
    }

    public void setPageInfoHeight(int height)
    {
        // Half the page-info height plus the bottom padding; for example, a height of 40 with 10
        // px padding gives an offset of 30.
        mPageInfoVerticalOffset = height / 2 + mActivity.getResources()
                .getDimensionPixelSize(R.dimen.page_info_padding_bottom);
    }

    private void initFastFlipView()
    {
        mFastFlipView = new FastFlipView(mActivity.getApplicationContext());
        mFastFlipView.setVisibility(View.INVISIBLE);
        mFastFlipView.getHolder().addCallback(new SurfaceHolder.Callback()
        {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                Log.d(TAG,
                        "surfaceDestroyed visible = "
                                + mFastFlipView.getVisibility()
                                + " mIsFastMode = " + mIsFastMode);
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                Log.d(TAG,
                        "surfaceCreated visible = " + mFastFlipView.getVisibility()
                                + " mIsFastMode = " + mIsFastMode);
                // Asks the root to recompute the transparent region around the surface and matches
                // the surface format to the RGB_565 bitmaps.
                mRoot.requestTransparentRegion(mFastFlipView);
                holder.setFormat(mPixelFormat);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                    int width, int height)
            {
                Log.d(TAG,
                        "surfaceChanged visible = " + mFastFlipView.getVisibility()
                                + " mIsFastMode = " + mIsFastMode);
            }
        });
        
        // The view is added at full page size but stays invisible and below the window until
        // startFastFlipMode.
        mRoot.addView(mFastFlipView, mWidth, mHeight);
        mFastFlipView.setZOrderOnTop(false);
    }

    public void startFastFlipMode(int moveDirection)
    {
        mIsFastMode = true;
        // Resetting the index means the first getPage increments it to 1, so rendering starts in
        // slot 1.
        mCurrentCacheIndex = 0;
        mFastFlipView.setVisibility(View.VISIBLE);
        mRoot.bringChildToFront(mFastFlipView);
        mFastFlipView.setZOrderOnTop(true);
        mFastFlipView.setZOrderMediaOverlay(true);
        EpdUtils.invalidateView(mFastFlipView.getRootView(), EpdUtils.getReaderFastFlipMode());
        // The first flip runs on the timer thread after 15 ms, and flip itself posts the real work
        // to the handler.
        mTimer.schedule(getSequencialFlipTask(moveDirection), 15L);
    }

    public void stopFastFlipMode()
    {
        mIsFastMode = false;
        // Only clears the flag and notifies the listener; hiding the view and refreshing the
        // screen are done in leaveFastFlipMode.
        if (mOnFinishListener != null)
            mOnFinishListener.OnFinish();
        mKeyDownCount = 0;
    }

    private TimerTask getSequencialFlipTask(final int move)
    {
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                flip(move);
            }
        };
        return task;
    }

    public void leaveFastFlipMode()
    {
        Log.d(TAG, "leaveFastFlipMode");
        TextView info = mActivity.getCurrentPageInfo();
        if (info != null)
        {
            info.setText(mPageInfoString);
        }
        mFastFlipView.setVisibility(View.INVISIBLE);
        mIsFastMode = false;
        mFastFlipView.setVisibility(View.INVISIBLE);

        EpdUtils.fullRefresh(mFastFlipView.getRootView(), true);
    }

    public void flip(final int moveDirection)
    {
        // The lock covers only the posting and the postInvalidate; the drawing itself runs later
        // on the handler's thread.
        synchronized (mFastFlipView)
        {
            mHandler.post(new Runnable()
            {
                public void run()
                {
                    long currentTime = System.currentTimeMillis();
                    // The mode is checked when the runnable runs, so flips queued before a stop
                    // are dropped.
                    if (!mIsFastMode) return;
                    // Example: with a 200 ms delay and the last draw at 1000, a request at 1150 is
                    // dropped and one at 1200 is drawn. A dropped flip does not move the engine.
                    if (currentTime - mLastDrawTime < EpdDelaySettings.getReaderFastFlipDelay())
                    {
                        return;
                    }
                    mLastDrawTime = currentTime;
                    // The text is built before getNextPage or getPreviousPage moves the engine, so
                    // it reflects the location at that moment.
                    mPageInfoString = getPositionMessage();

                    // A direction of 0 means forward, and any other value means backward.
                    if (moveDirection == 0)
                    {
                        mFastFlipView.updatePage(getNextPage(), mPageInfoString, mPageInfoVerticalOffset);
                    }
                    else
                    {
                        mFastFlipView.updatePage(getPreviousPage(), mPageInfoString, mPageInfoVerticalOffset);
                    }
                }
            });
            mFastFlipView.postInvalidate();
        }
    }
    public Bitmap getPreviousPage()
    {
        return getPage(1);
    }

    public Bitmap getNextPage()
    {
        return getPage(0);
    }

    public Bitmap getPage(final int direction)
    {
        if (direction == 0)
        {
            ReaderActivity.getReaderEngine().getNextPage();
        }
        else
        {
            ReaderActivity.getReaderEngine().getPreviousPage();
        }

        // The index is incremented before use, so the slots run 1, 2, 0, 1 and so on.
        mCurrentCacheIndex++;
        Log.d(TAG, " direction = " + direction);
        Bitmap bitmap;
        synchronized (mBitmaps)
        {
            // Allocates the bitmap here if the cache thread has not yet filled this slot.
            if (mBitmaps[mCurrentCacheIndex % 3] == null)
            {
                mBitmaps[mCurrentCacheIndex % 3] = Bitmap.createBitmap(mWidth, mHeight, mBitmapConfig);
            }
            bitmap = mBitmaps[mCurrentCacheIndex % 3];
        }
        // The engine has already moved, so this renders the new current page into the chosen slot.
        ReaderActivity.getReaderEngine().renderToBitmap(BitmapReference.obtain(bitmap, "FastFlipManager.getPage"));
        return bitmap;
    }

    private String getPositionMessage()
    {
        String location = ReaderActivity.getReaderEngine().getCurrentLocation();
        // The position is zero-based, so position 4 in a 120-page book reads as "5", the separator
        // string, then "120".
        return ((int) ReaderActivity.getReaderEngine().getPagePosition(location) + 1) + " " + mActivity.getResources().getString(R.string.accessibility_nav_text_of_between_page_numbers) + " "
                + Book.getInstance().getTotalPageCount();
    }

    private boolean isSupportFastFlipMode()
    {
        // Fast flip is allowed for non-DRP books, or for DRP books only while they are in article
        // mode.
        return !Book.getInstance().isDrp() || DrpReaderEngine.getInstance().isInArticleMode();
    }

    private void changePage(boolean isNext)
    {
        mActivity.sendMessage((isNext) ? 8 : 18, 0, 0, null);
    }

    private void resetCount()
    {
        mKeyDownCount = 0;
        mKeyUpCount = 0;
    }

    public void onKeyUp(final int direction)
    {
        // Ignores a release that has no counted press, such as when onKeyDown returned early
        // before counting.
        if (mKeyDownCount == 0)
        {
            return;
        }
        mKeyUpCount++;
        // On the first release of a single press, a timer performs a one-page change after 300 ms
        // unless a second tap reaches the next branch first.
        if (mKeyDownCount == 1 && mKeyUpCount == 1)
        {
            mTapTimer = new Timer();
            mTapTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    mHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            changePage(direction == 0);
                            resetCount();
                        }
                    });
                }
            }, KEY_TAP_TIMEOUT);
            return;
        }
        if (mKeyDownCount == 2 && mKeyUpCount == 2)
        {
            // The second release of a double press cancels the pending single-tap change before
            // sending its own message.
            mTapTimer.cancel();
            mActivity.sendMessage((direction == 0) ? 6 : 16, 0, 0, null);
            resetCount();
            return;
        }
        // Any other count, such as releasing after holding through fast mode, ends fast mode.
        stopFastFlipMode();
        resetCount();
    }

    public void onKeyDown(int direction)
    {
        // Presses before OOBE is done or during search are not counted at all.
        if (!mActivity.isOobeDone()
                || mActivity.isModeSearch()) return;
        mKeyDownCount++;
        // The press is counted before this check, so taps still work when fast flip is
        // unsupported.
        if (!isSupportFastFlipMode()) return;
        // A second key-down before any key-up means the key is held and repeating; this starts
        // fast mode, and further repeats flip.
        if (mKeyUpCount == 0 && mKeyDownCount == 2)
        {
            startFastFlipMode(direction);
        }
        else if (mKeyUpCount == 0 && mKeyDownCount > 2)
        {
            flip(direction);
        }
    }

    public void createBitmapCache()
    {
        // The thread is started only while some slot is still empty.
        if (!checkCache())
        {
            createCacheThread.start();
        }
    }

    public boolean checkCache()
    {
        for (Bitmap bitmap : mBitmaps)
        {
            if (bitmap == null) return false;
        }
        return true;
    }
}
