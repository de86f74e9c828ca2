package com.bn.nook.reader.lib.swipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import bitmaps.BitmapReference;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.acc.AnnouncementHelper;
import com.bn.nook.reader.lib.addons.AddOnManager;
import com.bn.nook.reader.interfaces.PageInterface;
import com.bn.nook.reader.interfaces.ReaderVideoViewInterface;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.model.Note;
import com.bn.nook.reader.lib.ugc.UGCTasks;
import com.bn.nook.reader.lib.util.BitWrapper;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.lib.util.TouchHelper;
import com.bn.nook.reader.swipe.SwipeViewItem;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.views.NookGestureDetector;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

/**
 * Lib implementation for SwipeGallery-3.
 * 
 */

public class SwipeGalleryLib extends FrameLayout {
    /**
     * mIsTouched and mIsDrag are set together when a one-finger gallery drag starts in onScroll,
     * and processGesture clears them. While either is set, taps, flings and long presses are not
     * forwarded to the reader view. mIsPaused records that video was already paused for the
     * current gesture, so pauseVideo runs once until postFlingTransformation clears the flag.
     * mIsReloadView makes the next processGesture with an unchanged slot reload the current page
     * instead of animating.
     */
    private boolean mIsTouched, mIsDrag, mIsPaused, mIsReloadView;
    /**
     * mIsActive keeps the tap monitor thread looping; onInit sets it before the tap handler is
     * built, and resetViews clears it. mIsSingleTapAnimation is set when a page turn is requested
     * or queued, and it is cleared by the monitor thread or onAnimationEnd once the tap queue is
     * empty. While it is set, most touch input is held back.
     */
    private boolean mIsActive, mIsSingleTapAnimation;
    /**
     * Set when a page turn changes the current slot, so that onAnimationEnd refills the slot that
     * left the visible neighbourhood and then clears it.
     */
    private boolean mIsFetchAsyncCache;
    /**
     * Whether a gallery swipe may go to the next or the previous page. On a zoomed PDF page they
     * depend on how far the page image is panned, as computed by enableDisableFlingAndScroll. When
     * both are false, onScroll ignores gallery drags.
     */
    private boolean mIsNextFlingOk, mIsPrevFlingOk;
    /**
     * Static, so every gallery instance shares it. setDelay switches it together with
     * sCurrentDelta, and onScroll ignores drags while it is false.
     */
    private static boolean sIsSliding = true;
    /**
     * Fetched lazily on the first tap that handleBookmarkClick examines.
     */
    private ImageView mBookmark;
    
    // Scroll offset when the drag started
    private float mCurrentOffset = 0; 
    // Skip reloading the current page on the next refresh
    private boolean mDoNotReloadCurrentPage = false;
    // The constant parameter for animation
    private static int ANIMATION_DURATION  = 250; 
    /**
     * Milliseconds a page turn takes to cover one gallery width. startUsingDistance scales it by
     * the fraction of the width still to travel. It is 0 when sliding is off, so turns complete at
     * once. Because it is static, setDelay affects all instances.
     */
    private static int sCurrentDelta = ANIMATION_DURATION; 

	// Current page

    private int mPositionCurrent = 0;
    /**
     * mPositionFirst and mPositionLast bound mPositionCurrent. They start unbounded at the int
     * extremes, and recycleView narrows them when a page beyond the current one could not be
     * attached. Every page-turn check compares mPositionCurrent against them.
     */
    private int mPositionFirst = Integer.MIN_VALUE;
    private int mPositionLast = Integer.MAX_VALUE;
    
    /**
     * Width of this layout in pixels, set in onLayout. While it is 0, startUsingDistance skips the
     * scroll and only signals the end of the animation.
     */
    private int mGalleryWidth;
    /**
     * Gap added to the gallery width between neighbouring slots in getViewOffset.
     */
    private int mViewPaddingWidth;
    /**
     * Direction of the pending turn: -1 moves to the next page, 1 to the previous page, and 0
     * keeps the current slot. Keeping the slot either snaps it back into place or, with
     * mIsReloadView, reloads it. The scroll runnable also uses this sign to reverse distances.
     */
    private int mFlingDirection;
    /**
     * Index into mViews of the slot currently shown; the other two are its ring neighbours, as
     * given by getPrevViewNumber and getNextViewNumber.
     */
    private int mCurrentViewNumber;
  
    /**
     * Slot and page position that onAnimationEnd loads once the running page turn finishes;
     * processGesture records them.
     */
    private int mReloadAsyncView, mReloadAsyncPosition;
    
    private SwipeGalleryRunnable mSwipeGalleryRunnable;
    private Adapter mAdapter;
    /**
     * Always three slots, created in the constructor and treated as a ring. Slot contents are
     * reloaded on each page turn; the slots themselves are not recreated.
     */
    private SwipeGalleryView mViews[];
    private SwipeGalleryAnimation mAnimation;
    private NookGestureDetector mGestureDetector;
    private SwipeGalleryGestureDetector mSwipeGalleryGestureDetector;
	
	/**
	 * Looper of the HandlerThread started in onInit. The tap handler processes its messages on
	 * that thread, not on the UI thread.
	 */
	private Looper mLooper;
	private SwipeGalleryTapHandler mTapHandler;
	
	/**
	 * Accelerating interpolator that prepareAnimation sets on the page-turn Animation.
	 */
	private Interpolator mInterpolater;
	
	/**
	 * True for PDF content. It enables the per-slot scroll gesture detectors, the scaled overlay
	 * image and pinch or drag zoom handling.
	 */
	private boolean mIsPDF;
	
    /**
     * Time the current gallery drag began; onScroll uses it to cap how far the drag may have moved
     * so far.
     */
    private long mScrollTimestamp = 0;
	
	protected static final String TAG = SwipeGalleryLib.class.getSimpleName();
	
    /**
     * Per-slot interaction state; getMode reports the mode of the current slot only.
     */
    public enum SWIPE_MODE {
        MODE_DRAG, MODE_DRAG_ANIMATION, MODE_NONE, MODE_SCROLL, MODE_ZOOM, MODE_ZOOM_ANIMATION
    };
	
    public SWIPE_MODE getMode() {
        return mViews[mCurrentViewNumber].mMode;
    }
    
