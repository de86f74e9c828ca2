/*
 * Runs page-curl navigation for the reader: it holds a weak reference to the activity's CurlView
 * and keeps a small cache of page bitmaps keyed by position relative to the current page (-1, 0, 1
 * at start). Callers request a page through fill or fillHack. These queue a BitWrapper in
 * mBitmapLoading, wake a single loader thread that calls fetchPage, then wait on mBitmapCache for
 * up to 30 seconds. A full rebuild runs as reset, then unInitCachePartially, then initCache, all
 * inside resetCache. Gestures rotate among three view slots and request the page just beyond the
 * new one.
 */
package com.bn.nook.reader.curlOGL;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.controller.NavigationManager;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.bn.nook.reader.util.BitWrapper;
import com.bn.nook.reader.util.Helper;
import com.bn.nook.reader.util.ReaderHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * CurlManager handles display state and transitions. Also handles caching of
 * reading contents.
 */
public class CurlManager extends NavigationManager {
  private static final String TAG = CurlManager.class.getSimpleName();

  // CurlView
  private WeakReference<CurlView> mCurlView;

  /**
   * Taken with tryLock in resetCache, so a reset that finds it already held is skipped and logged
   * rather than queued.
   */
  private ReentrantLock mLock = new ReentrantLock();

  public CurlManager(final ReaderActivity readerActivity) {
    super(readerActivity);
  }

  /**
   * Returns null if initCache has not yet run, after clear or an orientation reset, or once the
   * view has been collected.
   */
  public synchronized CurlView getCurlViewSynced() {
    return getCurlView();
  }

  private CurlView getCurlView() {
    return mCurlView != null ? mCurlView.get() : null;
  }

  /**
   * Also runs nested inside resetCache. Annotations are handled before the view is looked up, so
   * they still run when the view is null and the rest of the setup is skipped.
   */
  protected synchronized void initCache(boolean openForFirstTime, boolean wasBookReopened,
      boolean isPDF, boolean highlightRefresh) {
    final int viewportWidth = getReaderActivity().getViewportWidth();
    final int viewportHeight = getReaderActivity().getViewportHeight();

    if (Constants.DBG)
      Log.d(TAG, "initCache: openForFirstTime = " + openForFirstTime + ", reopened = "
          + wasBookReopened + ", highlightRefresh = " + highlightRefresh);

    // A first open sends message 20 to the activity. A reopen or highlight refresh re-applies
    // highlights according to the user's show-highlights setting.
    if (openForFirstTime) {
      getReaderActivity().sendMessage(20, 0, 0, null);
    } else if (wasBookReopened || highlightRefresh) {
      getReaderActivity().getUGCTasks()
          .highlightAnnotationsBlocked(
              getReaderActivity().getUserPreferences().isShowHighlightsSetting());
    }

    // The activity's current view is picked up again on every init, which replaces any reference
    // dropped by clear or resetCacheForOrientationChange.
    mCurlView = new WeakReference<CurlView>(getReaderActivity().getCurlView());
    final CurlView curlView = mCurlView.get();
    if (curlView == null) {
      Log.w(TAG, "initCache: Do nothing because getting null CurlView...");
      return;
    }

    // @formatter:off
    if (getReaderActivity().getUserPreferences().isPublisherDefaultSettings()) {
      // Publisher-default mode uses the default theme's background, and otherwise the user's
      // chosen background color is used.
      curlView.setBackgroundColor(ReaderCommonUIUtils.getBackgroundColorRGB(ReaderCommonUIUtils
          .getDefaultTheme()));
    } else {
      curlView.setBackgroundColor(ReaderCommonUIUtils.getBackgroundColorRGB(getReaderActivity()
          .getUserPreferences().getBGColor()));
    }

    // The view pulls its page images from this manager.
    curlView.setImageProvider(this);

    mNumberOfReadyViews = 0;
    // Direction code 1 means static; codes 0 and 2 are backward and forward.
    mDirection = 1;
    // @formatter:on

    if (openForFirstTime) {
      // The font size decides whether two-up layout is allowed; if it is not, the engine is forced
      // to one column.
      final double textSize =
          getReaderActivity().getUserPreferences().getFontSize();

      // These static dimensions are shared with Curl and must be set before the engine viewport is
      // sized.
      Curl.VIEW_HEIGHT = viewportHeight;
      Curl.VIEW_WIDTH = viewportWidth;

      ReaderActivity.getReaderEngine().setEnforceOneColumn(
          !getReaderActivity().use2Up(textSize));

      Helper.setFontWeight(getReaderActivity().getResources(),
          getReaderActivity().getUserPreferences());
      Helper.setJustification(getReaderActivity()
          .getUserPreferences().getJustification());
      ReaderActivity.getReaderEngine().setViewportSize(viewportWidth,
          viewportHeight);

      // The title bitmap is dropped so it is redrawn for the new settings.
      getHustler().clearTitleBitmap();
    }

    // Runs on every init, not only the first, so the view always matches the current viewport and
    // two-up mode.
    curlView.onOrientationChange(viewportWidth, viewportHeight,
        getReaderActivity().use2Up());

    // Three entries, one for each rotating view slot used by processGesture.
    setCacheSize(3);

    mPos = 0;

    /* just for temp fillOnStart / MUST FIX */
    getHustler().onInit(this, isPDF);

    // Must come after onInit so the loader's first fetches see the initialized Hustler.
    monitorLoads();

    // Called last, once positions -1, 0 and 1 have been requested or have timed out.
    curlView.onInitCache(openForFirstTime);
  }

