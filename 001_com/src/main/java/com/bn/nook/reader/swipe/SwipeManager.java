/*
 * Drives page navigation through a SwipeGallery owned by the reader activity. initCache resets the
 * shared counters, starts one background thread that fetches queued page bitmaps, and installs an
 * adapter that builds or reuses a SwipeViewItem for each gallery position. The adapter and
 * isImageAttached share a lock around the attach flag. resetCache runs unInitCachePartially and
 * then initCache, which returns position tracking to zero before the views are rebuilt. Most
 * navigation and lifecycle calls pass straight through to the gallery and do nothing when it is
 * null.
 */
package com.bn.nook.reader.swipe;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.controller.NavigationManager;
import com.bn.nook.reader.common.swipe.SwipeGallery;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.model.ReaderSettings;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.util.BitWrapper;

import java.util.concurrent.locks.ReentrantLock;

public class SwipeManager extends NavigationManager {
    private static final String TAG = SwipeManager.class.getSimpleName();

    /**
     * Guards resetCache with tryLock, so a reset requested while another thread holds this lock is
     * skipped, not queued.
     */
    private ReentrantLock mLock;
    /**
     * Chosen once in the constructor and returned unchanged by getNavigationMode.
     */
    private app.display.DebugFlags.NavigationMode mMode;

    /**
     * Serializes the adapter's getView with isImageAttached, so the attach flag and
     * mCurrentPosition are read and written under one monitor.
     */
    private Object mImageAttachLock;

    public SwipeManager(final ReaderActivity activity) {
        super(activity);
        mLock = new ReentrantLock();
        mImageAttachLock = new Object();
        // The configured EPUB navigation mode applies only when feature 25 is reported and
        // accessibility is off. Otherwise tap mode is forced.
        if (NookApplication.hasFeature(25)
                && !ReaderSettings.isAccessibilityEnabled(getReaderActivity())) {
            // Converts between two enum types by constant name. A name missing from
            // DebugFlags.NavigationMode makes valueOf throw IllegalArgumentException.
            mMode = app.display.DebugFlags.NavigationMode.valueOf(ReaderSettings.getEPUBNavigationMode(activity).name());
        } else {
            mMode = app.display.DebugFlags.NavigationMode.NAVIGATION_TAP_MODE;
        }
        setCacheSize(3);
    }

    @Override
    public app.display.DebugFlags.NavigationMode getNavigationMode() {
        return mMode;
    }


