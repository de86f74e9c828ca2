/*
 * Turns Android touch gestures on a page-curl view into page turns and reader actions.
 * onTouchEvent passes each event to a framework GestureDetector. Its listener sorts events into
 * taps, double taps, long presses, scrolls and flings. Curl steps are posted to a Handler that
 * forwards them to the IGalleryActions set through setActionsImplementator, and most other
 * gestures go straight to the reader view. mIsEnabled gates everything: while it is false, side
 * taps and flings only change mCounter, and enableDetection later replays one page turn from that
 * count. mIsDragMode tracks an open curl drag so that a lift or cancel can close it.
 */
package com.bn.nook.reader.lib.curlOGL.controllers;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.acc.AnnouncementHelper;
import com.bn.nook.reader.lib.addons.AddOnManager;
import com.bn.nook.reader.lib.controller.NavigationManager;
import com.bn.nook.reader.lib.curlOGL.CurlView;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.lib.util.ReaderApplication;

public class GalleryGestureDetector
{
    private static final String TAG = GalleryGestureDetector.class.getSimpleName();
    
    /**
     * Built in the constructor; every gesture callback below comes from it.
     */
    private GestureDetector  mGestureDetector;
    /**
     * Fetched from the factory on the first bookmark hit test and reused after that.
     */
    private  ImageView mBookmark;
    /**
     * Receives every handler message and is queried for the curl view; the listener callbacks
     * dereference it without a null check, so it must be set before touches arrive.
     */
    private IGalleryActions  mGalleryActions;

