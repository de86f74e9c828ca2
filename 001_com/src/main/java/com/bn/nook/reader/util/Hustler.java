/*
 * Renders reader pages into pooled bitmaps for a page-turn cache, and tracks which book location
 * belongs to which screen number around the current screen. Callers ask for the current, next or
 * previous page through a BitWrapper. processPageLoad moves the reader engine from a known
 * location by some number of pages, renders into a bitmap taken from mBitmapCache and draws note
 * icons, video posters and the title on top; postBitmapFetch then records the location and returns
 * the engine to the current screen. While rendering, the engine calls setImage, setVideo and
 * setPosterImage through the video interface registered in onInit, which attach media to Page
 * objects tagged with the screen being rendered. onInit must run before paging so the location
 * cache exists and screen 0 maps to the starting location; reset and cleanUp drop pages, cached
 * locations and pooled bitmaps.
 */
package com.bn.nook.reader.util;

import static com.bn.nook.reader.lib.util.Constants.DBG;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.controller.NavigationManager;
import com.bn.nook.reader.curlOGL.CurlManager;
import com.bn.nook.reader.interfaces.EpubVideoInterface;
import com.bn.nook.reader.interfaces.PageInterface;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.bn.nook.reader.model.Note;
import com.bn.nook.reader.model.Page;
import com.bn.nook.reader.model.enhanced.BookImage;
import com.bn.nook.reader.model.enhanced.EpubVideo;
import com.bn.nook.util.CrashTracker;
import com.draverel.util.AdobeVideoInterface;
import com.lorvoro.styleutils.NookStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Registered as the engine's video callback in onInit and unregistered in cleanUp, so the engine
 * reaches the setImage, setVideo and setPosterImage methods here while it renders pages.
 */
public class Hustler implements AdobeVideoInterface {
    private static final String TAG = Hustler.class.getSimpleName();
    /**
     * Set by postBitmapFetch once the initial fill has made MAX_CACHE_SIZE fetch attempts; from
     * then on getNextPage and getPrevPage shift the current screen before fetching its neighbour.
     */
    private boolean mIsLoaded;
    private boolean mIsPDF;
    /**
     * Counts fetches during the initial fill; reset to 0 by reset.
     */
    private int mLoadAttempt;
    /**
     * Location the engine stood at in onInit (screen start for PDF); used as the starting point
     * while no page has been loaded yet.
     */
    private String mLocationBase;
    /**
     * Maps screen numbers to locations; null before onInit and after reset, and pruned by
     * postBitmapFetch to a window around the current screen.
     */
    private HashMap<Integer, String> mLocationCache;
    /**
     * Together with mScreenNumberLastLoaded, the last successfully loaded location and its screen;
     * neighbour pages are reached by stepping from this pair.
     */
    private String mLocationLastLoaded;
    private NavigationManager mNavigationManager;
    private String mPosterImagePath;
    /**
     * Screen numbers are relative to the screen open at onInit, which is 0, so paging back from
     * there gives negative numbers.
     */
    private int mScreenNumberCurrent;
    /**
     * Set at the start of each processPageLoad, so pages created by engine callbacks during that
     * render are tagged with the screen being rendered.
     */
    private int mScreenNumberLastAttempted;
    private int mScreenNumberLastLoaded;
    /**
     * Rendered title strip, reused by getTitleBitmap while its size still matches the viewport
     * width and top margin.
     */
    private Bitmap mTitleBitmap;
    
    // pool of bitmaps that are no longer in use, reused to avoid new allocations
    private ArrayList<Bitmap> mBitmapCache = new ArrayList<Bitmap>();
    
    /**
     * Pages holding videos and pages holding images; each list is guarded by synchronizing on the
     * list itself and pruned around a screen by the release methods.
     */
    private ArrayList<PageInterface> mPagesVideo = new ArrayList<PageInterface>();
    private ArrayList<Page> mPagesImage = new ArrayList<Page>();
    /**
     * The navigation manager cast to CurlManager when it is one, otherwise null; non-null selects
     * the curl rendering path in processPageLoad and the buffer syncs.
     */
    private CurlManager mCurlManager;

    /**
     * Re-renders only the wrapper stored under the current screen number; other entries in the
     * array are left alone, and a missing entry means nothing happens.
     */
    public void fillPage(SparseArray<BitWrapper> bitWrappers) {
        BitWrapper bitWrapper = bitWrappers.get(mScreenNumberCurrent);
        if (DBG) Log.d(TAG, "fillPage: mScreenNumberCurrent = " + mScreenNumberCurrent + ", bitWrapper = " + bitWrapper);

        if (bitWrapper != null) {
            createRefreshedBitwrapper(bitWrapper);
            if (mCurlManager != null) {
                // In curl mode the wrapper's buffer is refreshed from the newly drawn bitmap.
                bitWrapper.syncBitmapToBuffer();
            }
        }

    }

    /**
     * Dropping the cached title forces the next getTitleBitmap call to draw it again.
     */
    public void clearTitleBitmap() {
        if (mTitleBitmap != null) {
            mTitleBitmap.recycle();
            mTitleBitmap = null;
        }
    }

    /**
     * Passes no location and a zero offset, so processPageLoad takes no paging steps; a loaded
     * result becomes the new last-loaded pair and its location is cached for the current screen.
     */
    public void getCurrentPage(BitWrapper bitWrapper) {
        bitWrapper.setParameters(null/* location */, 0/* offset */, mScreenNumberCurrent);

        processPageLoad(bitWrapper);

        if (bitWrapper.getBitmap() != null) {
            mLocationLastLoaded = bitWrapper.getLocation();
            mScreenNumberLastLoaded = bitWrapper.getScreenNumber();
        }
        postBitmapFetch(bitWrapper, mScreenNumberCurrent);
    }

    public int getCurrentScreenNumber() {
        return mScreenNumberCurrent;
    }