	/**
	 * Hit-tests the tap against the bookmark view's bounds, edges included, and only when the
	 * current slot is in MODE_NONE. On a hit it returns true at once. The bookmark toggle, the
	 * choice of spoken message from doBookmarkAction's result, and the accessibility announcement
	 * all run later on the UI thread.
	 */
	private boolean handleBookmarkClick(MotionEvent e) {
        if (mBookmark == null) {
            mBookmark = ReaderApplication.getFactoryIface().getBookmark();
        }
        final int top = mBookmark.getTop();
        int bottom = mBookmark.getBottom();
        int left = mBookmark.getLeft();
        int right = mBookmark.getRight();
        int x = (int) (e.getX());
        int y = (int) (e.getY());
        boolean result = false;
        if ((getMode() == SWIPE_MODE.MODE_NONE) && (x >= left) && (x <= right)
                && (y >= top) && (y <= bottom)) {
            result = true;
            ReaderApplication.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Leave search mode for pure reading
                    if (ReaderApplication.getActivity().isModeSearch()) {
                        ReaderApplication.getActivity().getAnalyticsTracker().sendMessage(7);
                        ReaderApplication.getActivity().setModePureReading();
                    }
                    String msg = null;
                    if (Helper.getInstance().doBookmarkAction(mBookmark))
                        msg = ReaderApplication.getActivity().getResources().getString(R.string.cnp_remove_bookmark);
                    else
                        msg = ReaderApplication.getActivity().getResources().getString(R.string.cnp_add_bookmark);
                    
                    if (ReaderApplication.getActivity().isAccessible())
                        AnnouncementHelper.getInstance().addAnnouncement(msg);
                }
            });
        }
        
        return result;
	}
	
    /**
     * Switches page-turn animation on or off for all instances. With sliding on, the duration is
     * ANIMATION_DURATION; with it off, the duration is 0, so the turn durations computed in
     * startUsingDistance become 0 and onScroll stops dragging pages.
     */
    public static void setDelay(boolean isSlide) {
        sIsSliding = isSlide;
        if (sIsSliding)
            sCurrentDelta = ANIMATION_DURATION; 
        else
            sCurrentDelta = 0;
    }
	
    /**
     * Creates the three slots immediately; each slot posts the addition of its inner layout to
     * this view onto the UI thread. ANIMATION_DURATION is reset to 250 ms here, but sCurrentDelta
     * keeps whatever value setDelay last set.
     */
    public SwipeGalleryLib(Context context, AttributeSet attrs) {
        super(context, attrs);
        ANIMATION_DURATION = 250;
        mViews = new SwipeGalleryView[3];
        mViews[0] = new SwipeGalleryView(0, this);
        mViews[1] = new SwipeGalleryView(1, this);
        mViews[2] = new SwipeGalleryView(2, this);
    }
	
	/**
	 * Returns a number of view that will be shown after flipping the next page
	 * 
	 * @param id
	 *            the number of current view
	 */
    private int getNextViewNumber(int id) {
        // Ring successor among the three slots: 0 to 1, 1 to 2, 2 back to 0.
        return (id == 2) ? 0 : id + 1;
    }

	/**
	 * Returns a number of view that will be shown after flipping the previous
	 * page
	 * 
	 * @param id
	 *            the number of current view
	 */
    private int getPrevViewNumber(int id) {
        // Ring predecessor: 2 to 1, 1 to 0, 0 back to 2.
        return (id == 0) ? 2 : id - 1;
    }
	
	/**
	 * Returns an absolute offset of scrolling dependent on a current position
	 * 
	 * @param numberCurrent
	 *            the number of current view
	 */
    private int getViewOffset(int viewNumber, int numberCurrent) {
        // The previous slot scrolls by one width plus padding, so its page sits left of the
        // screen. The next slot scrolls by the negative of that, so it sits to the right, and the
        // current slot scrolls by 0. For a width of 600 and a padding of 20, the previous slot
        // gets 620 and the next slot -620.
        int offset = mGalleryWidth + mViewPaddingWidth;

        if ((viewNumber == getPrevViewNumber(numberCurrent))) {
        } else if ((viewNumber == getNextViewNumber(numberCurrent))) {
            offset *= -1;
        } else {
            offset = 0;
        }

        return offset;
    }
	
	/**
	 * Flings a page to the next location
	 */
    private void moveNext() {
        // -1 tells processGesture to advance the current slot and position by one.
        mFlingDirection = -1;
        processGesture();
    }

	/**
	 * Flings a page to the previous location
	 */
    private void movePrevious() {
        // 1 tells processGesture to move the current slot and position back by one.
        mFlingDirection = 1;
        processGesture();
    }
    
	/**
	 * Restores initial values for private variables
	 */
    private void onReset() {
        // Returns every field to its pre-initialisation value; onInit calls it before building new
        // helpers. It only drops the tap handler reference and does not quit the handler's looper,
        // which only cleanup does.
        int i = 0;

        if (mViews != null)
            for (i = 0; i < mViews.length; i++) {

                if (mViews[i] == null)
                    continue;

                mViews[i].mMode = SWIPE_MODE.MODE_NONE;
            }

        mCurrentOffset = 0;
        mDoNotReloadCurrentPage = false;
        mPositionCurrent = 0;
        mPositionFirst = Integer.MIN_VALUE;
        mPositionLast = Integer.MAX_VALUE;

        mScrollTimestamp = 0;
        
        mGalleryWidth = 0;
        mFlingDirection = 0;
        mCurrentViewNumber = 0;
        mViewPaddingWidth = 0;
    
        mReloadAsyncPosition = 0;
        mReloadAsyncView = 0;

        mIsDrag = false;
        mIsPDF = false;
        mIsTouched = false;
        mIsPaused = false;
        mIsReloadView = false;
        mIsActive = false;
        mIsSingleTapAnimation = false;

        mIsFetchAsyncCache = false;
        mIsNextFlingOk = false;
        mIsPrevFlingOk = false;

        mSwipeGalleryRunnable = null;
        mAdapter = null;
        mAnimation = null;
        mSwipeGalleryGestureDetector = null;
        mLooper = null;
        mTapHandler = null;
        mGestureDetector = null;
        mInterpolater = null;
    }
	
	/**
	 * Initializes current view by new page
	 */
    private void processGesture() {
        // Applies mFlingDirection to the slot ring. For a turn, the new current slot is the old
        // slot's neighbour. The slot two steps away, which in a ring of three is the opposite
        // neighbour, is marked to receive the page beyond the new current one once the animation
        // ends, and then the scroll animation towards the new slot starts. With direction 0 the
        // slot stays: either the current page is reloaded (mIsReloadView), or the animation snaps
        // the slots back to their resting offsets.
        int result = mCurrentViewNumber;
        int oldNumber = mCurrentViewNumber;
        int asyncView = 0;
        int asyncPosition = 0;

        mIsTouched = false;
        mIsDrag = false;

        // Fling previous
        if (mFlingDirection > 0) {
            // Example: turning back from slot 1 at position 5 makes slot 0 current at position 4,
            // and slot 2, formerly the next page, will be refilled with position 3.
            result = getPrevViewNumber(mCurrentViewNumber);

            mPositionCurrent--;
            asyncView = getNextViewNumber(mCurrentViewNumber);
            asyncPosition = mPositionCurrent - 1;
        }

        // Fling next
        if (mFlingDirection < 0) {
            // Example: turning forward from slot 1 at position 5 makes slot 2 current at position
            // 6, and slot 0, formerly the previous page, will be refilled with position 7.
            result = getNextViewNumber(mCurrentViewNumber);

            mPositionCurrent++;
            asyncView = getPrevViewNumber(mCurrentViewNumber);
            asyncPosition = mPositionCurrent + 1;
        }

        // The current view has changed
        if (result != mCurrentViewNumber) {
            mCurrentViewNumber = result;
            mIsFetchAsyncCache = true;
            mReloadAsyncPosition = asyncPosition;
            mReloadAsyncView = asyncView;

            final class OnResetImageRunnable implements Runnable {
                private SwipeGalleryView view;

                public void run() {
                    view.resetImageSize();
                    view.hideScaledImage();
                }
            }
            
            // A zoomed page, or any page in fit-width mode, has its note icons fetched again when
            // it leaves view. Its return to the initial scale and the hiding of its overlay are
            // posted with a 200 ms delay rather than run immediately.
            if (mViews[oldNumber].isScaled() || ReaderApplication.getActivity().isFitWidth()) {
                mViews[oldNumber].removeAllNoteIcons();
                mViews[oldNumber].retrieveAllNoteIcons();
                final OnResetImageRunnable listener = new OnResetImageRunnable();
                listener.view = mViews[oldNumber];
                this.postDelayed(listener, 200);
             }
        } else {
            // Reload branch: the slot stays, and video on the page is reset. The page is reloaded
            // into the same slot unless mDoNotReloadCurrentPage asks to skip that; the flag is
            // consumed here either way. The method returns before prepareAnimation, so no scroll
            // animation runs.
            if (mIsReloadView) {
                Thread.yield();

                PageInterface pageIface = ReaderApplication.getNavigationManagerIface().getVideoPageWrap();
                if (pageIface != null) {
                    pageIface.resetVideo(true);
                }
            
                if (!mDoNotReloadCurrentPage)
                    mViews[mCurrentViewNumber].recycleView(mPositionCurrent);
            
                mDoNotReloadCurrentPage = false;
                
                // A zoomed page gets its high-resolution overlay and note icons rebuilt to match
                // the reloaded content.
                if (mViews[mCurrentViewNumber].isScaled()) {
                    mViews[mCurrentViewNumber].loadScaledImage();
                    mViews[mCurrentViewNumber].reloadNoteIcons();
                }

                mViews[mCurrentViewNumber].requestFocus();

                return;
            }
        }

        mViews[mCurrentViewNumber].requestFocus();
        
        // Starts the scroll from the slots' present offsets to the resting offsets around the new
        // current slot. With direction 0 this snaps a partial drag back.
        mAnimation.prepareAnimation(mCurrentViewNumber);
	}
	
	/**
	 * Tries to process swipe gesture after finishing scrolling
	 */
    private void processScrollSnap() {
        // Decides on release whether a drag went far enough to turn the page. This applies only
        // when no fling velocity was recorded, that is when its magnitude is below 1: the current
        // slot must then be scrolled at least half the gallery width. With a width of 600 the
        // threshold is 300, so an offset of -300 or less turns back and 300 or more turns forward,
        // unless already at the first or last position. A chosen turn marks the animation as
        // incomplete, so the tap monitor waits for it.
        final float rollEdgeWidth = (float) (0.5 * mGalleryWidth);
        final int rollOffset = mGalleryWidth - (int) rollEdgeWidth;
        final int currentOffset = mViews[mCurrentViewNumber].getCurrentOffset();

        if (Math.abs(mSwipeGalleryRunnable.mFlingVelocity) < 1) {
            if ((currentOffset <= rollOffset * -1)
                    && (mPositionCurrent != mPositionFirst)) {
                mFlingDirection = 1;
            }

            if ((currentOffset >= rollOffset)
                    && (mPositionCurrent != mPositionLast)) {
                mFlingDirection = -1;
            }
        }

        if (mFlingDirection != 0) {
            mTapHandler.mAnimationComplete = false;
        }
    }

	/**
	 * Cleaning up tap handler
	 */
	protected void cleanup(){
		// Empties the tap queue and wakes the monitor thread, then quits the handler's looper if
		// its thread is still alive. The monitor thread itself keeps looping until mIsActive is
		// false.
		if ( mTapHandler != null ){
			mTapHandler.cleanTapHandler();
		}

		if ( mTapHandler != null ){
			final Looper looper = mTapHandler.getLooper();
			
			if (looper != null && looper.getThread().isAlive())
				looper.quit();//stops the looper
		}
	}

	/**
	 * Prepares the gallery and its tap handling thread
	 */
    protected void onInit(int paddingWidth, boolean isPDF) {
        // Order matters here. onReset clears the previous state first. mIsActive must be true
        // before the tap handler is constructed, because the handler starts its monitor thread at
        // once, and that thread leaves its loop as soon as it sees mIsActive false.
        onReset();
        mIsPDF = isPDF;
        if (mIsPDF) {
            // Only PDF slots get a scroll gesture detector, and pdfOnTouchEvent feeds it only when
            // mIsPDF is set.
            mViews[0].setGestureDetector();
            mViews[1].setGestureDetector();
            mViews[2].setGestureDetector();
        }

        mViewPaddingWidth = paddingWidth;

        mSwipeGalleryRunnable = new SwipeGalleryRunnable();
        mIsActive = true;
        mIsNextFlingOk = true;
        mIsPrevFlingOk = true;

        mAnimation = new SwipeGalleryAnimation();

        mSwipeGalleryGestureDetector = new SwipeGalleryGestureDetector();

        // Messages sent through sendMessage are handled on this thread rather than on the UI
        // thread; the second constructor argument is the thread priority.
        final HandlerThread thread = new HandlerThread("TapHandler", -1);
        thread.start();
        mLooper = thread.getLooper();
        mTapHandler = new SwipeGalleryTapHandler(mLooper);

		// The gesture detector feeds SwipeGalleryGestureDetector, which turns pages, drags the
		// gallery and forwards other gestures to the reader view.
		mGestureDetector = new NookGestureDetector(this.getContext(), mSwipeGalleryGestureDetector);
		
		mInterpolater = new AccelerateInterpolator(1.0f);
	}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each layout pass refreshes the width used for slot offsets. It also places the three
        // slots directly, without posting, at their resting offsets around the current slot.
        mGalleryWidth = right - left;

        mViews[0].setScrollFlingOffset(0, 0, mCurrentViewNumber);
        mViews[1].setScrollFlingOffset(0, 0, mCurrentViewNumber);
        mViews[2].setScrollFlingOffset(0, 0, mCurrentViewNumber);

    }
	
	/**************************************** GESTURES ********************************************************************************/
	
    /**
     * Handle swipe gallery actions and pass events to PDF if it is an
     * appropriate one or pass other multi-fingered events to the highlighting
     * logic
     * 
     */
    protected boolean onSwipeGalleryTouchEvent(MotionEvent event) {
        // Every event goes first to the gallery gesture detector and then, outside highlight mode,
        // to the current slot's PDF handling; the two results are OR-ed. What follows depends on
        // the current slot's mode and on whether a page animation is running.
        boolean result = false;

        if (mGestureDetector == null) {
            Log.e(TAG, "Swipe gallery gesture detector is NULL");
            return result;
        }

        result = mGestureDetector.onTouchEvent(event);

        // Do not pass to PDF in highlight mode
        if (!ReaderApplication.getReaderMainViewIface().isHighlightMode()) {
            result |= mViews[mCurrentViewNumber].pdfOnTouchEvent(event);
        }

        /*
         * Allow zooming (pinch) actions if there is no regular reader gesture
         * transition (single tap and swipe for page turning)
         */
        if (getMode() == SwipeGalleryLib.SWIPE_MODE.MODE_NONE) {

            // Finger lifted after a gallery drag: if no page animation is running,
            // processScrollSnap decides whether the drag turns the page, and processGesture then
            // animates either the turn or the snap back. The event counts as handled either way.
            if (event.getAction() == MotionEvent.ACTION_UP
                    && !mIsSingleTapAnimation && (mIsTouched || mIsDrag)) {

                Thread.yield(); // allow ui events to be processed

                synchronized (mTapHandler.mAnimationCompleteLock) {

                    if (mTapHandler.mAnimationComplete) {
                        processScrollSnap();
                        processGesture();
                    }

                    result = true;
                }
            } else {

                // Other events reach the reader view only when the gallery is idle: no animation,
                // no requested tap turn and no drag. The current slot's matrix translation is
                // passed along, so the reader can map touch points onto the possibly panned page.
                synchronized (mTapHandler.mAnimationCompleteLock) {
                    if (mTapHandler != null && mTapHandler.mAnimationComplete && 
                            !mIsSingleTapAnimation && !mIsTouched && !mIsDrag) {
                        float values[] = mViews[mCurrentViewNumber].mMatrixValues;
                        result = ReaderApplication.getReaderMainViewIface().processOnTouchEvent(null, event, new PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]));
                    } else {
                        Log.i(TAG,
                                "onSwipeGalleryTouchEvent: cancel serious touches because animation is incompleted...");
                        mGestureDetector.cancelLongPress();
                        result = false;
                    }
                }
            }
        } else {
            // In any mode other than MODE_NONE (zoom, drag, scroll or their animations), the
            // reader view gets nothing and a pending long press is cancelled.
            Log.i(TAG,
                    "onSwipeGalleryTouchEvent: cancel serious touches because of mode: " + getMode());
            mGestureDetector.cancelLongPress();
        }

        return result;
    }

	/**
	 * Processes single tap gestures in order to send a request for using edge
	 * gestures (change page for PR library)
	 * 
	 * @param e
	 *            the base event, which will be sent to ReaderMainView (Reader
	 *            Engine Lib)
	 */
	protected boolean processOnSingleTapUp(MotionEvent e) {
		// Treats the outer fifths of the viewport as page-turn zones, measured by raw screen x.
		// With a viewport 600 wide, x above 480 turns forward, x below 120 turns back, and the
		// middle returns false. The turn message is only sent in pure-reading or newspaper mode. A
		// forward tap at the last position opens the details screen instead.
		boolean consume = false;

		mIsTouched = false;
		mIsDrag = false;

		mFlingDirection = 0;

        // Page forward
        if (e.getRawX() > (ReaderApplication.getActivity().getViewportWidth() * 4) / 5) {

            consume = true;

            // Video is paused once per gesture; mIsPaused is cleared when the turn animation ends.
            if (!mIsPaused) {
                ReaderApplication.getNavigationManagerIface().pauseVideo();
                mIsPaused = true;
            }

            if (mPositionCurrent != mPositionLast) {

                mIsSingleTapAnimation = true;

                if (ReaderApplication.getActivity().isModePureReading() || ReaderApplication.getActivity().isNewspaper()) {
                    sendMessage(12);
                }
            } else {
                showEOBDetails();
            }
        }

        // Page backward
        else if (e.getRawX() < (ReaderApplication.getActivity().getViewportWidth() * 1) / 5) {

            consume = true;

            if (!mIsPaused) {
                ReaderApplication.getNavigationManagerIface().pauseVideo();
                mIsPaused = true;
            }

            if (mPositionCurrent != mPositionFirst) {

                mIsSingleTapAnimation = true;

                if (ReaderApplication.getActivity().isModePureReading() || ReaderApplication.getActivity().isNewspaper())
                    sendMessage(22);

            }
        }

		return consume;
	}
	
    /**
     * Transits to the details page after the last page
     */
    private void showEOBDetails() {

        // No details page for sideloaded books
        if (Book.getInstance().getBookDNA() != Constants.BookDNA.SIDELOADED_BOOK) {

            // getDeferredEan supplies the identifier for deferred books, and getProductID supplies
            // it for every other book.
            String productID;

            if (Book.getInstance().getBookDNA() == Constants.BookDNA.DEFERRED_BOOK) {
                productID = Book.getInstance().getDeferredEan();
            } else {
                productID = Book.getInstance().getProductID();
            }

            // The engine is probed for one more page. If it can advance, it is stepped back and
            // nothing is shown, so the details screen opens only when the engine has no next page.
            // In that case the reader view is hidden before the screen is launched.
            if ( ReaderApplication.getReaderEngineInterface().getNextPage() ) {
              ReaderApplication.getReaderEngineInterface().getPreviousPage();
              Log.e(TAG, " [READER]   [showEOBDetails] NOT reach EOB!!!!");
            } else {
              ReaderApplication.getReaderMainViewIface().getReaderMainView().setVisibility(View.GONE);
              LaunchUtils.launchEOBDetailsActivity(ReaderApplication.getActivity(), productID, null);
            }
        }
    }

    /**
     * Reloads the current page on the UI thread
     */
    protected void refreshPage(final boolean doNotReloadCurrentPage) {
        // Runs on the UI thread so that the reload path of processGesture happens there. Direction
        // 0 together with mIsReloadView routes it to the reload branch rather than to a page turn.
        ReaderApplication.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mIsReloadView = true;
                mDoNotReloadCurrentPage = doNotReloadCurrentPage;
                mFlingDirection = 0;
                processGesture();
            }
        });
    }

    /**
     * Clears all views and positions and wakes up the tap monitor
     */
    protected void resetViews() {
        // Each slot drops its matrices and, for an attached page, waits for its views to be
        // removed on the UI thread. Positions and the current slot return to their starting
        // values. Clearing mIsActive before the notify lets a waiting monitor thread wake up and
        // leave its loop.
        mViews[0].resetView();
        mViews[1].resetView();
        mViews[2].resetView();

        mPositionCurrent = 0;
        mCurrentViewNumber = 0;
        mPositionLast = Integer.MAX_VALUE;
        mPositionFirst = Integer.MIN_VALUE;
        mIsActive = false;

        // Before onInit (a first open resets the cache before it builds it) there is no monitor to wake.
        if (mTapHandler != null) {
            synchronized (mTapHandler.mTapQueue) {
                mTapHandler.mTapQueue.notify();
            }
        }
    }

    /**
     * Replaces any pending message with the same code, so at most one request of each kind waits
     * on the tap handler. handleMessage also skips a message when another with its code is already
     * queued.
     */
    protected void sendMessage(int what) {
        mTapHandler.removeMessages(what);
        mTapHandler.sendEmptyMessage(what);
    }

    /**
     * Sets the adapter and loads the current page and its neighbours
     */
    protected void setAdapter(Adapter adapter) {
        // Loads the slots around mPositionCurrent on the assumption that slot 0 is current, as it
        // is after onReset or resetViews. Slot 0 gets the current page with its size and position
        // reset, slot 2 (its ring predecessor) the page before, and slot 1 (its successor) the
        // page after. Each slot is then scrolled on the UI thread to its resting offset. In
        // fit-width mode, the zoomed overlay and notes are also rendered for the current page.
        mAdapter = adapter;

        mViews[0].recycleView(mPositionCurrent, true);
        mViews[2].recycleView(mPositionCurrent - 1);
        mViews[1].recycleView(mPositionCurrent + 1);

        mViews[0].setOffset(0, 0, mCurrentViewNumber);
        mViews[1].setOffset(0, 0, mCurrentViewNumber);
        mViews[2].setOffset(0, 0, mCurrentViewNumber);

        if (ReaderApplication.getActivity().isFitWidth()) {
            mViews[0].loadScaledImage();
            mViews[0].reloadNoteIcons();
        }
    }
	
	/************************************** SUBCLASSES *********************************************************************************/
	private class SwipeGalleryView {
		/**
		 * mMatrix positions and scales the page image, and mMatrixScaled positions the
		 * high-resolution overlay rendered by loadScaledImage. The Saved copies hold both as they
		 * were when a pinch or drag began, so each pinch step is applied from that snapshot rather
		 * than accumulated.
		 */
		private Matrix mMatrix = new Matrix(), mMatrixSaved = new Matrix();

		private Matrix mMatrixScaled = new Matrix(), mMatrixSavedScaled = new Matrix();

        /**
         * Ring index of this slot, fixed at construction and compared with the current slot in
         * getViewOffset.
         */
        private int mViewNumber;
        /**
         * Displayed page size in pixels at the current scale, refreshed by resetImagePosition
         * through getSize.
         */
        private int mWidth, mHeight;

		/**
		 * mCurrentScale stays between 1 and 8, and a pinch cannot go below the initial scale.
		 * mSavedScale is the scale when a pinch began. mMaxX and mMaxY are the most negative
		 * translations that still keep the page's far edges in view.
		 */
		private float mCurrentScale = 1.0f, mSavedScale, mMaxX, mMaxY;

		/**
		 * Cached values of mMatrix, refreshed after matrix changes and read elsewhere for the
		 * current translation.
		 */
		private float[] mMatrixValues = new float[9];

        private SWIPE_MODE mMode = SWIPE_MODE.MODE_NONE;
		
		/************** ZOOM **********************************************************************/
        private float mOldDist = 1.0f;
        private PointF mPointMid = new PointF();
        private PointF mPointStart = new PointF();
        /**
         * Copy of the last two-finger event. The next move is compared with it to tell a pinch,
         * where the fingers move apart on x, from a two-finger pan.
         */
        private MotionEvent mPrevTwoFingerEvent = null;
        /**
         * Minimum finger spacing in pixels for a pinch. It is also the tolerance used when
         * checking whether a panned page touches an edge.
         */
        private final int mZoomSlop = 10;
		
		/************** DRAG **********************************************************************/
        private boolean mIsDragSticky = false;
        private boolean mIsDragVertical = false;
        private PointF mLast = new PointF();
        /**
         * System touch slop in pixels; a single-finger move on a zoomed page must exceed it to
         * start a drag.
         */
        private final int mDragDelta;
		
		/********************** PDF ***************************************************************/
		private FrameLayout mLayoutInvalid;
		private View mExternalView;
		private ArrayList<ReaderVideoViewInterface> mVideoView;
		private ArrayList<Note> mNoteIcons;
		
        /**
         * Overlay for PDF pages that shows a high-resolution render of the visible part of a
         * zoomed page, with its own scroll bars.
         */
        private SwipeGalleryScaledImageView mScaledImageView;
		
        /**
         * Drives the momentum of a fling on a zoomed page; ScaledImageFlingRunnable reads it on
         * each frame.
         */
        private Scroller mScroller;
        private ScaledImageFlingRunnable mScaledFlingRunnable;
        /**
         * Created only for PDF content, by setGestureDetector; it turns drags and flings on a
         * zoomed page into panning.
         */
        private GestureDetector mScrollGestureDetector;

        /**
         * mLayoutInternal holds all of this slot's views and is scrolled horizontally to place the
         * slot left of the screen, on it or right of it. mLayoutParent is the gallery it is added
         * to.
         */
        private FrameLayout mLayoutInternal;
        private FrameLayout mLayoutParent;

        private SwipeGalleryView(int viewNumber, FrameLayout layout) {
            super();

            mDragDelta = ViewConfiguration.get(ReaderApplication.getActivity()).getScaledTouchSlop();
            
            mScroller = new Scroller(ReaderApplication.getActivity().getApplicationContext(), new LinearInterpolator());
            mScaledFlingRunnable = new ScaledImageFlingRunnable();

            mViewNumber = viewNumber;
            mLayoutParent = layout;
            mLayoutInvalid = new FrameLayout(ReaderApplication.getActivity());
            LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);

            mLayoutInvalid.setLayoutParams(lpi);
            mLayoutInternal = new FrameLayout(ReaderApplication.getActivity());
            mLayoutInternal.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));

            // Adding the layout is posted to the UI thread, so the layout is not yet attached when
            // the constructor returns.
            ReaderApplication.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mLayoutParent.addView(mLayoutInternal);
                }
            });
        }
		
		/**
		 * Recomputes the fling permissions with no movement, which always takes the horizontal
		 * branch below.
		 */
		private void enableDisableFlingAndScroll() {
			enableDisableFlingAndScroll(0, 0);
		}

		/**
		 * Decides whether a horizontal swipe may turn the page while the page is zoomed. A mostly
		 * vertical move blocks both directions, and a page no wider than the viewport allows both.
		 * Otherwise the horizontal translation must sit at an edge. Within 10 pixels below 0, the
		 * left edge is shown and only the previous page is allowed. Within 10 pixels above
		 * viewport width minus page width, the right edge is shown and only the next page is
		 * allowed. With a viewport of 600 and a page 1200 wide, x of -5 allows previous, -595
		 * allows next, and -300 allows neither.
		 */
		private void enableDisableFlingAndScroll(float deltaX, float deltaY) {
			if (Math.abs(deltaX) < Math.abs(deltaY)) {
				SwipeGalleryLib.this.mIsNextFlingOk = false;
				SwipeGalleryLib.this.mIsPrevFlingOk = false;
			} else {
				float offsetX = mMatrixValues[Matrix.MTRANS_X];

				if (ReaderApplication.getActivity().getViewportWidth() - mWidth >= 0) {
					SwipeGalleryLib.this.mIsPrevFlingOk = SwipeGalleryLib.this.mIsNextFlingOk = true;
				} else if (offsetX < -mZoomSlop || offsetX > 0) {
					if ((offsetX >= ReaderApplication.getActivity().getViewportWidth()
							- mWidth)
							&& (offsetX <= ReaderApplication.getActivity()
									.getViewportWidth()
									- mWidth + mZoomSlop)) {
						SwipeGalleryLib.this.mIsNextFlingOk = true;
						SwipeGalleryLib.this.mIsPrevFlingOk = false;
					} else {
						SwipeGalleryLib.this.mIsNextFlingOk = false;
						SwipeGalleryLib.this.mIsPrevFlingOk = false;
					}
				} else {
					SwipeGalleryLib.this.mIsPrevFlingOk = true;
					SwipeGalleryLib.this.mIsNextFlingOk = false;
				}

			}
		}
		
		private int getCurrentOffset() {
            return mLayoutInternal.getScrollX();
		}

		/**
		 * Returns the extra scale that makes a page that fits by height fill the viewport width,
		 * less 5 pixels. For a 1000 by 1000 page in a 1205 by 800 viewport, width gives 1.2 and
		 * height gives 0.8, so the page normally fits at 0.8 and this returns 1.5. When width
		 * already limits the fit, it returns 1, and it also returns 1 when there is no bitmap
		 * wrapper or natural size.
		 */
		private float getFitToWidthScale() {
			float scale = 1.0f;
			BitWrapper bitWrapper = null;
			bitWrapper = ((SwipeViewItem) mExternalView).getBitWrapper();

			if (bitWrapper == null || bitWrapper.getNaturalSize() == null) {
				return scale;
			}

			float scaleByWidth = (ReaderApplication.getActivity().getViewportWidth() - 5)
					/ bitWrapper.getNaturalSize().x;
			float scaleByHeight = ReaderApplication.getActivity().getViewportHeight()
					/ bitWrapper.getNaturalSize().y;

			if (scaleByHeight < scaleByWidth) {
				scale = scaleByWidth / scaleByHeight;
			}

			return scale;
		}
		
        /**
         * Lowest scale for this page: the fit-width scale in fit-width mode, otherwise 1.
         */
        private float getInitialScale() {
            return ReaderApplication.getActivity().isFitWidth() ? getFitToWidthScale() : 1.0f;
        }

	   /**
	    * Most negative translation that still shows the page's right and bottom edges. A page 1200
	    * wide in a viewport 600 wide gives -600, so x may range from -600 to 0. For a page smaller
	    * than the viewport the value is positive.
	    */
	   private PointF getMaxOffset(Point size) {
            PointF max = new PointF();

            max.x = (float) -(size.x - ReaderApplication.getActivity().getViewportWidth());
            max.y = (float) -(size.y - ReaderApplication.getActivity().getViewportHeight());

            return max;
        }

        /**
         * Scale that fits the natural page inside the viewport, which is the smaller of the width
         * and height ratios. A 1000 by 1500 page in a 600 by 1000 viewport gives min(0.6, 0.667) =
         * 0.6.
         */
        private float getRatio(BitWrapper bitmapWrapper) {
            float viewportWidth = ReaderApplication.getActivity().getViewportWidth();
            float viewportHeight = ReaderApplication.getActivity().getViewportHeight();
            float ratio = viewportWidth / bitmapWrapper.getNaturalSize().x;
            float ratioY = viewportHeight / bitmapWrapper.getNaturalSize().y;

            if (ratioY < ratio)
                ratio = ratioY;

            return ratio;
        }

        /**
         * Displayed size at a given zoom: natural size times the fit ratio times scale, rounded.
         * The page above at scale 2 becomes 1200 by 1800.
         */
        private Point getSize(BitWrapper bitmapWrapper, float scale) {
            Point size = new Point();
            PointF imageSize = bitmapWrapper.getNaturalSize();
            final float ratio = getRatio(bitmapWrapper);

            size.x = Math.round(imageSize.x * ratio * scale);
            size.y = Math.round(imageSize.y * ratio * scale);

            return size;
        }
		
		/**
		 * Resets the engine to scale 1 over the viewport immediately, then recycles the overlay's
		 * bitmap and clears the overlay on the UI thread.
		 */
		private void hideScaledImage() {
            ReaderApplication.getReaderEngineInterface().setScale((double) 1, ReaderApplication.getActivity().getViewportWidth(),
					ReaderApplication.getActivity().getViewportHeight());
			ReaderApplication.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (mScaledImageView != null) {

						Drawable drawable = mScaledImageView.getDrawable();
						if (drawable != null && drawable instanceof BitmapDrawable) {
							Bitmap bitmap = ((BitmapDrawable) drawable)
									.getBitmap();
							if (bitmap != null) {
								bitmap.recycle();
							}
						}
						
						mScaledImageView.setImageBitmap(null);

					}
				}
			});

		}
		
		/**
		 * A slot counts as zoomed only above scale 1, so a fit-width scale above 1 also counts as
		 * zoomed.
		 */
		private boolean isScaled() {
			return mCurrentScale > 1.0f;
		}

		/**
		 * Renders the visible part of the zoomed page at full resolution into a new bitmap and
		 * shows it in the overlay. The bitmap is the size of the viewport, or of the page where
		 * the page is smaller. A positive translation means a margin, so rendering starts at the
		 * page origin and the overlay is shifted by that margin. A negative translation means the
		 * page is panned, so rendering starts that far into the page and the overlay sits at 0.
		 * For a translation of (-300, 40), rendering starts at (300, 0) and the overlay is placed
		 * at (0, 40).
		 */
		private void loadScaledImage() {

			int viewportWidth = Math.min(ReaderApplication.getActivity().getViewportWidth(), mWidth);
			int viewportHeight = Math.min(ReaderApplication.getActivity()
					.getViewportHeight(), mHeight);
			int fullImageX = Math.round(mMatrixValues[Matrix.MTRANS_X]);
			int fullImageY = Math.round(mMatrixValues[Matrix.MTRANS_Y]);

			int scaledImageStartX = 0;
			int scaledImageStartY = 0;
			int scaledImagePosX = (fullImageX > 0) ? fullImageX : 0;
			int scaledImagePosY = (fullImageY > 0) ? fullImageY : 0;
			scaledImageStartX = fullImageX > 0 ? 0 : -fullImageX;
			scaledImageStartY = fullImageY > 0 ? 0 : -fullImageY;

            // The engine is set to the zoomed page size before rendering, so the area coordinates
            // refer to the scaled page.
            ReaderApplication.getReaderEngineInterface().setScale((double) mCurrentScale, mWidth, mHeight);

            final Bitmap bitmap = Bitmap.createBitmap(viewportWidth, viewportHeight, Bitmap.Config.ARGB_8888);
            ReaderApplication.getReaderEngineInterface().renderAreaToBitmap(scaledImageStartX, scaledImageStartY, viewportWidth,
					viewportHeight, BitmapReference.obtain(bitmap, "SwipeGalleryLib.zoom"));
			mMatrixScaled.reset();
            mMatrixScaled.postTranslate(scaledImagePosX, scaledImagePosY);

			// The previous overlay bitmap is recycled on the UI thread just before it is replaced.
			ReaderApplication.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (mScaledImageView != null) {
						Drawable drawable = mScaledImageView.getDrawable();
						if (drawable != null && drawable instanceof BitmapDrawable) {
							Bitmap oldBitmap = ((BitmapDrawable) drawable)
									.getBitmap();
							if (oldBitmap != null) {
								oldBitmap.recycle();
							}
						}

						mScaledImageView.setImageBitmap(bitmap);
						mScaledImageView.setImageMatrix(mMatrixScaled);
					}
				}
			});
		}
		
		/**
		 * Returns the movement to apply along one axis so the page stays in place. A page smaller
		 * than the viewport is centred whatever the delta. Otherwise the delta is cut so the
		 * translation stays between maxOffset and minOffset, which is 0 in every caller. With a
		 * viewport of 600 and a page of 400 at offset 0, the result is 100. With a page of 1200,
		 * max -600, offset -550 and delta -100, the result is -50.
		 */
		private float normalizeOffset(float someSize, float currentSize,
				float delta, float currentOffset, float maxOffset,
				float minOffset) {
			float result = delta;
			if (someSize < currentSize) {
				result = ((currentSize - someSize) / 2) - currentOffset;
			} else if ((currentOffset + delta) > minOffset) {
				result = minOffset - currentOffset;
			} else if ((currentOffset + delta) < maxOffset) {
				result = maxOffset - currentOffset;
			}
			return result;
		}
		
        /**
         * Handles pinch zoom and drag of a PDF page in this slot; events are refused while a zoom
         * animation runs. It returns false for actions it does not handle.
         */
        private boolean pdfOnTouchEvent(MotionEvent event) {
            boolean result = true;

            if (mMode == SwipeGalleryLib.SWIPE_MODE.MODE_ZOOM_ANIMATION) {
                result = false;
            } else {

                // Feed the scroll gesture detector first
                if (SwipeGalleryLib.this.mIsPDF) {
                    // The scroll detector sees every event first, so its onScroll and onFling act
                    // on the mode as it was before the switch below changes it for this event.
                    mScrollGestureDetector.onTouchEvent(event);
                }

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
					
					case MotionEvent.ACTION_DOWN:
						mPointStart.set(event.getX(), event.getY());
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
                        if (mMode == SWIPE_MODE.MODE_NONE) {
							// The initial spacing is kept only when no pinch or drag is already
							// running.
							mOldDist = TouchHelper.getSpacing(event);
						}

                        mPrevTwoFingerEvent = MotionEvent.obtain(event);
						break;
					case MotionEvent.ACTION_UP:
                        // On release, a pinch that changed the scale re-centres or clamps the
                        // page. A zoomed page after a drag or pinch gets a fresh overlay render
                        // and notes, unless a page turn is animating. A pinch back to scale 1
                        // drops the overlay.
                        if ((mMode == SWIPE_MODE.MODE_ZOOM) && (mSavedScale != mCurrentScale)) {
							resetImagePosition();
					}
						
						if (isScaled() && (mMode == SWIPE_MODE.MODE_DRAG || mMode == SWIPE_MODE.MODE_ZOOM) && !SwipeGalleryLib.this.mIsSingleTapAnimation) {
							loadScaledImage();
							retrieveAndShowAllNoteIcons();
					}
						
						if (!isScaled() && (mMode == SWIPE_MODE.MODE_ZOOM)) {
							hideScaledImage();
							retrieveAndShowAllNoteIcons();
					}
						
						// The fling permissions are updated from the final pan position, so the
						// next swipe knows whether it may turn the page. A fling started by the
						// scroll detector has already set MODE_DRAG_ANIMATION, and that mode is
						// kept so the fling can continue.
						if (Book.getInstance().isPDF()) {
							enableDisableFlingAndScroll();
						}
						
						if (mMode != SWIPE_MODE.MODE_DRAG_ANIMATION) {
                        mMode = SWIPE_MODE.MODE_NONE;
						}
						break;
					
					case MotionEvent.ACTION_MOVE:
						// Moves are only interpreted for PDF content. Deltas are measured from
						// mPointStart, which is the touch-down point or the point where a drag
						// began.
						if (SwipeGalleryLib.this.mIsPDF) {
                            float deltaX = event.getX() - mPointStart.x;
                            float deltaY = event.getY() - mPointStart.y;
                            if (mMode == SWIPE_MODE.MODE_NONE) {
								// Two fingers start a pinch only when the initial spacing exceeds
								// 10 pixels and their x movements since the last two-finger event
								// have opposite signs, or one of them is zero. One finger moving
								// +5 and the other -8 gives a negative product and starts a zoom.
								// Both moving +5 gives a positive product, and only the reference
								// event is updated.
								if (event.getPointerCount() == 2) {
									if (mOldDist > mZoomSlop) {
										if (((event.getX(0) - mPrevTwoFingerEvent.getX(0)) * (event.getX(1) - mPrevTwoFingerEvent.getX(1))) <= 0) {
											mMatrixSaved.set(mMatrix);
											mMatrixSavedScaled.set(mMatrixScaled);
											mSavedScale = mCurrentScale;
											mPointMid = TouchHelper
													.getMiddlePoint(event);
	                                        mMode = SWIPE_MODE.MODE_ZOOM;
											removeAllNoteIcons();
										} else {
											mPrevTwoFingerEvent = MotionEvent.obtain(event);
										}
									}
								} else if (isScaled()
										&& TouchHelper.getSpacing(deltaX,
												deltaY) > mDragDelta) {
									mMatrixSaved.set(mMatrix);
									mMatrixSavedScaled.set(mMatrixScaled);
									mPointStart.set(event.getX(), event.getY());
									mLast.set(event.getX(), event.getY());
									enableDisableFlingAndScroll(deltaX, deltaY);
                                    if ((deltaX < 0) && SwipeGalleryLib.this.mIsNextFlingOk) {
                                        mMode = SWIPE_MODE.MODE_NONE;
                                    } else if ((deltaX > 0) && SwipeGalleryLib.this.mIsPrevFlingOk) {
                                        mMode = SWIPE_MODE.MODE_NONE;
                                    } else {
										removeAllNoteIcons();
										// diffAngle is the sine of the angle from horizontal.
										// Below 0.5 (under 30 degrees) the drag is locked
										// horizontally, above sin 60 (about 0.866) it is locked
										// vertically, and in between it moves freely. A move of
										// (100, 20) gives about 0.196, which makes the drag sticky
										// and horizontal.
										double diffAngle = Math.abs(deltaY)
												/ TouchHelper.getSpacing(
														deltaX, deltaY);
                                        mIsDragSticky = (diffAngle < 0.5)
												|| (diffAngle > Math
														.sin(Math.PI / 3));
                                        mIsDragVertical = (diffAngle > 0.5);
                                        mMode = SWIPE_MODE.MODE_DRAG;
                                    }
                                } 
                            }

                            /*
                             * ZOOM
                             */
                            if ((mMode == SWIPE_MODE.MODE_ZOOM)
								&& event.getPointerCount() > 1) {
							// Pinch: the scale factor is the new spacing divided by the spacing at
							// pinch start, applied to the saved matrices around the midpoint, so
							// repeated moves never compound. The result is capped at 8 and floored
							// at the initial scale, both computed from the saved matrix's scale.
							// From a saved scale of 2, spacing growing from 100 to 500 would give
							// 10, so the factor becomes 8 / 2 = 4.
							float newDist = TouchHelper.getSpacing(event);
								
								if (newDist > mZoomSlop) {
									float scale = newDist / mOldDist;
									float[] values = new float[9];
									mMatrix.getValues(values);
									float currentScale = mSavedScale * scale;

                                    if (currentScale > 8.0f) {
                                        mMatrixSaved.getValues(values);
                                        scale = 8.0f / values[Matrix.MSCALE_X];
                                    } else if (currentScale < getInitialScale()) {
                                        mMatrixSaved.getValues(values);
                                        scale = getInitialScale() / values[Matrix.MSCALE_X];
                                    }

									mCurrentScale = mSavedScale * scale;

									mMatrix.set(mMatrixSaved);
									mMatrix.postScale(scale, scale, mPointMid.x, mPointMid.y);
									mMatrixScaled.set(mMatrixSavedScaled);
									mMatrixScaled.postScale(scale, scale, mPointMid.x, mPointMid.y);
								}
								
								mMatrix.getValues(mMatrixValues);
		}
		
                            // After each pinch or pan step, the page is clamped or centred and the
                            // matrices are pushed to the views.
                            if ((mMode == SWIPE_MODE.MODE_DRAG) || (mMode == SWIPE_MODE.MODE_ZOOM)) {
                                resetImagePosition();
                            }
                        }
                        break;
                    default:
                        result = false;
                }
            }

            return result;
        }
		
		/**
		 * Applies a pan delta to both matrices after clamping it with normalizeOffset against the
		 * bounds mMaxX and mMaxY, as last computed in resetImagePosition. It returns without
		 * moving when the page has no natural size.
		 */
		private void postTranslate(float deltaX, float deltaY) {
			BitWrapper bitmapWrapper = ((SwipeViewItem) mExternalView).getBitWrapper();
			PointF imageSize = bitmapWrapper.getNaturalSize();
			if (imageSize == null)
				return;

            Point size = getSize(bitmapWrapper, mCurrentScale);
			mMatrix.getValues(mMatrixValues);
			
            float bitmapCurrentX = mMatrixValues[Matrix.MTRANS_X];
            float bitmapCurrentY = mMatrixValues[Matrix.MTRANS_Y];
			deltaX = normalizeOffset(size.x, ReaderApplication.getActivity().getViewportWidth(), deltaX, bitmapCurrentX, mMaxX, 0);
			deltaY = normalizeOffset(size.y, ReaderApplication.getActivity().getViewportHeight(), deltaY, bitmapCurrentY, mMaxY, 0);
			mMatrix.postTranslate(deltaX, deltaY);
			mMatrixScaled.postTranslate(deltaX, deltaY);

		}
		
		private void recycleView(int position) {
			recycleView(position, false);
		}

		/**
		 * Refills this slot with the page at position. Old views are removed on the UI thread, and
		 * the adapter supplies the new page view, reusing the old one as the convert view. The
		 * engine sits at the current page, so it is stepped one page towards position to read that
		 * page's note icons and video views, then returned to the saved location. If the page
		 * image is attached, its views are added on the UI thread; if not, the position bound is
		 * pulled in so the gallery cannot turn onto that page.
		 */
		private void recycleView(int position, boolean resetSizeAndPosition) {
            final Runnable removePDFRunnable = new Runnable() {
				public void run() {
                    mLayoutInternal.removeView(mExternalView);

					if (SwipeGalleryLib.this.mIsPDF) {
                        mLayoutInternal.removeView(mScaledImageView);
					}
				}
			};
			
			if (mExternalView != null) {
				ReaderApplication.getActivity().runOnUiThread(removePDFRunnable);
			}

            // The image page released here is the one for mPositionCurrent, not the position being
            // loaded.
            ReaderApplication.getNavigationManagerIface().releaseImagePage(mPositionCurrent);
            
			if (mVideoView != null) {
				// The list is captured before mVideoView is replaced further down, so the posted
				// removal clears only the old views.
				final ArrayList<ReaderVideoViewInterface> slowVideoRemovalList = mVideoView;
				ReaderApplication.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						for ( int i = 0; i < slowVideoRemovalList.size(); i++) {
							ReaderVideoViewInterface rview = slowVideoRemovalList.get(i);
                            mLayoutInternal.removeView((View) rview);
							((View) rview).setVisibility(View.GONE);
						}
						ReaderApplication.getNavigationManagerIface().releaseVideoPage(mPositionCurrent);
						slowVideoRemovalList.clear();
						
					}
				});
			}
			
			removeAllNoteIcons();
					
			if (mAdapter != null) {
				mExternalView = mAdapter.getView(position, mExternalView, mLayoutInternal);
			}

			if (SwipeGalleryLib.this.mIsPDF) {
				// The overlay is created once per slot and then reused; resetView drops it.
				if (mScaledImageView == null) {
                    mScaledImageView = new SwipeGalleryScaledImageView(
							ReaderApplication.getActivity()
									.getApplicationContext());
					mScaledImageView.setScaleType(ImageView.ScaleType.MATRIX);
			}
				// Without an adapter view there is nothing to measure or show, so the method
				// returns before the engine is stepped.
				if (mExternalView == null) {
					return;
			}
				BitWrapper bitWrapper = ((SwipeViewItem) mExternalView)
						.getBitWrapper();

                // The zoom is reset when the slot moves to a different page or when the caller
                // forces it; reloading the same page keeps the zoom.
                if (((mPositionCurrent != position) || resetSizeAndPosition) && bitWrapper != null) {
					resetImageSize();
				}
				if (bitWrapper != null && bitWrapper.getNaturalSize() != null) {

					// The content size is the natural page size times the fit ratio, as in
					// getRatio; the overlay uses it to size its scroll bars.
					float viewportWidth = ReaderApplication.getActivity().getViewportWidth();
					float viewportHeight = ReaderApplication.getActivity()
							.getViewportHeight();
					float ratio = viewportWidth
							/ bitWrapper.getNaturalSize().x;
					float ratioY = viewportHeight
							/ bitWrapper.getNaturalSize().y;

					if (ratioY < ratio)
						ratio = ratioY;

                    int contentWidth = Math.round(bitWrapper.getNaturalSize().x * ratio);
                    int contentHeight = Math.round(bitWrapper.getNaturalSize().y * ratio);

					mScaledImageView.setContentSize(contentWidth, contentHeight);
					mScaledImageView.setScrollableImageMatrix(mMatrix);
				}
			}
			
			// Step the engine to the requested page, then return to the saved location
            if (ReaderApplication.getNavigationManagerIface().getCurrentLocation() != null) {
				String pureReadingLocation = null;
                pureReadingLocation = ReaderApplication.getNavigationManagerIface().getCurrentLocation();

                // Only a single step is taken, so position is expected to lie within one page of
                // mPositionCurrent; equal positions do not move the engine.
                if (mPositionCurrent > position) {
					// Page back
                    ReaderApplication.getReaderEngineInterface().getPreviousPage();
                } else if (mPositionCurrent < position) {
					// Page forward
                    ReaderApplication.getReaderEngineInterface().getNextPage();
				}		
                 
                if (SwipeGalleryLib.this.mIsPDF && isScaled()) {
                    ReaderApplication.getReaderEngineInterface().setScale((double) mCurrentScale, mWidth, mHeight);
				}

				// Note icons are read while the engine shows the target page, before it returns to
				// the saved location.
				retrieveAllNoteIcons();
				
		
                if (pureReadingLocation != null) {
                    ReaderApplication.getReaderEngineInterface().goToLocation(pureReadingLocation);
                }

				mVideoView = ReaderApplication.getNavigationManagerIface().getVideoViews(position, false);
				// Check whether the page image is attached
				if (ReaderApplication.getNavigationManagerIface().isImageAttached()) {
					// Load view into position
					ReaderApplication.getActivity().runOnUiThread(new Runnable() {
						// On the UI thread, the page view is detached from any previous parent and
						// appended. Video views follow at their own margins, and the PDF overlay
						// goes on top. Note icons are shown here only when the page is not zoomed.
						public void run() {
					try{
                                if (mExternalView != null) {

									Helper.getInstance().removeFromParent(mExternalView);
                                    mLayoutInternal.addView(mExternalView, mLayoutInternal.getChildCount(),
											new RelativeLayout.LayoutParams(ReaderApplication.getActivity().getViewportWidth(),
													LayoutParams.FILL_PARENT));
									
									if (mVideoView != null) {
                                        for (int i = 0; i < mVideoView.size(); i++) {
											ReaderVideoViewInterface rView = mVideoView.get(i);
											((View) rView).setVisibility(View.VISIBLE);
											RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
									    lp.leftMargin = rView.getLeftMargin();
										lp.topMargin = rView.getTopMargin();
										((View)rView).setLayoutParams(lp);
                                            mLayoutInternal.addView((View) rView, mLayoutInternal.getChildCount());
										
									}
                                }

                                if (SwipeGalleryLib.this.mIsPDF && mScaledImageView != null) {
                                    mLayoutInternal.addView(mScaledImageView, mLayoutInternal.getChildCount(),
                                            new RelativeLayout.LayoutParams(ReaderApplication.getActivity().getViewportWidth(),
                                                    LayoutParams.FILL_PARENT));
				}

                                if (!isScaled()) {
									showAllNoteIcons();
								}
							}
						} catch(Exception e) { e.printStackTrace(); }
		}
					});
				} else {
					// An unattached page marks the end of the available pages: a failure at
					// position 5 sets the last position to 4, and a failure at -1 sets the first
					// position to 0.
					Log.w(TAG, "recycleView: Image is not attached! Maybe the page is not loaded?");
					// Block fling because repagination and loading has not completed
                    if (position < 0) {
                        SwipeGalleryLib.this.mPositionFirst = position+1;
					} else {
                        SwipeGalleryLib.this.mPositionLast = position-1;
					}
				}
				// Return to location saved 
                if (pureReadingLocation != null) {
                    ReaderApplication.getReaderEngineInterface().goToLocation(pureReadingLocation);
				}
                if (SwipeGalleryLib.this.mIsReloadView) {
                    SwipeGalleryLib.this.mIsReloadView = false;
				}

				ReaderApplication.getActivity().sendMessage(33, 0, 0,null);
			}

        }

		/**
		 * Rebuilds the note icons; the removal and the display are both posted to the UI thread,
		 * in that order.
		 */
		private void reloadNoteIcons() {
			removeAllNoteIcons();
			retrieveAndShowAllNoteIcons();
		}
        
        /**
         * Removes and hides every note icon on the UI thread, then discards the list.
         */
        private void removeAllNoteIcons() {
            ReaderApplication.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (mNoteIcons != null) {
                        int size = mNoteIcons.size();
                        for (int i = 0; i < size; i++) {
                            Note nview = mNoteIcons.get(i);
                            mLayoutInternal.removeView(nview);
                            nview.setVisibility(View.GONE);
                        }
                        
                        mNoteIcons.clear();
                        mNoteIcons = null;
                    }
                }
            });
        }

		private void requestFocus() {
			ReaderApplication.getActivity().runOnUiThread(new Runnable() {
				public void run() {
                    mLayoutInternal.requestFocus();
				}
			});

		}
		
		/**
		 * Keeps the page image within the viewport bounds and applies the
		 * matrices to the views. Throws NullPointerException if the view has
		 * no bitmap wrapper.
		 */
		private void resetImagePosition() {
			// Clamps or centres the page for the current scale. It also records the displayed size
			// and pan bounds that postTranslate, enableDisableFlingAndScroll and loadScaledImage
			// use.
			if (mExternalView != null) {
			BitWrapper bitmapWrapper = ((SwipeViewItem) mExternalView).getBitWrapper();
			PointF imageSize = bitmapWrapper.getNaturalSize();
				if (imageSize == null) { 
				return;
			}
			
			mMatrix.getValues(mMatrixValues);
				float bitmapCurrentX = mMatrixValues[Matrix.MTRANS_X];
				float bitmapCurrentY = mMatrixValues[Matrix.MTRANS_Y];
            Point size = getSize(bitmapWrapper, mCurrentScale);
				mWidth = size.x;
				mHeight = size.y;
            PointF boundsXY = getMaxOffset(size);
				mMaxX = boundsXY.x;
				mMaxY = boundsXY.y;
            float deltaX = normalizeOffset(size.x, ReaderApplication.getActivity().getViewportWidth(), 0, bitmapCurrentX, mMaxX, 0);
            float deltaY = normalizeOffset(size.y, ReaderApplication.getActivity().getViewportHeight(), 0, bitmapCurrentY, mMaxY, 0);
			mMatrix.postTranslate(deltaX, deltaY);
			mMatrix.getValues(mMatrixValues);

			mMatrixScaled.postTranslate(deltaX, deltaY);
				// Fresh matrices are built from the values, so the posted UI update keeps this
				// step's transform even if mMatrix and mMatrixScaled change again before it runs.
				Matrix matrix = new Matrix();
			matrix.setValues(mMatrixValues);

				float[] mScaledImageValues = new float[9];
			mMatrixScaled.getValues(mScaledImageValues);
				Matrix scaledImageMatrix = new Matrix();
			scaledImageMatrix.setValues(mScaledImageValues);

			setImageMatrix(matrix, scaledImageMatrix);
		}
		}


		/**
		 * Returns to the initial scale with a reset overlay matrix, then centres or clamps the
		 * page.
		 */
		private void resetImageSize() {
			setScale(getInitialScale());
			resetImagePosition();

		}
		
		/**
		 * Drops the zoom state and the slot's views. View removal runs on the UI thread while the
		 * latch blocks the caller until it has happened, so the page and overlay are gone when
		 * this returns. Video views are cleaned up on the UI thread afterwards, and the note icons
		 * are removed.
		 */
		private void resetView() {
        	mMode = SWIPE_MODE.MODE_NONE;

        	mMatrix = new Matrix();
        	mMatrixSaved = new Matrix();
        	mMatrixScaled = new Matrix();
        	mMatrixSavedScaled = new Matrix();
        	mMatrixValues = new float[9];

        	mCurrentScale = 1f;
			if (mExternalView != null) {
				final CountDownLatch cdl = new CountDownLatch(1);
			    ReaderApplication.getActivity().runOnUiThread(new Runnable() {
			        public void run() {
					if (SwipeGalleryLib.this.mIsPDF) {
                                mLayoutInternal.removeView(mScaledImageView);
						mScaledImageView = null;
					}

                            mLayoutInternal.removeView(mExternalView);
					mExternalView = null;  
					
					cdl.countDown();
					      
			        }
			    });
				
				try {
					cdl.await();
				} catch (Exception ex) {
					
				}
			}
			
			if (mVideoView != null) {
				ReaderApplication.getActivity().runOnUiThread(new Runnable() {
					public void run() {
                        if (mVideoView != null) {
                            for (int i = 0; i < mVideoView.size(); i++) {
                                ReaderVideoViewInterface rview = mVideoView.get(i);
                                mLayoutInternal.removeView((View)rview);
			        	rview.cleanupVideoView();          
			        }
                            mVideoView.clear();
                            mVideoView = null;
			        }
					}
				});
					       }
			removeAllNoteIcons();
			 				
				}
				
        /**
         * Fetches note icons for the engine's current page only when highlights are to be shown;
         * otherwise the list is left as it is.
         */
        private void retrieveAllNoteIcons() {
            if (UGCTasks.getInstance().isShowHighlights()) {
				mNoteIcons = ReaderApplication.getNavigationManagerIface().getAllNoteIcons();
			}
		}

		/**
		 * Icons are shown unless the page is zoomed in two-page landscape.
		 */
		private void retrieveAndShowAllNoteIcons() {
			retrieveAllNoteIcons();
            if (!isScaled() || !ReaderApplication.getReaderEngineInterface().getIsInLandscape2P()) {
			showAllNoteIcons();
		}
		}

        /**
         * Attaches panning gestures for a zoomed page; onInit calls it only for PDF content.
         */
        private void setGestureDetector() {
            mScrollGestureDetector = new GestureDetector(new ImageScrollGestureListener());
        }

        /**
         * On the UI thread, applies the page matrix to the page view and to the overlay's scroll
         * bar calculation, and the overlay's own matrix to the overlay image. Nothing happens once
         * the page view is gone.
         */
        private void setImageMatrix(final Matrix matrix, final Matrix scaledImageMatrix) {
                ReaderApplication.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (mExternalView != null) {
                            ((SwipeViewItem)mExternalView).setImageMatrix(matrix);
                            mScaledImageView.setImageMatrix(scaledImageMatrix);
                            mScaledImageView.setScrollableImageMatrix(matrix);
                        }
                    }
                });
            }
            
        /**
         * Posted version of setScrollFlingOffset for callers off the UI thread. It scrolls the
         * slot to its resting offset relative to relativeViewNumber, plus xOffset.
         */
        private void setOffset(final int xOffset, final int yOffset, final int relativeViewNumber) {
            ReaderApplication.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mLayoutInternal.scrollTo(getViewOffset(mViewNumber, relativeViewNumber) + xOffset, yOffset);
                    mLayoutInternal.invalidate();
                }
            });
        }
        
        /**
         * Clamps the scale to the range 1 through 8 and rebuilds the page matrix as a pure scale
         * with no translation. The overlay matrix becomes the identity, and any touch mode ends.
         */
        private void setScale(float newScale) {
			if (newScale < 1.0f) {
				newScale = 1.0f;
			}

			mCurrentScale = newScale > 8 ? 8 : newScale;
			mMatrix.reset();
            mMatrixScaled.reset();

			mMatrix.postScale(mCurrentScale, mCurrentScale);
            mMatrixSaved.reset();
            mMode = SWIPE_MODE.MODE_NONE;
			
		}
		
        /**
         * Scrolls immediately on the calling thread; used from layout, from the drag handler and
         * from the animation runnable posted to this view.
         */
        private void setScrollFlingOffset(final int xOffset, final int yOffset, final int relativeViewNumber) {
            mLayoutInternal.scrollTo(getViewOffset(mViewNumber, relativeViewNumber) + xOffset, yOffset);
            mLayoutInternal.invalidate();
        }

		/**
		 * Each note icon is placed right-aligned at its own y offset, shifted by the page's
		 * vertical translation. In non-PDF landscape or two-page landscape, icons whose x offset
		 * lies in the left half of the viewport are left-aligned instead: with a viewport 1200
		 * wide, an icon at x 400 goes left.
		 */
		private void showAllNoteIcons() {
			ReaderApplication.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (mNoteIcons != null) {
						for (int i = 0; i < mNoteIcons.size(); i++) {
							Note nView = mNoteIcons.get(i);
							FrameLayout.LayoutParams lpn = new FrameLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
							nView.setVisibility(View.VISIBLE);
							lpn.setMargins(0, nView.getYOffset()
									+ Math.round(mMatrixValues[Matrix.MTRANS_Y]), 0,
									0);
							lpn.gravity = Gravity.RIGHT;
                            boolean isLeft = false;
                            if ((!Book.getInstance().isPDF() && ReaderApplication.getActivity().isLandscape())
                                    || ReaderApplication.getReaderEngineInterface().getIsInLandscape2P()) {
                                isLeft = nView.getXOffset() < ReaderApplication.getActivity().getViewportWidth() / 2;
                            }
                            
                            if (isLeft) {
                                lpn.gravity = Gravity.LEFT;
                            }
                            mLayoutInternal.addView(nView, lpn);
                            mLayoutInternal.invalidate();
						}
					}
				}
			});
		}
		
        /**
         * Double-tap on PDF toggles the zoom between the initial scale and
         * 400%.
         * 
         * @param centerX
         *            x of the tap
         * @param centerY
         *            y of the tap
         */
        private void toggleZoom(float centerX, float centerY) {

            // This mode blocks touch handling until ZoomTask.onPostExecute resets it. In fit-width
            // mode the toggle switches between the fit-width scale and 4. Otherwise a page at
            // exactly 4 goes back to 1, and any other scale goes to 4.
            mMode = SWIPE_MODE.MODE_ZOOM_ANIMATION;

            float endScale = 4.0f;
            if (ReaderApplication.getActivity().isFitWidth()) {
                endScale = getInitialScale();
                if (endScale == mCurrentScale) {
                    endScale = 4.0f;
                }
            } else {
                if (mCurrentScale == 4.0f) {
                    endScale = 1.0f;
                }
            }

            (new ZoomTask(mCurrentScale, endScale, centerX, centerY, this)).
                executeOnExecutor(ReaderApplication.getExecutor(), (Void[]) null);
        }

        /*
         * ************************************************** Subclasses
         * ***********************************************
         */
        private class ScaledImageFlingRunnable implements Runnable {
            /**
             * Integer.MAX_VALUE marks that no frame has run yet, so the first frame only records
             * the scroller's start point.
             */
            private int oldX = Integer.MAX_VALUE;
            private int oldY = Integer.MAX_VALUE;

            /**
             * Each frame moves the page by the difference between successive scroller positions,
             * clamped by postTranslate, and reposts itself. It stops when the scroller finishes or
             * the mode leaves MODE_DRAG_ANIMATION, which a confirmed single tap causes. If any
             * frame ran, the visible area is then rendered at high resolution and the mode returns
             * to MODE_NONE.
             */
            public void run() {

                if (mScroller.computeScrollOffset()
                        && (mMode == SwipeGalleryLib.SWIPE_MODE.MODE_DRAG_ANIMATION)) {
                    if (oldX != Integer.MAX_VALUE && oldY != Integer.MAX_VALUE) {
                        int deltaX = -oldX + mScroller.getCurrX();
                        int deltaY = -oldY + mScroller.getCurrY();
                        postTranslate(deltaX, deltaY);
                        mMatrix.getValues(mMatrixValues);

                        oldX = mScroller.getCurrX();
                        oldY = mScroller.getCurrY();

                        resetImagePosition();
                        SwipeGalleryLib.this.post(this);

                    } else {
                        oldX = mScroller.getStartX();
						oldY = mScroller.getStartY();
						
					SwipeGalleryLib.this.post(this);
				}

			} else {
					mScroller.forceFinished(true);
					
                    if (oldX != Integer.MAX_VALUE || oldY != Integer.MAX_VALUE) {
                        loadScaledImage();
                        mMode = SwipeGalleryLib.SWIPE_MODE.MODE_NONE;
		    }

					oldX = Integer.MAX_VALUE;
					oldY = Integer.MAX_VALUE;
		    }
		}

            private void reset() {
                oldX = Integer.MAX_VALUE;
                oldY = Integer.MAX_VALUE;
            }
        }
        
        private class ImageScrollGestureListener extends
                GestureDetector.SimpleOnGestureListener {
            
            /**
             * Turns the end of a pan into a momentum fling within the pan bounds: x stays between
             * the negative overflow and 0, and likewise y. The velocity along a sticky drag's
             * locked axis is zeroed. The first frame runs synchronously, so the runnable records
             * its start point before later frames are posted.
             */
            public boolean onFling(MotionEvent event1, MotionEvent event2,
                    float velocityX, float velocityY) {
				
				boolean result = false;

                if (mMode == SwipeGalleryLib.SWIPE_MODE.MODE_DRAG) { // Only a drag continues as a fling
					int startX = 0;
					int startY = 0;
					int maxX = 0;
					int maxY = 0;
					PointF maxOffset;
					Point imageSize;
					BitWrapper bitmapWrapper = ((SwipeViewItem) mExternalView)
							.getBitWrapper();
					
					mMatrix.getValues(mMatrixValues);
					startX = (int) mMatrixValues[Matrix.MTRANS_X];
					startY = (int) mMatrixValues[Matrix.MTRANS_Y];
                    imageSize = getSize(bitmapWrapper, mCurrentScale);
					maxOffset = getMaxOffset(imageSize);
					maxX = (int) maxOffset.x;
					maxY = (int) maxOffset.y;
                    mMode = SWIPE_MODE.MODE_DRAG_ANIMATION;
					
					float velocityXInternal = 0.0f;
					if (!(mIsDragSticky && mIsDragVertical)) {
						velocityXInternal = velocityX;
					}
					float velocityYInternal = 0.0f;
                    if (!(mIsDragSticky && !mIsDragVertical)) {
						velocityYInternal = velocityY;
					}
					mScaledFlingRunnable.reset();
                    mScroller.fling(startX, startY, (int) velocityXInternal, (int) velocityYInternal, maxX, 0, maxY, 0);

					mScaledFlingRunnable.run();

					result = true;
		}
				
				return result;
			}
			
			/**
			 * We have to use matrix to scroll the zoomed image (matrix had its
			 * own rectangle of a bounding box) Fling gallery is only in case if
			 * next/prev page is available. In other case fling scroll works
			 * within a page.
			 */
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                    float distanceX, float distanceY) {
                // Pans the page by the finger movement since the last event while in MODE_DRAG. A
                // sticky drag releases once the finger is 100 pixels off its locked axis, measured
                // from the drag start. Until then, movement along the other axis is dropped and
                // mLast on that axis is not advanced.
                boolean IsDraged = false;

                if (mMode == SwipeGalleryLib.SWIPE_MODE.MODE_DRAG) { // Only handle an active drag
					float last_x = e2.getX();
					float last_y = e2.getY();

                    if (mIsDragSticky) {
                        if (mIsDragVertical) {
                            mIsDragSticky = (Math.abs(mPointStart.x - e2.getX()) < 100.0f);
                        } else {
                            mIsDragSticky = (Math.abs(mPointStart.y - e2.getY()) < 100.0f);
                        }
                    }

                    float deltaX = (mIsDragSticky && mIsDragVertical) ? 0
                            : last_x - mLast.x;
                    float deltaY = (mIsDragSticky && !mIsDragVertical) ? 0
                            : last_y - mLast.y;
					
					if (deltaX != 0.0f || deltaY != 0.0f) {
                        mLast.x = (mIsDragSticky && mIsDragVertical) ? mLast.x : last_x;
                        mLast.y = (mIsDragSticky && !mIsDragVertical) ? mLast.y : last_y;
						postTranslate(deltaX, deltaY);
						mMatrix.getValues(mMatrixValues);
						IsDraged = true;
						resetImagePosition();
					}
				}
				
				return IsDraged;
			}
		}

        /**
         * Overlay image that reports custom scroll bar metrics taken from the page matrix, so the
         * bars reflect the pan position of the zoomed page.
         */
        private class SwipeGalleryScaledImageView extends ImageView {
            /**
             * The starting values of 1 keep the scroll divisions defined before
             * setScrollableImageMatrix first runs.
             */
            private float mCurrentOffsetX = 1;
            private float mCurrentOffsetY = 1;
            private int mContentHeight = 1;
            private int mContentWidth = 1;
            private float mScaledHeight = 1;
            private float mScaledWidth = 1;

            private SwipeGalleryScaledImageView(Context context) {
                super(context);
                setHorizontalScrollBarEnabled(true);
                setVerticalScrollBarEnabled(true);
            }

            /**
             * Records the fit-to-viewport page size and wakes the scroll bars on the UI thread
             * with the longest possible fade delay.
             */
            private void setContentSize(int width, int height) {
                mContentWidth = width;
                mContentHeight = height;
                ReaderApplication.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        awakenScrollBars(Integer.MAX_VALUE);
                    }
                });
            }

            /**
             * Converts the page matrix into scroll state: the absolute translation becomes the
             * scroll position, and content size times scale becomes the scrolled extent.
             */
            private void setScrollableImageMatrix(Matrix matrix) {
                float[] mMatrixValues = new float[9];
                matrix.getValues(mMatrixValues);
                mCurrentOffsetX = Math.abs(mMatrixValues[Matrix.MTRANS_X]);
                mCurrentOffsetY = Math.abs(mMatrixValues[Matrix.MTRANS_Y]);
                mScaledWidth = mContentWidth * Math.abs(mMatrixValues[Matrix.MSCALE_X]);
                mScaledHeight = mContentHeight * Math.abs(mMatrixValues[Matrix.MSCALE_Y]);
                ReaderApplication.getActivity().runOnUiThread(new Runnable() {
					public void run() {
                        awakenScrollBars(Integer.MAX_VALUE);
					}
				});
			}

            /**
             * Extent and offset are fractions of the scroll range. With a scaled width of 1200 and
             * a view 600 wide, the thumb covers half the range, and a translation of -300 places
             * it a quarter of the way along.
             */
            @Override
            protected int computeHorizontalScrollExtent() {
                return Math.round(computeHorizontalScrollRange() * getWidth() / mScaledWidth);
            }

            @Override
            protected int computeHorizontalScrollOffset() {
                return Math.round(computeHorizontalScrollRange() * mCurrentOffsetX / mScaledWidth);
            }

            @Override
            protected int computeVerticalScrollExtent() {
                return Math.round(computeVerticalScrollRange() * getHeight() / mScaledHeight);
            }

            @Override
            protected int computeVerticalScrollOffset() {
                return Math.round(computeVerticalScrollRange() * mCurrentOffsetY / mScaledHeight);
            }
        }
        
        private class ZoomTask extends
                AsyncTask<Void, Float, Void> {

            /**
             * 500 ms at 50 steps per second gives 25 steps, each sleeping 500 / 25 = 20 ms; the
             * loop runs from 0 through 25, which makes 26 updates.
             */
            private final int mAnimationDuration = 500; // ms
            private final float mStepsCount = (50.0f * mAnimationDuration / 1000);
            private SwipeGalleryView mView;
            private float mFromScale, mToScale, mCenterX, mCenterY;
            private Interpolator mInterpolator = new DecelerateInterpolator();

            private ZoomTask(float startScale, float endScale, float x, float y, SwipeGalleryView view) {
                mFromScale = startScale;
                mToScale = endScale;
                mView = view;
                mCenterX = x;
                mCenterY = y;
		}
		
		/**
		 * Runs on the UI thread after the animation. It renders or drops the overlay according to
		 * the final scale, restores the note icons, recomputes the fling permissions and ends
		 * MODE_ZOOM_ANIMATION.
		 */
		@Override
		public void onPostExecute(Void arg) {
			if (mView.isScaled()) {
				mView.loadScaledImage();
			} else {
				mView.hideScaledImage();
			}
			mView.retrieveAndShowAllNoteIcons();
			mView.enableDisableFlingAndScroll();
            mView.mMode = SwipeGalleryLib.SWIPE_MODE.MODE_NONE;
		}
		
            /**
             * Animates the zoom off the UI thread by changing the slot's matrices in place and
             * posting each step through resetImagePosition. The scale follows a decelerating curve
             * from mFromScale to mToScale, and the translation is chosen so that the tapped point
             * glides to the viewport centre.
             */
            @Override
            protected Void doInBackground(Void... none) {
                mView.removeAllNoteIcons();
                mView.mMatrix.getValues(mView.mMatrixValues);

                final float[] mScaledImageValues = new float[9];
                mView.mMatrixScaled.getValues(mScaledImageValues);
                final long sleepDuration = (long) (mAnimationDuration / mStepsCount);

                final float initialScale = mFromScale;
                final float targetScaleDelta = mToScale - mFromScale;

                // These are the distances of the tapped point and of the viewport centre from the
                // page's left and top edges, and how far the tapped point moves when scaled from
                // the start scale to the end scale.
                final float xForCenterPoint = mCenterX - mView.mMatrixValues[Matrix.MTRANS_X];
                final float yForCenterPoint = mCenterY - mView.mMatrixValues[Matrix.MTRANS_Y];
                final float xForCenterPointBackZooming = mToScale * xForCenterPoint / mFromScale - xForCenterPoint;
                final float yForCenterPointBackZooming = mToScale * yForCenterPoint / mFromScale - yForCenterPoint;
                final float initialXToCenter = ReaderApplication.getActivity().getViewportWidth() / 2 - mView.mMatrixValues[Matrix.MTRANS_X];
                final float initialYToCenter = ReaderApplication.getActivity().getViewportHeight() / 2 - mView.mMatrixValues[Matrix.MTRANS_Y];
                final float deltaX = initialXToCenter - xForCenterPoint;
                final float deltaY = initialYToCenter - yForCenterPoint;

                for (float i = 0; i <= mStepsCount; i++) {

                    mView.mMatrixScaled.getValues(mScaledImageValues);
                    mView.mMatrix.getValues(mView.mMatrixValues);

                    final float interpolatedRatio = mInterpolator.getInterpolation(i / mStepsCount);
                    final float targetScale = initialScale + targetScaleDelta * interpolatedRatio;
                    // The factors are relative to the matrix's present scale, so postScale lands
                    // exactly on targetScale whatever earlier steps did.
                    final float factor = targetScale / mView.mMatrixValues[Matrix.MSCALE_X];
                    final float scaledImageFactor = targetScale / (initialScale * mScaledImageValues[Matrix.MSCALE_X]);
                    mView.mCurrentScale = targetScale;

                    mView.mMatrix.postScale(factor, factor);
                    mView.mMatrixScaled.postScale(scaledImageFactor, scaledImageFactor);
                    mView.mMatrixScaled.getValues(mScaledImageValues);
                    mView.mMatrix.getValues(mView.mMatrixValues);

                    // The page's translation becomes the viewport centre minus backZoomPoint. At
                    // ratio 0 that equals the starting translation, so nothing jumps; at ratio 1
                    // the tapped point's scaled position lands on the centre. With centre 300,
                    // translation 0, a tap at 100 and a zoom from 1 to 4, the final translation is
                    // 300 - 400 = -100, which puts the tapped content at 300 before
                    // resetImagePosition clamps it.
                    final float backZoomPointX = initialXToCenter - deltaX
                            * interpolatedRatio + xForCenterPointBackZooming
                            * interpolatedRatio;
                    final float backZoomPointY = initialYToCenter - deltaY
                            * interpolatedRatio + yForCenterPointBackZooming
                            * interpolatedRatio;
                    final float moveToCenterX = ReaderApplication.getActivity().getViewportWidth() / 2 - mView.mMatrixValues[Matrix.MTRANS_X];
                    final float moveToCenterY = ReaderApplication.getActivity().getViewportHeight() / 2 - mView.mMatrixValues[Matrix.MTRANS_Y];

                    mView.mMatrix.postTranslate(-backZoomPointX + moveToCenterX, -backZoomPointY + moveToCenterY);
                    mView.mMatrixScaled.postTranslate(-backZoomPointX + moveToCenterX, -backZoomPointY + moveToCenterY);
                    mView.resetImagePosition();
                    try {
                        Thread.sleep(sleepDuration);
                    } catch (Exception ex) {
                        // Ignore
					}
				}
				
				return null;
			}
		}
	}

	/**
	 * Page-turn requests arrive as messages on the tap thread and are queued in mTapQueue. A
	 * separate monitor thread takes them oldest first and runs each turn only after the previous
	 * animation has set mAnimationComplete, waiting on mAnimationCompleteLock otherwise. Message
	 * 219 from the scroll runnable ends a turn.
	 */
	private final class SwipeGalleryTapHandler extends Handler {

		/**
		 * False from the moment a turn is chosen until onAnimationEnd. The touch handlers and the
		 * monitor thread read it under mAnimationCompleteLock.
		 */
		private boolean mAnimationComplete;
        private Object mAnimationCompleteLock;
        /**
         * Queued turns keyed by request time in milliseconds, so firstKey is the oldest; value 2
         * turns forward and 0 turns back. Two requests in the same millisecond share a key, and
         * the later one replaces the earlier.
         */
        private TreeMap<Long, Integer> mTapQueue;
        private Thread monitorSingleTapRequestsThread;

        /**
         * The queue and the lock are created before the monitor thread starts, because that thread
         * uses them as soon as it runs.
         */
        private SwipeGalleryTapHandler(Looper msgLooper) {
            super(msgLooper);
            mAnimationComplete = true;
            mAnimationCompleteLock = new Object();
            mTapQueue = new TreeMap<Long, Integer>();
            monitorSingleTapRequest();
            
        }

		@Override
        public void handleMessage(Message msg) {

            // A newer message with the same code is already queued, so this one is dropped and
            // only the latest is handled.
            if (hasMessages(msg.what)) {
                return;
            }

            try {
                switch (msg.what) {
                    // Page forward by swipe
                    case 11:
                        // Each request counts a page turn. Unless the bound has been reached, it
                        // queues a forward turn and wakes the monitor thread; at the bound the
                        // animation flag is released instead, as no animation will follow. Cases
                        // 12, 21 and 22 follow the same pattern, each with its own bound and
                        // analytics code.
                        LocalyticsUtils.getInstance().contentConsumedData.mPageTurns++;

                        synchronized (mTapQueue) {

                            if (SwipeGalleryLib.this.mPositionCurrent != SwipeGalleryLib.this.mPositionLast) {
                                mTapQueue.put(System.currentTimeMillis(), 2);
                                mIsSingleTapAnimation = true;
                                mTapQueue.notify();

                                // Send a notice to the addons that page forward
                                // should happen now!
                                ReaderApplication.getActivity().getAnalyticsTracker().sendMessage(5);
                            } else {
                                releaseAnimationLock();
                            }
                        }
                        break;

                    // Page forward by edge tap
                    case 12:
                        LocalyticsUtils.getInstance().contentConsumedData.mPageTurns++;

                        synchronized (mTapQueue) {

                            if (SwipeGalleryLib.this.mPositionCurrent != SwipeGalleryLib.this.mPositionLast) {
                                mTapQueue.put(System.currentTimeMillis(), 2);
                                mIsSingleTapAnimation = true;
                                mTapQueue.notify();

                                ReaderApplication.getActivity().getAnalyticsTracker().sendMessage(20);
                            } else {
                                releaseAnimationLock();
                            }
                        }
                        break;

                    // Page backward by swipe
                    case 21:
                        LocalyticsUtils.getInstance().contentConsumedData.mPageTurns++;

                        synchronized (mTapQueue) {

                            if (SwipeGalleryLib.this.mPositionCurrent != SwipeGalleryLib.this.mPositionFirst) {
                                mTapQueue.put(System.currentTimeMillis(), 0);
                                mIsSingleTapAnimation = true;
                                mTapQueue.notify();

                                ReaderApplication.getActivity().getAnalyticsTracker().sendMessage(6);
                            } else {
                                releaseAnimationLock();
                            }
                        }
                        break;

                    // Page backward by edge tap
                    case 22:
                        LocalyticsUtils.getInstance().contentConsumedData.mPageTurns++;

                        synchronized (mTapQueue) {

                            if (SwipeGalleryLib.this.mPositionCurrent != SwipeGalleryLib.this.mPositionFirst) {
                                mTapQueue.put(System.currentTimeMillis(), 0);
                                mIsSingleTapAnimation = true;
                                mTapQueue.notify();

                                // Send a notice to the addons that page back
                                // should happen now!
                                ReaderApplication.getActivity().getAnalyticsTracker().sendMessage(21);
                            } else {
                                releaseAnimationLock();
                            }

                        }
                        break;

                    // Page turn animation finished
                    case 219:
                        onAnimationEnd();
                        break;
                    
                    default:
                        break;
				}
            } catch (Throwable t) {
				t.printStackTrace();
			}

        }
        
        /**
         * Empties the queue under its lock and wakes the monitor thread. That thread then finds
         * nothing to do, and either waits again or exits if mIsActive is false.
         */
        private void cleanTapHandler() {
            synchronized (mTapQueue) {
                while (mTapQueue.size() > 0) {
					Long key = mTapQueue.firstKey();
					mTapQueue.remove(key);
				}
                mTapQueue.notify();
			}
		}
		
        /**
         * Starts, once per handler, the thread that turns queued requests into page turns. On each
         * pass, if the queue has entries, it waits until the running animation completes and then
         * starts the pass over. It then takes the oldest entry, marks the animation incomplete and
         * calls moveNext or movePrevious, or releases the flag if the bound has been reached in
         * the meantime. When the queue is empty, it clears mIsSingleTapAnimation and waits on the
         * queue until a request, cleanTapHandler or resetViews notifies it.
         */
        private void monitorSingleTapRequest() {
            if (monitorSingleTapRequestsThread == null) {
                monitorSingleTapRequestsThread = new Thread(new Runnable() {
                    public void run() {

                        boolean singleTapQueueFilled = false;
                        while (mIsActive) {

                            singleTapQueueFilled = false;
                            synchronized (mTapQueue) {

                                /*
                                 * Check if there is at least one "click" in the
                                 * queue
                                 */
                                if (mTapQueue.size() > 0) {
                                    singleTapQueueFilled = true;
                                }
                            }

                            if (singleTapQueueFilled) {

                                synchronized (mAnimationCompleteLock) {

                                    /* Wait until the running animation finishes */
                                    if (!mAnimationComplete) {
                                        try {
                                            mAnimationCompleteLock.wait();
                                            // After waking, the loop starts again, so the queue
                                            // and mIsActive are checked afresh.
                                            continue;
                                        } catch (InterruptedException e) {
						}
					}
				}
				
                                Integer singleTapMessage = null;
                                synchronized (mTapQueue) {
                                    if (mTapQueue.size() > 0) {
                                        Long keyQ = mTapQueue.firstKey();
                                        singleTapMessage = mTapQueue.remove(keyQ);
							} else {
                                        singleTapQueueFilled = false;
                                }
                                }

                                // The bound is checked again here, because mPositionCurrent may
                                // have changed since the request was queued.
                                if (singleTapMessage != null && singleTapMessage == 2) {
                                    if (mPositionCurrent != mPositionLast) {
                                        synchronized (mAnimationCompleteLock) {
										mAnimationComplete = false;
                                        }
                                        SwipeGalleryLib.this.moveNext();
                                    } else {
                                        releaseAnimationLock();
                                        }
                                } else if (singleTapMessage != null && singleTapMessage == 0) {
                                    if (mPositionCurrent != mPositionFirst) {
                                        synchronized (mAnimationCompleteLock) {
										mAnimationComplete = false;
		}
            						SwipeGalleryLib.this.movePrevious();
								} else {
										releaseAnimationLock();
									}
                            }
                            }

                            if (!singleTapQueueFilled) {
                                // Holding the queue lock while clearing the flag and waiting means
                                // handleMessage's put and notify cannot run between those two
                                // steps.
                                synchronized (mTapQueue) { // avoid race condition
                                    try {
                                        mIsSingleTapAnimation = false;
                                        mTapQueue.wait();
                                    } catch (InterruptedException e) {
                            }
                        }
                    }

                        }
                    }
                }, "MonitoSingleTapThread-[SwipeGallery@" + SwipeGalleryLib.this.hashCode() + "]");
                monitorSingleTapRequestsThread.start();
            }
        }
        
        /**
         * Runs on the tap thread when message 219 arrives. It first clears mIsSingleTapAnimation
         * if no more turns are queued. It then refills the slot that left view with the page
         * beyond the new current one, and refreshes the zoomed overlay of the new current page.
         * Only after that does it mark the animation complete and wake the monitor thread, so the
         * next queued turn starts after the refill.
         */
        private void onAnimationEnd() {
            /*
             * This should be set to false prior to calling what ever will lead
             * to a successive release of the lock mAnimationComplete, in order
             * to avoid the monitoring thread to grab the lock before we can
             * continue
             */
            synchronized (mTapQueue) {
                if (mTapQueue.size() <= 0) {
                    mIsSingleTapAnimation = false;
                }
            }

            if (mIsFetchAsyncCache) {
                mViews[mReloadAsyncView].recycleView(mReloadAsyncPosition);

                if (mIsPDF && mViews[mCurrentViewNumber].isScaled()) {
                    mViews[mCurrentViewNumber].loadScaledImage();
                    mViews[mCurrentViewNumber].reloadNoteIcons();
				}
				
                mIsFetchAsyncCache = false;
			}

            synchronized (mAnimationCompleteLock) {
                mAnimationComplete = true;
                try {
                    mAnimationCompleteLock.notify();
                } catch(Exception e) {
					
				}
			}
        }

        /**
         * Marks the animation complete only when no further turns are queued; it does not notify
         * the monitor thread.
         */
        private void releaseAnimationLock() {
            synchronized (mTapQueue) {
                if (mTapQueue.size() == 0) {
                    mAnimationComplete = true;
		}
	}
		}
	}

    /**
     * Holds the state of one page-turn scroll: the current slot it targets, the offset that slot
     * started from and the distance to its resting offset. Only the duration and the interpolator
     * are set on the Animation superclass; SwipeGalleryRunnable drives the movement itself.
     */
    private class SwipeGalleryAnimation extends Animation {
    	
        private boolean mIsAnimationInProgress = false;
        private int mRelativeViewNumber = 0;
        private int mInitialOffset = 0;
        private int mTargetOffset = 0;
        private int mTargetDistance = 0;
        
        /**
         * Moves a slot to the animated offset, except the slot on the side the scroll comes from:
         * the next slot when the distance is positive, the previous one when it is negative. For a
         * turn, the skipped slot is the one that will be refilled. interpolatedTime is not used.
         */
        private void applyUIThreadFlingTransformation(double interpolatedTime, int offset, int viewNumber) {
            if (((mTargetDistance > 0) && (viewNumber != getNextViewNumber(mRelativeViewNumber))) ||
                	((mTargetDistance < 0) && (viewNumber != getPrevViewNumber(mRelativeViewNumber)))) {
                mViews[viewNumber].setScrollFlingOffset(offset, 0, mRelativeViewNumber);
            }
        }

        /**
         * Places all three slots at their resting offsets around the animation's current slot. It
         * also clears the fling velocity and the per-gesture video pause flag, and ends the
         * in-progress state.
         */
        private void postFlingTransformation() {
            mViews[0].setOffset(mTargetOffset, 0, mRelativeViewNumber);
            mViews[1].setOffset(mTargetOffset, 0, mRelativeViewNumber);
            mViews[2].setOffset(mTargetOffset, 0, mRelativeViewNumber);

            mSwipeGalleryRunnable.mFlingVelocity = 0;
            mIsPaused = false;
            mIsAnimationInProgress = false;
        }

    	/**
    	 * Sets up the scroll towards relativeViewNumber. The target slot may change while a
    	 * previous scroll is still marked running but the turn lock is already free. If the new
    	 * turn then continues that scroll's direction, the slots are first snapped to where the
    	 * previous scroll was heading. The distance is the new current slot's offset from its
    	 * resting place: after a drag of -300 in a gallery 600 wide that turns back, the new
    	 * current slot sits at +300 relative to itself, so the distance is -300.
    	 */
    	private void prepareAnimation(int relativeViewNumber) {
            if (mRelativeViewNumber != relativeViewNumber) {
                if (mIsAnimationInProgress && mTapHandler.mAnimationComplete) {
                    int direction1, direction2;

                    // direction1 is 1 when the new slot is the previous neighbour. direction2 is 1
                    // when the earlier scroll had a negative distance, which is what a backward
                    // turn produces.
                    direction1 = (relativeViewNumber == getPrevViewNumber(mRelativeViewNumber)) ? 1 : -1;
                    direction2 = (mTargetDistance < 0) ? 1 : -1;
                    
                    if (direction1 == direction2) {
                        mViews[0].setOffset(mTargetOffset, 0, mRelativeViewNumber);
                        mViews[1].setOffset(mTargetOffset, 0, mRelativeViewNumber);
                        mViews[2].setOffset(mTargetOffset, 0, mRelativeViewNumber);
                }
        }

                mRelativeViewNumber = relativeViewNumber;
		}

            mInitialOffset = mViews[mRelativeViewNumber].getCurrentOffset();
            mTargetOffset = getViewOffset(mRelativeViewNumber, mRelativeViewNumber);
            mTargetDistance = mTargetOffset - mInitialOffset;

            setDuration(sCurrentDelta);
            setInterpolator(mInterpolater);
            mIsAnimationInProgress = true;
            mSwipeGalleryRunnable.startUsingDistance(mTargetDistance);
    	}
    }

    /**
     * Drives the page turn scroll animation with a scroller until the views
     * reach their target offset.
     */
    private class SwipeGalleryRunnable implements Runnable {
        private SwipeScroller mScroller;
        /**
         * Set by trackMotionScroll once the scroll has covered the whole distance, and reset at
         * the start of each frame.
         */
        private boolean mStopFling;
        /**
         * Velocity recorded from the swipe that requested the turn. A nonzero value shortens the
         * turn duration and makes processScrollSnap skip its distance check.
         * postFlingTransformation clears it.
         */
        private int mFlingVelocity;

        private SwipeGalleryRunnable() {
            mScroller = new SwipeScroller(getContext());
        }

        /**
         * One animation frame on the UI thread: it reads the scroller, moves the slots and reposts
         * itself until the target is reached. Reaching the target finalises the slots and sends
         * message 219 to end the turn. A scroller that finishes short of the target hands over to
         * scrollIntoSlots.
         */
        public void run() {
            mStopFling = false;

            final SwipeScroller scroller = mScroller;
            boolean more = scroller.computeScrollOffset();
            final int x = scroller.getCurrX();

            trackMotionScroll(x);

            if (more && !mStopFling) {
				post(this);
            } else {
                if (!mStopFling) {
                    endFling(true);
                    return;
                } else {
                    mAnimation.postFlingTransformation();
                    sendMessage(219);
                }
            }

        }
        
        /**
         * Stops the scroller; with screenSnapChange set, the slots are then moved the rest of the
         * way.
         */
        private void endFling(boolean screenSnapChange) {
            mScroller.forceFinished(true);
            if (screenSnapChange) {
                scrollIntoSlots();
            }
        }

        /**
         * Restarts the scroll with the animation's distance. When there is no distance, it
         * finalises the slots and signals the end of the turn.
         */
        private void scrollIntoSlots() {
            int distance = mAnimation.mTargetDistance;
            if (distance != 0) {
                startUsingDistance(distance);
            } else {
                mStopFling = true;
                mAnimation.postFlingTransformation();
                sendMessage(219);
            }

        }
        
        /**
         * Drops any frame of this runnable that is still posted, so only one scroll runs at a
         * time.
         */
        private void startCommon() {
            removeCallbacks(this);
        }

        /**
         * Starts the scroller over the given distance. For a turn, multiplying by the negated
         * direction makes the distance positive, and trackMotionScroll applies the direction
         * again. The duration in ms is sCurrentDelta times the fraction of the width travelled,
         * computed in thousandths and divided back. For example, 250 ms over 300 of 600 pixels
         * gives 125000 / 1000 = 125 ms. After a fling it is divided by 1.25, giving 100 ms, and a
         * snap back without a fling is tripled to 375 ms. With no width yet, nothing scrolls, and
         * message 219 ends the turn if one is pending.
         */
        private void startUsingDistance(int distance) {
            if (distance == 0)
                return;

            // A fling runs in reverse
            if (mFlingDirection != 0) {
                distance = (-1) * distance * mFlingDirection;
            }

            startCommon();

            if (mGalleryWidth == 0) {
                synchronized (mTapHandler.mAnimationCompleteLock) {
                    if (!mTapHandler.mAnimationComplete) {
                        sendMessage(219);
                    }
                }
            } else {
                int duration = sCurrentDelta * (Math.abs(distance) * 1000 / mGalleryWidth);

                if (mSwipeGalleryRunnable.mFlingVelocity != 0) {
                    duration /= 1.25f;
                } else {
                    if (mFlingDirection == 0) {
                        duration *= 3;
                    }
                }

                mScroller.startScroll(0, 0, distance, 0, duration / 1000);
                post(this);
            }
        }
        
        /**
         * Maps the scroller's position to a slot offset that moves from the initial offset towards
         * 0 by the scrolled amount. The turn direction sets the sign of the step, and without a
         * direction the scroller's own sign is used. Scrolling back from +300, the offset runs
         * 300, 250 and so on towards 0. Once the scrolled amount reaches the initial offset's
         * magnitude, the slots are left for postFlingTransformation and the scroll is flagged as
         * finished.
         */
        private void trackMotionScroll(int deltaX) {

            if (Math.abs(deltaX) < Math.abs(mAnimation.mInitialOffset)) {

                int fluidoffset;

                // A fling runs in reverse
                if (mFlingDirection != 0) {
                    fluidoffset = mAnimation.mInitialOffset + 
                        (deltaX * (-1) * mFlingDirection);
                } else {
                    fluidoffset = mAnimation.mInitialOffset + deltaX;
                }

                for (int i = 0; i < 3; i++) {
                    mAnimation.applyUIThreadFlingTransformation(0, fluidoffset, i);
                }

            } else {
                mStopFling = true;
            }
        }
    }

    private class SwipeGalleryGestureDetector extends GestureDetector.SimpleOnGestureListener {

        /**
         * A double tap zooms a PDF page only when no zoom or fling animation runs on the current
         * slot and no page turn is in progress; any highlight selection is cleared first.
         * Otherwise the reader view handles it.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            boolean result = false;

            if (!ReaderApplication.getActivity().isHandleUserGestures()) {
                return false;
            }

            final SWIPE_MODE mode = getMode();

            if (mIsPDF && mode != SwipeGalleryLib.SWIPE_MODE.MODE_ZOOM_ANIMATION
                    && mode != SwipeGalleryLib.SWIPE_MODE.MODE_DRAG_ANIMATION && mTapHandler.mAnimationComplete) {
                result = true;
                ReaderApplication.getReaderMainViewIface().clearAllHighlightSelection();

                mViews[mCurrentViewNumber].toggleZoom(e.getX(), e.getY());
            } else {
                result = ReaderApplication.getReaderMainViewIface().onDoubleTap(e);
            }
			
			return result;
		}

        /**
         * Turns the page on a horizontal swipe and passes other flings to the
         * reader view when no page animation is running.
         */
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, 
            float velocityY) {
            // A downward swipe outside min-tools mode is consumed after notifying the analytics
            // tracker. Missing events, disabled gestures, zoom modes and multi-finger flings are
            // refused.
            boolean result = true;

            if (Helper.getInstance().isDownwardSwipe(e1, e2, velocityX, velocityY)
                    && !ReaderApplication.getActivity().isModeMinTools()) {
                ReaderApplication.getActivity().getAnalyticsTracker().sendMessage(18);
                return result;
            } else if (!ReaderApplication.getActivity().isHandleUserGestures() || e1 == null || e2 == null) {
                return false;
            } else if (getMode() == SwipeGalleryLib.SWIPE_MODE.MODE_ZOOM
                    || getMode() == SwipeGalleryLib.SWIPE_MODE.MODE_ZOOM_ANIMATION || e2.getPointerCount() > 1) {
                return false;
            }

            if (!mIsPaused) {
                ReaderApplication.getNavigationManagerIface().pauseVideo();
                mIsPaused = true;
            }

            // Outside highlight mode, a fling requests a turn when its vertical travel is at most
            // 300 pixels, its horizontal travel exceeds 10 pixels and its horizontal velocity is
            // above 1. Rightwards goes to the previous page and leftwards to the next. A turn is
            // queued only when the page-edge permission allows it, after which both permissions
            // are reset. A leftward fling at the last position opens the details screen.
            if (!ReaderApplication.getReaderMainViewIface().isHighlightMode()) {
                // Ignore mostly vertical swipes
                if (Math.abs(e1.getY() - e2.getY()) <= 300) {
                    // validate swipe direction is from left to right
                    if (((e2.getX() - e1.getX()) > 10) && Math.abs(velocityX) > 1) {
                        if (mPositionCurrent != mPositionFirst) {
                            mSwipeGalleryRunnable.mFlingVelocity = (int) velocityX;
                            // A slot already displaced against the fling's velocity ends handling
                            // here: the fling is consumed and no turn is made.
                            if ((mViews[mCurrentViewNumber].getCurrentOffset() < 0 && velocityX < 0)) {
                                return result;
                            } else if (mIsPrevFlingOk) {
                                mIsSingleTapAnimation = true;
                                mSwipeGalleryRunnable.mFlingVelocity = (int) velocityX;
                                sendMessage(21);
                                mIsNextFlingOk = true;
                                mIsPrevFlingOk = true;
                            }
                        }
                    }

                    if (((e1.getX() - e2.getX()) > 10) && Math.abs(velocityX) > 1) {
                        if (mPositionCurrent != mPositionLast) {
                            mSwipeGalleryRunnable.mFlingVelocity = (int) -velocityX;
                            if ((mViews[mCurrentViewNumber].getCurrentOffset() > 0 && velocityX > 0)) {
                                return result;
                            } else if (mIsNextFlingOk) {
                                mIsSingleTapAnimation = true;
                                mSwipeGalleryRunnable.mFlingVelocity = (int) -velocityX;
                                sendMessage(11);
                                mIsNextFlingOk = true;
                                mIsPrevFlingOk = true;
                            }
                        } else {
                            showEOBDetails();
                        }
                    }
                }
			}

            // The reader view gets the fling, and decides the result, only when no page turn or
            // drag is active.
            synchronized (mTapHandler.mAnimationCompleteLock) {

                if (mTapHandler.mAnimationComplete && !mIsSingleTapAnimation
                        && !mIsTouched && !mIsDrag) {

                    result = ReaderApplication.getReaderMainViewIface().onFling(e1, e2, velocityX, velocityY);
                }
            }

            return result;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // Taps are consumed outright for accessible books outside newspaper mode. In min-tools
            // mode a tap either hits the bookmark or is reported to the analytics tracker. A tap
            // during a zoomed-page fling just stops the fling. Other taps are handled on the UI
            // thread: the reader view gets them when the gallery is idle, and otherwise the edge
            // zones of processOnSingleTapUp apply.
            boolean result = true;

            // For accessibility, if current book want to accessible and
            // current mode is not newspaper mode, the tap is consumed
            // without further handling.
            if (Helper.getInstance().isCurrentBookAccessibilityEnabled()
                    && !ReaderApplication.getActivity().isNewspaper()) {
                return result;
			}

            if (ReaderApplication.getActivity().isModeMinTools() && !ReaderApplication.getActivity().isNewspaper()) {
                if (!SwipeGalleryLib.this.handleBookmarkClick(e)) {
                    ReaderApplication.getActivity().runOnUiThread(() -> ReaderApplication.getActivity().getAnalyticsTracker().sendMessage(14));
                }
            } else if (!ReaderApplication.getActivity().isHandleUserGestures() || getMode() == SwipeGalleryLib.SWIPE_MODE.MODE_DRAG) {
                return false;
            } else if (getMode() == SwipeGalleryLib.SWIPE_MODE.MODE_DRAG_ANIMATION) {
				// Leaving MODE_DRAG_ANIMATION makes ScaledImageFlingRunnable stop at its next
				// frame.
				mViews[mCurrentViewNumber].mMode = SwipeGalleryLib.SWIPE_MODE.MODE_NONE;
            } else if (!handleBookmarkClick(e)) {
                // The lock is held only while posting; the idle check inside the runnable runs
                // later on the UI thread, without the lock.
                synchronized (mTapHandler.mAnimationCompleteLock) {
                    ReaderApplication.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (mTapHandler.mAnimationComplete && !mIsSingleTapAnimation && 
                                    !mIsTouched && !mIsDrag) {
                                float values[] = mViews[mCurrentViewNumber].mMatrixValues;
                                if (ReaderApplication.getReaderMainViewIface() != null) {
                                    ReaderApplication.getReaderMainViewIface().onSingleTapUp(e,
                                            1.0f, 1.0f, new PointF(values[Matrix.MTRANS_X],
                                            Math.round(values[Matrix.MTRANS_Y])));
				}
            } else {
                                processOnSingleTapUp(e);
            }
                        }
                    });
				}
					}

            return result;
        }

        @Override
        public void onLongPress(final MotionEvent e) {
            // A long press is considered only in MODE_NONE or MODE_SCROLL, and not while a
            // requested turn is animating. Outside highlight mode, it first settles the gallery on
            // the UI thread with a direction-0 processGesture, which snaps a partial drag back. It
            // then passes the press to the reader view if nothing is moving.
            if (ReaderApplication.getActivity().isHandleUserGestures() && 
                    (getMode() == SwipeGalleryLib.SWIPE_MODE.MODE_NONE || getMode() == SwipeGalleryLib.SWIPE_MODE.MODE_SCROLL)) {
                synchronized (mTapHandler.mAnimationCompleteLock) {
                    if (!mTapHandler.mAnimationComplete && mIsSingleTapAnimation) { // Page animation running, don't handle this action
                        return;
                    }
                }

                if (!ReaderApplication.getReaderMainViewIface().isHighlightMode()) {
                    ReaderApplication.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            mFlingDirection = 0;
                            processGesture();

                        }
                    });
                }

                synchronized (mTapHandler.mAnimationCompleteLock) {
                    if (mTapHandler.mAnimationComplete && !mIsSingleTapAnimation && !mIsTouched && !mIsDrag) {
                        ReaderApplication.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                float values[] = mViews[mCurrentViewNumber].mMatrixValues;
                                ReaderApplication.getReaderMainViewIface().onLongPress(e,
                                        1.0f, 1.0f, new PointF(values[Matrix.MTRANS_X],
                                        Math.round(values[Matrix.MTRANS_Y])));
                            }
                        });
                    }
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Drags the three slots together with the finger. The drag is refused when gestures
            // are off, sliding is disabled, events are missing, more than one finger is down, or
            // the move is more vertical than horizontal. It is also refused when neither turn
            // direction is allowed, the slot is in another mode, or a turn is animating.
            boolean result = false;

            // Make sure that this gesture should be process.
            if (!ReaderApplication.getActivity().isHandleUserGestures() || !sIsSliding || e1 == null || e2 == null
                    || e2.getPointerCount() > 1
                    || Math.abs(e1.getX() - e2.getX()) < Math.abs(e1.getY() - e2.getY())
                    || !mIsNextFlingOk && !mIsPrevFlingOk
                    || !(getMode() == SwipeGalleryLib.SWIPE_MODE.MODE_NONE || getMode() == SwipeGalleryLib.SWIPE_MODE.MODE_SCROLL)) {
                return result;
            }

            synchronized (mTapHandler.mAnimationCompleteLock) {

                // Animation in progress, so don't handle this scroll.
                if (!mTapHandler.mAnimationComplete) {
                    return result;
                }
		}

            if (!mIsPaused) {
		ReaderApplication.getNavigationManagerIface().pauseVideo();
		mIsPaused = true;
	}

            if (!ReaderApplication.getReaderMainViewIface().isHighlightMode()) {
                Helper.getInstance().hideActionBar();
            }
            ReaderApplication.getActivity().runOnUiThread(() -> ReaderApplication.getActivity().getAnalyticsTracker().sendMessage(14));

            if (e2.getAction() == MotionEvent.ACTION_MOVE) {
                if (ReaderApplication.getReaderMainViewIface().isHighlightMode()) {
                    return false;
                } else {
                    // The first move of a drag records its start time and the slot's current
                    // offset. Later moves are measured from that offset and from e1, the gesture's
                    // down event.
                    if (!mIsSingleTapAnimation && !mIsDrag) {
                        mIsTouched = true;
                        mIsDrag = true;
                        mFlingDirection = 0;
                        mScrollTimestamp = System.currentTimeMillis();

                        mCurrentOffset = mViews[mCurrentViewNumber].getCurrentOffset();
                    }

                    // Caps the drag so it cannot outrun a page turn: the allowed distance grows by
                    // one gallery width per sCurrentDelta ms. With a width of 600 and 250 ms that
                    // is 2400 pixels per second, so 100 ms into the drag at most 240 pixels are
                    // allowed.
                    float mDistanceForDuration = mGalleryWidth / (sCurrentDelta / 1000f);
                    long mTimeSinceStartTouch = System.currentTimeMillis() - mScrollTimestamp;
                    float mPixelPerTime = mDistanceForDuration * (mTimeSinceStartTouch / 1000f);
                    float deltaX = e1.getX() - e2.getX();

                    if ((deltaX < (-1) * mPixelPerTime)) {
                        deltaX = (-1) * mPixelPerTime;
                    }
                    if (deltaX > mPixelPerTime) {
                        deltaX = mPixelPerTime;
                    }
                    // A drag towards a direction whose turn is not allowed is ignored. A delta of
                    // exactly 0 is checked against the previous-page permission first.
                    if ((deltaX <= 0) && !mIsPrevFlingOk) {
                        return result;
                    } else if ((deltaX >= 0) && !mIsNextFlingOk) {
                        return result;
                    }

                    mViews[mCurrentViewNumber].mMode = SWIPE_MODE.MODE_SCROLL;
                    // The drag offset is kept within one gallery width either way. It is then
                    // applied directly to all three slots relative to the current one, which keeps
                    // them side by side.
                    int offset = Math.round(mCurrentOffset + deltaX);
                    if (offset >= mGalleryWidth) {
                        offset = mGalleryWidth;
                    }
                    if (offset <= (-1) * mGalleryWidth) {
                        offset = (-1) * mGalleryWidth;
                    }

                    mViews[0].setScrollFlingOffset(offset, 0, mCurrentViewNumber);
                    mViews[1].setScrollFlingOffset(offset, 0, mCurrentViewNumber);
                    mViews[2].setScrollFlingOffset(offset, 0, mCurrentViewNumber);

                    result = true;
            }
		}

            return result;
        }

    }
}
