/*
 * Keeps a small cache of rendered page bitmaps around the current reading position and connects
 * page navigation to the page, video and annotation sources. A page fetch runs through fetchPage
 * into fetchPagePostAddToQueuePostStore: the wrapper leaves mBitmapLoading, replaces any older
 * entry for its page in mBitmapCache, and cached pages outside the window around the current page
 * are recycled and dropped. mBitmapCache and mBitmapLoading are shared with other threads and are
 * locked, and notify is called on them to wake any thread waiting on them, such as the one held in
 * mMonitorLoadsThread. Video views are built per page from its EPUB video entries, and note icons
 * are built from annotations that fall within the visible screen range. unInitCache recycles
 * everything, clears the loader flag and thread reference, and then calls resetViews.
 */
package com.bn.nook.reader.lib.controller;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

import com.bn.nook.reader.lib.interfaces.EpubVideoInterface;
import com.bn.nook.reader.lib.interfaces.NavigationManagerInterface;
import com.bn.nook.reader.lib.interfaces.PageInterface;
import com.bn.nook.reader.interfaces.ReaderVideoViewInterface;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.model.Note;
import com.bn.nook.reader.lib.model.Page;
import com.bn.nook.reader.ugc.UGCAnnotation;
import com.bn.nook.reader.ugc.UGCTasks;
import com.bn.nook.reader.lib.util.BitWrapper;
import com.bn.nook.reader.lib.util.Hustler;
import com.bn.nook.reader.lib.util.ReaderApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public abstract class NavigationManager implements NavigationManagerInterface
{
    private static final String         TAG = NavigationManager.class.getSimpleName();

    /**
     * Global settings for the curl page view; the fields are static and mostly mutable, so a
     * change made through any instance, such as setCacheSize, applies to every NavigationManager.
     */
    public static class Curl
    {
        /**
         * Internally used constants.
         */

        public static boolean ENABLE_VIDEO      = true;
        public static boolean IS_TEST_MODE      = false;

        /**
         * RGBA colour components used for shadows, with the inner colour at half alpha and the
         * outer colour fully transparent.
         */
        public static final float[] SHADOW_INNER_COLOR   = new float[] { 0, 0, 0, .5f };
        public static final float[] SHADOW_OUTER_COLOR   = new float[] { 0, 0, 0, 0 };

        public static     int       HI_RES                = 0;
        /**
         * Total number of cached pages; the keep window is computed from this value divided by two
         * using integer division.
         */
        public static     int       MAX_CACHE_SIZE        = 3;
        public static     int       VIEW_WIDTH            = 0;
        public static     int       VIEW_HEIGHT           = 0;
        public static     int       TOUCH_SLOP            = 5;
        public static     int       FRAMES_IN_ANIMATION   = 16;

        public static     int       PORTRAIT_CURL_ANIMATION_DURATION    = 150;
        public static     int       LANDSCAPE_CURL_ANIMATION_DURATION   = 150;

        public static     boolean   SHOW_TWO_PAGES        = false;

        public static     boolean   DRAW_SELF_SHADOW      = true;
        public static     boolean   DRAW_BACK_TEXTURES    = false;
        public static     double    BACKFACE_ALPHA        = .2f;
    }

    protected BitWrapper mBitWrapper;
    /**
     * Pages that have been rendered, keyed by page position; this map is also used as a monitor,
     * so changes to it should be made while holding it.
     */
    public    HashMap<Integer, BitWrapper> mBitmapCache = new HashMap<Integer, BitWrapper>();
    /**
     * Wrappers still being fetched, keyed by page position; a wrapper is removed from here once
     * its page is stored in mBitmapCache.
     */
    public    HashMap<Integer, BitWrapper> mBitmapLoading = new HashMap<Integer, BitWrapper>();
    /**
     * Wrappers waiting to be recycled; they are queued by addToRecycleQueue and released on the
     * next delayedRecycle.
     */
    protected Vector<BitWrapper> mBitmapRecycler = new Vector<BitWrapper>();
    protected Thread          mMonitorLoadsThread;
    protected int             mDirection           = 1;
    protected int             mCurrentPosition;
    protected PageInterface   mPausedPage;
    protected int             mCurrentVideoPosition;
    protected int             mCurrentView;
    protected int             mNumberOfReadyViews;
    protected boolean         mIsAdaptorSet;
    protected boolean         mIsImageAttached     = true;
    protected int             mReloadPosition;
    protected boolean         mIsSpinner;
    /**
     * Cleared by unInitCache while it holds mBitmapLoading, just before that map is notified.
     */
    protected boolean         mKeepMonitorLoadsThreadRunning = true;
    /**
     * Bounds that setMaxReached and setMinReached record; with the extreme starting values, isMax
     * and isMin stay false until a bound is set.
     */
    protected int             mMax                 = Integer.MAX_VALUE;
    protected int             mMin                 = Integer.MIN_VALUE;
    protected int             mPos;

    /**
     * Static ACTION_DOWN events shared by all instances, created once when the class loads.
     */
    public  static MotionEvent   s_e_right_hack = MotionEvent.obtain(555555, 55555, MotionEvent.ACTION_DOWN, 1360f, 500f, 0);
    public  static MotionEvent   s_e_left_hack  = MotionEvent.obtain(555555, 55555, MotionEvent.ACTION_DOWN,    0f, 100f, 0);

    
    
    /**
     * Does nothing unless the open book is a PDF; getPDFSize fills naturalSize with the page size
     * and returns the ratio that is handed to the engine along with it.
     */
    public final void setScale()
    {
        if (Book.getInstance().isPDF())
        {
            PointF naturalSize = new PointF(); 
            float ratio = Hustler.getInstance().getPDFSize(naturalSize);
            ReaderApplication.getReaderEngineInterface().setScale(ratio, naturalSize.x, naturalSize.y);
        }
    }

    public void setCacheSize(int cache) {
        Curl.MAX_CACHE_SIZE = cache;
    }

    public final int getCacheSize() {
        return Curl.MAX_CACHE_SIZE;
    }

    /**
     * Recycles whatever was queued before, then queues every non-null cached wrapper for the next
     * delayedRecycle. The cache map is left untouched, so its entries stay in place until they are
     * replaced or cleared. The lock on mBitmapCache is taken first and mBitmapRecycler second.
     */
    public final void addToRecycleQueue()
    {
        synchronized (mBitmapCache)
        {
            delayedRecycle();

            Iterator<BitWrapper> iter = mBitmapCache.values().iterator();
            while (iter.hasNext())
            {
                BitWrapper oldBitmap = iter.next();
                if (oldBitmap != null)
                {
                    try
                    {
                        mBitmapRecycler.add(oldBitmap);
                    }
                    catch (Exception ex)
                    {
                    }

                }
            }
        }
    }

    /**
     * Calls recycle on each queued wrapper, ignoring any exception so that one failure does not
     * stop the rest, and then empties the queue.
     */
    public final void delayedRecycle()
    {
        synchronized (mBitmapRecycler)
        {
            Iterator<BitWrapper> iter = mBitmapRecycler.iterator();
            while (iter.hasNext())
            {
                BitWrapper oldBitmap = iter.next();
                if (oldBitmap != null)
                {
                    try
                    {
                        oldBitmap.recycle();

                    }
                    catch (Exception ex)
                    {
                    }

                }
            }

            mBitmapRecycler.clear();
        }

    }

    public final void printCache()
    {

        ArrayList<Integer> items_ = new ArrayList<Integer>();
        Iterator<Integer> itr = mBitmapCache.keySet().iterator();
        while (itr.hasNext())
        {
            int pos = itr.next();
            items_.add(pos);
        }

        for (int i = 0; i < items_.size(); i++)
        {
            Integer pos = items_.get(i);
            BitWrapper wrapper = mBitmapCache.get(pos);
        }
    }

    /**
     * Marks the wrapper as page type 1, the value that fetchPage treats as the current page,
     * stores it, and then wakes one thread waiting on mBitmapCache.
     */
    public final void fetchPagePostAddToQueue(final BitWrapper bh)
    {
        bh.setPageType(1);

        fetchPagePostAddToQueuePostStore(bh);

        synchronized (mBitmapCache)
        {
            mBitmapCache.notify();
        }
    }

    public final void fetchPagePostAddToQueuePostStore(final BitWrapper bh)
    {
        // A null wrapper is ignored and nothing is removed or stored.
        if (bh != null)
        {

            synchronized (mBitmapLoading)
            {
                mBitmapLoading.remove(bh.getPage());
            }

            synchronized (mBitmapCache)
            {

                // An older wrapper for the same page is recycled before it is replaced, so that
                // replacing it releases its bitmap.
                BitWrapper oldBitmapWrapper = mBitmapCache.get(bh.getPage());
                if (oldBitmapWrapper != null)
                {
                    try
                    {
                        oldBitmapWrapper.recycle();
                    }
                    catch (Exception ex)
                    {
                    }

                }

                mBitmapCache.put(bh.getPage(), bh);

                ArrayList<Integer> items2Delete = new ArrayList<Integer>();
                Iterator<Integer> itr = mBitmapCache.keySet().iterator();

                int curPage;
                // With curl animation on, the window is centred on the position the wrapper was
                // fetched for; otherwise it is centred on mCurrentPosition.
                if (ReaderApplication.getActivity().isCurlAnimationEnabled())
                    curPage = bh.getCurrentPosition();
                else
                    curPage = mCurrentPosition;
                
                // Drop every cached page outside the window centred on the current page
                while (itr.hasNext())
                {
                    final int pos = itr.next();
                    // The window is curPage minus and plus getCacheSize()/2. With a size of 3 the
                    // half is 1, so for curPage 10 pages 9 to 11 are kept and pages 8 and 12 are
                    // dropped. With a size of 4 the half is 2, so five pages are kept.
                    if (!(pos >= (curPage - (getCacheSize() / 2)) && pos <= (curPage + (getCacheSize() / 2))))
                    {
                        items2Delete.add(pos);
                    }
                }

                // Removal is done after the key scan ends, because removing from the map during
                // that iteration would throw ConcurrentModificationException.
                for (int i = 0; i < items2Delete.size(); i++)
                {
                    final Integer pos = items2Delete.get(i);
                    BitWrapper delBitmapWrapper = mBitmapCache.get(pos);
                    if (delBitmapWrapper != null)
                    {
                        try
                        {
                            delBitmapWrapper.recycle();
                        }
                        catch (final Exception ex)
                        {
                        }
                    }
                    // This takes the lock on mBitmapLoading while mBitmapCache is still held;
                    // other code that takes both locks should take them in this same order.
                    synchronized (mBitmapLoading)
                    {
                        mBitmapLoading.remove(pos);
                    }
                    mBitmapCache.remove(pos);
                }
                items2Delete.clear();
            }
        }
    }

    public final Page getImagePageWrap() {
        return Hustler.getInstance().getImagePage(mCurrentPosition);
    }

    public final Page getImagePageWrap(String loc) {
        return Hustler.getInstance().getImagePage(loc);
    }

    @Override
    public final PageInterface getVideoPageWrap() {
        return Hustler.getInstance().getVideoPage(mCurrentPosition);
    }

    public final PageInterface getVideoPageWrap(int pageNum) {
        return Hustler.getInstance().getVideoPage(pageNum);
    }

    @Override
    public final ArrayList<PageInterface> getVideoPageWraps() {
        return Hustler.getInstance().getVideoPages();
    }

    public final void fetchPage(BitWrapper bmpH)
    {
        // Page type 2 fetches the next page, 0 fetches the previous one, and any other value
        // fetches the current page into the same wrapper.
        if (bmpH.getPageType() == 2)
        {
            Hustler.getInstance().getNextPage(bmpH);
        }
        else if (bmpH.getPageType() == 0)
        {
            Hustler.getInstance().getPrevPage(bmpH);
        }
        else
        {
            Hustler.getInstance().getCurrentPage(bmpH);
        }
        
        // When the book is no longer open, the fetched wrapper is not stored or cached.
        if (ReaderApplication.getActivity().isBookOpen())
            fetchPagePostAddToQueue(bmpH);
    }


    /**
     * Reads the map without taking its lock and returns null if that position is not cached.
     */
    public final BitWrapper getImage(int index) {
        BitWrapper bmpHolder = mBitmapCache.get(index);
        return bmpHolder;
    }

    @Override
    public final BitWrapper getImageAtLoc(String currLoc) {
        // Scans the cached wrappers in order and returns the first whose location equals currLoc;
        // a null currLoc or no match gives null.
        BitWrapper wrapper = null;
        synchronized (mBitmapCache)
        {
            Iterator<BitWrapper> iter = mBitmapCache.values().iterator();
            while (iter.hasNext())
            {
                wrapper = iter.next();
                if (currLoc != null && currLoc.equals(wrapper.getLocation()))
                    return wrapper;
            }

            wrapper = null;
        }

        return wrapper;
    }

    @Override
    public final String getCurrentLocation() {
        return Hustler.getInstance().getCurrentLocation();
    }

    /**
     * True only after setMinReached has recorded the current position and navigation is back on
     * that position.
     */
    public final boolean isMin() {
        return (mMin == mCurrentPosition);
    }

    public final boolean isMax() {
        return (mMax == mCurrentPosition);
    }

    @Override
    public final void setMaxReached() {
        mMax = mCurrentPosition;
    }

    @Override
    public final void setMinReached() {
        mMin = mCurrentPosition;
    }


    public final void setCurrentVideoPosition(int currentPosition) {
        mCurrentVideoPosition = currentPosition;
    }

    @Override
    public final void pauseVideo() {
        // Uses the page for the current screen number. The page is remembered as mPausedPage only
        // when it has a video list, and each video that has a view is asked to pause.
        PageInterface page = getVideoPage();
        if (page != null)
        {
            Vector<EpubVideoInterface> ev = page.getEpubVideo();
            if (ev != null)
            {
                mPausedPage = page;
                for (EpubVideoInterface evp : ev)
                {
                    if (evp.getReaderVideoView() != null)
                    {
                        evp.getReaderVideoView().pauseVideoPostImage();
                    }
                }
            }
        }
    }

    @Override
    public final void clearPausedPage() {
        mPausedPage = null;
    }

    @Override
    public final void releaseImagePage(int id) {
        Hustler.getInstance().releaseImagePage(id);
    }

    @Override
    public final void releaseVideoPage(int id) {
        Hustler.getInstance().releaseVideoPage(id);
    }

    @Override
    public final void releaseVideoPage(String lp, int id) {
        Hustler.getInstance().releaseVideoPage(lp, id);
    }

    @Override
    public final PageInterface getVideoPage() {
        return getVideoPageWrap(Hustler.getInstance().getCurrentScreenNumber());
    }

    @Override
    public final PageInterface getPausedPage() {
        return mPausedPage;
    }

    // Protected
    protected final void clearCacheStorage()
    {
        synchronized (mBitmapCache)
        {
            mBitmapCache.notify();
            mBitmapCache.clear();
        }

        synchronized (mBitmapLoading)
        {
            Iterator<BitWrapper> iter = mBitmapLoading.values().iterator();
            while (iter.hasNext())
            {
                BitWrapper oldBitmapHolder = iter.next();

                try
                {
                    oldBitmapHolder.recycle();
                }
                catch (final Exception ex)
                {
                    Log.d(TAG, "clearCacheStorage", ex);
                }
            }

            mBitmapLoading.clear();
            mBitmapLoading.notify();
        }
    }

    public final ReaderVideoViewInterface createReaderVideo(final EpubVideoInterface v)
    {
        // Bit 0x20 of the play flags turns on the controls and bit 4 turns on looping; for
        // example, flags 0x24 give both.
        boolean showCtrl = (v.getPlayFlags() & 0x20) == 32;
        boolean loop = (v.getPlayFlags() & 4) == 4;

        ReaderVideoViewInterface rView = ReaderApplication.getReaderMainViewIface().createReaderVideoView(ReaderApplication.getActivity(), v, false, showCtrl, loop);
        // A saved playback position is applied to the first view created after it is set and is
        // then reset to 0, so later views start from the beginning.
        if (mCurrentVideoPosition > 0)
        {
            rView.setCurrentPosition(mCurrentVideoPosition);
            mCurrentVideoPosition = 0;
        }
        
        v.setReaderVideoView(rView);

        return rView;
    }

    @Override
    public final ArrayList<ReaderVideoViewInterface> getVideoViews(int pageNum, boolean cached)
    {
        final PageInterface page = getVideoPageWrap(pageNum);

        if (page != null)
        {
            // With cached set, no views are created and the views the page already holds are
            // returned. Otherwise one view is added for each video on every call. An empty view
            // list gives null rather than an empty list.
            if (!cached)
            {
                Vector<EpubVideoInterface> ev = page.getEpubVideo();
                if (ev != null && ev.size() > 0)
                {
                    for (final EpubVideoInterface v : ev)
                    {
                        ReaderVideoViewInterface rview = createReaderVideo(v);
                        if (rview != null)
                        {
                            synchronized (page.getVideoViews())
                            {
                                page.getVideoViews().add(rview);
                            }
                        }
                    }
                }
            }

            return page.getVideoViews().size() != 0 ? page.getVideoViews() : null;
        }
        else
        {
            return null;
        }
    }

    @Override
    public final ArrayList<Note> getAllNoteIcons()
    {

        // One is added to the engine's page position so it can be compared with annotation page
        // numbers; for example, position 4 is compared as page 5.
        int currentPage = (int) ReaderApplication.getReaderEngineInterface().getCurrentPagePosition() + 1;

        ArrayList<Note> notesView = new ArrayList<Note>();
        // The shared list of annotations on the page is cleared and rebuilt on every call.
        UGCTasks.getInstance().getAnnotationsOnPage().clear();

        List<UGCAnnotation> annotations = UGCTasks.getInstance().getAnnotations();
        if (annotations == null)
            return null;

        Iterator<UGCAnnotation> annIter = annotations.iterator();

        // Keep only annotations on the current page or its neighbours
        while (annIter.hasNext())
        {
            UGCAnnotation uGCAnnotation = annIter.next();

            // The page number is parsed as an int, so a page number that is not numeric throws
            // NumberFormatException.
            int annotationPageNum = Integer.parseInt(uGCAnnotation.getPageNumber());
            int diff = annotationPageNum - currentPage;

            // Only annotations within one page of the current page are kept; for page 5 those are
            // pages 4, 5 and 6.
            if (diff == 0 || diff == 1 || diff == -1)
            {
                UGCTasks.getInstance().getAnnotationsOnPage().add(uGCAnnotation);
            }

        }

        // Null is returned when no annotation is nearby or the screen bounds are unknown. Once
        // past these checks, the result can be an empty list.
        if (UGCTasks.getInstance().getAnnotationsOnPage().size() == 0)
            return null;

        String screenStart = ReaderApplication.getReaderEngineInterface().getScreenStart();
        String screenEnd = ReaderApplication.getReaderEngineInterface().getScreenEnd();

        if (screenStart == null || screenEnd == null)
            return null;

        double start = ReaderApplication.getReaderEngineInterface().getPagePosition(screenStart);
        double end = ReaderApplication.getReaderEngineInterface().getPagePosition(screenEnd);
        // In the two-page landscape view the end position is moved forward by one, so notes on the
        // second visible page also fall within the range.
        if (ReaderApplication.getReaderEngineInterface().getIsInLandscape2P())
        {
            end += 1;
        }

        List<UGCAnnotation> annList = UGCTasks.getInstance().getAnnotationsOnPage();
        synchronized (annList)
        {
            annIter = annList.iterator();

            while (annIter.hasNext())
            {
                final UGCAnnotation uGCAnnotation = annIter.next();

                if (uGCAnnotation.hasNote())
                {

                    double position = ReaderApplication.getReaderEngineInterface().getPagePosition(uGCAnnotation.getStartLocation());
                    // A note is shown only if its start position lies within start to end, with
                    // both ends included.
                    if ((Double.compare(start, position) <= 0) && (Double.compare(end, position) >= 0))
                    {
                        Note note = ReaderApplication.getReaderMainViewIface().getNoteIcon(uGCAnnotation);
                        if (note != null)
                        {
                            notesView.add(note);
                        }
                    }
                }
            }
        }

        return notesView;
    }

    public final ArrayList<ReaderVideoViewInterface> getVideoViews(String pLoc, int[] screenNumber, final int xoffset)
    {
        // Looks up the page by location instead of by screen number. Each video gets its xoffset
        // and a view that is created on the UI thread.
        PageInterface page = Hustler.getInstance().getVideoPage(pLoc);
        if (page != null)
        {
            Vector<EpubVideoInterface> ev = page.getEpubVideo();
            if (ev != null && ev.size() > 0)
            {
                for (final EpubVideoInterface v : ev)
                {
                    final PageInterface pPage = page;
                    // The view is added after this method returns, so the list returned below may
                    // not yet contain the views queued by this call.
                    ReaderApplication.getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                v.setXoffset(xoffset);
                                ReaderVideoViewInterface rview = createReaderVideo(v);
                                if (rview != null)
                                {
                                    if (pPage != null && pPage.getVideoViews() != null)
                                        synchronized (pPage.getVideoViews())
                                        {
                                            pPage.getVideoViews().add(rview);
                                        }
                                }
                            }
                        });
                }
            }

            if (page != null && page.getVideoViews() != null)
            {
                // The caller must pass an array with at least one element. If no views exist yet,
                // slot 0 is set to Integer.MIN_VALUE; otherwise it holds the page's screen number.
                screenNumber[0] = page.getVideoViews().size() == 0 ? Integer.MIN_VALUE : page.getScreenNumber();
                return page.getVideoViews().size() != 0 ? page.getVideoViews() : null;
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }


    // Properties
    @Override
    public int getCurrentPosition()
    {
        return mCurrentPosition;
    }

    public final int getNumberOfReadyViews() {
        return mNumberOfReadyViews;
    }

    @Override
    public final void unInitCache() {
        // Each cached wrapper is recycled, and a failure is logged and skipped so the rest are
        // still released.
        synchronized (mBitmapCache) {
            Iterator<BitWrapper> iter = mBitmapCache.values().iterator();
            while (iter.hasNext()) {
                BitWrapper oldBitmapWrapper = iter.next();
                if (oldBitmapWrapper != null) {
                    try {
                        oldBitmapWrapper.recycle();
                    } catch (final Exception ex) {
                        Log.w(TAG, "unInitCache: recycle cache: " + ex.getMessage());
                    }
                }
            }
            mBitmapCache.clear();
        }

        synchronized (mBitmapLoading) {
            Iterator<BitWrapper> iter = mBitmapLoading.values().iterator();
            while (iter.hasNext()) {
                BitWrapper oldBitmapHolder = iter.next();

                try {
                    oldBitmapHolder.recycle();
                } catch (final Exception ex) {
                    Log.w(TAG, "unInitCache: recycle loading cache: " + ex.getMessage());
                }
            }

            // The loader flag is cleared under the same lock that is then notified, so a loader
            // woken by this notify sees the flag already false.
            mKeepMonitorLoadsThreadRunning = false;

            mBitmapLoading.clear();
            mBitmapLoading.notify();

            mMonitorLoadsThread = null;
        }

        resetViews();
    }
    
    
}
