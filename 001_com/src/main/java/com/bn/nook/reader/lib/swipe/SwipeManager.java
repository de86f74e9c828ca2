/*
 * Turns pages through a swipe gallery taken from the application factory, which receives the
 * forwarded touch, tap, fling and refresh calls. initCache sets the page size on Curl and starts
 * one background thread that takes queued BitWrappers from mBitmapLoading and hands each to
 * fetchPage. It then installs an adapter that builds or reuses SwipeViewItem views for gallery
 * positions. resetCache runs unInitCachePartially and then initCache under a lock.
 * mImageAttachLock guards the attach state that the adapter writes and isImageAttached reads.
 */
package com.bn.nook.reader.lib.swipe;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bn.nook.reader.lib.controller.NavigationManager;
import com.bn.nook.reader.lib.model.UserPreferences;
import com.bn.nook.reader.lib.ugc.UGCTasks;
import com.bn.nook.reader.lib.util.BitWrapper;
import com.bn.nook.reader.lib.util.Hustler;
import com.bn.nook.reader.lib.util.ReaderApplication;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Navigation manager that turns pages through a swipe gallery.
 */
public class SwipeManager extends NavigationManager {
    
    private static final String TAG = SwipeManager.class.getSimpleName();

    /**
     * Held by the adapter's getView, so its updates of mIsImageAttached, mNumberOfReadyViews and
     * mCurrentPosition do not interleave with isImageAttached.
     */
    Object mImageAttachLock = new Object();
    private SwipeGalleryLib mSwipeGallery;
    /**
     * Created by getInstance on its first call; the constructor is public, so other instances can
     * also exist.
     */
    private static SwipeManager sInstance;
    
    public SwipeManager() {
        // Cache size of 3 handed to the base navigation manager.
        setCacheSize(3);
    }
    
    public static SwipeManager getInstance() {
        if (sInstance == null) {
            sInstance = new SwipeManager();
        }
        return sInstance;
    }
    
    public SwipeGalleryLib getSwipeGallery() {
        return mSwipeGallery;
    }

    @Override
    public boolean isImageAttached() {
        synchronized(mImageAttachLock) {
            return mIsImageAttached;
        }
    }

    @Override
    public void initCache(boolean openForFirstTime, boolean wasBookReopened,
            int pageWidth, int pageHeight, boolean isPreSizing, boolean hilightRefresh) {
        // A first open sends a message to the activity, and a reopen re-applies highlights from
        // the user setting; if both flags are false, neither happens.
        if (openForFirstTime) {
            ReaderApplication.getActivity().sendMessage(25, 0 , 0 , null);
        } else if (wasBookReopened) {
            UGCTasks.getInstance().highlightAnnotations(UserPreferences
                    .getInstance().isShowHighlightsSetting());
        }
        Curl.VIEW_WIDTH = pageWidth;
        Curl.VIEW_HEIGHT = pageHeight;
        // Restarts the count that getView raises by one for each newly built view.
        mNumberOfReadyViews = 0;
        Hustler.getInstance().onInit(this, isPreSizing);

        // monitorLoads only starts a thread while none exists, so repeated initCache calls keep
        // using the same loader thread.
        monitorLoads();

        mSwipeGallery = ReaderApplication.getFactoryIface().getSwipeGallery();
        // With no gallery, neither the spinner flag nor the adapter is set, and every forwarding
        // method below does nothing.
        if (mSwipeGallery == null) {
            Log.w(TAG, "initCache: Get null SwipeGalleryLib!");
        } else {
            mSwipeGallery.onInit(5, isPreSizing);
            mIsSpinner = true;
            // This flag keeps a second adapter from being installed; unInitCachePartially clears
            // it, so a reset installs a fresh adapter.
            if(!mIsAdaptorSet) {
                mIsAdaptorSet = true;
                mSwipeGallery.setAdapter(new SwipeViewAdapter(ReaderApplication.getActivity(),
                        android.R.layout.simple_list_item_1, isPreSizing));
            }
        }
    }

