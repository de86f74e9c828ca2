/*
 * Drives page-curl navigation for the reader. It binds a CurlView to itself as image provider,
 * sizes a ring of cached page bitmaps (five slots when two pages are shown, three otherwise) and
 * keeps that ring filled around the current position. Page requests use a producer–consumer
 * handoff: fill and fillHack put a BitWrapper into mBitmapLoading and notify it, a loader thread
 * started by monitorLoads takes entries and calls fetchPage, and the requester waits up to five
 * seconds on mBitmapCache for the result. processGesture moves the view slot and position on each
 * page turn and requests the one page that enters the window. Full rebuilds go resetCache, then
 * reset, unInitCachePartially and initCache, while refreshPage refreshes in place whenever a
 * CurlView is attached; resetCacheForOrientationChange drops the view so the next refresh takes
 * the full path.
 */
package com.bn.nook.reader.lib.curlOGL;

import android.util.Log;
import android.view.MotionEvent;

import com.bn.nook.reader.lib.controller.NavigationManager;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.model.UserPreferences;
import com.bn.nook.reader.lib.ugc.UGCTasks;
import com.bn.nook.reader.lib.util.BitWrapper;
import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.lib.util.Hustler;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.lib.util.ReaderCommonUIConstants;
import com.draverel.util.AdobeNativeInterface;

import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton navigation manager for curl mode; the bitmap cache, the loading queue and the position
 * counters it works on are inherited, not declared here.
 */
public class CurlManager extends NavigationManager {
	private static final String TAG = CurlManager.class.getSimpleName();
	/**
	 * Used only by resetCache through tryLock, so a rebuild requested while another is running is
	 * dropped rather than queued.
	 */
	private ReentrantLock lock = new ReentrantLock();
	public CurlView mCurlView;
	/**
	 * Set true by initCache and resetCacheForOrientationChange; nothing in this class clears it.
	 */
	public boolean mbNeedRefreshPageForOrientationChange = false;
	public boolean mbFirstTime = true;
	private static CurlManager sInstance;
	
	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static CurlManager getInstance(){
		if (sInstance == null) {
			sInstance = new CurlManager();
		}

		return sInstance;
	}
	
	public CurlManager(){
		super();
	}
	public Set<Integer> getCacheKeys(){
		return mBitmapCache.keySet();
	}
	
	public CurlView getCurlView(){
		return mCurlView;
	}
	
