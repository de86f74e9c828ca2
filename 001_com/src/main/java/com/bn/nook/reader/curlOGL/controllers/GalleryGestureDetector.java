/*
 * Turns raw touch events on the page-curl reader view into page turns, drags, taps, long presses
 * and bookmark toggles. onTouchEvent feeds each event to an Android GestureDetector whose listener
 * picks the gesture. Drag, fling and double-tap results are posted as numbered messages to
 * mHandler, which calls the IGalleryActions implementation given to setActionsImplementator; taps,
 * long presses and leftover events go to the ReaderActivity's main view. While detection is
 * disabled, edge taps and horizontal swipes are tallied in mCounter, and enableDetection later
 * replays one queued turn with a shorter animation. setActionsImplementator must be called before
 * touches arrive.
 */
package com.bn.nook.reader.curlOGL.controllers;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.controller.NavigationManager;
import com.bn.nook.reader.curlOGL.CurlView;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;

public class GalleryGestureDetector {
    private static final String TAG = "GalleryGestureDetector";

    private GestureDetector mGestureDetector;
    /**
     * False between disableDetection (or startScale) and the next enableDetection; while false,
     * the handler drops every message and taps and swipes only adjust mCounter.
     */
    private boolean mIsEnabled = true;
    /**
     * Set by startScale and cleared one second after stopScale; while true, the handler ignores
     * every queued gesture message.
     */
    private Boolean mIsScale = false;
    /**
     * Looked up from the activity on first use and cached; stays null if the activity has no
     * region to return.
     */
    private View mBookmarkRegion;
    private boolean mIsXScrollMode = false;
    private boolean mIsDoubleTapEnabled = true;
    /**
     * True from the first ACTION_MOVE of a horizontal scroll until a fling or the finger-up/cancel
     * in onTouchEvent ends the drag.
     */
    private boolean mIsDragMode;
    /**
     * Net page turns requested while detection was disabled: positive means forward (right edge or
     * leftward swipe), negative means backward.
     */
    private int mCounter = 0;

    private IGalleryActions mGalleryActions;
    private Context mContext;
    