  /**
   * The x coordinates are the reverse of tapToPage. Fling back taps at the right edge and fling
   * forward taps at x = 1.
   */
  @Override
  public void flingToPage(final boolean goingBack) {
    if (Constants.DBG) Log.d(TAG, "flingToPage");

    final CurlView curlView = getCurlView();
    if (curlView == null) {
      return;
    }

    // @formatter:off
    if (goingBack) /* page backwards */
      curlView.tapToPage(curlView.getWidth(), 0);
    else
      /* page forwards */
      curlView.tapToPage(1, 0);
    // @formatter:on
  }

  @Override
  public void tapToPage(final boolean goingBack) {
    // Back taps at x = 1 and forward taps at the view's full width; y is 0 in both cases.
    if (Constants.DBG) Log.d(TAG, "tapToPage");

    final CurlView curlView = getCurlView();
    if (curlView == null) {
      return;
    }

    // @formatter:off
    if (goingBack)
      curlView.tapToPage(1, 0);
    else
      curlView.tapToPage(curlView.getWidth(), 0);
    // @formatter:on
  }

  /**
   * Only one loader thread is created per manager. Later calls only refill the start pages into
   * the already running thread.
   */
  private void monitorLoads() {
    if (mMonitorLoadsThread != null) {
      fillOnStartTemporaryHack();
    } else {
      mKeepMonitorLoadsThreadRunning = true;

      mMonitorLoadsThread = new Thread(new Runnable() {
        @Override
        public void run() {
          // The running flag is checked only between items or after a wakeup, so clearing it
          // without a notify leaves the thread waiting.
          while (mKeepMonitorLoadsThreadRunning) {
            synchronized (mBitmapLoading) {
              if (mBitmapLoading.size() > 0) {
                // Takes the entry at index 0. It is removed before fetchPage so that the same page
                // can be queued again after this fetch.
                final BitWrapper wrapper = mBitmapLoading.get(mBitmapLoading.keyAt(0));
                mBitmapLoading.remove(wrapper.getPage());
                // fetchPage runs while the loading lock is held, so any fill or fillHack trying to
                // queue a page blocks until it returns.
                fetchPage(wrapper);
              } else {
                try {
                  // Releases the lock until fill or fillHack calls notify after adding a request.
                  mBitmapLoading.wait();
                } catch (InterruptedException ex) {
                  // An interrupt is only logged, and the loop then re-checks the running flag.
                  if (Constants.DBG)
                    Log.d(TAG, "MonitorLoadsThread", ex);
                }
              }
            }
          }
        }
      }, "MonitorLoadsThread-[CurlManager@" + hashCode() + "]");
      mMonitorLoadsThread.start();

      fillOnStartTemporaryHack();
    }
  }

  @Override
  public void onPause() {
    final CurlView curlView = getCurlView();
    if (curlView != null) {
      curlView.onPause();
    }
  }

