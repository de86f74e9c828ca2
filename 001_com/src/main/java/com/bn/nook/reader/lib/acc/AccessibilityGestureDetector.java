/*
 * Turns touches into accessibility actions for the reader, but only while the current book has
 * accessibility on. onTouchEvent is the entry point: it offers each event to the multi-touch
 * detector first, and to the single-touch detector only when that one declines. The detectors then
 * call back into this class's listener methods. Most callbacks do nothing; the active ones are
 * single tap confirmed (bookmark toggle or toggleReaderAccessibilityMode), long press (menu mode)
 * and multi-finger fling. After any multi-touch gesture, a guard window makes onTouchEvent report
 * touches as consumed, and a delayed message to the inner handler ends it.
 */
package com.bn.nook.reader.lib.acc;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.addons.AddOnManager;
import com.bn.nook.reader.lib.addons.speech.AddOnSpeech;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.ugc.UGCTasks;
import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.acc.MultiTouchGestureDetector;

public class AccessibilityGestureDetector implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener, MultiTouchGestureDetector.MultiTouchOnDoubleTapListener,
        MultiTouchGestureDetector.MultiTouchOnGestureListener {
	
    private static final String TAG = AccessibilityGestureDetector.class.getSimpleName();
    
    private ImageView mBookmark;

    /** The detector for multi-touch gestures. */
    private MultiTouchGestureDetector mMultiGestureDetector;

    /** The detector for single-touch gestures. */
    private GestureDetector mGestureDetector;

    /**
     * Starts true so touches pass through until the first multi-touch gesture. Only GestureHandler
     * sets it back to true.
     */
    private boolean mIsNavGestureEnabled = true;

    private final Handler mAccGestureHandler;

    public AccessibilityGestureDetector(Context cxt) {
        mMultiGestureDetector = new MultiTouchGestureDetector(cxt, this, null);
        mGestureDetector = new GestureDetector(cxt, this, null, true/*ignoreMultitouch*/);
        mAccGestureHandler = new GestureHandler();
    }

    // ------------------------------------------------------------------------------------------
    // Handler that re-enables navigation gestures after the guard time
    // ------------------------------------------------------------------------------------------

    private class GestureHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Message 0, sent only from onTouchEvent, ends the guard window; any other what
            // throws.
            switch(msg.what) {

                // Re-enable navigation gestures
                case 0:
                    mIsNavGestureEnabled = true;
                    break;

                default:
                    throw new RuntimeException("Unknown message " + msg);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Our Single-Touch Handlers
    // ------------------------------------------------------------------------------------------

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * Tests whether the touch lands on the bookmark icon and, on a hit, toggles the current page's
     * bookmark on the UI thread. The return value only reports the hit, and it is already true
     * before the toggle has run.
     */
    private boolean handleBookmarkClick(final MotionEvent ev) {
        if (mBookmark == null) {
            mBookmark = ReaderApplication.getFactoryIface().getBookmark();
        }
        final int top = mBookmark.getTop();
        final int bottom = mBookmark.getBottom();
        final int left = mBookmark.getLeft();
        final int right = mBookmark.getRight();
        final int x = (int) ev.getRawX();
        final int y = (int) ev.getRawY();

    	boolean rv = false;
        final ReaderActivity activity = ReaderApplication.getActivity();
        // Bounds are inclusive and are compared with the touch's raw screen coordinates. For
        // example, an icon with left 700, right 760, top 0 and bottom 60 counts a raw tap at (760,
        // 60) as a hit.
        if (x >= left && x <= right && y >= top && y <= bottom) {
        	activity.runOnUiThread(new Runnable() {
        		public void run() {
        			String announcement;
                    Resources res = activity.getResources();
                    announcement = res.getString(R.string.cnp_add_bookmark);
        			// A tap in search mode first leaves search, through add-on message 7 and a
        			// switch to pure reading, before the bookmark changes.
        			if (activity.isModeSearch()) {
        					AddOnManager.getInstance().handleMessage(7);
        					activity.setModePureReading();
        			}
        			activity.setIsDirty(true);
        			ReaderApplication.getReaderMainViewIface().clearAllHighlightSelection();
        	        // Helper's check against UGCTasks' bookmark list decides between remove and
        	        // add. The icon animation gets false for a remove and true for an add. The add
        	        // announcement is replaced only on the remove path, so the single announcement
        	        // queued at the end matches the action taken.
        	        boolean flag1 = Helper.getInstance().isCurrentPageBookmarked(UGCTasks.getInstance().getBookmarks(), Book.getInstance().getCurrentPage());
        	        if(flag1) {
        	        	UGCTasks ugc = UGCTasks.getInstance();
        	            Book book = Book.getInstance();
        	            ugc.bookmarkRemove(ReaderApplication.getReaderEngineInterface().getCurrentLocation(), book.getCurrentPage());
        	            Helper helper = Helper.getInstance();
        	            ImageView iv = mBookmark;
        	            helper.showBookmarkAnim(iv, false);
        	            announcement = res.getString(R.string.cnp_remove_bookmark);
        	        } else {
        	            UGCTasks ugc = UGCTasks.getInstance();
        	            Book book = Book.getInstance();
        	            ugc.bookmarkAdd(ReaderApplication.getReaderEngineInterface().getCurrentLocation(), book.getCurrentPage());
        	            Helper helper = Helper.getInstance();
        	            ImageView iv = mBookmark;
        	            helper.showBookmarkAnim(iv, true);
        	        }
        	        AnnouncementHelper.getInstance().addAnnouncement(announcement);
        		}
        	});
        	rv = true;
        }
		return rv;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent ev) {
        // The method always returns false, so the tap is never reported as consumed. In manual
        // mode a hit on the bookmark icon stops here; any other tap toggles the reader's
        // accessibility mode.
        if (Helper.getInstance().isCurrentBookAccessibilityEnabled()) {
        	if (AccessibilityManager.getInstance().isManualMode()) {
        		// eat event if bookmark click
        		if (handleBookmarkClick(ev)) {
        			return true;
        		}
        	}
            boolean ret = AccessibilityManager.getInstance().toggleReaderAccessibilityMode();
            // Speech is toggled only when the mode actually changed and a speech add-on exists,
            // which keeps the two in step.
            if (ret) {
                if (AddOnManager.getInstance().getAddOnSpeech() != null) {
                    // The mode was toggled, so toggle text synthesis as well
                    ((AddOnSpeech) AddOnManager.getInstance().getAddOnSpeech()).toggleTextSynthesis();
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Our Multi-Touch Handlers
    // ------------------------------------------------------------------------------------------

    @Override
    public boolean multiTouchOnDown(MotionEvent ev) {
        return false;
    }

    @Override
    public void multiTouchOnShowPress(MotionEvent ev) {
    }

    @Override
    public boolean multiTouchOnSingleTapUp(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean multiTouchOnScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void multiTouchOnLongPress(MotionEvent e) {
    }

    @Override
    public boolean multiTouchOnFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY, int minPointerCount) {
        boolean ret = false;
        // Flings act only in manual mode with accessibility on. In that case every multi-touch
        // fling is consumed, even one that moves nothing.
        if (Helper.getInstance().isCurrentBookAccessibilityEnabled()) {
            if (AccessibilityManager.getInstance().isManualMode()) {
                if (e2.getPointerCount() == 3) {
                    // With the threshold at 1000, three fingers at velocityX 1500 call
                    // moveRPToNextSentence and at -1500 call moveRPToPrevSentence. Four fingers do
                    // the same through the word methods. A velocityX of 800 either way, or any
                    // other finger count, calls nothing.
                    if (velocityX > AccessibilityConfiguration.getNavFlingThreshold()) {
                        AccessibilityManager.getInstance().moveRPToNextSentence();
                    } else if (velocityX < -AccessibilityConfiguration.getNavFlingThreshold()) {
                        AccessibilityManager.getInstance().moveRPToPrevSentence();
                    }
                } else if (e2.getPointerCount() == 4) {
                    if (velocityX > AccessibilityConfiguration.getNavFlingThreshold()) {
                        AccessibilityManager.getInstance().moveRPToNextWord();
                    } else if (velocityX < -AccessibilityConfiguration.getNavFlingThreshold()) {
                        AccessibilityManager.getInstance().moveRPToPrevWord();
                    }
                }
                // Consume the gesture so reader doesn't handle it
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public boolean multiTouchOnSingleTapConfirmed(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean multiTouchOnDoubleTap(MotionEvent e, int minPointerCount) {
        return false;
    }

    @Override
    public boolean multiTouchOnDoubleTapEvent(MotionEvent e) {
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Our routing
    // ------------------------------------------------------------------------------------------

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (Helper.getInstance().isCurrentBookAccessibilityEnabled()) {
            if (AccessibilityManager.getInstance().isManualMode()) {
                AccessibilityManager.getInstance().setReaderAccessibilityMenuMode();
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Entry point from reader
    // ------------------------------------------------------------------------------------------

    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;

        // Decide which gesture detector will handle the event and call it
        boolean handlerUsed = mMultiGestureDetector.onTouchEvent(event);
        if (handlerUsed) {
            // If any multi-touch gesture was performed, temporarily consume further touches
            // (to avoid unintended sensitivity)
            mIsNavGestureEnabled = false;

            // Schedule a delayed re-enable message
            mAccGestureHandler.removeMessages(0);
            mAccGestureHandler.sendEmptyMessageDelayed(0,
                    AccessibilityConfiguration.getNavGestureGuardTime());

        } else {
            // The single-touch result is ignored, so a tap or long press does not by itself make
            // the event count as consumed.
            mGestureDetector.onTouchEvent(event);
        }

        // The guard flag never stops events from reaching the detectors; it only sets the return
        // value. That value is true in menu or auto mode, or during the 4000 ms after a
        // multi-touch gesture.
        if (AccessibilityManager.getInstance().isMenuMode()
                || AccessibilityManager.getInstance().isAutoMode()
                || !mIsNavGestureEnabled ) {
            // Consume a screen touch when in menu or auto mode or if a navigation gesture was
            // performed recently
            ret = true;
        }

        return ret;
    }
}