    /* (non-Javadoc)
     * @see com.bn.nook.reader.lib.controller.NavigationManager#flingToPage(boolean)
     */
    @Override
    public void flingToPage(boolean isFlingForward) {
        if (mSwipeGallery != null) {
            if (isFlingForward) {
                mSwipeGallery.sendMessage(11);
            } else {
                mSwipeGallery.sendMessage(21);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.bn.nook.reader.lib.controller.NavigationManager#tapToPage(boolean)
     */
    @Override
    public void tapToPage(boolean isNextPage) {
        if (mSwipeGallery != null) {
            if (isNextPage) {
                mSwipeGallery.sendMessage(22);
            } else {
                mSwipeGallery.sendMessage(12);
            }
        }
    }

    /**
     * The loop holds the mBitmapLoading monitor, takes whichever entry the values iterator yields
     * first, removes it by page and fetches it while still holding the lock. When the map is empty
     * it waits for a notify, which loadBitWrapper in SwipeViewItem sends after queuing a page.
     * Interrupts are ignored and the running flag is checked again.
     */
    public void monitorLoads() {
        if (mMonitorLoadsThread == null) {
            mKeepMonitorLoadsThreadRunning = true;
            mMonitorLoadsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    BitWrapper bmpH;
                    while (mKeepMonitorLoadsThreadRunning) {
                        synchronized(mBitmapLoading) {
                            if (mBitmapLoading.size() > 0) {
                                bmpH = mBitmapLoading.values().iterator().next();
                                // The entry is removed before fetching, so loadBitWrapper's
                                // containsKey check can queue that page again later.
                                mBitmapLoading.remove(bmpH.getPage());
                                fetchPage(bmpH);
                            } else {
                                try {
                                    mBitmapLoading.wait();
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    }
                }
            }, "MonitorLoadsThread-[SwipeManager@" + this.hashCode() + "]");
            mMonitorLoadsThread.start();
        }
    }

    @Override
    public void onPause() {
        if (mSwipeGallery != null)
            mSwipeGallery.cleanup();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Without a gallery the event is reported as not handled.
        return mSwipeGallery != null ? mSwipeGallery.onSwipeGalleryTouchEvent(e) : false;
    }

    public boolean processOnSingleTapUp(MotionEvent e) {
        return mSwipeGallery != null ? mSwipeGallery.processOnSingleTapUp(e) : false;
    }

    @Override
    public void refreshPage(boolean isPreSize) {
        if (mSwipeGallery != null)
            mSwipeGallery.refreshPage(isPreSize);
    }
    
    @Override
    public void resetViews() {
        if (mSwipeGallery != null) {
            mSwipeGallery.resetViews();
            // After this, the forwarding methods do nothing until initCache obtains a gallery
            // again.
            mSwipeGallery = null;
        }
    }
    
    @Override
    public void setDelay(boolean isPreSize) {
        SwipeGalleryLib.setDelay(isPreSize);
    }
   
    @Override
    public void unInitCachePartially() {

        ReaderApplication.getActivity().onDisable();
        addToRecycleQueue();
        clearCacheStorage();
        resetViews();
        // Position 0 and a cleared adapter flag let the next initCache start counting from the
        // first page with a new adapter.
        mCurrentPosition = 0;
        mIsAdaptorSet = false;
    }


    private ReentrantLock lock = new ReentrantLock();
    
    @Override
    public void resetCache(boolean openForFirstTime, boolean wasBookReopened,
        int pageWidth, int pageHeight, boolean isPreSizing, boolean hilightRefresh) {
        // tryLock returns false at once if another thread holds the lock, so an overlapping call
        // skips its reset instead of waiting.
        if (lock.tryLock()) {
            try {
                ReaderApplication.getActivity().onDisable();
                ReaderApplication.getReaderMainViewIface().showSpinner(true);
                if (mSwipeGallery != null)
                    mSwipeGallery.cleanup();
                unInitCachePartially();
                initCache(openForFirstTime, wasBookReopened, pageWidth, pageHeight,
                    isPreSizing, hilightRefresh);
            } finally {
                lock.unlock();
            }
        }
    }
   

    /**
     * The gallery's adapter: a page view for each position, attached to its page once the book is
     * open; a recycled view steps the current position one page towards the position asked for.
     */
    private class SwipeViewAdapter extends ArrayAdapter<String> {
        private final boolean mIsPreSizing;

        SwipeViewAdapter(Context context, int resource, boolean isPreSizing) {
            super(context, resource);
            mIsPreSizing = isPreSizing;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            synchronized (mImageAttachLock) {
                SwipeViewItem content;
                // A new view is attached only if the book is already open, and it is attached
                // without recycling; otherwise mIsImageAttached becomes false.
                if (!(convertView instanceof SwipeViewItem)) {
                    content = new SwipeViewItem(ReaderApplication.getActivity(), mIsPreSizing);
                    mIsImageAttached = ReaderApplication.getActivity().isBookOpen() && content.attachView(position, false);
                    mNumberOfReadyViews += 1;
                } else {
                    content = (SwipeViewItem) convertView;
                    // For a reused view, the current position moves one step toward the requested
                    // position. For example, with current 4, position 6 makes current 5 and
                    // atCurrent false, while position 4 leaves current at 4 and atCurrent true, so
                    // attachView first recycles the cached wrapper of page 4.
                    boolean atCurrent = position == mCurrentPosition;
                    if (position > mCurrentPosition) {
                        mCurrentPosition += 1;
                    } else if (position < mCurrentPosition) {
                        mCurrentPosition -= 1;
                    }
                    mIsImageAttached = content.attachView(position, atCurrent);
                }
                return content;
            }
        }
    }
}