	/**
	 * Binds the factory's CurlView and rebuilds cache state for the current layout. If no view is
	 * available it returns before touching any counter, so mCurlView stays null and the next
	 * refreshPage tries the full path again. Viewport, column, justification and title setup run
	 * only when openForFirstTime is set.
	 */
	@Override
	public synchronized void initCache(boolean openForFirstTime, boolean wasBookReopened, int width,
            int height, boolean isPDF, boolean highlightRefresh) {
		Curl.HI_RES = ReaderCommonUIConstants.getInstance().getHI_RES();
		mCurlView = (CurlView) ReaderApplication.getFactoryIface().getCurlView();
		if (mCurlView == null)
		{
			Log.w(TAG,"initCache: Do nothing because getting null CurlView...");
			return;
		}
		
		int n = UserPreferences.getInstance().getBGColor();
		int rgb = ReaderCommonUIConstants.getInstance().getBackgroundColorRGB(n);
		
        mCurlView.setBackgroundColor(rgb);
        
        // Registers this manager as the view's page source before any page is requested below.
        mCurlView.setImageProvider(this);
        mNumberOfReadyViews = 0;
        mDirection = 1;
        if (openForFirstTime) {
        	double fontSize = UserPreferences.getInstance().getFontSize();
        	Curl.VIEW_HEIGHT = height; 
    		Curl.VIEW_WIDTH = width;
    		AdobeNativeInterface.setEnforceOneColumn(!ReaderApplication.getActivity().use2Up(fontSize));
    		Helper.getInstance().setJustified(fontSize);
    		ReaderApplication.getReaderEngineInterface().setViewportSize(width, height);
    		Book.getInstance().setTitle(ReaderApplication.getReaderEngineInterface().getMetaData("DC.title"));
		    Helper.getInstance().clearTitleBitmap();
        }        	
        mCurlView.onOrientationChange(width, height, ReaderApplication.getActivity().use2Up());
        // Five slots hold the two visible pages plus two on each side; three slots hold one page
        // plus one on each side. mPos starts at 1 in two-page mode and at 0 otherwise, and
        // processGesture moves it from there.
        if (Curl.SHOW_TWO_PAGES) {
            setCacheSize(5);
            mPos =  1;
        } else {
            setCacheSize(3);
            mPos = 0;
        }
        // On a highlight refresh in two-page mode, the engine is moved to the location of the
        // right-hand screen before the cache is refilled.
        if ((mCurlView != null)&&(
        		Curl.SHOW_TWO_PAGES && highlightRefresh 
                )) {
        	String rloc = mCurlView.getRightScreenLocation();
            if (rloc != null) {
                ReaderApplication.getReaderEngineInterface().goToLocation(mCurlView.getRightScreenLocation());
            }
        }
        
        Hustler.getInstance().onInit(this, isPDF);
        // Starts the loader thread on first use, then blocks while the initial pages are
        // requested.
        monitorLoads();
        if (mCurlView != null) {
        	mbNeedRefreshPageForOrientationChange = true;
        	mbFirstTime = true;
            mCurlView.onInitCache();
        }
        if (openForFirstTime) {
            ReaderApplication.getActivity()
                    .sendMessage(25,
                            0, 0, null);
        } 
        else {
        	// When the book was not just opened, annotations are redrawn only for a highlight
        	// refresh, passing the current show-highlights setting.
        	if (highlightRefresh) {
        	    boolean isErase = UserPreferences.getInstance().isShowHighlightsSetting();
                UGCTasks.getInstance().highlightAnnotations(isErase);
            }
        }
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public void onPause() {
	}
	
	/**
	 * Resets the navigation counters only; cached bitmaps are cleared by unInitCachePartially.
	 */
	public void reset() {
		// Widening mMax and mMin to the int extremes removes any navigation bound. mPos returns to
		// 0 even in two-page mode, so paths that need 1 set it again afterwards, as initCache and
		// lightRefreshInLandscapeMode do.
		mMax = Integer.MAX_VALUE;
		mMin = Integer.MIN_VALUE;
		mNumberOfReadyViews = 0;
		mCurrentVideoPosition = 0;
		mCurrentPosition = 0;
		mDirection = 1;
		mCurrentView = 0;
		mReloadPosition = 0;
		mPos = 0;
		mBitWrapper = null;
	}

	@Override
	public void resetViews() {
		if(mCurlView != null)
			mCurlView.resetView();
	}
	
	/**
	 * Full rebuild at the current curl-mode size with no first-open work and no highlight refresh,
	 * then a redraw. If resetCache finds its lock taken, only the redraw happens.
	 */
	public void outOfSyncRefresh() {
		resetCache(false,false,
				ReaderApplication.getActivity().getWidthInCurlMode(),
				ReaderApplication.getActivity().getHeightInCurlMode(),
				Book.getInstance().isPDF(),
				false);
		if (mCurlView != null) {
			mCurlView.refreshPage();
		}
	}
	
	@Override
	public void refreshPage(boolean highlightRefresh) {
    	boolean isReaderPaused = ReaderApplication.getActivity().isReaderPaused();
    	boolean isBookOpen = ReaderApplication.getActivity().isBookOpen();
    	// Both guards return before the viewport is touched, so a refresh asked for while paused
    	// or before the book is open is not carried out.
    	if (isReaderPaused) {
    		Log.w(TAG, "refreshPage: ReaderActivity is paused. return!");
    		return;
    	}
    	if (!isBookOpen) {
        	Log.w(TAG, "refreshPage: Book is not open yet. return!");
    		return;
    	}
    	
		//!! IMPORTANT to call setViewportInCurlMode
		ReaderApplication.getActivity().setViewportInCurlMode();
		// With a view attached, pages are refreshed in place. A null view, as left by
		// resetCacheForOrientationChange or by an initCache that found no view, forces a full
		// rebuild, which binds a view again.
		if (mCurlView != null) {
		    lightRefresh(highlightRefresh);
		}
		else {
			resetCache(false,false,
					ReaderApplication.getActivity().getWidthInCurlMode(),
					ReaderApplication.getActivity().getHeightInCurlMode(),
					Book.getInstance().isPDF(),
					highlightRefresh);
			// resetCache turned the spinner on, and it is turned off here once the rebuild
			// returns.
			ReaderApplication.getReaderMainViewIface().showSpinner(false);
			if (mCurlView != null) {
				mCurlView.refreshPage();
			}
		}
	}
	
	@Override
	public boolean isImageAttached() {
		return false;
	}
	
	@Override
	public void flingToPage(boolean isFlingNext){
		// A forward fling sends a tap at the view's right edge (x = width) and a backward fling a
		// tap at x = 1; y is always 0.
		if(mCurlView != null){
			 if(isFlingNext){
	                mCurlView.tapToPage(mCurlView.getWidth(), 0);
	            }else{
	                mCurlView.tapToPage(1.0f, 0);
	            }
		}
	}
	
	@Override
	public void tapToPage(boolean toNextPage) {
		// Here the next page is requested with a tap at x = 1 and the previous page with a tap at
		// the right edge.
		if(mCurlView != null){
			if(toNextPage){
	            mCurlView.tapToPage(1.0f, 0);
			}else{
	            mCurlView.tapToPage(mCurlView.getWidth(), 0);
			}
		}
	}
	
	@Override
	public void resetCache(boolean openForFirstTime, boolean wasBookReopened,
            int width, int height, boolean isPDF, boolean highlightRefresh) {
		// tryLock does not wait: if another thread holds the lock, this call returns at once
		// without even showing the spinner. The finally block releases the lock even when
		// initCache throws.
		if ( lock.tryLock()){
			try{
				ReaderApplication.getReaderMainViewIface().showSpinner(true);
				reset();
				unInitCachePartially();
				initCache(openForFirstTime,wasBookReopened,width,height,isPDF,highlightRefresh);
			}
			finally{
				lock.unlock();
			}
		}
	}
	
	/**
	 * Prepares for a new size without rebuilding: counters are reset, the new dimensions stored
	 * and the view reference dropped, so the next refreshPage goes through resetCache and fetches
	 * a fresh CurlView.
	 */
	synchronized public void resetCacheForOrientationChange(boolean openForFirstTime, boolean wasBookReopened,
            int width, int height, boolean isPDF, boolean is2Up) {
        reset();
        mbNeedRefreshPageForOrientationChange = true;

        mCurlView = null;
        
        Curl.VIEW_HEIGHT = height;
		Curl.VIEW_WIDTH = width;
		Helper.getInstance().clearTitleBitmap();
		int colorIndx = UserPreferences.getInstance().getBGColor();
		int colorRGB = ReaderCommonUIConstants.getInstance().getThemeColor(colorIndx);
		ReaderApplication.getReaderMainViewIface().setBackgroundThemeColor(colorRGB);
    }

	@Override
	public void setDelay(boolean isDelay) {	}
	
	@Override
    public void unInitCachePartially() {
        // Runs first, while the entries are still in storage, before clearCacheStorage empties it.
        // mCurrentPosition is then rewound so later requests count from page 0.
        addToRecycleQueue();
        clearCacheStorage();
        mCurrentPosition = 0;
        resetViews();
    }
	
	/**
	 * Steps mCurrentPosition one page toward position, then takes the cached wrapper or queues a
	 * load and waits. The direction code in the queued BitWrapper is 2 when the page lies ahead of
	 * the updated position, 0 behind and 1 equal. Example: from mCurrentPosition 0, fill(1) moves
	 * it to 1 and queues with code 1, while fill(3) moves it to 1 and queues with code 2.
	 */
	private void fill (int position ) {
        if (position > mCurrentPosition) mCurrentPosition++;
        if (position < mCurrentPosition) mCurrentPosition--;
        
        synchronized (mBitmapCache) {
            mBitWrapper = mBitmapCache.get(position);
        }
        
        // A key present with a null value counts as cached, so no load is queued and mBitWrapper
        // stays null.
        if (mBitWrapper == null && !mBitmapCache.containsKey(position)) {
            synchronized (mBitmapLoading) {
                // A page already queued is not queued twice, but the caller still waits for it
                // below.
                if (!mBitmapLoading.containsKey(position)) {
			        if (position > mCurrentPosition) {
			            mBitmapLoading.put(position, new BitWrapper(null,null,position,2,mCurrentPosition));
			        }
			        if (position < mCurrentPosition) {
			            mBitmapLoading.put(position, new BitWrapper(null,null,position,0,mCurrentPosition));
			        }
			        if (position == mCurrentPosition) {
			            mBitmapLoading.put(position, new BitWrapper(null,null,position,1,mCurrentPosition));
			        }
                    // Wakes the loader thread in monitorLoads, which waits on this same object.
                    mBitmapLoading.notify();
                }
            }
            // wait up to 5 seconds for the loader thread to deliver the page
            synchronized (mBitmapCache) {
                // Checking again avoids the full wait when the page arrived between the two locks.
                // If nothing notifies mBitmapCache within 5000 ms, or the wait is interrupted,
                // mBitWrapper ends up null.
                if (!mBitmapCache.containsKey(position)) {
                    try {
                        mBitmapCache.wait(5000);
                    } catch (InterruptedException e) {}
                }
                mBitWrapper = mBitmapCache.get(position);
            }
        }
    }
	
	/**
	 * Removes and recycles under the cache lock; mBitWrapper is null afterwards in every case.
	 */
	private void recycleBitWrapper(int position) {
        synchronized (mBitmapCache) {
            mBitWrapper = mBitmapCache.remove(position);
            if (mBitWrapper != null) {
                mBitWrapper.recycle();
                mBitWrapper = null;
            }
        }
	}
	
	private void fillHack(int position, boolean initForCurl2up) {
		fillHack(position,false, initForCurl2up);
	}
	
	/**
	 * Same request-and-wait sequence as fill, but mCurrentPosition is left unchanged and
	 * initForCurl2up is passed to the queued BitWrapper. With forceReload the cached wrapper is
	 * recycled first, so the page is requested afresh unless it is already queued.
	 */
	private void fillHack(int position, boolean forceReload, boolean initForCurl2up) {
	    if (forceReload) recycleBitWrapper(position);

	    synchronized (mBitmapCache) {
	        mBitWrapper = mBitmapCache.get(position);
	    }

	    if (mBitWrapper == null && !mBitmapCache.containsKey(position)) {
	        synchronized (mBitmapLoading) {
	            if (!mBitmapLoading.containsKey(position)) {
	                if (position > mCurrentPosition) {
	                    mBitmapLoading.put(position, new BitWrapper(null,null,position,2,initForCurl2up,mCurrentPosition));
	                }
	                if (position < mCurrentPosition) {
	                    mBitmapLoading.put(position, new BitWrapper(null,null,position,0,initForCurl2up,mCurrentPosition));
	                }
	                if (position == mCurrentPosition) {
	                    mBitmapLoading.put(position, new BitWrapper(null,null,position,1,initForCurl2up,mCurrentPosition));
	                }
	                mBitmapLoading.notify();
	            }
	        }
	        
	        synchronized (mBitmapCache) {
	            if (!mBitmapCache.containsKey(position)) {
	                try {
	                    mBitmapCache.wait(5000);
	                } catch (InterruptedException e) {
	                	Log.i(TAG, " [READER][CURL]     [fillHack] " +  e.toString());
	                }
	            }
	            mBitWrapper = mBitmapCache.get(position);
	        }
	    }
	}

	/**
	 * Requests the current page first, then works outward on alternate sides, matching the 5 or 3
	 * slots chosen in initCache. Each call can block up to 5 s, so a cold start can hold the
	 * caller up to 25 s with two pages or 15 s with one.
	 */
	private void fillOnSTartTemoraryHack(){
	    if (Curl.IS_TEST_MODE) printLoc();
	    
	    if (Curl.SHOW_TWO_PAGES) {
		    fillHack(0, true);
		    fillHack(-1, true);
		    fillHack(1, true);
		    fillHack(-2, true);
		    fillHack(2, true);
	    } 
	    else {
	    	fillHack(0,false);
		    fillHack(-1,false);
		    fillHack(1,false);
	    }
	    
	    if (Curl.IS_TEST_MODE) printCache();
	}
	
	public void monitorLoads() {
        // At most one loader thread is created per instance; later calls only request the start
        // pages again.
        if (mMonitorLoadsThread != null) {
            fillOnSTartTemoraryHack();
        } else {
            mMonitorLoadsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop never exits; an interrupt during wait is ignored and the loop
                    // resumes.
                    while (true) {
                        synchronized (mBitmapLoading) {
                            if (mBitmapLoading.size() > 0) {
                                // Takes whichever entry the map's iteration yields first and
                                // removes it by page before fetching. fetchPage runs while
                                // mBitmapLoading is held, so any fill or fillHack trying to queue
                                // a page blocks until that fetch returns.
                                BitWrapper bmpH = ((mBitmapLoading.values()).iterator()).next();
                                mBitmapLoading.remove(bmpH.getPage());
                                fetchPage(bmpH);
                            } 
                            else {
                                try {
                                    mBitmapLoading.wait();
                                } catch (InterruptedException e) {}
                            }
                        }
                    }
                }
            }, "MonitorLoadsThread-[CurlManager@" + hashCode() + "]");
            mMonitorLoadsThread.start();
            fillOnSTartTemoraryHack();
        }
    }
	
	/**
	 * Advances a view slot around the ring, 0..4 in two-page mode and 0..2 otherwise, so 4 wraps
	 * to 0 or 2 wraps to 0.
	 */
	private int getNextViewNumber(int i) {
	    int res = 0;        
        if (Curl.SHOW_TWO_PAGES) {
            if (i == 4) {
                res = 0;
            } else {
                res = i + 1;
            }
        } 
        else {
        	if (i == 2) {
                res = 0;
            } 
        	else {
                res = i + 1;
            }
        }
	    return res;
	}
	
	/**
	 * Inverse of getNextViewNumber: 0 wraps to 4 in two-page mode and to 2 otherwise.
	 */
	private int getPrevViewNumber(int i) {
	    int res = 0;        
        if (Curl.SHOW_TWO_PAGES) {
            if (i == 0) {
                res = 4;
            } else {
                res = i - 1;
            }
        } else {
        	if (i == 0) {
                res = 2;
            } else {
                res = i - 1;
            }
        }
	    return res;
	}
	
	private void lightRefresh(boolean highlightRefresh) {
		if (!Curl.SHOW_TWO_PAGES) {
			lightRefreshInPortraitMode(highlightRefresh);
		}
		else if (Curl.SHOW_TWO_PAGES) {
			lightRefreshInLandscapeMode(highlightRefresh);
		}
	}

    /**
     * With highlightRefresh, reset sets mCurrentPosition to 0, so positions 0, -1 and 1 are
     * force-reloaded, current page first. Otherwise Hustler refills one page into the existing
     * cache with no reset.
     */
    private void lightRefreshInPortraitMode(boolean highlightRefresh) {
    	ReaderApplication.getActivity().setViewportInCurlMode();
        if (highlightRefresh) {
            reset();

            resetViews();
            Hustler.getInstance().onInit(this, Book.getInstance().isPDF()); 
            fillHack(this.mCurrentPosition, true, false);

            fillHack(this.mCurrentPosition - 1, true, false);
            fillHack(this.mCurrentPosition + 1, true, false);

            if (mCurlView != null) {
                mCurlView.onInitCache();
            }
        }
        else {
        	Hustler.getInstance().fillPage(mBitmapCache, 1, null, null);
        }
       
        if (mCurlView != null) {
        	mCurlView.lightRefresh();
        }
    }
    
    /**
     * The screen locations are read before anything is reset; only the non-highlight path passes
     * them on. The highlight path restores mPos to 1, as initCache does, then force-reloads 0, ±1
     * and ±2 with the two-up flag.
     */
    private void lightRefreshInLandscapeMode(boolean highlightRefresh) {
    	String left = null;
        String right = null;

        ReaderApplication.getActivity().setViewportInCurlMode();
        if (mCurlView != null) {
            left = mCurlView.getLeftScreenLocation();
            right = mCurlView.getRightScreenLocation();
        }

        if (highlightRefresh) {
            reset();
            if (Curl.SHOW_TWO_PAGES) {
                mPos = 1;
            }
            resetViews();
            Hustler.getInstance().onInit(this, Book.getInstance().isPDF()); 
            fillHack(this.mCurrentPosition, true, true);
            fillHack(this.mCurrentPosition - 1, true, true);
            fillHack(this.mCurrentPosition + 1, true, true);
            fillHack(this.mCurrentPosition - 2, true, true);
            fillHack(this.mCurrentPosition + 2, true, true);

            if (mCurlView != null) {
                mCurlView.onInitCache();
            }
        }
        else {
        	Hustler.getInstance().fillPage(mBitmapCache, 2, left, right);
        }
        if (mCurlView != null) {
        	mCurlView.lightRefresh();
        }
    }
	
	private void printLoc() {
	}
	
	/**
	 * direction 0 turns back and 2 forward; mDirection holds the previous gesture, 1 meaning none
	 * since reset or initCache. Each turn moves the view slot, moves mPos and computes md, the
	 * position just outside the new window, which is then loaded. One-page example: from mPos 0,
	 * forward gives mPos 1 and md 2, backward gives mPos -1 and md -2.
	 */
	protected void processGesture(int direction) {
		int mv = mCurrentView;
		int md = 0;
		
		if (direction == 0) {
            if (Curl.SHOW_TWO_PAGES) {
                // First backward turn with two pages: mPos drops by 3 in total and md lies three
                // below the intermediate value. From mPos 1: the decrement gives 0, md = -3, then
                // mPos becomes -2.
                if (getCacheSize() == 5 && mDirection == 1) {
                	Hustler.getInstance().setCurrentScreenNumber(-1);
                    mv = getPrevViewNumber(mCurrentView);
                    mPos--;
                    md = mPos - 1 - 2;
                    mPos-=2;
                }
                else 
                    if (mDirection == 2) {
                    	// the direction is opposite from before
                        ReaderApplication.getReaderEngineInterface().getPreviousPage();
                        ReaderApplication.getReaderEngineInterface().getPreviousPage();
                        Hustler.getInstance().adjustCurrentScreenNumber(-2);
                        
                        // After two engine steps back, the view slot also moves twice:
                        // mCurrentView takes the intermediate slot and mv the one beyond, so the
                        // change check below still fires. mPos falls by 3 in total.
                        mv = getPrevViewNumber(mCurrentView);
                        mCurrentView = mv;
                        mv = getPrevViewNumber(mCurrentView);
                        mPos--;
                        md = mPos - 1 - 2;
                        mPos-=2;
                    } else {
                        mv = getPrevViewNumber(mCurrentView);
                        mPos--;
                        md = mPos - 1;
                    }
            } else {
                mv = getPrevViewNumber(mCurrentView);
                mPos--;
                md = mPos - 1;
            }
        } 
        if (direction == 2) {
            if (Curl.SHOW_TWO_PAGES) {
                // A first forward turn only sets the screen number; mDirection is 1, not 0, so it
                // then takes the single-step branch and mPos rises by 1.
                if (getCacheSize() == 5 && mDirection == 1) {
                	Hustler.getInstance().setCurrentScreenNumber(1);
                }
               
                if (mDirection == 0) {
                	// the direction is opposite from before
                    ReaderApplication.getReaderEngineInterface().getNextPage();
                    ReaderApplication.getReaderEngineInterface().getNextPage();
                    Hustler.getInstance().adjustCurrentScreenNumber(2);
                    
                    // Mirror of the backward reversal: two engine pages forward, two view-slot
                    // steps, mPos up by 3 and md three above the intermediate value.
                    mv = getNextViewNumber(mCurrentView);
                    mCurrentView = mv;
                    mv = getNextViewNumber(mCurrentView);
                    mPos++;
                    md = mPos + 1 + 2;
                    mPos+=2;
                }
                else{ 
                    mv = getNextViewNumber(mCurrentView);
                    mPos++;
                    md = mPos + 1;
                }
            }
            else{
                mv = getNextViewNumber(mCurrentView);
                mPos++;
                md = mPos + 1;
            }
        }
        
        // For any direction other than 0 or 2, mv equals mCurrentView, so mReloadPosition keeps
        // its last value and that page is requested again.
        if (mv != mCurrentView) {
            mCurrentView = mv;
            mReloadPosition = md;
        }
        mDirection = direction;
        // Blocks the gesture's caller for up to 5 s when the reload page is not yet cached.
        fill(mReloadPosition);
    }
}