  @Override
  public void onResume() {
    final CurlView curlView = getCurlView();
    if (curlView != null) {
      curlView.onResume();
    }

    // Add-on messages are sent in a fixed order: 2, then 11 with arg 3 only when a book is open,
    // then 11 with 1 and 11 with 2.
    getReaderActivity().getAddOnManager().handleMessage(2);
    if (getReaderActivity().isBookOpen()) {
      // Restore 3rd-Party Add-Ons state when opened book.
      getReaderActivity().getAddOnManager().
          handleMessage(11, 3);
    }
    getReaderActivity().getAddOnManager().
        handleMessage(11, 1);
    getReaderActivity().getAddOnManager().
        handleMessage(11, 2);

  }

  public void outOfSyncRefresh() {
    // resetCache shows the spinner, so it is hidden here once the rebuild returns.
    resetCache(false, false, Book.getInstance().isPDF(), false);

    getReaderActivity().runOnUiThread(
        () -> getReaderActivity().getReaderMainView().showSpinner(false));
  }

  @Override
  public boolean processOnSingleTapUp(final MotionEvent e) {
    final CurlView curlView = getCurlView();

    return curlView != null ? curlView.processOnSingleTapUp(e) : false;
  }

  /** The lib reader's form: true is a refresh of the highlights (code 2). */
  @Override
  public void refreshPage(boolean highlightRefresh) {
    refreshPage(highlightRefresh ? 2 : 0);
  }

  @Override
  public void refreshPage(int whereToshowBook) {
    // Codes: 2 is a highlight refresh and 4 is a title-only refresh. Other codes go to
    // lightRefresh when a view exists.
    final boolean highlightRefresh = whereToshowBook == 2;
    final boolean isBookOpen = getReaderActivity().isBookOpen();
    // CurlView
    final CurlView curlView = getCurlView();

    if (Constants.DBG) Log.d(TAG, "refreshPage: highlightRefresh = " + highlightRefresh +
        ", isBookOpen? " + isBookOpen);

    // Both guards return before setViewport, so nothing is recomputed for a finishing activity or
    // an unopened book.
    if (getReaderActivity().isFinishing()) {
      Log.w(TAG, "refreshPage: ReaderActivity is finishing. return!");
      return;
    }

    if (!isBookOpen) {
      Log.w(TAG, "refreshPage: Book is not open yet. return!");
      return;
    }

    getReaderActivity().setViewport();

    if (whereToshowBook == 4) {
      refreshTitle();
    } else if (curlView != null) {
      lightRefresh(whereToshowBook);
    } else {
      // With no view, for example after resetCacheForOrientationChange set it to null, a full
      // rebuild is done instead of a light refresh.
      resetCache(false, false /* forceInitLabelFamily */,
          Book.getInstance().isPDF(), highlightRefresh);

      getReaderActivity().runOnUiThread(
          () -> getReaderActivity().getReaderMainView().showSpinner(false));
    }
  }