    /**
     * Called by resetCache after unInitCachePartially, and synchronized on this manager.
     */
    protected synchronized void initCache(final boolean openForFirstTime, final boolean wasBookReopened,
                                          final boolean isPDF, final boolean highlightRefresh) {
        if (Constants.DBG) {
            Log.d(TAG, "initCache: openForFirstTime = " + openForFirstTime + ", isPDF = " + isPDF
                    + ", wasBookReopened = " + wasBookReopened + ", hilightRefresh = "
                    + highlightRefresh);
        }
        // First open sends message 20 to the activity. A reopen instead reapplies highlight
        // blocking from the user's show-highlights setting. Neither happens on a plain reset.
        if (openForFirstTime) {
            this.getReaderActivity().sendMessage(20, 0, 0, null);
        } else if (wasBookReopened) {
            getReaderActivity().getUGCTasks().highlightAnnotationsBlocked(
                    getReaderActivity().getUserPreferences().isShowHighlightsSetting());
        }
        final SwipeGallery swipeGallery = this.getReaderActivity().getSwipeGallery();
        // Counts views that getView creates new, starting again from zero on every init.
        mNumberOfReadyViews = 0;
        getHustler().onInit(this, isPDF);
        // Starts the loader thread only if none exists yet, so repeated resets reuse the same
        // thread.
        monitorLoads();
        // A null gallery is tolerated: the hustler and the loader thread are still initialized,
        // but no adapter is installed.
        if (getReaderActivity().getSwipeGallery() != null) {

            swipeGallery.onInit(this, isPDF);
            swipeGallery.setAdapter(new ArrayAdapter<String>(this.getReaderActivity(),
                    android.R.layout.simple_list_item_1) {
                @Override
                public View getView(final int position, final View convertView,
                                    final ViewGroup parent) {
                    synchronized (SwipeManager.this.mImageAttachLock) {
                        SwipeViewItem content;

                        // A missing or foreign convertView gets a fresh item. Content is attached
                        // only if the book is already open; otherwise the attach flag is set to
                        // false.
                        if (convertView == null || !(convertView instanceof SwipeViewItem)) {
                            content = new SwipeViewItem(SwipeManager.this.getReaderActivity(), SwipeManager.this,
                                    reader.state.BookState.getInstance());
                            if (!SwipeManager.this.getReaderActivity().isBookOpen()) {
                                Log.w(TAG, "getView: Book is not open yet!");
                                SwipeManager.this.mIsImageAttached = false;
                            } else {
                                SwipeManager.this.mIsImageAttached = content.attachView(position,
                                        false);
                            }
                            SwipeManager.this.mNumberOfReadyViews += 1;
                        } else {
                            content = (SwipeViewItem) convertView;
                            if (Constants.DBG) {
                                Log.d(TAG, "getView: mCurrentPosition = "
                                        + SwipeManager.this.mCurrentPosition + ", position = "
                                        + position);
                            }
                            // mCurrentPosition moves by one step per call whatever the distance.
                            // For example, with current 2, a request for position 7 moves it to 3
                            // and attaches with false. Only a request equal to the current
                            // position attaches with true.
                            if (position > SwipeManager.this.mCurrentPosition) {
                                SwipeManager.this.mCurrentPosition += 1;
                                SwipeManager.this.mIsImageAttached = content.attachView(position,
                                        false);
                            } else if (position < SwipeManager.this.mCurrentPosition) {
                                SwipeManager.this.mCurrentPosition -= 1;
                                SwipeManager.this.mIsImageAttached = content.attachView(position,
                                        false);
                            } else {
                                SwipeManager.this.mIsImageAttached = content.attachView(position,
                                        true);
                            }
                        }
                        return content;
                    }
                }
            }, openForFirstTime);
        } else {
            Log.w(TAG, "initCache: Get null SwipeGalleryLib!");
        }
    }

    /**
     * Takes the same lock as getView, so it never reads the flag while getView is updating it.
     */
    @Override
    public boolean isImageAttached() {
        synchronized (mImageAttachLock) {
            return this.mIsImageAttached;
        }
    }

    @Override
    public void clear() {
        // Does nothing
    }

    @Override
    public void flingToPage(final boolean forward) {
        if (getReaderActivity().getSwipeGallery() == null) {
            return;
        }
        // Fling and tap use different message codes for the same direction (fling forward is 11,
        // tap forward is 22), so the two are not interchangeable.
        getReaderActivity().getSwipeGallery().sendMessage(forward ? 11 : 21);
    }

