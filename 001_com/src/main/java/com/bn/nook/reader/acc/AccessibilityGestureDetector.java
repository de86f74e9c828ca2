/*
 * Turns reader touches into accessibility actions. onTouchEvent offers each event to the
 * multi-touch detector first and passes it to the platform GestureDetector only when the
 * multi-touch detector does not consume it. Callbacks from both detectors land in this one object:
 * three- or four-finger flings move the reading position, a confirmed single tap hits the bookmark
 * or toggles reading mode, and a long press opens menu mode. A consumed multi-touch gesture turns
 * navigation off for a guard period, and GestureHandler turns it back on. The context must be a
 * ReaderActivity, because it is cast to one throughout.
 */
package com.bn.nook.reader.acc;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.addons.speech.AddOnSpeech;
import com.bn.nook.reader.lib.model.Book;

public class AccessibilityGestureDetector implements 
	GestureDetector.OnGestureListener,
	GestureDetector.OnDoubleTapListener,
	MultiTouchGestureDetector.MultiTouchOnGestureListener, 
	MultiTouchGestureDetector.MultiTouchOnDoubleTapListener {
	private static final String TAG = AccessibilityGestureDetector.class.getSimpleName();

    /**
     * The constructor already casts this to ReaderActivity, so any other Context fails at
     * construction with ClassCastException.
     */
    private Context mContext;
    private MultiTouchGestureDetector mMultiGestureDetector;
    private GestureDetector mGestureDetector;
    private AccessibilityManager mAccessibilityManager;

    /**
     * This is created with the no-argument Handler constructor, so it binds to the Looper of the
     * thread that builds this detector.
     */
    private final Handler mAccGestureHandler;
    /**
     * This is false during the guard window after a consumed multi-touch gesture. It is set back
     * to true only by message 0.
     */
    private boolean mIsNavGestureEnabled = true;
    
    private class GestureHandler extends Handler {
        @Override
        public void handleMessage(Message m) {
            // Message 0 is the only message this handler knows; any other what value throws.
            if (m.what == 0) {
                mIsNavGestureEnabled = true;
                Log.d(TAG, "handleMessage: ENABLE_GESTURE");
                return;
            }
            throw new RuntimeException("Unknown message " + m);
        }
    }

    /**
     * Constructor
     * @param context the hosting reader activity
     */
    public AccessibilityGestureDetector(Context context) {
    	this.mContext = context;
    	
    	mMultiGestureDetector = new MultiTouchGestureDetector(context, this, null);
    	// Because this class also implements OnDoubleTapListener, the platform detector uses it
    	// for double-tap callbacks as well, which is what delivers onSingleTapConfirmed.
    	mGestureDetector = new GestureDetector(context, this, null, true);
        mAccGestureHandler = new GestureHandler();
        mAccessibilityManager = ((ReaderActivity) mContext).getAccessibilityManager();
	}
    
    /**
     * Does a hit test of the raw tap coordinates against the bookmark view's bounds, inclusive on
     * all four edges. For example, with left 700, right 760, top 0 and bottom 60, a tap at (730,
     * 30) hits and one at (761, 30) misses.
     */
    private boolean handleBookmarkClick(MotionEvent e) {
		ReaderActivity cnpReader = (ReaderActivity)mContext;
    	ImageView bookmark = cnpReader.getBookmark();
    	
    	int top = bookmark.getTop();
    	int bottom = bookmark.getBottom();
    	int left = bookmark.getLeft();
    	int right = bookmark.getRight();
    	int x = (int) e.getRawX();
    	int y = (int) e.getRawY();
    	Log.d(TAG, "handleBookmarkClick: touched (" + x + ", " + y + ")");
    	Log.d(TAG, "handleBookmarkClick: bookmark region (" + top + ", " + bottom + ", " +left + ", " + right + ")");
    	
    	if ((x >= left) && (x <= right) && (y >= top) && (y <= bottom)) {
    		// The toggle is posted to the UI thread, and true is returned at once, before it runs.
    		cnpReader.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	final ReaderActivity cnpReader = (ReaderActivity)mContext;
            		final Resources res = cnpReader.getResources();
            		String speech = res.getString(R.string.cnp_add_bookmark);
            		
            		// Search mode is left first: message 7 goes to the add-on manager, and the
            		// reader switches to pure reading.
            		if (cnpReader.isModeSearch()) {
            			cnpReader.getAddOnManager().handleMessage(7);
            			cnpReader.setModePureReading();
            		}

            		cnpReader.setIsDirty(true);
            		cnpReader.getReaderMainView().clearAllHighlightSelection();

            		final int currentPage = Book.getInstance().getCurrentPage();
            		
            		// This toggles the bookmark: a bookmarked page is removed and its icon hidden,
            		// while any other page is bookmarked and shown. The announced string follows
            		// that choice.
            		if (cnpReader.getUGCTasks().isCurrentPageBookmarked(currentPage)) {
            			cnpReader.getUGCTasks().bookmarkRemove(Book.getInstance(), cnpReader.getCurrentPageLocation());
            			cnpReader.showBookmark(false);
            			speech = res.getString(R.string.cnp_remove_bookmark);
            		} else {
            			cnpReader.getUGCTasks().bookmarkAdd(Book.getInstance(), cnpReader.getCurrentPageLocation());
            			cnpReader.showBookmark(true);
            		}
                	
                	mAccessibilityManager.getAnnouncementHelper().addAnnouncement(speech);
                }
            });
    		return true;
    	}
    	else {
        	return false;
    	}
	}
    
	/**
	 * Callbacks that only return false, or do nothing, leave the gesture unhandled here.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		Log.d(TAG, "onLongPress");
		
		// Acts only on accessible content in manual mode, where it switches to the accessibility
		// menu mode.
		if (mAccessibilityManager.isAccessableContent()) {
			if (mAccessibilityManager.isManualMode()) {
				mAccessibilityManager.setReaderAccessibilityMenuMode();
			}
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		Log.d(TAG, "onSingleTapConfirmed");
		
		boolean ret = false;
		if (mAccessibilityManager.isAccessableContent()) {
			if (mAccessibilityManager.isManualMode()) {
				// A bookmark hit ends handling with true. Every other path returns false, because
				// ret is never changed.
				if (handleBookmarkClick(e)) {
					return true;
				}
			}

			// The mode toggle runs even outside manual mode. Text synthesis is toggled only when
			// this call reports automatic mode and a speech add-on exists.
			boolean isAutomaticActivated = mAccessibilityManager.toggleReaderAccessibilityMode();
			ReaderActivity cnpReader = (ReaderActivity)mContext;
			if (isAutomaticActivated && cnpReader.getAddOnManager().getAddOnSpeech() != null) {
			    ((AddOnSpeech)cnpReader.getAddOnManager().getAddOnSpeech()).toggleTextSynthesis();
			}		
			
		}
		
		return ret;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean multiTouchOnDown(MotionEvent e) {
		return false;
	}

	@Override
	public void multiTouchOnShowPress(MotionEvent e) {
	}

	@Override
	public boolean multiTouchOnSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean multiTouchOnScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void multiTouchOnLongPress(MotionEvent e) {
	}

	@Override
	public boolean multiTouchOnFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY, int maxDistance) {
		Log.d(TAG, "multiTouchOnFling: Pointer count = " + e2.getPointerCount() + ", velocityX = " + velocityX + ", velocityY = " + velocityY);
		
		if (mAccessibilityManager.isAccessableContent() == true) {
			if (mAccessibilityManager.isManualMode() == true) {
				// The finger count comes from the ending event. With the 1000 threshold, three
				// fingers at velocityX 1200 move to the next sentence, and four at -1500 move to
				// the previous word; at 800 nothing moves.
				if (e2.getPointerCount() == 3) {
					if (velocityX > AccessibilityConfiguration.getNavFlingThreshold()) {
						mAccessibilityManager.moveRPToNextSentence();
					}
					else if (velocityX < -AccessibilityConfiguration.getNavFlingThreshold()) {
						mAccessibilityManager.moveRPToPrevSentence();
					}
				}
				else if (e2.getPointerCount() == 4) {
					if (velocityX > AccessibilityConfiguration.getNavFlingThreshold()) {
						mAccessibilityManager.moveRPToNextWord();
					}
					else if (velocityX < -AccessibilityConfiguration.getNavFlingThreshold()) {
						mAccessibilityManager.moveRPToPrevWord();
					}
				}

				// This returns true for any fling in manual mode on accessible content, even for
				// other finger counts or for speeds below the threshold.
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean multiTouchOnSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean multiTouchOnDoubleTap(MotionEvent e, int multiTouchId) {
		return false;
	}

	@Override
	public boolean multiTouchOnDoubleTapEvent(MotionEvent e) {
		return false;
	}

    public boolean onTouchEvent(MotionEvent ev) {
    	boolean ret = true;
    	
		// Ignore all of other gesture recognition
        if (!mMultiGestureDetector.onTouchEvent(ev)) {
            mGestureDetector.onTouchEvent(ev);
        } else {
            // Pending messages are removed before a new one is posted, so repeated gestures
            // restart the 4000 ms window instead of stacking. Navigation comes back 4000 ms after
            // the last gesture.
            this.mIsNavGestureEnabled = false;
            this.mAccGestureHandler.removeMessages(0);
            this.mAccGestureHandler.sendEmptyMessageDelayed(0,
                    AccessibilityConfiguration.getNavGestureGuardTime());
        }
        
        // False is returned only outside menu and auto mode once the guard has expired. For
        // example, for 4000 ms after a three-finger fling, this returns true.
        if (!mAccessibilityManager.isMenuMode() && !mAccessibilityManager.isAutoMode() && mIsNavGestureEnabled) {
        	ret = false;
	    }
        
        return ret;
    }
}