  public void reset() {
    if (Constants.DBG) Log.d(TAG, "reset");
    // Opens the position bounds to the full int range and returns every counter and the view slot
    // to its start value; caches are left untouched.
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

  // @formatter:off
  @Override
  public synchronized void resetCache(boolean openForFirstTime, boolean forceInitLabelFamily,
      boolean disableDeviceRotation, boolean highlightRefresh) {
    if (mLock.tryLock()) {
      try {
        // The spinner is posted to the UI thread and not awaited, so it may appear after the
        // rebuild has started.
        getReaderActivity().onDisable();

        if (Constants.DBG) Log.d(TAG, "resetCache: openForFirstTime = " + openForFirstTime +
            ", wasBookReopened = " + forceInitLabelFamily +
            ", isPDF = " + disableDeviceRotation +
            ", highlightRefresh = " + highlightRefresh);

        getReaderActivity().runOnUiThread(
            () -> getReaderActivity().getReaderMainView().showSpinner(true));

        // The order matters: counters first, then the stored pages are cleared, then initCache
        // rebuilds. The second and third arguments arrive in initCache as wasBookReopened and
        // isPDF, as the debug log labels them.
        reset();
        unInitCachePartially();
        initCache(openForFirstTime, forceInitLabelFamily, disableDeviceRotation, highlightRefresh);
      } finally {
        mLock.unlock();
      }
    } else {
      if (Constants.DBG) Log.d(TAG, "resetCache: Cannot get mLock!");
    }
  }

  @Override
  public synchronized void resetCacheForOrientationChange(boolean openForFirstTime,
      boolean disableCurlViewAnimation, boolean isPDF, boolean is2Up) {
    // Does not rebuild the cache. It clears the title and blank bitmaps, resets counters and drops
    // the view, leaving initCache to run later.
    if (Constants.DBG) Log.d(TAG, "resetCacheForOrientationChange: openForFirstTime = " + openForFirstTime +
        ", isPDF = " + isPDF +
        ", is2Up = " + is2Up);

    getHustler().clearTitleBitmap();

    reset();

    // CurlView
    final CurlView curlView = getCurlView();
    if (curlView != null) {
      curlView.clearBlankBitmap();
    }

    // Drop the view reference; it is picked up again in initCache.
    mCurlView = null;

    // Curl's static size follows the new viewport here, ahead of the next initCache.
    Curl.VIEW_HEIGHT = getReaderActivity().getViewportHeight();
    Curl.VIEW_WIDTH = getReaderActivity().getViewportWidth();
    getReaderActivity().getReaderMainView().setBackgroundThemeColor(ReaderCommonUIUtils
        .getThemeColor(getReaderActivity().getUserPreferences().getBGColor()));
  }

  @Override
  public void resetViews() {
    // CurlView
    final CurlView curlView = getCurlView();
    if (curlView != null) {
      curlView.resetView();
    }
  }

  /**
   * The loader thread and mCurlView are left in place; only the stored pages, the current position
   * and the views are reset.
   */
  @Override
  public synchronized void unInitCachePartially() {
    if (Constants.DBG) Log.d(TAG, "unInitCachePartially");

    getReaderActivity().onDisable();

    clearCacheStorage();

    // reset current position
    mCurrentPosition = 0;

    resetViews();
  }
  // @formatter:on

  // Self-loading Curl
  private void fill(int bitmapPos) {
    // Requests one page during navigation. mCurrentPosition moves at most one step toward
    // bitmapPos per call. For example, with current 0 and request 2, current becomes 1 and the
    // request is queued as forward (2 > 1).
    if (Constants.DBG) Log.d(TAG, "fill: position = " + bitmapPos +
        ", current position = " + mCurrentPosition);

    if (bitmapPos > mCurrentPosition)
      mCurrentPosition++;

    if (bitmapPos < mCurrentPosition)
      mCurrentPosition--;

    synchronized (mBitmapCache) {
      mBitWrapper = mBitmapCache.get(bitmapPos);
    }
    // The second lookup runs outside the cache lock; both must be null before a load is queued.
    if (mBitWrapper == null && mBitmapCache.get(bitmapPos) == null) {
      synchronized (mBitmapLoading) {
        // A page that is already pending is not queued twice, but the caller still waits for it
        // below.
        if (mBitmapLoading.get(bitmapPos) == null) {
          // note 0: backward, 1: static, 2: forward
          if (bitmapPos > mCurrentPosition)
            mBitmapLoading.put(bitmapPos, new BitWrapper(null, null, bitmapPos,
                2, mCurrentPosition));
          if (bitmapPos < mCurrentPosition)
            mBitmapLoading.put(bitmapPos, new BitWrapper(null, null, bitmapPos,
                0, mCurrentPosition));
          if (bitmapPos == mCurrentPosition)
            mBitmapLoading.put(bitmapPos, new BitWrapper(null, null, bitmapPos,
                1, mCurrentPosition));

          mBitmapLoading.notify();
        }
      }

      synchronized (mBitmapCache) {
        // Waits until the cache monitor is notified or 30 seconds pass. On a timeout mBitWrapper
        // stays null.
        if (mBitmapCache.get(bitmapPos) == null) {
          try {
            mBitmapCache.wait(30000);
          } catch (InterruptedException ex) {
            // ignored; the cache is read again below
          }
        }
        mBitWrapper = mBitmapCache.get(bitmapPos);
      }
    }
  }

  /**
   * Recycle the bitmap to free up memory.
   */
  private void recycleBitWrapper(int pos) {
    // Uses mBitWrapper as a temporary and leaves it null. The bitmap is handed to the Hustler's
    // cacheBitmap and detached from the wrapper before recycle is called.
    synchronized (mBitmapCache) {
      mBitWrapper = mBitmapCache.get(pos);
      mBitmapCache.remove(pos);
      if (mBitWrapper != null) {
        getHustler().cacheBitmap(mBitWrapper.getBitmap());
        mBitWrapper.setBitmap(null);
        mBitWrapper.recycle();
        mBitWrapper = null;
      }
    }
  }

  /**
   * Self loading of a single page, optionally forcing a reload of the cached
   * one; used to fill the first pages.
   */
  private void fillHack(int pos, boolean needUpdate) {
    // Unlike fill, this does not move mCurrentPosition; the direction code compares pos with the
    // position as it stands. With needUpdate, the cached page is recycled first so it is fetched
    // again.
    if (Constants.DBG) Log.d(TAG, "fillHack: position = " + pos + ", forceReload = " + needUpdate);

    if (needUpdate) {
      recycleBitWrapper(pos);
    }

    synchronized (mBitmapCache) {
      mBitWrapper = mBitmapCache.get(pos);
    }

    if (Constants.DBG) Log.d(TAG, "fillHack: mBitWrapper = " + mBitWrapper);

    // The logic is the same as fill: queue only if the page is neither cached nor pending, then
    // wait up to 30 seconds.
    if (mBitWrapper == null && mBitmapCache.get(pos) == null) {
      synchronized (mBitmapLoading) {

        if (Constants.DBG) Log.d(TAG, "fillHack: mBitmapLoading.containsKey(" + pos + ")? " + mBitmapLoading.get(pos));

        if (mBitmapLoading.get(pos) == null) {
          // note 0: backward, 1: static, 2: forward
          if (pos > mCurrentPosition)
            mBitmapLoading.put(pos, new BitWrapper(null, null, pos, 2,
                mCurrentPosition));
          if (pos < mCurrentPosition)
            mBitmapLoading.put(pos, new BitWrapper(null, null,
                pos, 0, mCurrentPosition));
          if (pos == mCurrentPosition)
            mBitmapLoading.put(pos, new BitWrapper(null, null,
                pos, 1, mCurrentPosition));

          mBitmapLoading.notify();
        }
      }

      synchronized (mBitmapCache) {
        if (mBitmapCache.get(pos) == null) {
          try {
            mBitmapCache.wait(30000);
          } catch (InterruptedException ex) {
            Log.i(TAG, " [READER][CURL] " + "    [fillHack] " + ex.toString());
          }
        }
        mBitWrapper = mBitmapCache.get(pos);

        if (Constants.DBG) Log.d(TAG, "fillHack: mBitWrapper = " + mBitWrapper);
      }
    }
  }

  /**
   * Loads positions 0, -1 and 1.
   */
  private void fillOnStartTemporaryHack() {
    // Loads the current page first, then the previous and next pages. Each call can block for up
    // to 30 seconds, and the caller initCache holds this object's monitor throughout.
    if (Curl.IS_TEST_MODE) {
      printLoc();
    }
    fillHack(0, false);
    fillHack(-1, false);
    fillHack(1, false);
    if (Curl.IS_TEST_MODE) {
      printCache();
    }
  }

  /**
   * Uses existing Hustler cache to update titles, calls exisitings CurlView
   * methods to lightRefresh.
   */
  private void refreshTitle() {
    // Covers mCurrentPosition - 1 through + 1; with current 0 that is -1, 0 and 1. Missing pages
    // and pages without bitmaps are skipped.
    for (int i = mCurrentPosition - 1; i < mCurrentPosition + 2; i++) {
      final BitWrapper apa = mBitmapCache.get(i);
      if (apa != null && apa.getBitmap()!=null) {
        final Canvas c = new Canvas(apa.getBitmap());
        getHustler().addTitleBitmap(apa, c);
        // The title is drawn onto the bitmap and then copied into the wrapper's buffer so the view
        // sees it.
        apa.syncBitmapToBuffer();
      }
    }

    // CurlView
    final CurlView curlView = getCurlView();
    if (curlView != null) {
      curlView.lightRefresh(false);
    }
  }

  /**
   * Similar to refreshTitle, refills the cached pages through the Hustler.
   */
  private void lightRefresh(int howtoRefresh) {
    if (Constants.DBG) Log.d(TAG, "lightRefresh: " + howtoRefresh);

    // Runs again here even when called from refreshPage, which has already called setViewport.
    getReaderActivity().setViewport();

    synchronized (mBitmapCache) {
      // The Hustler refills every cached page while the cache lock is held, so loads waiting on
      // mBitmapCache stay blocked until this returns.
      getHustler().fillPage(mBitmapCache);
    }

    // CurlView
    final CurlView curlView = getCurlView();
    if (curlView != null) {
      // Only code 1 passes true; a highlight refresh (code 2) passes false.
      curlView.lightRefresh(howtoRefresh == 1);
    }
  }

  private void printLoc(){
    if (Constants.DBG) {
      // Steps the engine +1, +1, -1, -1, -1, -1, +1, +1, logging pages -2 to +2, so it ends where
      // it began.
      Log.d(TAG, "printLoc: current location: " + ReaderActivity.getReaderEngine().getCurrentLocation());
  
      ReaderActivity.getReaderEngine().getNextPage();
      Log.d(TAG, "printLoc: current location + 1: " + ReaderActivity.getReaderEngine().getCurrentLocation());
  
      ReaderActivity.getReaderEngine().getNextPage();
      Log.d(TAG, "printLoc:  current location + 2: " + ReaderActivity.getReaderEngine().getCurrentLocation());
  
      ReaderActivity.getReaderEngine().getPreviousPage();
      ReaderActivity.getReaderEngine().getPreviousPage();
      Log.d(TAG, "printLoc: current location: " + ReaderActivity.getReaderEngine().getCurrentLocation());
  
      ReaderActivity.getReaderEngine().getPreviousPage();
      Log.d(TAG, "printLoc: current location - 1: " + ReaderActivity.getReaderEngine().getCurrentLocation());
  
      ReaderActivity.getReaderEngine().getPreviousPage();
      Log.d(TAG, "printLoc: current location - 2: " + ReaderActivity.getReaderEngine().getCurrentLocation());
  
      ReaderActivity.getReaderEngine().getNextPage();
      ReaderActivity.getReaderEngine().getNextPage();
      Log.d(TAG, "printLoc: current location: " + ReaderActivity.getReaderEngine().getCurrentLocation());
    }
  }

  /**
   * Direction 0 or 2 rotates the view slot, moves mPos and sets the reload target one page beyond
   * the new position. For example, with view 2, mPos 0 and forward: view 0, mPos 1, fill(2). Any
   * other direction changes neither the slot nor mReloadPosition, so the previous target is filled
   * again.
   */
  protected void processGesture(int direction) {
    int leftPos = 0;

    if (Constants.DBG)
      Log.d(TAG, "processGesture: direction = " + getDirection(direction) +
          ", previous direction = " + getDirection(mDirection) +
          ", reloaded position = " + mReloadPosition +
          ", current view = " + mCurrentView);

    int moved = mCurrentView;
    // 0: backward, 2: forward
    if (direction == 0) {
      moved = getPrevViewNumber(moved);
      mPos--;
      leftPos = mPos - 1 ;
    }
    if (direction == 2) {
      moved = getNextViewNumber(moved);
      mPos++;
      leftPos =  mPos + 1;
    }
    // True exactly when direction is 0 or 2, because the next and previous slot numbers always
    // differ from the input.
    if (moved != mCurrentView) {
      mCurrentView = moved;
      mReloadPosition = leftPos;
    }
    mDirection = direction;

    fill(mReloadPosition);
  }

  @Override
  public void onBackgroundChange() {
    // The title bitmap is redrawn later with the new background.
    getHustler().clearTitleBitmap();
  }

  @Override
  public app.display.DebugFlags.NavigationMode getNavigationMode() {
    return app.display.DebugFlags.NavigationMode.NAVIGATION_CURL_MODE;
  }

  @Override
  public void clear() {
    // CurlView
    final CurlView curlView = getCurlView();
    // After this, every view-forwarding method does nothing until initCache picks up a view again.
    if (curlView != null) {
      curlView.clear();
    }

    mCurlView = null;
  }

  /**
   * Cycles 0 → 1 → 2 → 0; getPrevViewNumber runs the same cycle in reverse.
   */
  private int getNextViewNumber(int view) {
    if (view != 2)
      return view + 1;
    return 0;
  }

  private int getPrevViewNumber(int view) {
    if (view != 0)
      return view - 1;
    else
      return 2;
  }

  @Override
  public boolean isImageAttached() {
    // Touch handling here is not consumed; taps go through processOnSingleTapUp to the view.
    return false;
  }

  @Override
  public boolean onTouchEvent(final MotionEvent ev) {
    return false;
  }

  @Override
  public int getCurrentPosition(final BitWrapper pos) {
    return pos.getCurrentPosition();
  }

  @Override
  public void setDelay(boolean isDelay) {
    // no-op
  }
}