    /**
     * Created with the default constructor, so it is bound to the Looper of the thread that builds
     * this detector. dispatchMessage is overridden so mIsEnabled is checked when a message is
     * delivered, not when it is posted: anything still queued after disableDetection is dropped.
     */
    private Handler           mHandler           = new Handler()
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            if (mIsEnabled)
            {
                switch (msg.what)
                {                
                    case DOUBLE_TAP: // Double-tap
                        // Six floats built in onDoubleTap: x, y, x scale, y scale, x offset and y
                        // offset.
                        float[] tdata = (float[])msg.obj;
                        mGalleryActions.doubleTapAction(tdata[0],tdata[1],tdata[2],tdata[3],tdata[4],tdata[5]);
                        break;
                    case CURL_START_DRAG: // Curl drag start
                        // obj is the scroll's initial down event; arg1 is the direction, 1 when
                        // the finger moved left of that point and -1 otherwise.
                        MotionEvent e1 = (MotionEvent)msg.obj;
                        if (e1!=null)
                        {
                            mGalleryActions.startDrag(
                                    (int)e1.getX(),
                                    (int)e1.getY(),
                                    msg.arg1);
                        }
                        break;
                    case CURL_DRAG: // Curl drag
                        // Current x and y, then the scroll distances the GestureDetector reported.
                        float[] dragValues = (float[])msg.obj;
                        mGalleryActions.dragTo(dragValues[0],dragValues[1],dragValues[2],dragValues[3]);
                        break;
                    case CURL_FLING: // Curl fling
                        // arg1 is the horizontal fling velocity truncated to int.
                        mGalleryActions.flingTo(msg.arg1);
                        break;
                    case END_DRAG: // Curl drag end
                        // arg1 and arg2 are the release coordinates.
                        mGalleryActions.endDrag(msg.arg1, msg.arg2);
                        break;
                        
                    case LONG_TAP:
                        mGalleryActions.longPressAction(msg.arg1, msg.arg2);
                        break;

                }
            }
        }
    };
    
    /**
     * Net page turns asked for while detection is off: right-side taps and leftward flings add
     * one, left-side taps and rightward flings subtract one. A long press or a downward swipe
     * resets it to zero.
     */
    private int mCounter = 0;
    /**
     * Set by the first ACTION_MOVE scroll that posts CURL_START_DRAG. Cleared by a fling, by
     * ACTION_UP or ACTION_CANCEL in onTouchEvent, and by enableDetection.
     */
    private boolean mIsDragMode;
    private boolean mIsEnabled;
    /**
     * Latches true in onScroll once horizontal movement passes the slop; nothing in this class
     * sets it back.
     */
    private boolean mIsXScrollMode  = false;
    
    /**
     * Both scale getters return 1 in either layout, so receivers get tap coordinates unscaled.
     */
    public static float getXScale(boolean showTwoPages)
    {
        return 1.0f;
    }

    public static float getYScale(boolean showTwoPages)
    {
        return 1.0f;
    }
    
    /**
     * Resets the shared static curl durations in NavigationManager.Curl to 250 for portrait and
     * landscape.
     */
    public GalleryGestureDetector(Context ctx)
    {
        mIsEnabled = true; 
        NavigationManager.Curl.PORTRAIT_CURL_ANIMATION_DURATION = 250;
        NavigationManager.Curl.LANDSCAPE_CURL_ANIMATION_DURATION = 250;
        
        mGestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener()
        {
            
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
            	// Returning false leaves the double tap unconsumed, for example in highlight mode.
            	boolean FLAG_RTN = false;
            	if (ReaderApplication.getReaderMainViewIface().isHighlightMode()) {
            		return FLAG_RTN;
            	}
            	CurlView cv = mGalleryActions.getCurlView();
            	int x = (int)e.getRawX();
            	if(mIsEnabled){
            		// The side zones are the outer fifth of the curl view width. With a width of
            		// 1000, raw x above 800 is right and below 200 is left. A double tap there is
            		// handled as a single tap at the stored side event coordinates.
            		if (x > cv.getWidth()-cv.getWidth()/5) {// click on the right side
            			mGalleryActions.singleTapAction(NavigationManager.s_e_right_hack.getX(), NavigationManager.s_e_right_hack.getY());
            			return true;
            		}
            		else if (x < cv.getWidth()/5) {// click left side
            			mGalleryActions.singleTapAction(NavigationManager.s_e_left_hack.getX(), NavigationManager.s_e_left_hack.getY());
            			return true;
            		}
            	}

            	if (!mIsEnabled) {//detection disabled: count taps on the sides of the screen
            		if (x > cv.getWidth()-cv.getWidth()/5) {// click on the right side
            			mCounter++;
            		}
            		if (x < cv.getWidth()/5) {// click left side
            			mCounter--;
            		}
            		FLAG_RTN = true;
            	}
            	else {
            		// Moves the engine to the page the curl view shows before the tap is handed
            		// on.
            		checkAndGotoCurrentLocation(cv);
            		if (!mIsDragMode) {
            			int halfw = ReaderApplication.getActivity().getViewportWidth()/2;
            			// In two-page mode a tap on the right half gets an offset of half the
            			// viewport. With a viewport of 1200 and raw x 900, xoffset is 600; in
            			// single-page mode it is always 0.
            			int xoffset = (NavigationManager.Curl.SHOW_TWO_PAGES && x > halfw) ? halfw : 0;
            			float[] tapdata = new float[]{e.getX(), e.getY(), getXScale(NavigationManager.Curl.SHOW_TWO_PAGES), getYScale(NavigationManager.Curl.SHOW_TWO_PAGES), xoffset, 0};
            			if(NavigationManager.Curl.SHOW_TWO_PAGES) {
                            checkAndProcessLandscapeLocationMismatch(x, xoffset,  cv, halfw);
                        }
                        else {
                            checkAndprocessPortraitLocationMismatch(cv);
                        }
            			// Posted instead of called directly, so the handler's enabled check
            			// applies at delivery.
            			mHandler.obtainMessage(GalleryGestureDetector.DOUBLE_TAP, tapdata).sendToTarget();
            			FLAG_RTN = true;
            		}
            	}
            	
            	return FLAG_RTN;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {                
                boolean FLAG_RTN = true;
                
                if (ReaderApplication.getReaderMainViewIface().isHighlightMode())
                    return false;
                
                if (e1 != null && e2 != null) {
                    // A downward swipe closes any curl. Horizontal speed above the slop posts a
                    // fling; otherwise the drag ends at e2. removeMessages first drops any queued
                    // message of the same kind, so only the latest one stays.
                    if (Helper.getInstance().isDownwardSwipe(e1, e2, velocityX, velocityY)) {
                        if (Math.abs(velocityX) > NavigationManager.Curl.TOUCH_SLOP) {
                            mHandler.removeMessages(GalleryGestureDetector.CURL_FLING);
                            mHandler.obtainMessage(GalleryGestureDetector.CURL_FLING, (int) velocityX, 0).sendToTarget();
                        } else {
                            mHandler.removeMessages(GalleryGestureDetector.END_DRAG);
                            mHandler.obtainMessage(GalleryGestureDetector.END_DRAG, (int) e2.getX(), (int) e2.getY()).sendToTarget();
                        }
                        mIsDragMode = false;
                        mCounter = 0;
                    } else {
                        if (!mIsEnabled && !mIsDragMode) {//detection disabled: count flings
                            // A leftward fling (x decreasing) counts as a forward turn.
                            if ((e2.getX() - e1.getX()) < 0) {
                                mCounter++;
                            } else {
                                mCounter--;
                            }
                            FLAG_RTN = true;
                        } else {
                            final CurlView cv = mGalleryActions.getCurlView();

                            if (ReaderApplication.getActivity().isModeMinTools()) {
                                AddOnManager.getInstance().handleMessage(14);
                            }

                            // Syncs the engine location first, then closes the curl the same way
                            // as the downward-swipe branch.
                            checkAndGotoCurrentLocation(cv);
                            if (!ReaderApplication.getReaderMainViewIface().isHighlightMode()) {
                                if (Math.abs(velocityX) > NavigationManager.Curl.TOUCH_SLOP) {
                                    mHandler.removeMessages(GalleryGestureDetector.CURL_FLING);
                                    mHandler.obtainMessage(GalleryGestureDetector.CURL_FLING, (int) velocityX, 0).sendToTarget();

                                } else {
                                    mHandler.removeMessages(GalleryGestureDetector.END_DRAG);
                                    mHandler.obtainMessage(GalleryGestureDetector.END_DRAG, (int) e2.getX(), (int) e2.getY()).sendToTarget();
                                }
                                mIsDragMode = false;
                            }
                            // Reports the fling consumed if a curl is animating, a drag is still
                            // flagged, or the reader view's own onFling handles it.
                            FLAG_RTN = mGalleryActions.getCurlView().isAnimating()
                                    || mIsDragMode == true
                                    || ReaderApplication.getReaderMainViewIface().onFling(e1, e2, velocityX, velocityY);
                        }
                    }
                }
                
                return FLAG_RTN;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                // Long presses are ignored in highlight mode and while a curl animates.
                if (ReaderApplication.getReaderMainViewIface().isHighlightMode()) {
                    return;
                }
                if(mGalleryActions.getCurlView().isAnimating()) {
                    return;
                }
				// A long press drops any page turns counted while detection was off.
				mCounter = 0;
				if(mIsEnabled){
                    checkAndGotoCurrentLocation(mGalleryActions.getCurlView());

                    CurlView cv = mGalleryActions.getCurlView();
                    int x = (int) e.getRawX();
                    int halfw = ReaderApplication.getActivity().getViewportWidth() / 2;
                    int xoffset = (NavigationManager.Curl.SHOW_TWO_PAGES && x > halfw) ? halfw : 0;
                    if (NavigationManager.Curl.SHOW_TWO_PAGES) {
                        checkAndProcessLandscapeLocationMismatch(x, xoffset, cv, halfw);
                    }
                    else {
                        checkAndprocessPortraitLocationMismatch(cv);
                    }
                    // Sent straight to the reader view with scale and two-page offset, not through
                    // the handler.
                    ReaderApplication.getReaderMainViewIface().onLongPress(e, getXScale(NavigationManager.Curl.SHOW_TWO_PAGES), getYScale(NavigationManager.Curl.SHOW_TWO_PAGES), new PointF(xoffset, 0));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY)
            {
                if (ReaderApplication.getReaderMainViewIface().isHighlightMode()) {
                    return false;
                }

                // A mostly vertical move (the helper is given a factor of 3) is consumed and
                // ignored unless a curl is animating or a drag has begun, so vertical strokes
                // never start a curl.
                if(null != e1 && null != e2 && mGalleryActions !=null && mGalleryActions.getCurlView()!=null) {
                    //dismiss scroll event if the x-y movement is closer to vertical
                    if (Helper.getInstance().isVerticalSwipe(e1.getX(), e2.getX(), e1.getY(), e2.getY(), 3) && !mGalleryActions.getCurlView().isAnimating() && !mIsDragMode) {
                        return true;
                    }
                }
                
                boolean FLAG_RTN = false;

            	if(e1 != null && e2 != null && mIsEnabled)
            	{
            		float deltaX = Math.abs(e1.getX() - e2.getX());
            		float deltaY = Math.abs(e1.getY() - e2.getY());
            		// Horizontal mode needs deltaX above the slop and deltaX/deltaY above 0.3. For
            		// example, 30 and 60 give 0.5, which passes. With deltaY at 0, float division
            		// gives infinity, which also passes.
            		if(!mIsXScrollMode 
            				&& deltaX>NavigationManager.Curl.TOUCH_SLOP 
            				&& deltaX/ deltaY > 0.3)
            		{
            			mIsXScrollMode = true;
            		}

                    if (ReaderApplication.getActivity().isModeMinTools()) {
                        AddOnManager.getInstance().handleMessage(14);
                    }

                    if (!ReaderApplication.getReaderMainViewIface().isHighlightMode()) {
                        checkAndGotoCurrentLocation(mGalleryActions.getCurlView());
                    }
                        AddOnManager.getInstance().handleMessage(14);
                    // Only move events start or continue a drag.
                    if (e2.getAction() == MotionEvent.ACTION_MOVE) {

                        if (!ReaderApplication.getReaderMainViewIface().isHighlightMode()) {
                        	// The first move opens the drag: a playing video is reset and paused,
                        	// then CURL_START_DRAG carries the direction. Later moves post
                        	// CURL_DRAG with the current point and the step distances.
                        	if (!mIsDragMode) {
                                mIsDragMode = true;
                                int dir =  (e2.getX() - e1.getX()) < 0 ? 1 : -1;
                                final CurlView cv = mGalleryActions.getCurlView();
                                if (!cv.isVideoPaused()) {
                                    cv.resetVideo();
                                    cv.setVideoPaused(true);
                                }
                                mHandler.obtainMessage(GalleryGestureDetector.CURL_START_DRAG, dir, 0, e1).sendToTarget();
                            } else {
                                mHandler.obtainMessage(GalleryGestureDetector.CURL_DRAG, new float[]{e2.getX(), e2.getY(), distanceX, distanceY}).sendToTarget();
                            }
                            FLAG_RTN = true;
                        }
                    }
            	}
                
                return FLAG_RTN;

            }

            // Called once the double-tap timeout has passed. In highlight mode the tap only clears
            // the selection.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (ReaderApplication.getReaderMainViewIface().isHighlightMode()) {
                    ReaderApplication.getReaderMainViewIface().clearAllHighlightSelection();
                    return true;
                }

                CurlView cv = mGalleryActions.getCurlView();

                int x = (int) e.getRawX();
                if (!mIsEnabled) { //detection disabled: count taps on the sides of the screen
                    if (x > cv.getWidth() - cv.getWidth() / 5) {// click on the right side
                        mCounter++;
                    }
                    if (x < cv.getWidth() / 5) {// click left side
                        mCounter--;
                    }
                } else {

                    checkAndGotoCurrentLocation(cv);

                    // In min-tools mode, outside newspapers, a tap that misses the bookmark sends
                    // add-on message 14. Otherwise a missed bookmark leads to the reader view, or
                    // to the curl view itself while a curl animates or a drag is open.
                    if (ReaderApplication.getActivity().isModeMinTools() && !ReaderApplication.getActivity().isNewspaper()) {
                        if (!handleBookmarkClick(e)) {
                            AddOnManager.getInstance().handleMessage(14);
                        }
                    } else {
                        if (!handleBookmarkClick(e)) {

                            if (!mGalleryActions.getCurlView().isAnimating() && !mIsDragMode) {
                                int halfw = ReaderApplication.getActivity().getViewportWidth() / 2;
                                int xoffset = (NavigationManager.Curl.SHOW_TWO_PAGES && x > halfw) ? halfw : 0;

                                if (NavigationManager.Curl.SHOW_TWO_PAGES) {
                                    checkAndProcessLandscapeLocationMismatch(x, xoffset, cv, halfw);
                                }
                                else {
                                    checkAndprocessPortraitLocationMismatch(cv);
                                }

                                ReaderApplication.getReaderMainViewIface().onSingleTapUp(e, getXScale(NavigationManager.Curl.SHOW_TWO_PAGES), getYScale(NavigationManager.Curl.SHOW_TWO_PAGES), new PointF(xoffset, 0));
                            } else {
                                mGalleryActions.getCurlView().processOnSingleTapUp(e);
                            }
                        }
                    }
                }
                // Single taps are always reported as consumed.
                return true;
            }
        });
    }
    
    /**
     * From now on gestures are counted into mCounter instead of acted on, and queued handler
     * messages are dropped at delivery.
     */
    public void disableDetection() {
	    mIsEnabled = false;
	}
	
	/**
	 * Only acts on a change from disabled to enabled, and replays one turn per call. Counter 1
	 * gives 12 frames, 0 left, turn right. Counter 3 gives 8 frames, 2 left. Counter 7 is clamped
	 * to 4, gives 2 frames, 3 left. On the negative side -1 is treated like zero. -2 gives 12
	 * frames, -1 left, turn left. -6 is clamped to -5, gives 2 frames, -4 left. The rest of the
	 * count waits for the next disable/enable cycle. Definite VPUB books skip all of this and keep
	 * the counter.
	 */
	public void enableDetection() {
	    if (!mIsEnabled) {
            mIsDragMode = false;
            mIsEnabled = true;
            if(! Book.getInstance().isDefinitelyVPUB()){
                if(mCounter> 0){
                    if (mCounter>4) {
                        mCounter = 4;
                        NavigationManager.Curl.FRAMES_IN_ANIMATION = 2;
                    }
                    else
                    {
                        if(mCounter==1){
                            NavigationManager.Curl.FRAMES_IN_ANIMATION = 12;
                        }
                        else{
                            NavigationManager.Curl.FRAMES_IN_ANIMATION = 8;
                        }

                    }
                    mCounter--;

                    mGalleryActions.singleTapAction(NavigationManager.s_e_right_hack.getX(), NavigationManager.s_e_right_hack.getY());
                }
                else if(mCounter<-1){
                    if (mCounter<-5) {
                        mCounter = -5;
                        NavigationManager.Curl.FRAMES_IN_ANIMATION = 2;
                    }
                    else
                    {
                        if(mCounter==-2){
                            NavigationManager.Curl.FRAMES_IN_ANIMATION = 12;
                        }
                        else{
                            NavigationManager.Curl.FRAMES_IN_ANIMATION = 8;
                        }
                    }
                    mCounter++;
                    mGalleryActions.singleTapAction(NavigationManager.s_e_left_hack.getX(), NavigationManager.s_e_left_hack.getY());
                }
                else{
                    // With no turn pending, restores the default durations and frame count.
                    mCounter = 0;
                    NavigationManager.Curl.PORTRAIT_CURL_ANIMATION_DURATION = 250;
                    NavigationManager.Curl.LANDSCAPE_CURL_ANIMATION_DURATION = 250;
                    NavigationManager.Curl.FRAMES_IN_ANIMATION = DEFAULT_FRAMES_IN_ANIMATION;
                }
            }
		}
	}


    /**
     * While the activity does not handle user gestures, every event is swallowed by returning
     * true. Otherwise the detector gets first pass. An unconsumed lift or cancel during a drag
     * ends the curl at the release point. Any other unconsumed event goes to the reader view with
     * the two-page offset, but only when no curl is animating or dragging.
     */
    public boolean onTouchEvent(MotionEvent e)
    {
        boolean done = false;
        
        if (!ReaderApplication.getActivity().isHandleUserGestures()) {
            return true;
        }
        
        if (mGestureDetector.onTouchEvent(e)) {
        	done = true;
        } else if (((e.getAction()==MotionEvent.ACTION_UP) || (e.getAction()==MotionEvent.ACTION_CANCEL)) && mIsDragMode) {
            mIsDragMode = false;
            mHandler.obtainMessage(GalleryGestureDetector.END_DRAG,(int)e.getX(),(int)e.getY()).sendToTarget();
            done = true;
        }
        else {
        	int xoffset = 0;
			if(!mGalleryActions.getCurlView().isAnimating() && !mIsDragMode){
				int halfw = ReaderApplication.getActivity().getViewportWidth()/2;
				int x = (int)e.getRawX();
				xoffset = (NavigationManager.Curl.SHOW_TWO_PAGES && x > halfw) ? halfw : 0;
				done = ReaderApplication.getReaderMainViewIface().processOnTouchEvent(null, e, new PointF(xoffset, 0));
			}
        }
        
        return done;
    }
    
    /**
     * Must be called before any touch event; the gesture callbacks and handler use it without
     * checks.
     */
    public void setActionsImplementator(IGalleryActions imp)
    {
        mGalleryActions = imp;
    }
    
    /**
     * Hit-tests the event's view-local point against the bookmark's layout bounds, and only when
     * no curl is animating or dragging. A hit first leaves search mode, then toggles the bookmark.
     * A true result from doBookmarkAction picks the remove-bookmark string, otherwise the add one,
     * and the string is announced only when accessibility is on.
     */
    private  boolean handleBookmarkClick(MotionEvent e){
        boolean FLAG_RTN = false;
        if(mBookmark == null) {
            mBookmark = ReaderApplication.getFactoryIface().getBookmark();
        }
        
        int top = mBookmark.getTop();
        int bottom = mBookmark.getBottom();
        int left = mBookmark.getLeft();
        int right = mBookmark.getRight();
        
        int x = (int) e.getX();
        int y = (int) e.getY();
        
        if (!mGalleryActions.getCurlView().isAnimating() && !mIsDragMode && x >= left && x <= right && y >= top && y <= bottom) {           
            String announcement = "";

            if (ReaderApplication.getActivity().isModeSearch()) {
                AddOnManager.getInstance().handleMessage(7);
                ReaderApplication.getActivity().setModePureReading();
            }

            if(Helper.getInstance().doBookmarkAction(mBookmark)) {
                announcement = ReaderApplication.getActivity().getResources().getString(R.string.cnp_remove_bookmark);
            } else {
                announcement = ReaderApplication.getActivity().getResources().getString(R.string.cnp_add_bookmark);
            }


            if (ReaderApplication.getActivity().isAccessible()) {
                AnnouncementHelper.getInstance().addAnnouncement(announcement);
            }
            
            FLAG_RTN = true;
        }

        return FLAG_RTN;
    }
    
    /**
     * Does nothing when the view or its current location is null.
     */
    private void  checkAndGotoCurrentLocation(CurlView cv){
        if (cv != null && cv.getCurrentLocation() != null) {
            ReaderApplication.getReaderEngineInterface().goToLocation(cv.getCurrentLocation());
        }
    }
    
    /**
     * A tap at or left of the midline syncs the engine to the left screen location, and a tap to
     * the right syncs it to the right screen location. This happens only when that location and
     * the current one are both non-null and differ.
     */
    private void checkAndProcessLandscapeLocationMismatch(int x, int xoffset, CurlView cv, int halfw){
                if (x <= halfw) {
                    String locationLeft = cv != null ? cv.getLeftScreenLocation() : null;
                    String locationCurrent = cv != null ? cv.getCurrentLocation() : null;

                    if (locationLeft != null  && locationCurrent != null && !locationLeft.equals(locationCurrent)) {
                        ReaderApplication.getReaderEngineInterface().goToLocation(locationLeft);
                    }
                }
                else {
                    String locationRight = cv != null ? cv.getRightScreenLocation() : null;
                    String locationCurrent = cv != null ? cv.getCurrentLocation() : null;

                    if (locationRight != null && locationCurrent != null && !locationRight.equals(locationCurrent)) {
                        ReaderApplication.getReaderEngineInterface().goToLocation(locationRight);
                    }
                }
               
    }
    
    private  void checkAndprocessPortraitLocationMismatch(CurlView cv){
                if (cv != null && cv.getCurrentLocation() != null) {
                    ReaderApplication.getReaderEngineInterface().goToLocation(cv.getCurrentLocation());
                }

    }

    /**
     * Message codes for the handler switch; they only need to be distinct.
     */
    private static final int CURL_FLING      = 5;
    private static final int CURL_START_DRAG = 3;
    private static final int CURL_DRAG       = 4;
    private static final int END_DRAG        = 6;
    private static final int DOUBLE_TAP      = 1;

    private static final int LONG_TAP      = 8;
    
    /**
     * Frame count restored by enableDetection when no turn is pending.
     */
    private static final int DEFAULT_FRAMES_IN_ANIMATION = 16;
}
