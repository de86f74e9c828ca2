/*
 * Keeps page bitmaps cached around the page shown, plays and pauses the videos on that page, and
 * finds the note icons to draw on screen, while subclasses supply touch handling, page turns and
 * cache rebuilds. A fetched page goes through fetchPage, which asks the Hustler for the next,
 * previous or current page. That page is then taken out of mBitmapLoading and stored in
 * mBitmapCache, and cached pages outside a window of MAX_CACHE_SIZE around the current position
 * are evicted. Each map is guarded by its own monitor, and changes to it end with notify, which
 * wakes one thread waiting on it. unInitCache empties both maps, clears the monitor-thread flag
 * and reference, resets the views and cleans up the Hustler last.
 */
package com.bn.nook.reader.controller;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.interfaces.EpubVideoInterface;
import com.bn.nook.reader.interfaces.PageInterface;
import com.bn.nook.reader.interfaces.ReaderVideoViewInterface;
import com.bn.nook.reader.ugc.UGCAnnotation;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.model.Note;
import com.bn.nook.reader.model.Page;
import com.bn.nook.reader.util.BitWrapper;
import com.bn.nook.reader.util.Hustler;
import com.bn.nook.reader.util.Helper;
import com.bn.nook.reader.util.ReaderHelper;
import com.bn.nook.util.CrashTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class NavigationManager  {

	private static final String TAG = NavigationManager.class.getSimpleName();

	// Synthetic touch-down events near the right and left edges of the screen.
	public static MotionEvent s_e_right_hack = MotionEvent.obtain(555555L, 55555L, 0, 1360.0F, 500.0F, 0);
    public static MotionEvent s_e_left_hack = MotionEvent.obtain(555555L, 55555L, 0, 0.0F, 100.0F, 0);

	/**
	 * Pages ready to draw, keyed by page position (getPage of each wrapper); it is also the
	 * monitor that fetch and teardown code synchronize and notify on.
	 */
	public final SparseArray<BitWrapper> mBitmapCache = new SparseArray<BitWrapper>();

	/**
	 * Pages whose fetch is under way, keyed the same way; an entry leaves this map when its page
	 * is stored in mBitmapCache or evicted from the window.
	 */
	public final SparseArray<BitWrapper> mBitmapLoading  = new SparseArray<BitWrapper>();

	protected BitWrapper mBitWrapper;

	/**
	 * The video page last paused by pauseVideo; null until then or after clearPausedPage.
	 */
	protected PageInterface mPausedPage;

	protected int mCurrentView;

	protected int mPos;

	protected int mCurrentPosition;

	protected boolean mIsImageAttached = true;

	protected int mReloadPosition;

	protected int mNumberOfReadyViews;

	/**
	 * Cleared by unInitCache under the mBitmapLoading lock, at the same time as
	 * mMonitorLoadsThread is dropped.
	 */
	protected boolean mKeepMonitorLoadsThreadRunning = true;

	/**
	 * Playback position handed to the next video view that createReaderVideo builds; only values
	 * above zero are used, and the field goes back to 0 once applied.
	 */
	protected int mCurrentVideoPosition = 0;

    protected Thread mMonitorLoadsThread;

    protected int mDirection = 1;

	/**
	 * Position recorded by setMaxReached; this default and the one in mMin keep isMax and isMin
	 * false until a bound is set, unless the position itself equals the extreme value.
	 */
	protected int mMax = Integer.MAX_VALUE;

	protected int mMin = Integer.MIN_VALUE;

	private ReaderActivity mReaderActivity;

    private Hustler mHustler;

	public NavigationManager(ReaderActivity readerActivity) {
		mReaderActivity = readerActivity;
        mHustler = new Hustler();
	}

	public ReaderActivity getReaderActivity() {
		return mReaderActivity;
	}

	protected final void clearCacheStorage() {
		if (Constants.DBG) {
			Log.d(TAG, "clearCacheStorage");
        }

		// Each entry's bitmap goes back to the Hustler through cacheBitmap before the wrapper
		// drops it and is cleaned up; a failure is logged and the loop goes on to the next entry.
		synchronized (mBitmapCache) {
			for (int i = 0; i < mBitmapCache.size(); i++) {
				BitWrapper pie = mBitmapCache.get(mBitmapCache.keyAt(i));
				if (pie != null){
					try {
					    getHustler().cacheBitmap(pie.getBitmap());
						pie.setBitmap(null);
						pie.cleanup();
					} catch (Exception e) {
						if (Constants.DBG) {
							Log.d(TAG, "clearCacheStorage", e);
                        } else {
							Log.e(TAG, "clearCacheStorage: " + e.getMessage());
                        }
					}
				}
			}

			mBitmapCache.clear();
			// Wakes one thread waiting on the cache monitor once the map is empty.
			mBitmapCache.notify();
		}

		synchronized (mBitmapLoading) {

			for (int i = 0; i < mBitmapLoading.size(); i++) {
				BitWrapper pie = mBitmapLoading.get(mBitmapLoading.keyAt(i));
				if (pie != null){
					try {
					    getHustler().cacheBitmap(pie.getBitmap());
						pie.setBitmap(null);
						pie.cleanup();
					} catch (Exception e) {
						if (Constants.DBG) {
							Log.d(TAG, "clearCacheStorage", e);
                        } else {
							Log.e(TAG, "clearCacheStorage: " + e.getMessage());
                        }
					}
				}
			}

			mBitmapLoading.clear();
			mBitmapLoading.notify();
		}

    }

	public abstract void clear();

	public final void clearPausedPage() {
		mPausedPage = null;
	}

	public final ReaderVideoViewInterface createReaderVideo(final EpubVideoInterface eviNow) {
    	Log.d(TAG, "createReaderVideo");

 		// The video is skipped only when both its path and its poster path are empty; either one
 		// is enough to build a view.
 		if (TextUtils.isEmpty(eviNow.getPath()) && TextUtils.isEmpty(eviNow.getPosterImagePath())){
 			Log.w(TAG, "createReaderVideo: Invalid EpubVideoInterface, return null!");
 			return null;
        }

    	// Bit 0x20 of the play flags hides the video image and bit 4 shows the controls; for flags
    	// 0x24 both are true, for 0x04 only the controls show.
    	final boolean hideVideoImage = ((eviNow.getPlayFlags() & 0x20) == 0x20);
		final boolean showVideoControls = ((eviNow.getPlayFlags() & 4) == 4);
		final ReaderVideoViewInterface reui =  getReaderActivity().getReaderMainView().createReaderVideoView(mReaderActivity,
				eviNow, false, hideVideoImage, showVideoControls);

    	// A saved playback position is applied once, to this new view, and then cleared, so views
    	// built after it get no position set.
    	if ( mCurrentVideoPosition > 0 ){
    		reui.setCurrentPosition(mCurrentVideoPosition);
    		mCurrentVideoPosition = 0;
    	}

		// The video keeps its view, which pauseVideo and isPlaying later reach through
		// getReaderVideoView.
		eviNow.setReaderVideoView(reui);

    	return reui;
    }

	public final BitWrapper getImage(int position) {
		return mBitmapCache.get(position);
	}

	/** The cached page at this location, or null. */
	public final BitWrapper getImageAtLoc(String location) {
		// Linear scan under the cache lock; a null location never matches, so the result is then
		// null.
		synchronized (mBitmapCache) {
			for (int i = 0; i < mBitmapCache.size(); i++) {
				BitWrapper page = mBitmapCache.valueAt(i);
				if (location != null && location.equals(page.getLocation())) {
					return page;
				}
			}
		}
		return null;
	}

	public final Page getImagePageWrap() {
		return getHustler().getImagePage(mCurrentPosition);
	}
	public final Page getImagePageWrap(String path) {
		return getHustler().getImagePage(path);
	}

	public final PageInterface getPausedPage() {
		return mPausedPage;
	}

	public final PageInterface getVideoPage() {
	 	// Looks the video page up by the Hustler's current screen number, while getVideoPageWrap()
	 	// with no argument uses mCurrentPosition.
	 	return getVideoPageWrap(getHustler().getCurrentScreenNumber());
	}

	public final PageInterface getVideoPageWrap() {
	 	return getHustler().getVideoPage(mCurrentPosition);
	}

	public final PageInterface getVideoPageWrap(int position) {
	 	return getHustler().getVideoPage(position);
	}
	
	public final ArrayList<PageInterface> getVideoPageWraps() {
	 	return getHustler().getVideoPages();
	}
	/**
	 * With JUST_STOP false, builds a view for each video on the page at pos and appends it to the
	 * page's view list; with JUST_STOP true it only returns the views already there. Null comes
	 * back when there is no page or the page has no views.
	 */
	public final ArrayList<ReaderVideoViewInterface> getVideoViews(int pos,
			final boolean JUST_STOP) {
		
		ArrayList<ReaderVideoViewInterface> videoViews = null;

		PageInterface videoWrap = getVideoPageWrap(pos);
		
		if (videoWrap != null) {
			
			if (!JUST_STOP) {

				final Vector<EpubVideoInterface> allVideos = videoWrap.getEpubVideo();

				if (allVideos != null && allVideos.size() > 0) {

					for (EpubVideoInterface evi : allVideos) {

						ReaderVideoViewInterface video = createReaderVideo(evi);
						if (video != null) {
							// The page's view list is shared, so each addition is made under that
							// list's own lock.
							synchronized(videoWrap.getVideoViews()) {
								videoWrap.getVideoViews().add(video);
							}
						}
					}
				}
			}

			if (videoWrap.getVideoViews().size() == 0) {
				return null;
			} else {
				return videoWrap.getVideoViews();
			}
		}

		return videoViews;
	}
	
	public final boolean isMax() {
		return mMax == mCurrentPosition;
	}

	public final boolean isMin() {
		return mMin == mCurrentPosition;
	}

	/**
	 * Records the current video page in mPausedPage and pauses each of its videos that has a view;
	 * a page with no video list is not recorded.
	 */
	public final void pauseVideo() {
		PageInterface pageWrapVideo = getVideoPage();

		if (pageWrapVideo != null) {
			final Vector<EpubVideoInterface> allVideos = pageWrapVideo.getEpubVideo();
			if (allVideos != null) {
				mPausedPage = pageWrapVideo;

				for (EpubVideoInterface video : allVideos) {

					if (video.getReaderVideoView() != null) {
						video.getReaderVideoView().pauseVideoPostImage();
					}

				}
			}
		}
	}

	/**
	 * True as soon as one video on the current video page has a view that reports playing; false
	 * when there is no page, no list or no playing view.
	 */
	public final boolean isPlaying() {
		boolean isInFirst = false;
		PageInterface pageWrapVideo = getVideoPage();

		if (pageWrapVideo != null) {

			final Vector<EpubVideoInterface> allVideos = pageWrapVideo.getEpubVideo();

			if (allVideos != null) {
				for (EpubVideoInterface video : allVideos) {

					if (video.getReaderVideoView() != null) {

						if (video.getReaderVideoView().isPlaying()) {
							isInFirst = true;
							break;
						}
					}
				}
			}
		}

		return isInFirst;
	}

	public final void printCache() {
		if (Constants.DBG) {

			for (int i = 0; i < mBitmapCache.size(); i++) {
				int pos = mBitmapCache.keyAt(i);
				Log.d(TAG, "printCache: [" + i + "]: pos " + pos + ", "	+ mBitmapCache.get(pos));
			}
		}
	}

	public final void releaseImagePage(int position){
		getHustler().releaseImagePage(position);
    }

	public final void releaseVideoPage(int position){
		getHustler().releaseVideoPage(position);
	}

	/** Releases the video pages at this location that lie outside the pages kept around the given one. */
	public final void releaseVideoPage(String location, int position) {
		ArrayList<PageInterface> pages = getHustler().getVideoPages();
		synchronized (pages) {
			// With the default cache size 3, delta is 1, so for position 10 the pages on screens 9
			// to 11 stay, and a page on screen 8 with a matching location is removed and its
			// videos cleaned up.
			int delta = Curl.MAX_CACHE_SIZE / 2;
			// Removal goes through the iterator, which lets the list shrink while it is walked.
			for (java.util.Iterator<PageInterface> it = pages.iterator(); it.hasNext();) {
				PageInterface page = it.next();
				if ((page.getScreenNumber() < position - delta || page.getScreenNumber() > position + delta)
						&& location != null && location.equals(page.getLocation())) {
					it.remove();
					page.cleanupVideos();
				}
			}
		}
	}

	/** The location of the page that is shown, as the page cache keeps it. */
	public final String getCurrentLocation() {
		// The Hustler maps its own current screen number to the location it stored for that
		// screen.
		return getHustler().getLocation(getHustler().getCurrentScreenNumber());
	}
	
	/*
	* Sets the number of pages kept in the cache.
	* Size is 3 by default, if this is not called.
	*/
	public void setCacheSize(final int size) {

		if (Constants.DBG) {
			Log.d(TAG, "setCacheSize: " + size);
		}

        // MAX_CACHE_SIZE is static, so the size holds for every manager; it sets the eviction
        // window in fetchPagePostAddToQueuePostStore and releaseVideoPage.
        Curl.MAX_CACHE_SIZE = size;
	}

	public final void setCurrentVideoPosition(int currentVideoPosition){
		mCurrentVideoPosition = currentVideoPosition;
	}

    public abstract void setDelay(boolean delay);

	/**
	 * Page type 2 fetches the next page, 0 the previous one and any other value the current one,
	 * matching the labels in getDirection; the wrapper is then stored with type 1.
	 */
	public final void fetchPage(final BitWrapper bmpH) {

		if (Constants.DBG) {
			Log.d(TAG, "fetchPage: isBookOpen? " + mReaderActivity.isBookOpen() + ", bmpH = {" + bmpH + "}");
        }

		if (mReaderActivity.isBookOpen()) {
			if (bmpH.getPageType() == 2) {
			    getHustler().getNextPage(bmpH);
			}
			else if (bmpH.getPageType() == 0) {
				getHustler().getPrevPage(bmpH);
			}
			else {
				getHustler().getCurrentPage(bmpH);
			}

			fetchPagePostAddToQueue(bmpH);
		}
		else {
			// With the book closed nothing is fetched, but one thread waiting on the cache monitor
			// is still woken.
			synchronized (mBitmapCache) {
				mBitmapCache.notify();
			}
		}

		if (Constants.DBG) {
			Log.d(TAG, "fetchPage: LEAVE");
        }

	}

	private final void fetchPagePostAddToQueue(final BitWrapper bmpH) {
		// Type 1 is the current-page value that getDirection names, set once the fetch is done.
		bmpH.setPageType(1);
        fetchPagePostAddToQueuePostStore(bmpH);
	}

	private final void fetchPagePostAddToQueuePostStore(final BitWrapper bmpH) {

		if (bmpH != null) {
			// A page that gets here is no longer loading, so its loading entry is removed first,
			// under that map's own lock.
			synchronized (mBitmapLoading) {
                mBitmapLoading.remove(bmpH.getPage());
			}

			synchronized (mBitmapCache) {
				// A wrapper already stored for this page gives its bitmap back to the Hustler and
				// is cleaned up before the new one takes its key.
				BitWrapper existingBmpH = mBitmapCache.get(bmpH.getPage());
				if (null != existingBmpH) {

					try {
                        getHustler().cacheBitmap(existingBmpH.getBitmap());
						existingBmpH.setBitmap(null);
						existingBmpH.cleanup();
					} catch (Exception e) {
						if (Constants.DBG) {
							Log.d(TAG, "fetchPagePostAddToQueuePostStore", e);
                        } else {
							Log.e(TAG, "fetchPagePostAddToQueuePostStore: "	+ e.getMessage());
                        }
					}
				}
				mBitmapCache.put(bmpH.getPage(), bmpH);

				// Evict cached pages outside the window around the current position.
				ArrayList<Integer> keysToDelete = new ArrayList<Integer>();
				// Keys more than half the cache size from the current position are evicted: with
				// size 3 and position 10 the window is 9 to 11, and with size 4 it is 8 to 12,
				// since the half rounds down.
				int myPosX = getCurrentPosition(bmpH);
				for (int i = 0; i < mBitmapCache.size(); i++) {
					int key = mBitmapCache.keyAt(i);
					if (key < myPosX - getCacheSize()/2 || key > myPosX + getCacheSize()/2 )
						keysToDelete.add(key);
				}


				// Keys are gathered first and removed afterwards, because removing entries while
				// walking by index would shift the entries still to be checked.
				for (int i = 0; i < keysToDelete.size(); i++) {
					Integer key = keysToDelete.get(i);
					BitWrapper job = mBitmapCache.get(key);
					if (job != null) {
						try {
							getHustler().cacheBitmap(job.getBitmap());
							job.setBitmap(null);
							job.cleanup();
						} catch (Exception e) {
							if (Constants.DBG) {
								Log.d(TAG, "fetchPagePostAddToQueuePostStore",e);
                            } else {
								Log.e(TAG, "fetchPagePostAddToQueuePostStore: " + e.getMessage());
                            }
						}
					}

					// Here the loading lock nests inside the cache lock; elsewhere in this class
					// the two locks are taken one after the other.
					synchronized (mBitmapLoading) {
						mBitmapLoading.remove(key);
					}
					mBitmapCache.remove(key);
				}

				keysToDelete.clear();

				mBitmapCache.notify();
			}
		}
	}

    public abstract void flingToPage(boolean toRight);

    /**
     * Gives a label for a page type: 1 current, 2 next, 0 previous, and a catch-all label for any
     * other value.
     */
    public final String getDirection(int dir) {
		if (dir == 1) {
			return " CURRENT PAGE";
		}

		if (dir == 2) {
			return " NEXT PAGE";
		}

		if (dir == 0) {
			return " PREVIOUS PAGE";
		}

		return " PROBLEMO ";
	}

	/**
	 * Builds the note icons for the visible screen in two passes. First the shared
	 * annotations-on-page list is refilled with annotations whose page is within one of the
	 * current page. Then each of those that has a note and starts inside the screen's start and
	 * end positions becomes an icon. An empty list comes back when highlights are hidden, there
	 * are no annotations, none are near, or the engine gives no screen bounds.
	 */
	public final ArrayList<Note> getAllNoteIcons() {
		final ArrayList<Note> noteIcons = new ArrayList<Note>();

        // Don't bother if we are not viewing highlights.
        if (!getReaderActivity().getUGCTasks().isShowHighlights()) {
            return noteIcons;
        }
        // Current page number, 1-based.
        int cpage = 1 + (int) ReaderActivity.getReaderEngine().getCurrentPagePosition();

        // Grab the mutex to make sure we have no multi-thread issues.

        synchronized (getReaderActivity().getUGCTasks().getAnnotationsOnPage()) {
            getReaderActivity().getUGCTasks().getAnnotationsOnPage().clear();
        }

        final List<UGCAnnotation> annotationListViewModel = getReaderActivity().getUGCTasks().getAnnotations();

        // If we have no annotations, skip it and leave.
        if (annotationListViewModel == null) {
            return noteIcons;
        }

        synchronized (getReaderActivity().getUGCTasks().getAnnotationsOnPage()) {
            for (UGCAnnotation rec : annotationListViewModel) {
                try {
                    int ipage;
                    // A page number that is not an integer throws, and only that annotation is
                    // skipped.
                    ipage = Integer.parseInt(rec.getPageNumber());
                    int pgdiff = ipage - cpage;
                    if (pgdiff == 0 || pgdiff == 1 || pgdiff == -1)
                        getReaderActivity().getUGCTasks().getAnnotationsOnPage().add(rec);
                } catch (NumberFormatException ex) {
                    // Annotation with an unparsable page number; skip it.
                    CrashTracker
                            .leaveBreadcrumb("Skip bad annotation page number");
                }
            }

            if (getReaderActivity().getUGCTasks().getAnnotationsOnPage().size() == 0) {
                return noteIcons;
            }
        }

        final String visibleStartPosition = ReaderActivity.getReaderEngine().getScreenStart();
        final String visibleEndPosition = ReaderActivity.getReaderEngine().getScreenEnd();

		if (visibleStartPosition == null || visibleEndPosition == null) {
			return noteIcons;
		}

		double dblScreenStartPosition = 0.0;
		double dblScreenEndPosition = 0.0;

		dblScreenStartPosition = ReaderActivity.getReaderEngine().getPagePosition(visibleStartPosition);
		dblScreenEndPosition = ReaderActivity.getReaderEngine().getPagePosition(visibleEndPosition);

		List<UGCAnnotation> annotations = getReaderActivity().getUGCTasks().getAnnotationsOnPage();

		double dstart = 0.0;

        // In two-page landscape reading, extend the range to cover the second page.
        if (ReaderActivity.getReaderEngine().getIsInLandscape2P()){
			dblScreenEndPosition += 1.0;
		}

        synchronized(annotations) {
            for (UGCAnnotation rec : annotations) {
                if (!rec.hasNote())
                    continue;

                String annotationStartTag = rec.getStartLocation();
                dstart = ReaderActivity.getReaderEngine().getPagePosition(annotationStartTag);

                // An annotation qualifies when screen start <= its start <= screen end, both ends
                // included.
                if (Double.compare(dblScreenStartPosition, dstart) <= 0) {
                    if (Double.compare(dblScreenEndPosition, dstart) >= 0) {
                        Note nd = Helper.getNoteIcon(mReaderActivity, rec);
                        if (nd != null) {
                            noteIcons.add(nd);
                        }
                    }

                }
            }
        }
      return noteIcons;
	}

	public final int getCacheSize(){
		return Curl.MAX_CACHE_SIZE;
	}

	public int getCurrentPosition() {
		return mCurrentPosition;
	}

	/**
	 * The wrapper is ignored here; the eviction window is centred on whatever this returns, and
	 * the method can be overridden.
	 */
	public int getCurrentPosition(BitWrapper bit_wrap) {
	    return mCurrentPosition;
	}

	public abstract app.display.DebugFlags.NavigationMode getNavigationMode();

	public abstract boolean isImageAttached();

	public abstract void onBackgroundChange();

	public void onPage(final int pos) {

    }

	public abstract void onPause();

	public abstract void onResume();

	public abstract void refreshPage(int curPos);

	/** The lib reader's form: true refreshes the pages in place. */
	public void refreshPage(boolean refresh) {
		// true maps to 1 and false to 0 for the abstract form.
		refreshPage(refresh ? 1 : 0);
	}

	protected abstract void initCache(boolean openForFirstTime, boolean wasBookReopened,
			boolean isPDF, boolean highlightRefresh);

	/** The lib reader's forms, with the page size, which the managers read from the screen themselves. */
	public final void initCache(boolean openForFirstTime, boolean wasBookReopened, int width, int height,
			boolean isPDF, boolean highlightRefresh) {
		// Width and height are not passed on; the remaining four flags go to the abstract form
		// unchanged.
		initCache(openForFirstTime, wasBookReopened, isPDF, highlightRefresh);
	}

	public final void resetCache(boolean openForFirstTime, boolean wasBookReopened, int width, int height,
			boolean isPDF, boolean highlightRefresh) {
		// Drops width and height and hands the four flags, in order, to the abstract resetCache as
		// current, alsoMin, alsoMax and rebuild.
		resetCache(openForFirstTime, wasBookReopened, isPDF, highlightRefresh);
	}

	public abstract void resetCache(final boolean current, final boolean alsoMin,
			final boolean alsoMax, final boolean rebuild);

    public abstract void resetCacheForOrientationChange(final boolean current,
			final boolean alsoMin, final boolean alsoMax, final boolean rebuild);

	public abstract void resetViews();

	/**
	 * Marks the current position as the last one, so isMax is true while the position stays there.
	 */
	public final void setMaxReached() {

		if (Constants.DBG) {
			Log.d(TAG, "setMaxReached: " + mCurrentPosition);
        }

		mMax = mCurrentPosition;
	}

	public final void setMinReached() {

		if (Constants.DBG) {
			Log.d(TAG, "setMinReached: " + mCurrentPosition);
        }

		mMin = mCurrentPosition;
	}

    public abstract void tapToPage(boolean toRight);

    public abstract void unInitCachePartially();

	/**
	 * Unlike clearCacheStorage, this cleans up the wrappers without handing their bitmaps back to
	 * the Hustler, whose own cleanUp runs last, after resetViews. The breadcrumbs around each lock
	 * show how far teardown got if it stalls or crashes.
	 */
	public final void unInitCache() {
		if (Constants.DBG) {
			Log.d(TAG, "unInitCache");
        }

		CrashTracker.leaveBreadcrumb("Reader unInitCache before mBitmapCache lock");

		synchronized (mBitmapCache) {
			for (int i = 0; i < mBitmapCache.size(); i++) {
				BitWrapper pie = mBitmapCache.get(mBitmapCache.keyAt(i));
				if (pie != null)
					try {
						pie.cleanup();
					} catch (Exception e) {

						if (Constants.DBG) {
							Log.d(TAG, "unInitCache", e);
                        } else {
							Log.w(TAG, "unInitCache: recycle cache: "
									+ e.getMessage());
                        }
					}
			}

			mBitmapCache.clear();
			mBitmapCache.notify();
		}

		CrashTracker.leaveBreadcrumb("Reader unInitCache after mBitmapCache lock");

		synchronized (mBitmapLoading) {

			for (int i = 0; i < mBitmapLoading.size(); i++) {
				BitWrapper pie = mBitmapLoading.get(mBitmapLoading.keyAt(i));
				if (pie != null)
					try {
						pie.cleanup();
					} catch (Exception e) {
						if (Constants.DBG) {
							Log.d(TAG, "unInitCache", e);
                        } else {
							Log.w(TAG, "unInitCache: recycle loading cache: "
									+ e.getMessage());
                        }
					}
			}

			// The monitor-thread flag is cleared and the thread reference dropped while the
			// loading lock is held.
			mKeepMonitorLoadsThreadRunning = false;

			mBitmapLoading.clear();
			mBitmapLoading.notify();

			mMonitorLoadsThread = null;
		}
		CrashTracker.leaveBreadcrumb("Reader unInitCache after mBitmapLoading lock");

		resetViews();

		CrashTracker.leaveBreadcrumb("Reader unInitCache after resetViews");
		getHustler().cleanUp();
	}

    public abstract boolean onTouchEvent(MotionEvent event);

	public abstract boolean processOnSingleTapUp(MotionEvent e);

	/**
	 * Static drawing and timing settings shared by every manager; MAX_CACHE_SIZE is the one the
	 * cache code above reads.
	 */
	public static class Curl {

        public static double BACKFACE_ALPHA = 0.2f;

		public static boolean DRAW_BACK_TEXTURES = false;

		public static boolean DRAW_SELF_SHADOW = true;

		public static int FRAMES_IN_ANIMATION = 16;

		public static boolean IS_TEST_MODE = false;

		public static int LANDSCAPE_CURL_ANIMATION_DURATION = 150;

		/**
		 * A window of 3 cached pages holds the current page and one on each side.
		 */
		public static int MAX_CACHE_SIZE = 3;

		public static int PORTRAIT_CURL_ANIMATION_DURATION = 150;

		public static int VIEW_HEIGHT;

		public static int VIEW_WIDTH;

		public static boolean SHOW_TWO_PAGES = false;

		public static final float[] SHADOW_INNER_COLOR = { 0f, 0f, 0f, 0.5f };

		public static final float[] SHADOW_OUTER_COLOR = { 0f, 0f, 0f, 0.0f };

		public static int TOUCH_SLOP = 5;

    }

    public Hustler getHustler() {
        return mHustler;
    }

    /** Shows the page spinner while the pages are made again (a bookmark toggled, the contents panel closed). */
    public void setLoading(boolean loading) {
        getReaderActivity().getReaderMainView().showSpinner(loading);
    }

    private boolean slideEnabled;
    /**
     * Holds zoomed, twoUp, pdf and fitWidth in that order, all false at the start.
     */
    private boolean[] renderFlags = new boolean[4];
    /**
     * -1 means no touch is under way; clearTouchState sets it back to -1.
     */
    private float touchDownX = -1;

    /** Whether a page turn slides the page; tap and curl turns don't. */
    public void setSlideEnabled(boolean enabled) {
        slideEnabled = enabled;
    }

    public boolean isSlideEnabled() {
        return slideEnabled;
    }

    /**
     * How the pages are drawn: zoomed, two up, as PDF pages, fitted to the width. The cached pages
     * are drawn again when the flags change.
     */
    public void setRenderFlags(boolean zoomed, boolean twoUp, boolean pdf, boolean fitWidth) {
        // The cache is reset only when some flag differs; with the initial all-false array, a
        // first call with all flags false resets nothing.
        boolean[] flags = {zoomed, twoUp, pdf, fitWidth};
        if (!java.util.Arrays.equals(flags, renderFlags)) {
            renderFlags = flags;
            resetCache(true, true, false, false);
        }
    }

    /** The page that is shown: its engine location and its number. */
    public adept.PageLocation getCurrentPageLocation() {
        // Null while no book is open; otherwise the engine's location is paired with
        // getCurrentPosition, which can be overridden.
        if (!mReaderActivity.isBookOpen()) {
            return null;
        }
        String location = ReaderActivity.getReaderEngine().getCurrentLocation();
        return new adept.PageLocation(location, getCurrentPosition());
    }

    /** Forgets a touch that was going on, as when a headset is pulled out mid-gesture. */
    public void clearTouchState() {
        touchDownX = -1;
    }
}