    @Override
    public void tapToPage(final boolean forward) {
        if (getReaderActivity().getSwipeGallery() == null) {
            return;
        }
        getReaderActivity().getSwipeGallery().sendMessage(forward ? 22 : 12);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (getReaderActivity().getSwipeGallery() != null) {
            return getReaderActivity().getSwipeGallery().onSwipeGalleryTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean processOnSingleTapUp(final MotionEvent e) {
        if (getReaderActivity().getSwipeGallery() != null) {
            return getReaderActivity().getSwipeGallery().processOnSingleTapUp(e);
        }
        return false;
    }

    @Override
    public void refreshPage(final int refreshType) {
        // Only refreshType 1 maps to true; every other value, including 0 and negatives, maps to
        // false.
        if (getReaderActivity().getSwipeGallery() != null) {
            getReaderActivity().getSwipeGallery()
                    .refreshPage(refreshType == 1);
        }
    }

    @Override
    public void onPage(final int doRefresh) {
        if (getReaderActivity().getSwipeGallery() != null) {
            getReaderActivity().getSwipeGallery().onPage(doRefresh);
        }
    }

    @Override
    public void onBackgroundChange() {
        // Does nothing
    }

    @Override
    public void onPause() {
        if (Constants.DBG) {
            Log.d(TAG, "onPause");
        }
        if (getReaderActivity().getSwipeGallery() != null) {
            getReaderActivity().getSwipeGallery().onPause();
        }
    }

    @Override
    public void onResume() {
        if (Constants.DBG) {
            Log.d(TAG, "onResume");
        }
        if (getReaderActivity().getSwipeGallery() != null) {
            getReaderActivity().getSwipeGallery().onResume();
        }
    }

    /**
     * The order is: disable the activity, show the spinner, partially tear down the cache, then
     * rebuild it with the same flags.
     */
    @Override
    public synchronized void resetCache(final boolean openForFirstTime, final boolean reopened,
                                        final boolean isPDF, final boolean highlightRefresh) {
        if (mLock.tryLock()) {
            try {
                getReaderActivity().onDisable();
                if (Constants.DBG) {
                    Log.d(TAG, "resetCache: openForFirstTime = " + openForFirstTime
                            + ", reopened = " + reopened + ", isPDF = " + isPDF
                            + ", highlightRefresh = " + highlightRefresh);
                }
                this.getReaderActivity().getReaderMainView().showSpinner(true);
                unInitCachePartially();
                initCache(openForFirstTime, reopened, isPDF, highlightRefresh);
            } finally {
                mLock.unlock();
            }
        } else if (Constants.DBG) {
            Log.d(TAG, "resetCache: Cannot get mLock");
        }
    }

    @Override
    public void resetCacheForOrientationChange(final boolean openForFirstTime,
                                               final boolean wasReopened, final boolean isPDF,
                                               final boolean highlightRefresh) {
        // Does nothing
    }

    @Override
    public void resetViews() {
        if (getReaderActivity().getSwipeGallery() != null) {
            getReaderActivity().getSwipeGallery().resetViews();
        }
    }

    @Override
    public void setDelay(final boolean delay) {
        SwipeGallery.setDelay(delay);
    }

    @Override
    public synchronized void unInitCachePartially() {
        if (Constants.DBG) {
            Log.d(TAG, "unInitCachePartially");
        }
        getReaderActivity().onDisable();
        clearCacheStorage();
        resetViews();
        mCurrentPosition = 0;
    }

    /**
     * The thread consumes mBitmapLoading as a queue: it takes the entry at index 0, removes it,
     * and fetches that page, all while holding the map's monitor. Producers adding work therefore
     * block until fetchPage returns.
     */
    private void monitorLoads() {
        // Once a thread exists, later calls return here, so at most one loader thread exists per
        // manager while this field is set.
        if (mMonitorLoadsThread != null)
            return;

        mKeepMonitorLoadsThreadRunning = true;
        mMonitorLoadsThread = new Thread(() -> {
            if (Constants.DBG) {
                Log.d(TAG, "MonitorLoadsThread: mKeepMonitorLoadsThreadRunning = " + mKeepMonitorLoadsThreadRunning);
            }
            // The flag is checked only between iterations. Clearing it ends the loop only after a
            // pending wait is woken and the current fetch finishes.
            while (mKeepMonitorLoadsThreadRunning) {
                synchronized (SwipeManager.this.mBitmapLoading) {
                    if (Constants.DBG) {
                        Log.d(TAG, "MonitorLoadsThread: mBitmapLoading.size() = " + SwipeManager.this.mBitmapLoading.size());
                    }
                    if (SwipeManager.this.mBitmapLoading.size() > 0) {
                        int key = SwipeManager.this.mBitmapLoading.keyAt(0);
                        BitWrapper value = SwipeManager.this.mBitmapLoading.get(key);
                        SwipeManager.this.mBitmapLoading.remove(key);
                        fetchPage(value);
                    } else {
                        if (Constants.DBG) {
                            Log.d(TAG, "MonitorLoadsThread: BEFORE mBitmapLoading.wait()");
                        }
                        try {
                            // wait releases the monitor until something notifies on
                            // mBitmapLoading. An interrupt is only logged, and the loop goes round
                            // again.
                            SwipeManager.this.mBitmapLoading.wait();
                        } catch (final InterruptedException e) {
                            if (Constants.DBG) {
                                Log.d(TAG, "monitorLoads", e);
                            }
                        }
                        if (Constants.DBG) {
                            Log.d(TAG, "MonitorLoadsThread: AFTER mBitmapLoading.wait()");
                        }
                    }
                }
            }
            if (Constants.DBG) {
                Log.d(TAG, "MonitorLoadsThread: BEFORE died...");
            }
        }, "MonitorLoadsThread-[SwipeManager@" + this.hashCode() + "]");
        mMonitorLoadsThread.start();
    }

}