    /**
     * Linear search; returns the first page with that screen number, or null.
     */
    public Page getImagePage(int pageNumber) {
        synchronized(mPagesImage) {
            for(Page p: mPagesImage) {
                if(p.getScreenNumber() == pageNumber) {
                    return p;
                }
            }
        }

        return null;
    }

    /**
     * A page with a null location, or a null argument, never matches.
     */
    public Page getImagePage(String location) {
        synchronized(mPagesImage) {
            for(Page p: mPagesImage) {
                String pageLocation = p.getLocation();

                if(pageLocation != null && location != null && pageLocation.equals(location)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Returns null both before onInit and when the screen has no cached entry, for example after
     * postBitmapFetch pruned it.
     */
    public String getLocation(int screenNumber) {
        // no location before onInit builds the cache: the page gallery's refresh reads none then
        if (mLocationCache == null) {
            return null;
        }
        synchronized (mLocationCache) {
            return mLocationCache.get(screenNumber);
        }
    }

    /**
     * Loads the screen after the current one into the wrapper by stepping forward from the last
     * loaded page, then records its location.
     */
    public void getNextPage(BitWrapper bitWrapper) {
        // in the case where we came from a refresh, we need to update our
        // current screen number
        if (mIsLoaded) {
            mScreenNumberCurrent++;
        }

        // The target screen; once mIsLoaded is true the current screen has already been advanced
        // above, so the target moves one further on each call.
        int tmpScreenNumber = mScreenNumberCurrent + 1;

        // start from the last loaded location, or the base location if nothing was loaded yet
        String loc = mLocationLastLoaded == null ? mLocationBase : mLocationLastLoaded;
        // With nothing loaded yet the starting point is the base location, which sits at screen 0.
        int tempLastLoaded = mLocationLastLoaded != null ? mScreenNumberLastLoaded : 0;
        
        // Number of forward steps from the starting point: current 4, target 5, last loaded screen
        // 4 gives 1 step; last loaded screen 2 gives 3 steps.
        int offset = tmpScreenNumber - tempLastLoaded;
        if (offset < 0) {
            offset = -offset;
        }

        bitWrapper.setParameters(loc/* location */, offset/* offset */, tmpScreenNumber);

        processPageLoad(bitWrapper);

        // A location is required as well as a bitmap, so a failed load keeps the previous starting
        // point.
        if (bitWrapper.getBitmap() != null && bitWrapper.getLocation() != null) {
            mLocationLastLoaded = bitWrapper.getLocation();
            mScreenNumberLastLoaded = bitWrapper.getScreenNumber();
        }

        // Same number as tmpScreenNumber; the fetched location is cached under the target screen.
        postBitmapFetch(bitWrapper, mScreenNumberCurrent + 1);
    }

    /**
     * Scales the PDF's natural page size to fit the viewport and writes the result into
     * naturalSize; the ratio returned is what processPageLoad passes to the engine's setScale.
     */
    public float getPDFSize(PointF naturalSize) {
        final double naturalSizeArray[] = ReaderActivity.getReaderEngine().getNaturalSize();
        final float widthRatio  = (float)mNavigationManager.getReaderActivity().getViewportWidth() / (float)naturalSizeArray[0];
        final float heightRatio = (float)mNavigationManager.getReaderActivity().getViewportHeight() / (float)naturalSizeArray[1];
        float ratio;

        if (mNavigationManager.getReaderActivity().is2pageModeOn() && mNavigationManager.getReaderActivity().isLandscape()) {
            // In landscape 2 page mode, keep the PDF at its natural size.
            ratio = 1f;
        } else {
            // Fit inside the viewport: a 612x792 page in a 1080x1920 viewport gives width ratio
            // 1.765 and height ratio 2.424, so 1.765 is used and the page becomes 1080x1398.
            ratio = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        naturalSize.x = Math.round((float)naturalSizeArray[0] * ratio);
        naturalSize.y = Math.round((float)naturalSizeArray[1] * ratio);

        if (DBG) {
            Log.d(TAG, "getPDFSize: widthRatio = " + widthRatio + ", heightRatio = " + heightRatio + ", ratio = " + ratio);
            Log.d(TAG, "getPDFSize: naturalSizeArray: " + naturalSizeArray[0] + "x" + naturalSizeArray[1]);
            Log.d(TAG, "getPDFSize: naturalSize: " + naturalSize.x + "x" + naturalSize.y);
            Log.d(TAG, "getPDFSize: viewport size: " + mNavigationManager.getReaderActivity().getViewportWidth() + "x" +  mNavigationManager.getReaderActivity().getViewportHeight());
        }
        
        return ratio;
    }

    /**
     * Mirror of getNextPage: loads the screen before the current one by stepping back from the
     * last loaded page.
     */
    public void getPrevPage(BitWrapper bitWrapper) {
        // in the case where we came from a refresh, we need to update our
        // current screen number
        if (mIsLoaded) {
            mScreenNumberCurrent--;
        }

        int tmpScreenNumber = mScreenNumberCurrent - 1;
        
        // start from the last loaded location, or the base location if nothing was loaded yet
        String loc = mLocationLastLoaded == null ? mLocationBase : mLocationLastLoaded;
        int tempLastLoaded = mLocationLastLoaded != null ? mScreenNumberLastLoaded : 0;
        
        // Number of backward steps: last loaded screen 3 and target 2 gives 1 step; last loaded 5
        // and target 2 gives 3 steps.
        int offset = tempLastLoaded - tmpScreenNumber;
        if (offset < 0) {
            offset = -offset;
        }

        bitWrapper.setParameters(loc/* location */, offset/* offset */, tmpScreenNumber);

        processPageLoad(bitWrapper);

        // On success the loaded page becomes the new starting point, as in getNextPage.
        if (bitWrapper.getBitmap() != null && bitWrapper.getLocation() != null) {
            mLocationLastLoaded = bitWrapper.getLocation();
            mScreenNumberLastLoaded = bitWrapper.getScreenNumber();
        } else if (mCurlManager != null) {
            // nothing was loaded: fall back to the nearest cached location after this screen
            if (bitWrapper.getLocation() == null) {
                // Uses the cached location of the next later screen, then the one after; if both
                // are missing mLocationLastLoaded stays null and the next call starts from
                // mLocationBase at screen 0 again.
                mLocationLastLoaded = getLocation(tmpScreenNumber + 1);
                if (mLocationLastLoaded == null) {
                    mLocationLastLoaded = getLocation(tmpScreenNumber + 2);
                    mScreenNumberLastLoaded = tmpScreenNumber + 2;
                } else {
                    mScreenNumberLastLoaded = tmpScreenNumber + 1;
                }
            }
        }

        // Equal to tmpScreenNumber; caches the fetched location under the target screen.
        postBitmapFetch(bitWrapper, mScreenNumberCurrent - 1);
    }

    /**
     * Linear search; first video page with that screen number, or null.
     */
    public PageInterface getVideoPage(int pageNumber) {
        synchronized(mPagesVideo) {
            for (PageInterface p : mPagesVideo) {
                if (p.getScreenNumber() == pageNumber) {
                    return p;
                }
            }
        }

        return null;
    }

    /**
     * Compares using the stored page's location, so a null argument matches nothing.
     */
    public PageInterface getVideoPage(String location) {
        synchronized(mPagesVideo) {
            for (PageInterface p : mPagesVideo) {
                if (p.getLocation().equals(location)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Returns the list object held here, so removals by releaseVideoPage or reset are seen by the
     * caller.
     */
    public ArrayList<PageInterface> getVideoPages() {
        synchronized(mPagesVideo) {
            return mPagesVideo;
        }
    }

    public void isCacheInSync() {
        // compare the engine's current location with the cached location of the
        // current screen and refresh the curl pages if they differ

        String pageLoc = ReaderActivity.getReaderEngine().getCurrentLocation();
        String cacheLoc = getLocation(mScreenNumberCurrent);

        // Case is ignored; a screen with no cached location always counts as out of sync, which
        // triggers a curl refresh.
        if (!pageLoc.equalsIgnoreCase(cacheLoc)) {
            if(DBG) Log.d(TAG, "isCacheInSync: CACHE NOT IN SYNC @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
            if (mCurlManager != null) {
                mCurlManager.outOfSyncRefresh();
            }
        }
    }

    /**
     * Prepares for a new book or view: clears all state, picks the rendering mode from the
     * navigation manager type and seeds the location cache with the starting location.
     */
    public void onInit(NavigationManager navManager, boolean isPDF) {
        if (DBG) Log.d(TAG, "onInit");
        
        // reset also sets mLocationCache to null, so it is created again below.
        reset();

        mNavigationManager = navManager;
        if (mNavigationManager instanceof CurlManager) {
            mCurlManager = (CurlManager) mNavigationManager;
        } else {
            mCurlManager = null;
        }

        mIsPDF = isPDF;
        mLocationCache = new HashMap<Integer, String>();
        // From here the engine reports images and videos of rendered pages to this object.
        ReaderActivity.getReaderEngine().setVideoInterface(this);
        
        // Our location base, telling us where we started from
        mLocationBase = mIsPDF ? ReaderActivity.getReaderEngine().getScreenStart() : ReaderActivity.getReaderEngine().getCurrentLocation();
        Log.d(TAG, "onInit: mIsPDF = " + mIsPDF + ", mLocationBase = " + mLocationBase);
        
        if (mLocationCache != null) {
            // mScreenNumberCurrent is 0 after reset, so the starting location is cached as screen
            // 0.
            mLocationCache.put(mScreenNumberCurrent, mLocationBase);
        }
    }

    /**
     * Clears state and stops the engine from calling back into this object.
     */
    public void cleanUp() {
        reset();
        ReaderActivity.getReaderEngine().setVideoInterface(null);
    }

    /**
     * Keeps the image pages for the given screen and its two neighbours, for example 6, 7 and 8
     * for screen 7, and frees every other page's images.
     */
    public void releaseImagePage(int screen) {
        synchronized(mPagesImage) {
            for (Iterator<Page> iterator = mPagesImage.iterator(); iterator.hasNext();) {
                Page p = iterator.next();
                if (p.getScreenNumber() >= (screen - 1) && p.getScreenNumber() <= (screen + 1)) {
                    continue;
                }
                
                // Removing through the iterator lets the list shrink while it is being walked.
                iterator.remove();
                p.cleanupImages();
            }
        }
    }

    /**
     * The callback is accepted and ignored.
     */
    @Override
    public void endOfTextChapterReached(double numPages) {
    }

    /**
     * Same window as releaseImagePage: keeps video pages within one screen of the given one and
     * frees the others' videos.
     */
    public void releaseVideoPage(int screen) {
        synchronized(mPagesVideo) {
            for (Iterator<PageInterface> iterator = mPagesVideo.iterator(); iterator.hasNext();) {
                PageInterface p = iterator.next();
                if (p.getScreenNumber() >= (screen - 1) && p.getScreenNumber() <= (screen + 1)) {
                    continue;
                }
                
                iterator.remove();
                p.cleanupVideos();
            }
        }
    }

    /**
     * Called by the engine during rendering; attaches the image rectangle to the page at the
     * engine's current location, creating that page when it is new.
     */
    @Override
    public void setImage(String imageBasePath, int x, int y, int w, int h) {
        String location;
        
        if (DBG) {
            Log.d(TAG, "setImage: path = " + imageBasePath + ", x = " + x + ", y = " + y + ", w = " + w + ", h = " + h);
        }

        if (mIsPDF) {
            // PDF pages are keyed by screen start, matching the location processPageLoad stores
            // for PDF pages.
            location = ReaderActivity.getReaderEngine().getScreenStart();
        } else {
            location = ReaderActivity.getReaderEngine().getCurrentLocation();
        }

        Page yell = getImagePage(location);
        if (yell == null) {
            // The new page takes the screen number processPageLoad is rendering right now.
            yell = new Page(mNavigationManager.getReaderActivity(), location, mScreenNumberLastAttempted);
            synchronized(mPagesImage) {
                mPagesImage.add(yell);
            }
            yell.setImage(imageBasePath, x, y, w, h);
        } else {
            Vector<BookImage> images = yell.getBookImages();

            // An image with the same rectangle and path is already attached, so a repeated
            // callback for the same page adds nothing.
            if ((images != null) && (images.size() > 0)) {
                for (BookImage image : images) {
                    if (image.isEqual(x, y, w, h, imageBasePath)) {
                        return;
                    }
                }
            }
            yell.setImage(imageBasePath, x, y, w, h);
        }
    }

    @Override
    public void setPosterImage(String posterImagePath) {
        if (DBG) {
            Log.d(TAG, "setPosterImage: " + posterImagePath);
        }
        // consumed by the next setVideo call
        mPosterImagePath = posterImagePath;
    }

    /**
     * Called by the engine during rendering; attaches a video to the page at the current location
     * and marks the book as containing video.
     */
    @Override
    public void setVideo(String path, int x, int y, int w, int h, int paginatedLeft, int pageOffset,
            int displayPageNum) {
        Book.getInstance().setDefinitelyVPUB(true);
        String location;
        if (mIsPDF) {
            location = ReaderActivity.getReaderEngine().getScreenStart();
        } else {
            location = ReaderActivity.getReaderEngine().getCurrentLocation();
        }

        // One page object per location, so several videos on one screen share it.
        PageInterface yell = getVideoPage(location);

        if (DBG) {
            Log.d(TAG, "setVideo: location = : " + location + ", path = " + path + ", x = " + x + ", y = " + y +
                ", w = " + w + ", h = " + h + ", posterWidth = " + paginatedLeft + ", posterHeight = " + pageOffset +
                ", mPosterImagePath = " + mPosterImagePath);
        }

        if (yell == null) {
            // Tagged with the screen being rendered, as in setImage.
            yell = new Page(mNavigationManager.getReaderActivity(), location, mScreenNumberLastAttempted);
            synchronized(mPagesVideo) {
                mPagesVideo.add(yell);

            }

            String posterImagePath = null;

            // The poster stored by setPosterImage goes to the first video set after it and is
            // cleared, so it is not reused for another video.
            if (!TextUtils.isEmpty(mPosterImagePath)) {
                posterImagePath = new String(mPosterImagePath);
                mPosterImagePath = null;
            }

            yell.setVideo(path, posterImagePath, location, x, y, w, h, paginatedLeft, pageOffset, displayPageNum);
        } else {
            Vector<EpubVideoInterface> images = yell.getEpubVideo();
            // A video with the same rectangle and path is already attached, so nothing is added
            // and a stored poster stays pending.
            if (images != null && images.size() > 0) {
                for (EpubVideoInterface image : images) {
                    if (image.isEqual(x, y, w, h, path)) {
                        return;
                    }
                }
            }
            String posterImagePath = null;
            if (!TextUtils.isEmpty(mPosterImagePath)) {
                posterImagePath = new String(mPosterImagePath);
                mPosterImagePath = null;
            }

            yell.setVideo(path, posterImagePath, location, x, y, w, h, paginatedLeft, pageOffset, displayPageNum);
        }
    }

    /**
     * Draws the book title, centred and semi-transparent, into a strip the width of the viewport
     * and the height of the top margin; the result is cached in mTitleBitmap.
     */
    private Bitmap getTitleBitmap() {
        String title = Book.getInstance().getTitle();
        if (TextUtils.isEmpty(title))
            return null;

        // just grab the part before the :
        String[] words = title.split(":");
        // Only the text before the first colon is shown: "Name: Subtitle" becomes "Name".
        title = words[0];

        // The margins array is read as top at 0, right at 1 and left at 3.
        float[] margins = ReaderCommonUIUtils.getMargins(mNavigationManager.getReaderActivity().getUserPreferences().getMarginSize());

        int titleWidth = mNavigationManager.getReaderActivity().getViewportWidth();
        int titleHeight = (int) margins[0];

        int padding = mNavigationManager.getReaderActivity().getResources()
                .getDimensionPixelSize(R.dimen.title_padding_top);

        // A zero or negative size means the viewport or margins aren't known, so no title is
        // drawn.
        if (titleWidth <= 0 || titleHeight <= 0) {
            Log.w(TAG, "getTitle: Invalid width/height. " + titleWidth + "x" + titleHeight);
            return null;
        }

        // Same size as before, so the cached bitmap is returned without redrawing.
        if (mTitleBitmap != null && mTitleBitmap.getWidth() == titleWidth && mTitleBitmap.getHeight() == titleHeight) {
            // the cached title bitmap still has the right size
            return mTitleBitmap;
        }

        if (mTitleBitmap != null && !mTitleBitmap.isRecycled()) {
            // the title is drawn again below, so recycle the old one
            mTitleBitmap.recycle();
        }

        int paddingRight = (int) margins[1];
        int paddingLeft = (int) margins[3];
        int textSizeInPixels = mNavigationManager.getReaderActivity().getResources()
                .getDimensionPixelSize(R.dimen.title_text_size);

        int textColor = ReaderCommonUIUtils.getTitleFontColor(mNavigationManager.getReaderActivity().getUserPreferences().getBGColor());

        // Room left for text once the side margins are taken off.
        int textWidth = (titleWidth - paddingRight - paddingLeft);

        Bitmap resource = Bitmap.createBitmap(titleWidth, titleHeight, Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(resource);
        Paint myPaint = new Paint();
        Rect bounds = new Rect();

        if (DBG) {
            Log.d(TAG, "getTitleBitmap: " + titleWidth + "x" + titleHeight + ", left padding = " + paddingRight
                    + ", right padding = " + paddingLeft);
            Log.d(TAG, "getTitleBitmap: text size = " + textSizeInPixels);
        }

        myPaint.setTextSize(textSizeInPixels);
        myPaint.setAntiAlias(true);
        myPaint.setTextAlign(Paint.Align.CENTER);

        myPaint.setTypeface(NookStyle.createTypeface("mundo_sans", 0));
        myPaint.getTextBounds(title, 0, title.length(), bounds);
        myPaint.setColor(textColor);
        // 161 out of 255 is about 0.63 opacity.
        myPaint.setAlpha(161); // about 0.6 opacity

        int paintX = titleWidth / 2;
        // Centred horizontally; the baseline sits at mid-height pushed down by the top padding.
        int paintY = (titleHeight / 2) + padding;

        int bw = bounds.width();
        if (bw > textWidth) {
            // too long, cut it off and end it with "..."
            StringBuilder sb = new StringBuilder(title.length());
            float widths[] = new float[title.length()];
            float sum = 0;
            int index = 0;
            myPaint.getTextWidths(title, widths);
            // Sized up front so setCharAt can write at any index below the title length.
            sb.setLength(title.length());
            // Copies characters until their summed widths reach the limit: with 10 px per
            // character and a limit of 95, the loop stops after 10 characters.
            do {
                // copy characters until the available width is used up
                sb.setCharAt(index, title.charAt(index));
                sum += widths[index];
                index++;
            } while (sum < textWidth && index < title.length());
            // The last three copied characters become dots, so the 10-character example ends as 7
            // characters plus "...".
            sb.setCharAt(index - 1, '.');
            sb.setCharAt(index - 2, '.');
            sb.setCharAt(index - 3, '.');
            sb.setLength(index);
            title = sb.toString();
        }
        myCanvas.drawText(title, paintX, paintY, myPaint);

        mTitleBitmap = resource;
        return mTitleBitmap;
    }

    /**
     * Draws the title strip onto the wrapper's bitmap unless its screen start is a chapter's first
     * page.
     */
    public void addTitleBitmap(BitWrapper bitWrapper, Canvas myCanvas) {
        boolean chapterStart = false;
        if (bitWrapper != null) {
            // Without a wrapper chapterStart stays false, but nothing is drawn later since a
            // wrapper is needed.
            chapterStart = Book.getInstance().isChapterStartPage(bitWrapper.getScreenStart()) ? true : false;
        }
        if (chapterStart) {
            return;
        }

        Bitmap title = getTitleBitmap();

        if (title != null && bitWrapper != null) {
            if (bitWrapper.isNotNullBitmap()) {
                Bitmap composite;

                // In portrait the strip is pushed down by the display cutout height; in landscape
                // it goes at the top edge.
                if (mNavigationManager.getReaderActivity().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    composite = bitWrapper.getBitmap();
                    Helper.getCompositeBitmap(composite, title, myCanvas, 0, ReaderCommonUIUtils.getCutoutHeight());
                } else {
                    composite = bitWrapper.getBitmap();
                    Helper.getCompositeBitmap(composite, title, myCanvas, 0, 0);
                }

                // The same bitmap object is set back after drawing on it.
                bitWrapper.setBitmap(composite);
            }
        }
    }

    /**
     * Draws the poster images of the videos and audio clips on the page
     * into the page bitmap.
     * 
     * @param bitWrapper
     * @param myCanvas
     */
    private void addVideoPosterImages(BitWrapper bitWrapper, Canvas myCanvas) {
        if (bitWrapper == null) {
            return;
        }

        // Video pages are looked up by the wrapper's location, the same key setVideo used.
        String location = bitWrapper.getLocation();

        if (location != null) {
            Bitmap composite = bitWrapper.getBitmap();

            if (composite != null) {
                PageInterface page = getVideoPage(location);

                if (page != null) {
                    Vector<EpubVideoInterface> images = page.getEpubVideo();
                    if (images != null && images.size() > 0) {
                        for (EpubVideoInterface image : images) {
                            String posterPath = image.getPosterImagePath();
                            String videoPath = image.getPath();
                            int x = image.getX();
                            int y = image.getY();
                            int vw = image.getW();
                            int vh = image.getH();
                            Bitmap posterImage = null;
                            // Audio clips are recognised by file extension and get the audio
                            // placeholder poster.
                            boolean isAudio = videoPath.endsWith("mp3")
                                    || videoPath.endsWith("aac")
                                    || videoPath.endsWith("m4a")
                                    || videoPath.endsWith("ogg")
                                    || videoPath.endsWith("wav");
                            if (DBG) {
                                Log.d(TAG, "addVideoPosterImages: x = " + x + ", y = " + y + ", vw = " + vw + ", vh = " + vh);
                                Log.d(TAG, "addVideoPosterImages: posterPath = " + posterPath);
                            }
                            if (posterPath != null) {
                                posterImage = BitmapFactory.decodeFile(posterPath);
                            }
                            // No poster path, or one that can't be decoded, falls back to the
                            // bundled audio or video drawable.
                            if (posterImage == null) {
                                int id = isAudio ? R.drawable.audio_poster : R.drawable.video_poster;
                                posterImage = BitmapFactory.decodeResource(mNavigationManager.getReaderActivity().getResources(), id);
                            }
                            // Posters are stretched to the video frame size before they are drawn.
                            if (posterImage.getWidth() != vw || posterImage.getHeight() != vh) {
                                // scale the poster to the size of the video frame
                                Bitmap scaled = Bitmap.createScaledBitmap(
                                        posterImage, vw, vh, false);
                                // The original is recycled only when scaling produced a new
                                // bitmap.
                                if (scaled != posterImage) {
                                    posterImage.recycle();
                                }
                                posterImage = scaled;
                            }

                            if (composite != null && !composite.isRecycled()) {
                                Helper.getCompositeBitmap(composite, posterImage, myCanvas, x, y);
                            }
                            // Each poster is drawn once and recycled right after.
                            if (posterImage != null) {
                                posterImage.recycle();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-renders the current page into the wrapper's bitmap, creating the
     * bitmap first if it doesn't exist or is recycled.
     * 
     * Then it adds
     *     1) current note icons
     *     2) video posters
     *     3) title text
     * 
     * @param bitWrapper
     */
    private void createRefreshedBitwrapper(BitWrapper bitWrapper) {
        Bitmap composite;

        if (bitWrapper == null) {
            return;
        }

        // Locked on the wrapper so its bitmap isn't swapped while being rendered and decorated.
        synchronized(bitWrapper) {
            composite = bitWrapper.getBitmap();
            
            // A missing or recycled bitmap is replaced from the pool, sized to the viewport or,
            // for PDF, to the fitted page size.
            if (composite == null || (composite != null && composite.isRecycled())) {
                int w = mNavigationManager.getReaderActivity().getViewportWidth();
                int h = mNavigationManager.getReaderActivity().getViewportHeight();
                if (mIsPDF) {
                    PointF pt = new PointF();
                    getPDFSize(pt);
                    w = (int)pt.x;
                    h = (int)pt.y;
                }
                if (DBG) Log.d(TAG, "createRefreshedBitwrapper: create new Bitmap with size: " + w + "x" + h);
                
                bitWrapper.setBitmap(getCachedBitmap(w, h));
            }

            // The engine renders wherever it currently stands; the wrapper's location isn't used
            // to move it here.
            ReaderActivity.getReaderEngine().renderToBitmap(bitWrapper.getBitmapRef());
            bitWrapper.setScreenStart();

            // we have to go through the notes
            composite = bitWrapper.getBitmap();
            // Every note icon is drawn in this order, then video posters, then the title, so the
            // title ends up on top.
            ArrayList<Note> tmpArrayList = mNavigationManager.getAllNoteIcons();
            Canvas myCanvas = new Canvas(composite);
            if (!tmpArrayList.isEmpty()) {

                Bitmap noteIcon = mNavigationManager.getReaderActivity().getUserPreferences().getNoteIcon(mNavigationManager.getReaderActivity());

                for (Note tmpNote : tmpArrayList) {
                    // Icons sit at the right edge: a 1200 px viewport with a 40 px icon gives x =
                    // 1160.
                    int x = mNavigationManager.getReaderActivity().getViewportWidth() - noteIcon.getWidth();
                    int y = tmpNote.getYOffset();

                    // in two-up mode, notes on the left half get their icon on the left edge
                    if (mNavigationManager.getReaderActivity().use2Up()) {
                        // In two-up mode a note whose x offset is in the left half, such as 300 of
                        // 1200, gets its icon at x = 0.
                        if (tmpNote.getXOffset() < mNavigationManager.getReaderActivity().getViewportWidth() / 2) {
                            x = 0;
                        }
                    }
                    Helper.getCompositeBitmap(composite, noteIcon, myCanvas, x, y);
                }

                if (noteIcon != null) {
                    noteIcon.recycle();
                }
            }
            addVideoPosterImages(bitWrapper, myCanvas);
            addTitleBitmap(bitWrapper, myCanvas);
        }
    }

    /**
     * Synchronized so concurrent resets don't interleave; clears pages, cached locations, counters
     * and the bitmap pool, leaving the object as before onInit.
     */
    private synchronized void reset() {
        // The breadcrumbs around the pool lock show in crash reports how far a reset got.
        CrashTracker.leaveBreadcrumb("Reader Hustler reset start");
        
        if (DBG) {
            Log.d(TAG, "reset");
        }

        synchronized(mPagesVideo) {
            for (PageInterface p : mPagesVideo) {
                p.cleanupVideos();
            }

            mPagesVideo.clear();
        }

        synchronized(mPagesImage) {
            for (Page p : mPagesImage) {
                p.cleanupImages();
            }

            mPagesImage.clear();
        }

        if (mLocationCache != null) {
            synchronized (mLocationCache) {
                mLocationCache.clear();
            }
        }

        mIsLoaded = false;
        mIsPDF = false;
        mLoadAttempt = 0;
        mLocationBase = null;
        // Cleared above and then dropped, so getLocation returns null until onInit builds a new
        // cache.
        mLocationCache = null;
        mLocationLastLoaded = null;
        mPosterImagePath = null;
        mScreenNumberCurrent = 0;
        mScreenNumberLastAttempted = 0;
        mScreenNumberLastLoaded = 0;
        
        CrashTracker.leaveBreadcrumb("Reader Hustler reset before mBitmapCache lock");
        // Pooled bitmaps are recycled here because no caller holds them any more.
        synchronized(mBitmapCache) {
            for (Bitmap bitmap : mBitmapCache) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            
            mBitmapCache.clear();
        }
        CrashTracker.leaveBreadcrumb("Reader Hustler reset after mBitmapCache lock");
    }

    /**
     * Stores the location of the fetched screen, moves the engine back to the
     * current screen's location and drops cached locations that are out of range.
     * 
     * @param bitWrapper
     * @param screenNumber
     */
    private void postBitmapFetch(BitWrapper bitWrapper, int screenNumber) {
        // Only a load that produced a bitmap is cached, and only after onInit has built the cache.
        if (bitWrapper.getBitmap() != null && mLocationCache != null) {
            mLocationCache.put(screenNumber, bitWrapper.getLocation());

            // Loading a neighbour moved the engine, so it is sent back to the current screen's
            // location.
            String currentLocation = getLocation(mScreenNumberCurrent);

            if (currentLocation != null) {
                ReaderActivity.getReaderEngine().goToLocation(currentLocation);

                ArrayList<Integer> screensToDelete = new ArrayList<Integer>();
                // Keys are collected first and removed afterwards, because the key set can't be
                // changed while it is being walked.
                for (int screen : mLocationCache.keySet()) {
                    // Keeps screens within half the cache size of the current one: with a size of
                    // 4 and current screen 10, screens below 8 or above 12 are dropped.
                    if (screen < (mScreenNumberCurrent - NavigationManager.Curl.MAX_CACHE_SIZE / 2) || screen > (mScreenNumberCurrent + NavigationManager.Curl.MAX_CACHE_SIZE / 2)) {
                        screensToDelete.add(screen);
                    }
                }

                // now delete them screens
                for (int index = 0; index < screensToDelete.size(); index++) {
                    Integer screen = screensToDelete.get(index);
                    mLocationCache.remove(screen);
                }
            }
        }
        
        if (!mIsLoaded) {
            // the initial fill of the cache is done once every cache slot was attempted
            mLoadAttempt++;
            // With a cache size of 4, the fourth fetch sets mIsLoaded, after which paging shifts
            // the current screen first.
            if (mLoadAttempt > (NavigationManager.Curl.MAX_CACHE_SIZE - 1)) {
                mIsLoaded = true;
            }
        }
    }

    /**
     * Renders the page described by the wrapper: goes to its base location and
     * steps forward or back 'offset' pages depending on the page type
     * (0 = previous, 1 = current, 2 = next), then renders the bitmap.
     * 
     * @param bitWrapper
     */
    private void processPageLoad(BitWrapper bitWrapper) {
        boolean goodToGo = true;

        Bitmap composite = null;
        String location;
        String virginLocation = null;
        int pageOffset;

        // Cleared before rendering so a video file from the previous page isn't carried over.
        EpubVideo.sCurrentVideoFile =null;
       
        // go to baseLocation
        // execute getNextPage offset number of times
        
        location = bitWrapper.getBaseLocation();
        pageOffset = bitWrapper.getOffsetFromBase();
        // Recorded before the engine renders, because setImage and setVideo read it while it does.
        mScreenNumberLastAttempted = bitWrapper.getScreenNumber();
        int pageType = bitWrapper.getPageType();
        
        // Page type 1 reads the location where the engine stands; types 0 and 2 go to the base
        // location and step back or forward offset pages.
        switch (pageType) {
            case 1: // current
                if (mIsPDF) {
                    virginLocation = ReaderActivity.getReaderEngine().getScreenStart();
                } else {
                    virginLocation = ReaderActivity.getReaderEngine().getCurrentLocation();
                }
                break;
            case 0: // previous
                ReaderActivity.getReaderEngine().goToLocation(location);
                for (int index = 0; index < pageOffset; index++) {
                    // In a non-article DRP book the loop only asks the DRP engine whether a
                    // previous page exists.
                    if (Book.getInstance().isDrp() && !ReaderActivity.getDrpReaderEngine().isInArticleMode()) {
                        goodToGo = ReaderActivity.getDrpReaderEngine().hasPreviousPage();
                        if (!goodToGo) {
                            clearCacheedBitmap(bitWrapper);
                        }
                    } else if (!ReaderActivity.getReaderEngine().getPreviousPage()) {
                        // we reached the beginning
                        goodToGo = false;
                        clearCacheedBitmap(bitWrapper);
                    }
                }
                break;
            case 2: // next
                ReaderActivity.getReaderEngine().goToLocation(location);
                for (int index = 0; index < pageOffset; index++) {
                    if (Book.getInstance().isDrp() && !ReaderActivity.getDrpReaderEngine().isInArticleMode()) {
                        goodToGo = ReaderActivity.getDrpReaderEngine().hasNexPage();
                        if (!goodToGo) {
                            clearCacheedBitmap(bitWrapper);
                        }
                    } else if (!ReaderActivity.getReaderEngine().getNextPage()) {
                        // we reached the end
                        goodToGo = false;
                        clearCacheedBitmap(bitWrapper);
                    }
                }
                break;
        }

        // Rendering happens under the wrapper's lock, like in createRefreshedBitwrapper.
        if (goodToGo) {
            synchronized (bitWrapper) {
                composite = bitWrapper.getBitmap();

                PointF desiredNaturalSize = new PointF(); // spare struct for get & set scale
                float scale;
                int desiredWidth;
                int desiredHeight;

                if (mIsPDF) {
                    scale = getPDFSize(desiredNaturalSize);

                    desiredWidth = (int)desiredNaturalSize.x;
                    desiredHeight = (int)desiredNaturalSize.y;
                    
                    // For PDF the engine gets the fitted scale and size before rendering.
                    ReaderActivity.getReaderEngine().setScale(scale, desiredWidth, desiredHeight);
                } else {
                    desiredWidth = mNavigationManager.getReaderActivity().getViewportWidth();
                    desiredHeight = mNavigationManager.getReaderActivity().getViewportHeight();
                    desiredNaturalSize.set(desiredWidth, desiredHeight);
                }
                
                // A bitmap of the wrong size, for example after rotation, goes back to the pool
                // and the wrapper is emptied, so a right-sized one is taken below.
                if (composite != null && (composite.getWidth() != desiredWidth || composite.getHeight() != desiredHeight)) {
                    Log.d(TAG, "processPageLoad: Desire render size: " + desiredWidth + "x" + desiredHeight + " is different than Bitmap size: " +
                            composite.getWidth() + "x" + composite.getHeight() + ", cache the Bitmap...");
                    cacheBitmap(composite);
                    composite = null;
                    bitWrapper.setBitmap(composite);
                    bitWrapper.cleanup();
                }
                
                // The location is read after the paging steps, so it is the target page's
                // location.
                if (mIsPDF) {
                    location = ReaderActivity.getReaderEngine().getScreenStart();
                } else {
                    location = ReaderActivity.getReaderEngine().getCurrentLocation();
                }

                if (mCurlManager != null) {
                    if (composite == null) {
                        bitWrapper.setBitmap(getCachedBitmap(desiredWidth, desiredHeight));
                    }
                    else {
                        // clear the existing bitmap with the background color
                        Canvas c = new Canvas(composite);
                        c.drawColor(ReaderCommonUIUtils.getBackgroundColorRGB(mNavigationManager.getReaderActivity().getUserPreferences().getBGColor()));
                    }

                    ReaderActivity.getReaderEngine().renderToBitmap(bitWrapper.getBitmapRef());
                    bitWrapper.setScreenStart();

                    // we have to go through the notes
                    composite = bitWrapper.getBitmap();
                    Canvas myCanvas = new Canvas(composite);
                    ArrayList<Note> tmpArrayList = mNavigationManager.getAllNoteIcons();

                    if (!tmpArrayList.isEmpty()) {

                        Bitmap noteIcon = mNavigationManager.getReaderActivity().getUserPreferences().getNoteIcon(mNavigationManager.getReaderActivity());

                        for (Note tmpNote : tmpArrayList) {
                            int x = mNavigationManager.getReaderActivity().getViewportWidth() - noteIcon.getWidth();
                            int y = tmpNote.getYOffset();

                            // in two-up mode, notes on the left half get their icon on the left edge
                            if (mNavigationManager.getReaderActivity().use2Up()) {
                                if (tmpNote.getXOffset() < mNavigationManager.getReaderActivity().getViewportWidth() / 2) {
                                    x = 0;
                                }
                            }

                            Helper.getCompositeBitmap(composite, noteIcon, myCanvas, x, y);
                        }

                        if (noteIcon != null) {
                            noteIcon.recycle();
                        }
                    }

                    // In curl mode the wrapper is marked loaded before posters and title are
                    // drawn, then its buffer is synced from the finished bitmap.
                    bitWrapper.setLoaded(true, location, null);
                    addVideoPosterImages(bitWrapper, myCanvas);
                    addTitleBitmap(bitWrapper, myCanvas);
                    bitWrapper.syncBitmapToBuffer();
                } else {
                    // Without a curl manager no posters or title are drawn, and a rendering error
                    // is only logged, leaving the wrapper as it was.
                    try {
                        if (composite == null) {
                            bitWrapper.setBitmap(getCachedBitmap(desiredWidth, desiredHeight));
                        }

                        // A non-article DRP book renders through the DRP engine at the desired
                        // size; other books use the regular engine.
                        if (Book.getInstance().isDrp() && !ReaderActivity.getDrpReaderEngine().isInArticleMode()) {
                            mNavigationManager.getReaderActivity();
                            ReaderActivity.getDrpReaderEngine().renderToBitmap(bitWrapper, desiredWidth, desiredHeight);
                        } else {
                            mNavigationManager.getReaderActivity();
                            ReaderActivity.getReaderEngine().renderToBitmap(bitWrapper.getBitmapRef());
                        }
                        
                        // we have to go through the notes
                        ArrayList<Note> tmpArrayList = mNavigationManager.getAllNoteIcons();
                        composite = bitWrapper.getBitmap();
                        Canvas myCanvas = new Canvas(composite);
                        if (!tmpArrayList.isEmpty()) {
                            Bitmap noteIcon = mNavigationManager.getReaderActivity().getUserPreferences().getNoteIcon(mNavigationManager.getReaderActivity());

                            for (Note tmpNote : tmpArrayList) {
                                // Here the icon's x comes from the bitmap width rather than the
                                // viewport width.
                                int x = composite.getWidth() - noteIcon.getWidth();
                                int y = tmpNote.getYOffset();

                                // in two-up mode, notes on the left half get
                                // their icon on the left edge
                                if (mNavigationManager.getReaderActivity().use2Up()) {
                                    if (tmpNote.getXOffset() < mNavigationManager.getReaderActivity().getViewportWidth() / 2) {
                                        x = 0;
                                    }
                                }

                                Helper.getCompositeBitmap(composite, noteIcon, myCanvas, x, y);
                            }

                            if (noteIcon != null) {
                                noteIcon.recycle();
                            }
                        }

                        // This path also passes the natural size used for rendering.
                        bitWrapper.setLoaded(true, location, desiredNaturalSize);
                    } catch (Exception e) {
                        if (DBG) Log.d(TAG, "processPageLoad", e);
                        else Log.d(TAG, "processPageLoad: " + e.getMessage());
                    }
                }
            }
        } else {
            // Failing to step forward or back tells the navigation manager it reached the end or
            // the start of the book.
            if (bitWrapper.getPageType() == 2) {
                mNavigationManager.setMaxReached();
            }
            if (bitWrapper.getPageType() == 0) {
                mNavigationManager.setMinReached();
            }
            // The bitmap goes back to the pool and the wrapper is marked not loaded with no
            // location.
            cacheBitmap(bitWrapper.getBitmap());
            bitWrapper.setBitmap(null);
            bitWrapper.setLoaded(false, null, null);
        }
    }
    
    /**
     * Returns the wrapper's bitmap to the pool and marks the wrapper not loaded; processPageLoad
     * calls it when a paging step fails.
     */
    public void clearCacheedBitmap(BitWrapper bitWrapper) {
        cacheBitmap(bitWrapper.getBitmap());
        bitWrapper.setBitmap(null);
        bitWrapper.setLoaded(false, null, null);
    }
    
    /**
     * Takes a pooled bitmap of exactly w by h, or creates one when none matches; a zero width or
     * height returns null.
     */
    public Bitmap getCachedBitmap(int w, int h) {
        Bitmap cached = null;
        
        if (w == 0 || h == 0) {
            Log.e(TAG, "getCachedBitmap got wrong size, width:" + w + ", height:" + h);
            return null;
        }
        
        synchronized (mBitmapCache) {
            for (Bitmap bitmap : mBitmapCache) {
                // Only an exact size match is reused; a larger bitmap isn't cropped.
                if (bitmap.getWidth() ==  w && bitmap.getHeight() == h) {
                    cached = bitmap;
                    // The loop stops right after the removal, so the changed list isn't walked
                    // further.
                    mBitmapCache.remove(bitmap);
                    break;
                }
            }
        }
        
        if (cached == null) {
            // New bitmaps use RGB_565 for non-PDF books and ARGB_8888 for PDF.
            Bitmap.Config config = !Book.getInstance().isPDF() ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            cached = Bitmap.createBitmap(w, h, config);
        }
        
        return cached;
    }
    
    /**
     * Null and recycled bitmaps are ignored; others wait here for a later getCachedBitmap of the
     * same size, or are recycled by reset.
     */
    public void cacheBitmap(Bitmap bitmap) {
        synchronized (mBitmapCache) {
            if (bitmap != null && !bitmap.isRecycled()) {
                mBitmapCache.add(bitmap);
            }
        }
    }
}