    /**
     * Created with the no-argument constructor, so it runs on the creating thread's looper and
     * each action runs after the gesture callback that posted it has returned. What codes: 5
     * fling, 3 start drag, 4 drag to, 1 double tap, 8 long press, 6 end drag.
     */
    private Handler mHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		float[] values = null;
    		if(mIsEnabled && !mIsScale){
	    		switch (msg.what) {
	    		case 5: // fling
					mGalleryActions.flingTo(msg.arg1);
					break;
	    		case 3: // start drag
	    			// The start-drag message carries the touch-down event, so the drag begins
	    			// where the finger first landed.
	    			MotionEvent e = (MotionEvent)msg.obj;
	    			if (e != null) {
		    			mGalleryActions.startDrag(
		    					(int)e.getX(), (int)e.getY(), msg.arg1);
	    			}
	    			break;
	    		case 4: // drag to
	    			values = (float[])msg.obj;
	    			mGalleryActions.dragTo(values[0], values[1], values[2], values[3]);
	    			break;
	    		case 1: // double tap
    				values = (float[])msg.obj;
	    			mGalleryActions.doubleTapAction(values[0], values[1], values[2], values[3], values[4], values[5]);	    			
	    			break;
	    		case 8: // long press
	    			mGalleryActions.longPressAction(msg.arg1, msg.arg2);
	    			break;
	    		case 6: // end drag
	    			mGalleryActions.endDrag(msg.arg1, msg.arg2);
	    			break;
    			}
    		}
	    }
    };
    
    public GalleryGestureDetector(Context context) {
    	// Every new detector resets both shared static curl durations to 250 ms.
    	NavigationManager.Curl.PORTRAIT_CURL_ANIMATION_DURATION = 250;
    	NavigationManager.Curl.LANDSCAPE_CURL_ANIMATION_DURATION = 250;
        
    	mContext = context;
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

		    
		    @Override
		    public void onShowPress(MotionEvent e) {
		    	getReaderActivity().getReaderMainView().onShowPress(e);
		    }

			@Override
			public boolean onDoubleTap(MotionEvent ev) {
                if (Constants.DBG)
                    Log.d(TAG, "onDoubleTap");

				if (!mIsDoubleTapEnabled) {
					return false;
				}

				if (getReaderActivity().getReaderMainView().isHighlightMode()) {
					return false;
				}
				
				if (Constants.DBG) {
                    Log.d(TAG, " ON DOUBLE TAP");
                }
				
				// A double tap in the outer fifth of the view turns the page like a single edge
				// tap. Example with width 1000: rawX above 800 turns forward, rawX below 200 turns
				// back. rawX is a screen coordinate compared with the view's width.
				CurlView cv = mGalleryActions.getCurlView();
				int width = cv.getWidth();
				int rawX = (int) ev.getRawX();
				if (mIsEnabled) {
					if (rawX > (width - width / 5)) {
						mGalleryActions.singleTapAction(
				    			NavigationManager.s_e_right_hack.getX(),
				    			NavigationManager.s_e_right_hack.getY());
						return true;
					}
					if (rawX < (width / 5)) {
						mGalleryActions.singleTapAction(
				    			NavigationManager.s_e_left_hack.getX(),
				    			NavigationManager.s_e_left_hack.getY());
						return true;
					}
					checkAndGotoCurrentLocation(cv);

					if (!mIsDragMode) {
						// Becomes doubleTapAction(x, y, scaleX 1, scaleY 1, transX 0, transY 0).
						float[] tapValues = { ev.getX(), ev.getY(), 1, 1, 0, 0 };
						checkAndProcessLocationMismatch(cv);
						mHandler.obtainMessage(1,
								tapValues).sendToTarget();
						return true;
					}
					return false;
				} else {
					// Disabled: record the edge tap so enableDetection can replay it.
					if (rawX > (width - width / 5)) {
						mCounter++;
					}
					if (rawX < (width / 5)) {
						mCounter--;
					}

					return true;
				}
			}

		    @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                    float velocityY) {
            	
		    	
		    	if (getReaderActivity().getReaderMainView().isHighlightMode()) {
		    		return false;
		    	}

		    	if (e1 == null || e2 == null) {
                    return true;
                }
	            // Downward swipes finish the gesture even when the curl view would otherwise pass
	            // them on: a fast horizontal component flings the page, a slow one ends the drag
	            // at the release point. removeMessages keeps only the newest fling or end-drag in
	            // the queue.
	            if (ReaderCommonUIUtils.isDownwardSwipe(e1, e2, velocityX, velocityY)) {
	            	if (Math.abs(velocityX) > NavigationManager.Curl.TOUCH_SLOP) {
                        if (Constants.DBG) {
                            Log.d(TAG, "onFling: send FLING_TO_ACTION in downward swipe");
                        }
		            	mHandler.removeMessages(5);
		            	mHandler.obtainMessage(5, (int) velocityX, 0).sendToTarget();
            		} else {
                        if (Constants.DBG) {
                            Log.d(TAG, "onFling: send END_DRAG_ACTION in downward swipe");
                        }
		            	mHandler.removeMessages(6);
		            	mHandler.obtainMessage(6, (int) e2.getX(), (int) e2.getY()).sendToTarget();
            		}

	            	mIsDragMode = false;
	            	mCounter = 0;

	            	return true;
	            } else if (!(mIsEnabled) && !mIsDragMode) {
			    	float x = e2.getX() - e1.getX();
                    if (x < 0) {
                        mCounter++;
                    } else {
                        mCounter--;
                    }
                    return true;
			    }
            	CurlView mCurlView = mGalleryActions.getCurlView();
                if (getReaderActivity().isModeMinTools()) {
                    // Message 14 goes to the add-on manager whenever min-tools mode is on during a
                    // fling or scroll.
                    getReaderActivity().getAddOnManager().handleMessage(14);
                }
                
                checkAndGotoCurrentLocation(mCurlView);
                
                if (!(getReaderActivity().getReaderMainView().isHighlightMode())) {
                	// Same fling-or-end-drag choice as the downward case; it applies to any
                	// horizontal fling outside highlight mode.
                	if (Math.abs(velocityX) > NavigationManager.Curl.TOUCH_SLOP) {
                        if (Constants.DBG) {
                            Log.d(TAG, "onFling: send FLING_TO_ACTION");
                        }
                    	mHandler.removeMessages(5);
                    	mHandler.obtainMessage(5, (int) velocityX, 0).sendToTarget();
            		} else {
                        if (Constants.DBG) {
                            Log.d(TAG, "onFling: send END_DRAG_ACTION");
                        }
                    	mHandler.removeMessages(6);
                    	mHandler.obtainMessage(6, (int) e2.getX(), (int) e2.getY()).sendToTarget();
            		}
                	mIsDragMode = false;
				}
                
                
                // The main view sees the fling only when no curl is animating and no drag remains.
                if (!(mGalleryActions.getCurlView().isAnimating()) && !(mIsDragMode)) {
                	return getReaderActivity().getReaderMainView().onFling(e1, e2, velocityX, velocityY);
                }
                
                return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
		    	if (getReaderActivity().getReaderMainView().isHighlightMode()) {
		    		return;
		    	}
		    	
		    	if (mGalleryActions.getCurlView().isAnimating()) {
		    		return;
		    	}
		    	
		    	// The counter is cleared before the enabled check, so a long press also discards
		    	// turns queued while disabled.
		    	mCounter = 0;
		    	
		    	if (!(mIsEnabled)) {
                    return;
                }
		    	
		    	checkAndGotoCurrentLocation(mGalleryActions.getCurlView());
		    	CurlView cv = mGalleryActions.getCurlView();
		    	e.getRawX();
		    	checkAndProcessLocationMismatch(cv);
            	getReaderActivity().getReaderMainView().onLongPress(e, 1.0f, 1.0f, new PointF(0.0f, 0.0f));
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
                // The main view receives every scroll first, even in highlight mode, before any
                // curl handling.
                getReaderActivity().getReaderMainView().onScroll(e1, e2, distanceX, distanceY);
		    	if (getReaderActivity().getReaderMainView().isHighlightMode()) {
                    return false;
                }
		    	
		    	if ((e1 != null) && (e2 != null) && (mGalleryActions != null)
		    			&& (mGalleryActions.getCurlView() != null)) {
		    		// Nearly vertical scrolls with no curl in progress are consumed here without
		    		// starting a page drag.
		    		float slopSquare = 3.0f; 
		    		boolean isVertical = ReaderCommonUIUtils.isVerticalSwipe(e1.getX(),e2.getX(),e1.getY(),
		    				e2.getY(),slopSquare);
		    		// Vertical swipes are left alone while no page turn is in progress
		    		if (isVertical && !mGalleryActions.getCurlView().isAnimating() && !mIsDragMode) {
		    			return true;
		    		}
		    	}

		    	if (e1 == null || e2 == null || !mIsEnabled) {
                    return false;
                }
		    	float xSpace = Math.abs(e1.getX() - e2.getX());
		    	float ySpace = Math.abs(e1.getY() - e2.getY());
		    	
		    	// Horizontal scroll mode starts once the finger has moved more than TOUCH_SLOP
		    	// sideways and the x/y ratio exceeds 0.3; with no vertical movement the ratio is
		    	// Infinity and passes.
		    	if (!mIsXScrollMode
					&& xSpace > NavigationManager.Curl.TOUCH_SLOP
					&& xSpace / ySpace > 0.3) {
					mIsXScrollMode = true;
                }

		    	if (getReaderActivity().isModeMinTools()) {
                    getReaderActivity().getAddOnManager().handleMessage(14);
                }

		    	if (!getReaderActivity().getReaderMainView().isHighlightMode()) {
		    		checkAndGotoCurrentLocation(mGalleryActions.getCurlView());
		    	}
                getReaderActivity().getAddOnManager().handleMessage(14);
				if (e2.getAction() == MotionEvent.ACTION_MOVE
						&& !(getReaderActivity().getReaderMainView().isHighlightMode())) {
					// The first move of a drag sends start-drag; later moves send drag-to with the
					// current point and the step deltas reported by GestureDetector.
					if (!(mIsDragMode)) {
						mIsDragMode = true;
						float x = e2.getX() - e1.getX();
						// Direction 1 for a leftward drag (forward), -1 for rightward.
						int direction = x < 0 ? 1 : -1;

						CurlView curlView = mGalleryActions.getCurlView();
						// Any playing video on the curl view is reset and paused before the page
						// starts to curl.
						if (!curlView.isVideoPaused()) {
							curlView.resetVideo();
							curlView.setVideoPaused(true);
						}

						if (mIsDoubleTapEnabled) {
							mHandler.obtainMessage(3,
									direction, 0, e1).sendToTarget();
						} else {
							// Delayed start-drag can still be withdrawn by cancelActionDrag within
							// 100 ms.
							mHandler.sendMessageDelayed(mHandler.obtainMessage(3,
									direction, 0, e1), 100);
						}
					} else {
						float[] dragValues = { e2.getX(), e2.getY(), distanceX, distanceY };
						mHandler.obtainMessage(4, dragValues).sendToTarget();
					}
                    return true;
                }
				return false;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent ev) {
                if (Constants.DBG)
                    Log.d(TAG, "onSingleTapUp");
				// In min-tools mode, any tap outside the bookmark region turns off the action bar
				// home button.
				if (getReaderActivity().isModeMinTools() && !clickInBookmarkRegion(ev)) {
					getReaderActivity().setActionBarHomeButtonEnabled(false);
				}
				// With double tap off, the tap is handled at once; otherwise onSingleTapConfirmed
				// handles it once GestureDetector rules out a double tap. The two guards make sure
				// a tap is handled only once.
				if (!mIsDoubleTapEnabled) {
					return realSingleTapConfirmed(ev);
				}
				return false;
			}
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent ev) {
				if (!mIsDoubleTapEnabled) {
					return true;
				}

				return realSingleTapConfirmed(ev);
			}
			
			// Order of checks: highlight mode clears the selection, disabled detection counts edge
			// taps, min-tools mode only checks for a bookmark, then the bookmark region, then the
			// main view or curl view.
			public boolean realSingleTapConfirmed(MotionEvent ev) {
				if(getReaderActivity().getReaderMainView().isHighlightMode()) {
                    getReaderActivity().getReaderMainView().clearAllHighlightSelection();
					return true;
				}
				CurlView cv = mGalleryActions.getCurlView();
				int width = cv.getWidth();
				int rawX = (int) ev.getRawX();
				if (!(mIsEnabled)) {
					if (rawX > (width - width / 5)) {
						mCounter++;
					}
					if (rawX < (width / 5)) {
						mCounter--;
					}
					return true;
				}
				if (getReaderActivity().isModeMinTools()) {
                    if (!handleBookmarkClick(ev)) {
                        getReaderActivity().getAddOnManager().handleMessage(14);
                    }
					return true;
				}
				
				if (handleBookmarkClick(ev)) {
					return true;
				}
				
				checkAndGotoCurrentLocation(cv);
				if (!(mGalleryActions.getCurlView().isAnimating())
					&& !(mIsDragMode)) {
					checkAndProcessLocationMismatch(cv);
                    // When idle, the main view gets the tap; while a curl animates or a drag is
                    // open, the curl view gets it instead.
                    getReaderActivity().getReaderMainView().onSingleTapUp(ev, 1.0f, 1.0f, new PointF(0, 0));
				} else {
                    mGalleryActions.getCurlView().processOnSingleTapUp(ev);
                }
				
				return true;
			}
		});
	}
  
    /**
     * True only when no curl is animating, no drag is open and the event's view coordinates fall
     * inside the region's bounds, edges included.
     */
    private boolean clickInBookmarkRegion(MotionEvent ev) {
    	if (mBookmarkRegion == null) {
    		mBookmarkRegion = getReaderActivity().getBookmarkRegion();
    	}
    	if (mBookmarkRegion == null) {
    		Log.i(TAG, "clickInBookmarkRegion: Cannot get bookmark region, maybe ReaderActivity is destroied?");
    		return false;
    	}
		int top = mBookmarkRegion.getTop();
		int bottom = mBookmarkRegion.getBottom();
		int left = mBookmarkRegion.getLeft();
		int right = mBookmarkRegion.getRight();
		int x = (int)(ev.getX());
		int y = (int)(ev.getY());
		if (Constants.DBG) {
			Log.d(TAG, "clickInBookmarkRegion: touched (" + x + ", " + y + ")");
			Log.d(TAG, "clickInBookmarkRegion: bookmark region (" + top + ", " + bottom + ", " + left + ", " + right + ")");
		}
		return !mGalleryActions.getCurlView().isAnimating()
				&& !mIsDragMode
				&& x >= left && x <= right
				&& y >= top && y <= bottom;
    }
    
    /**
     * The string announced for accessibility depends on the boolean that doBookmarkAction returns;
     * the add-on manager gets message 7 unless pure-reading mode is on.
     */
    private boolean handleBookmarkClick(MotionEvent ev) {
    	if (clickInBookmarkRegion(ev)) {
			String msg;
			if (Constants.DBG) {
                Log.d(TAG, "handleBookmarkClick: isModePureReading? " + getReaderActivity().isModePureReading());
            }
			if (!getReaderActivity().isModePureReading()) {
                getReaderActivity().getAddOnManager().handleMessage(7);
            }

			if (getReaderActivity().doBookmarkAction()) {
                msg = getReaderActivity().getResources().getString(R.string.cnp_remove_bookmark);
            } else {
                msg = getReaderActivity().getResources().getString(R.string.cnp_add_bookmark);
            }
			if (getReaderActivity().isAccessible()) {
                getReaderActivity().getAccessibilityManager().getAnnouncementHelper().addAnnouncement(msg);

            }

			return true;
		}

    	return false;
    }

	public void disableDetection() {
        mIsEnabled = false;
    }
	
	/**
	 * Acts only on a disabled-to-enabled change, and each call replays at most one queued turn.
	 * For VPUB books, detection is re-enabled but mCounter stays as it is.
	 */
	public void enableDetection() {
		if (!(mIsEnabled)) {
			mIsDragMode = false;
			mIsEnabled = true;
			
			if (Book.getInstance().isDefinitelyVPUB()) {
				if (Constants.DBG) {
                    Log.d(TAG, " [READER]                    [VPUB] ");
                }
				return;
			}
			
			// Frames per curl shrink as the backlog grows. Example: a counter of 3 uses 8 frames,
			// drops to 2 and turns forward once; 7 is clamped to 4, uses 2 frames, then drops to
			// 3.
			if (mCounter > 0) {
				if (mCounter > 4) {
					mCounter = 4;
					NavigationManager.Curl.FRAMES_IN_ANIMATION = 2;
				} else if (mCounter == 1){
					NavigationManager.Curl.FRAMES_IN_ANIMATION = 12;
				} else {
					NavigationManager.Curl.FRAMES_IN_ANIMATION = 8;
				}

				mCounter--;
				mGalleryActions.singleTapAction(
        			NavigationManager.s_e_right_hack.getX(),
        			NavigationManager.s_e_right_hack.getY());

			} else if (mCounter < -1) {

				if (mCounter < -5) {
					mCounter = -5;
					NavigationManager.Curl.FRAMES_IN_ANIMATION = 2;
				} else if (mCounter == -2){
					NavigationManager.Curl.FRAMES_IN_ANIMATION = 12;
				} else {
					NavigationManager.Curl.FRAMES_IN_ANIMATION = 8;
				}

				mCounter++;
				mGalleryActions.singleTapAction(
        			NavigationManager.s_e_left_hack.getX(),
        			NavigationManager.s_e_left_hack.getY());
 
            } else {
                    // No backlog: restore the default 250 ms durations and 16 frames.
                    mCounter = 0;
                    NavigationManager.Curl.PORTRAIT_CURL_ANIMATION_DURATION = 250;
                    NavigationManager.Curl.LANDSCAPE_CURL_ANIMATION_DURATION = 250;
                    NavigationManager.Curl.FRAMES_IN_ANIMATION = 16;
            }
		}
    }
    
    public boolean onTouchEvent(MotionEvent e) {
		// Events are consumed without action while the activity is not handling user gestures.
		if (!(getReaderActivity().isHandleUserGestures())) {
            return true;
        }
		if (mGestureDetector.onTouchEvent(e)) {
			if (Constants.DBG) {
                Log.d(TAG, "onTouchEvent: Handled by GestureDetector, return true");
            }
			return true;
		}

		// GestureDetector does not report a finger-up that ends a slow scroll, so an open drag is
		// closed here with end-drag at the release point.
		if (e.getAction() == MotionEvent.ACTION_UP
				|| e.getAction() == MotionEvent.ACTION_CANCEL) {

			if (Constants.DBG) {
                Log.d(TAG, "onTouchEvent: e.getAction() = " + e.getAction() + ", mIsDragMode = " + mIsDragMode);
            }

            if (mIsDragMode == true) {
                mIsDragMode = false;
                mHandler.obtainMessage(6, (int) e.getX(), (int) e.getY()).sendToTarget();
                if (Constants.DBG) {
                    Log.d(TAG, "onTouchEvent: END_DRAG_ACTION, return!");
                }
				return true;
			}
		}
		// Events no gesture used go to the main view only when the curl is idle.
		if (!(mGalleryActions.getCurlView().isAnimating()) && !(mIsDragMode)) {
			e.getRawX();
        	return getReaderActivity().getReaderMainView().processOnTouchEvent(null, e, new PointF(0, 0));
		}

		return false;
	}
    
    public void setActionsImplementator(IGalleryActions implementator) {
    	mGalleryActions = implementator;
    }
    
    public void setDoubleTapEnabled(boolean enabled) {
    	// Double tap detection always stays enabled, whatever is passed in
    	mIsDoubleTapEnabled = true;
    }
	
    /**
     * Moves the reader engine to the curl view's current location; does nothing if the view or its
     * location is null.
     */
    private void checkAndGotoCurrentLocation(CurlView curlView) {
    	if (curlView != null && curlView.getCurrentLocation() != null) {
        	getReaderActivity();
			ReaderActivity.getReaderEngine().goToLocation(curlView.getCurrentLocation());
		}
    }
    
    private void checkAndProcessLocationMismatch(CurlView curlView) {
		if (curlView != null && curlView.getCurrentLocation() != null) {
        	getReaderActivity();
			ReaderActivity.getReaderEngine().goToLocation(curlView.getCurrentLocation());
		}
    }
    
    /**
     * The constructor's Context must be a ReaderActivity, or this cast throws ClassCastException.
     */
    private ReaderActivity getReaderActivity() {
    	return (ReaderActivity)mContext;
    }
	
	public void cancelActionDrag(){
		// Withdraws any queued start-drag message, including a delayed one.
		mHandler.removeMessages(3);
	}
	
	public void startScale(){
			synchronized (mIsScale) {
				mIsScale = true;
				disableDetection();
			}
	}
	
	public void stopScale(){
		// Detection comes back one second after the pinch ends, so enableDetection replays queued
		// turns before mIsScale is cleared.
		mHandler.postDelayed(new Runnable(){

			@Override
			public void run() {
			    synchronized (mIsScale) {
			        enableDetection();
			        mIsScale = false;
			    }
			}
			
		}, 1000);
	}
	
	public boolean isScale(){
		synchronized (mIsScale) {
			return mIsScale;
		}
	}
}
