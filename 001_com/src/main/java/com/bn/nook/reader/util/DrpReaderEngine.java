/*
 * Runs as a single shared engine for a book made of page images. resetReaderEngine opens the book
 * named by the activity's intent URI and starts a parsing task. That task's handler fills the page
 * list and article list and builds the image provider. getPage turns provider image data into
 * bitmaps scaled to the caller's bitmap width, waiting on mLock until the provider exists. Page
 * moves change the current index and prefetch neighbouring images for a one-page or two-page
 * layout. The engine also drives the article preview, visual table of contents, hot spots, mode
 * button and system toolbar, and keeps each book URI's last page index across resets.
 */
package com.bn.nook.reader.util;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.epub.Meta;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.adapters.ArticlesAdapter;
import com.bn.nook.reader.adapters.ArticlesPagerAdapter;
import com.bn.nook.reader.adapters.ContentImageProvider;
import com.bn.nook.reader.adapters.SpreadAdapter;
import com.bn.nook.reader.addons.scrub.AddOnScrubber;
import com.bn.nook.reader.content.Constants;
import com.bn.nook.reader.content.ContentReader;
import com.bn.nook.reader.controller.HotSpotsController;
import com.bn.nook.reader.controller.ModeButtonController;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.bn.nook.reader.model.Article;
import com.bn.nook.reader.model.DrpPage;
import com.bn.nook.reader.model.ImageData;
import com.bn.nook.reader.model.Metadata;
import com.bn.nook.reader.tasks.BaseTask;
import com.bn.nook.reader.tasks.CurlImgFetcher;
import com.bn.nook.reader.tasks.ParsingTask;
import com.bn.nook.reader.tasks.TaskManager;
import com.bn.nook.drpcommon.views.ArticleView;
import com.bn.nook.reader.ui.HotSpotFrame;
import com.bn.nook.reader.ui.SelectArticleView;
import com.bn.nook.reader.ui.SystemToolbar;
import com.bn.nook.reader.ui.VisualToC;
import com.bn.nook.util.ConnectivityWatcher;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every member lives on one instance shared by the whole process, so a book's pages, index and the
 * static image provider outlive one activity and are reused when the same URI is opened again.
 */
public class DrpReaderEngine {
    public static final String TAG = "DrpReaderEngine";

    /**
     * Set by getPage just before it waits on mLock, so the parse handler calls notify only when a
     * reader is waiting.
     */
    private boolean mIsLock = false;

    /**
     * Filled from message 936 of the parsing task; empty but non-null from the first init until
     * then, unless init keeps the previous list for the same book.
     */
    protected ArrayList<DrpPage> mPages;

    /**
     * Stays left-to-right unless the content reader opens the book successfully and reports
     * another direction.
     */
    protected Meta.ReadingDirection mReadingDirection = Meta.ReadingDirection.leftToRight;

    private Metadata mBNMetadata;

    private TaskManager mTaskManager;

    /**
     * Left and right page image data delivered by the prefetch tasks started in loadOnFly.
     */
    private ImageData mPageLeft;

    private ImageData mPageRight;

    /**
     * Index of the page the reader shows; page moves keep it within 0 to page count minus 1, but
     * setCurrentPage stores any value.
     */
    private int mCurrentIndex;

    private int mCurrentLeftIndex;

    private int mCurrentRightIndex;

    /**
     * 1 for a single page, 2 for two pages side by side; only apply and restoreMode change it, and
     * updateBitmaps picks its index rules from it.
     */
    private int mViewMode = 1;

    /**
     * Scale factor and size of the last bitmap built by getPage; they stay 0 until a page with
     * pixels is rendered.
     */
    private float mRatio;

    private int mTargetWidth;

    private int mTargetHeight;

    /**
     * Data URI of the open book, used as the key into mBooksCurrentIndex.
     */
    private String mPath;

    private boolean mShowCurlView = false;

    private SystemToolbar mSystemToolbar = null;

    private boolean mIsInit = false;

    private SelectArticleView mSelectArticleView;

    protected ArrayList<Article> mArticleList;

    private VisualToC mVisualToC;

    private ConnectivityWatcher mConnectivityClient;

    private ViewPager mArticlesPager;

    private FrameLayout mArticleFrame;

    private Animation mPreviewInAnimation;

    private Animation mPreviewOutAnimation;

    private boolean mIsPreviewOutAnimationStarted;

    private ModeButtonController mModeController;

    private HotSpotsController mHotSpotsController;

    private Handler mUIHandler;

    /**
     * True while an article is shown full-size; showArticle sets it, hideTextPreview and a page
     * without articles clear it.
     */
    private boolean mIsInArticleMode = false;

    private ReaderActivity mActivity;

    /**
     * Maps each book URI to the page index it was last left on, so switching books and coming back
     * restores the position.
     */
    protected HashMap<String, Integer> mBooksCurrentIndex = new HashMap<String, Integer>();

    /**
     * Lazily created by getInstance and never replaced afterwards.
     */
    private static DrpReaderEngine mEngine;

    /**
     * Static and shared; cleared and set to null when another book is opened, and rebuilt by the
     * parse handler, which also wakes getPage.
     */
    private static ContentImageProvider mImageProvider;

    // for multi-thread handling
    private Object mLock = new Object();

    /**
     * Private so that getInstance is the only way to get the engine.
     */
    private DrpReaderEngine() {
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static DrpReaderEngine getInstance() {
        if (mEngine == null)
            mEngine = new DrpReaderEngine();

        return mEngine;
    }

    /**
     * Must run before the other methods, because it sets the activity, views and controllers they
     * use. There are three cases. On the first call mPath is null, the index is kept and a new
     * page list is made. When the URI changes, the old image cache is cleared, the old book's
     * index is saved and the new book's saved index, or 0, is restored. When the URI is the same,
     * the index is saved and the existing page list is kept.
     */
    public void resetReaderEngine(ReaderActivity activity) {
        mActivity = activity;
        boolean firstInit = true;

        String currentUri = mActivity.getIntent().getDataString();

        // check if the book is changed
        if (mPath != null && !currentUri.equals(mPath)) {
            // The provider holds the old book's images, so its cache is cleared and dropped;
            // getPage then waits until the new parse builds a new provider.
            if (mImageProvider != null) {
                mImageProvider.clearImageCache();
            }
            mImageProvider = null;

            // save the previous book's current index
            mBooksCurrentIndex.put(mPath, mCurrentIndex);
            // Example: leave book A at index 7, open B, then reopen A; the map gives 7 back for A,
            // while B starts at 0 if it was never opened.
            if (mBooksCurrentIndex.containsKey(currentUri)) {
                mCurrentIndex = mBooksCurrentIndex.get(currentUri);
            } else {
                mCurrentIndex = 0;
            }
        } else if (mPath != null) {
        	// Same book again: needsHandling false keeps mPages, so the page list survives until
        	// the new parse replaces it.
        	firstInit = false;
        	mBooksCurrentIndex.put(mPath, mCurrentIndex);
        } 

        // Order matters: init sets mUIHandler and the mode controller, and the later steps pass or
        // use them. The parse handler's message 932 uses the articles pager and the select view
        // set up after init returns.
        init(firstInit);
        initAnimations();
        initArticlesPager();
        initSelectArticleView();
        initModeBtn();
    }

    /**
     * Opens the book, then parses it on the task manager; results arrive later on a Handler.
     * needsHandling true replaces the page list with an empty one. The hot spot controller,
     * connectivity watcher and system toolbar are built only once, while the mode controller and
     * task manager are rebuilt on every call.
     */
    private void init(boolean needsHandling) {
        EpdUtils.isApplianceMode();
        mUIHandler = mActivity.getUIHandler();

        mPath = mActivity.getIntent().getDataString();
        // Init the hot spot engine
        if (NookApplication.hasFeature(54)
                && mHotSpotsController == null) {
            mHotSpotsController = new HotSpotsController(mActivity);
        }

        mModeController = new ModeButtonController(mActivity);
        mModeController.setHandler(mUIHandler);

        if (mConnectivityClient == null) {
            mConnectivityClient = new ConnectivityWatcher(mActivity);
        }

        if (mSystemToolbar == null) {
            mSystemToolbar = new SystemToolbar(mActivity, mUIHandler);
        }

        mVisualToC = (VisualToC) mActivity.findViewById(R.id.visual_toc);
        mArticleFrame = (FrameLayout) mActivity.findViewById(R.id.article_frame);

        // Tasks from the previous book are cancelled before their manager is replaced, so their
        // results cannot reach the new book's handlers.
        if (mTaskManager != null)
            mTaskManager.cancelTasks();
        mTaskManager = new TaskManager(mActivity.getApplication());

        if (needsHandling)
            mPages = new ArrayList<DrpPage>();

        mBNMetadata = new Metadata();

        String uri = mActivity.getIntent().getDataString();

        if (uri != null && uri.startsWith("file:///")) {
            uri = uri.replace("file:///", "/");
        }
        Log.d(TAG, "path = " + uri);
        // An IOException or a result other than SUCCESS only leaves the reading direction as it
        // was; parsing still starts with that direction.
        try {
            ContentReader.OpenResult result = ContentReader.getInstance().open(uri,
                    getMIMEType(uri), mActivity);
            if (result == ContentReader.OpenResult.SUCCESS) {
                // get the reading direction info
                mReadingDirection = ContentReader.getInstance().getReadingDirection();
                // save the reading direction to book
                Book.getInstance().setReadingDirection(mReadingDirection);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Parse the content
        BaseTask task = new ParsingTask(uri, mActivity, mReadingDirection);

        // use UI thread
        task.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.d(TAG, "msg = " + msg + " obj = " + msg.obj + " what = " + msg.what);
                switch (msg.what) {
                    // Message 936 carries the parsed page list. The whole update runs under mLock
                    // so that getPage sees the page list and provider together, and notify is only
                    // legal while mLock is held.
                    case 936:
                        synchronized (mLock) {
                            mPages = (ArrayList<DrpPage>) msg.obj;
                            Book.getInstance().setTotalPageCount(mPages.size());
                            // A right-to-left book opened for the first time starts at its last
                            // index; a saved index from mBooksCurrentIndex wins over this.
                            if (mReadingDirection == Meta.ReadingDirection.rightToLeft
                                    && !mBooksCurrentIndex.containsKey(mPath)) {
                                mCurrentIndex = mPages.size() - 1;
                            }

                            // The current index must be a valid page here; if that page has no
                            // articles, the reader leaves article mode and the mode button is set
                            // to plain page mode.
                            if (mPages.get(mCurrentIndex).getArticles().size() == 0) {
                                mIsInArticleMode = false;
                                mModeController.setTextMode(false, false);
                            }
                            mImageProvider = new ContentImageProvider(mPages);
                            // Wakes one getPage caller blocked in wait; mIsLock tells whether
                            // anyone asked to be woken.
                            if (mIsLock) {
                                mLock.notify();
                                Log.d(TAG, "lock notify");
                                mIsLock = false;
                            }
                        }
                        break;
                    // Message 932 carries the article list; it replaces the pager's adapter, with
                    // right-to-left order and orientation taken at this moment, and fills the
                    // article picker.
                    case 932:
                        Log.d(TAG, " [DRP]        [Commands.SET_ARTICLES_CMD] ");
                        mArticleList = (ArrayList<Article>) msg.obj;
                        mArticlesPager
                                .setAdapter(new ArticlesPagerAdapter(
                                        (ArticlesAdapter) createArticlesAdapter(mPath, mArticleList,
                                                mReadingDirection == Meta.ReadingDirection.rightToLeft,
                                                mActivity.getOrientation())));
                        mSelectArticleView.setArticles(mArticleList);
                        break;
                }
            }
        });

        // The new manager is cancelled and started before the parse task is queued; mIsInit turns
        // true as soon as the task is queued, not when parsing ends.
        mTaskManager.cancelTasks();
        mTaskManager.startTasks();
        addAppTask(task);
        mIsInit = true;
    }

    public boolean isInit() {
        return mIsInit;
    }

    public String getMIMEType(String path) {
        return ReaderUtils.getMimeType(path);
    }

    public void addAppTask(BaseTask task) {
        mTaskManager.addTask(task);
    }

    /**
     * Index of the shown page, not clamped or converted for two-page layouts.
     */
    public int getCurrentPageIndex() {
        return mCurrentIndex;
    }

    /**
     * Assumes mPages is non-null; getPageCount is the null-tolerant variant.
     */
    public int getNumPages() {
        return mPages.size();
    }

    public List<DrpPage> getPages() {
        return mPages;
    }

    /**
     * Takes any index without a range check, then refreshes prefetching and the activity's
     * indicators.
     */
    public void setCurrentPage(int idx) {
        mCurrentIndex = idx;
        Log.d(TAG, "setCurrentPage mCurrentIndex = " + mCurrentIndex);
        updateBitmaps();
        mActivity.checkForIndicators();
    }

    /**
     * Stops at the last page: with 10 pages an index of 9 stays 9, but the bitmaps and indicators
     * are still refreshed.
     */
    public void goToNextPage() {
        if (mCurrentIndex < getNumPages() - 1) {
            mCurrentIndex++;
        }
        Log.d(TAG, "goToNextPage mCurrentIndex = " + mCurrentIndex);
        updateBitmaps();
        mActivity.checkForIndicators();
    }

    /**
     * Stops at index 0 and still refreshes bitmaps and indicators.
     */
    public void goToPreviousPage() {
        if (mCurrentIndex > 0) {
            mCurrentIndex--;
        }
        Log.d(TAG, "goTOPreviousPage mCurrentIndex = " + mCurrentIndex);
        updateBitmaps();
        mActivity.checkForIndicators();
    }

    /**
     * Blocks the calling thread until the parse handler creates the image provider. With a bitmap
     * given, the image is scaled to that bitmap's width keeping its aspect ratio. For example, a
     * 600x800 image and a 300-wide bitmap give ratio 0.5 and a 300x400 result. The given bitmap is
     * recycled in that case, so the caller must use only the returned bitmap. Without pixel data
     * the given bitmap comes back untouched.
     */
    public Bitmap getPage(int idx, int width, int height, Bitmap bitmap) {
        Log.d(TAG, "getPage");
        if (mImageProvider == null) {
            synchronized (mLock) {
                try {
                    // A loop, not a single wait, so a wakeup that arrives before the provider
                    // exists makes it wait again.
                    while (mImageProvider == null) {
                        mIsLock = true;
                        Log.d(TAG, "lock wait");
                        mLock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.d(TAG, "lock failed");
                    // Restores the interrupt flag cleared by InterruptedException, then gives back
                    // the caller's bitmap unchanged.
                    Thread.currentThread().interrupt();
                    return bitmap;
                }
            }
        }

        // The true flag is passed on to the provider; the buffer behind imgData must be present
        // for a bitmap to be built.
        final ImageData imgData = mImageProvider.getImageData(idx, true);
        byte[] pixels = null;
        if (imgData != null && imgData.mByteBuffer != null)
            pixels = imgData.mByteBuffer.array();

        if (imgData != null)
            Log.d(TAG, "bitmap = " + bitmap + " index = " + idx + " buffer =  "
                    + imgData.mByteBuffer);

        int targetWidth = width;
        int targetHeight = height;
        Log.d(TAG, " thread = " + Process.myTid());
        // Without a caller bitmap the result keeps the image's own size, and width and height go
        // unused.
        if (pixels != null) {
            targetWidth = imgData.mWidth;
            targetHeight = imgData.mHeight;
            if (bitmap != null) {
                // scale the image to the width of the given bitmap
                mRatio = (float) bitmap.getWidth() / imgData.mWidth;
                targetWidth = bitmap.getWidth();
                targetHeight = (int) (imgData.mHeight * mRatio);
                bitmap.recycle();
            }

            mTargetWidth = targetWidth;
            mTargetHeight = targetHeight;
            // RGB_565 takes two bytes per pixel, so the buffer must hold at least mWidth times
            // mHeight times 2 bytes or copyPixelsFromBuffer throws.
            Bitmap output = Bitmap.createBitmap(imgData.mWidth, imgData.mHeight,
                    Bitmap.Config.RGB_565);
            output.copyPixelsFromBuffer(imgData.mByteBuffer);
            Bitmap target = Bitmap.createScaledBitmap(output, targetWidth, targetHeight, false);
            output.recycle();
            // Dropping the buffer lets its pixel memory go once the bitmap is built; the next call
            // for this index needs the provider to supply it again.
            imgData.mByteBuffer = null;
            System.gc();
            return target;
        }
        return bitmap;
    }

    /**
     * True while another page follows: with 10 pages, index 8 gives true and index 9 gives false.
     * mPages must be non-null.
     */
    public boolean hasNexPage() {
        if (mCurrentIndex + 1 <= mPages.size() - 1)
            return true;

        return false;
    }

    /** The book's pages (0 before the book is parsed). */
    public int getPageCount() {
        return mPages != null ? mPages.size() : 0;
    }

    public boolean hasPages() {
        return mPages != null && !mPages.isEmpty();
    }

    /**
     * True for any index of 1 or more; it does not check the upper end.
     */
    public boolean hasPreviousPage() {
        if (mCurrentIndex - 1 >= 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Index plus one is passed on unchecked; the provider decides what an out-of-range index
     * returns.
     */
    public Bitmap getNextPage(int width, int height, Bitmap bitmap) {
        Log.d(TAG, "getNextPage");
        return getPage(mCurrentIndex + 1, width, height, bitmap);
    }

    public Bitmap getPreviousPage(int width, int height, Bitmap bitmap) {
        Log.d(TAG, "getPreviousPage");
        return getPage(mCurrentIndex - 1, width, height, bitmap);
    }

    public Bitmap getCurrentPage(int width, int height, Bitmap bitmap){
    	return getPage(mCurrentIndex, width, height, bitmap);
    }
    
    /*
     * render the content to the bitmap
     */
    public void renderToBitmap(BitWrapper wrapper, int width, int height) {
        // Page type 0 means previous, 1 current and 2 next page; any other type leaves the wrapper
        // as it is. Any exception, including one from the provider, is logged and the wrapper
        // keeps its old bitmap.
        try {
            switch (wrapper.getPageType()) {
                case 0: {
                    Bitmap bitmap = getPreviousPage(width, height, wrapper.getBitmap());
                    wrapper.setBitmap(bitmap);
                    break;
                }
                case 2: {
                    Bitmap bitmap = getNextPage(width, height, wrapper.getBitmap());
                    wrapper.setBitmap(bitmap);
                    break;
                }
                case 1: {
                    Bitmap bitmap = getCurrentPage(width, height, wrapper.getBitmap());
                    wrapper.setBitmap(bitmap);
                    break;
                }
            }

        } catch (Exception e) {
        	e.printStackTrace();
            Log.e(TAG, "getPage failed");
        }
    }

    /**
     * Starts an image fetch for one index in the background; the result lands in mPageRight when
     * fetchRight is set, else in mPageLeft. A negative index does nothing, but the log line before
     * that check already needs mImageProvider to be non-null.
     */
    private void loadOnFly(final int idx, final boolean fetchRight, final boolean hiRes) {
        Log.d(TAG, "loadOnFly mImageProvider.getBitmapCount() = "
                + mImageProvider.getBitmapCount() + " idx = " + idx);
        if (idx < 0)
            return;

        // run on UI thread
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "loadOnFly run");
                BaseTask task = new CurlImgFetcher(idx, hiRes, mImageProvider);
                task.setHandler(new Handler() {
                    public void handleMessage(Message msg) {
                        if (fetchRight)
                            mPageRight = (ImageData)msg.obj;
                        else
                            mPageLeft = (ImageData)msg.obj;
                    }
                });
                addAppTask(task);
            }
        });
    }

    /**
     * In single-page mode the left page is the one before idx. In two-page mode modIndex is made
     * non-negative, because Java's % keeps the sign: -1 % 2 is -1, plus 2 gives 1. Examples: idx 4
     * gives left 3, idx 5 gives left 5, idx -1 gives left -1.
     */
    private int getLeftIndex(int idx) {
        if (mViewMode == 1) {
            return idx - 1;
        }
        int modIndex = idx % 2;
        if (idx < 0) {
            modIndex += 2;
        }
        // For a book that is not left-to-right with an odd image count, spreads pair even with odd
        // instead: idx 4 and idx 5 both give left 4.
        if (Constants.Modes.MANGA_PAGE_FEATURE) {
	        if ((getReadingDirection() != Meta.ReadingDirection.leftToRight)
	                && mImageProvider.getBitmapCount() % 2 == 1) {
	            return idx - modIndex;
	        }
        }
        return idx + modIndex - 1;
    }

    /**
     * Mirror of getLeftIndex: single-page gives idx. Two-page gives idx 4 to right 4, idx 5 to
     * right 6 and idx -1 to right 0. The odd-count right-to-left case gives idx 4 and idx 5 both
     * right 5, one past the left index.
     */
    private int getRightIndex(int idx) {
        if (mViewMode == 1) {
            return idx;
        }
        int modIndex = idx % 2;
        if (idx < 0) {
            modIndex += 2;
        }
        if (Constants.Modes.MANGA_PAGE_FEATURE) {
	        if ((getReadingDirection() != Meta.ReadingDirection.leftToRight)
	                && mImageProvider.getBitmapCount() % 2 == 1) {
	            return idx - modIndex + 1;
	        }
        }
        return idx + modIndex;
    }

    /**
     * Does nothing until the parse has built a provider with pages. Page moves before that only
     * change the index.
     */
    private void updateBitmaps() {
        if (mImageProvider != null && mImageProvider.hasPages()) {
            // Single-page mode sets right to current plus 1 and left to current. It reads both
            // through the provider at once and fetches right plus 1 in the background while that
            // is still below the image count.
            if (mViewMode == 1) {
                mCurrentRightIndex = mCurrentIndex + 1;
                mCurrentLeftIndex = mCurrentRightIndex - 1;

                mImageProvider.getImageData(mCurrentRightIndex, true);

                if (mCurrentRightIndex + 1 < mImageProvider.getBitmapCount())
                    loadOnFly(mCurrentRightIndex + 1, true, false);

                if (mCurrentLeftIndex >= 0)
                    mImageProvider.getImageData(mCurrentLeftIndex, true);

            } else {
                // Two-page mode: a right index equal to the image count is one past the last page
                // and shows a blank image. A negative left index also shows a blank. Each side
                // then prefetches its next neighbour outward, and loadOnFly ignores negative
                // indexes.
                mCurrentRightIndex = getRightIndex(mCurrentIndex);
                mCurrentLeftIndex = getLeftIndex(mCurrentIndex);

                ImageData data = null;
                if (mCurrentRightIndex == mImageProvider.getBitmapCount())
                    data = mImageProvider.getBlankImageData();
                else
                    data = mImageProvider.getImageData(mCurrentRightIndex, true);

                if (data != null)
                    loadOnFly(mCurrentRightIndex + 1, true, false);

                data = null;
                if (mCurrentLeftIndex < 0) {
                    data = mImageProvider.getBlankImageData();
                    loadOnFly(mCurrentLeftIndex - 2, false, false);
                } else
                    data = mImageProvider.getImageData(mCurrentLeftIndex, true);

                if (data != null)
                    loadOnFly(mCurrentLeftIndex - 1, false, false);
            }
            Log.d(TAG, "updateBitmap mCurrentIndex = " + mCurrentIndex + " mCurrentLeftIndex = "
                    + mCurrentLeftIndex + " mCurrentRightIndex = " + mCurrentRightIndex);
        }
    }

    public Meta.ReadingDirection getReadingDirection() {
        return mReadingDirection;
    }

    /**
     * Returns false only when the spread feature is on, the metadata value at index 5 is
     * "landscape" and the current view mode is single-page; every other case, including missing
     * metadata, returns true.
     */
    public boolean checkSpreadEnabled() {
        if (Constants.Modes.SPREAD_PROPERTY_FEATURE
                && mBNMetadata != null
                && mBNMetadata.mBNMeta != null
                && mBNMetadata.mBNMeta[5] != null
                && mBNMetadata.mBNMeta[5]
                        .equals("landscape")
                && checkViewMode() == 1) {
            return false;
        }

        return true;
    }

    /**
     * Returns 1 for single-page and 2 for two-page. With the spread feature, meta[6] decides:
     * "none" gives 1, "both" and "portrait" give 2; "landscape" gives 1 in portrait and 2
     * otherwise. Any other value gives 1 in portrait and 2 otherwise.
     */
    public int checkViewMode() {
        if (Constants.Modes.SPREAD_PROPERTY_FEATURE) {
	        if (mBNMetadata != null && mBNMetadata.mBNMeta != null && mBNMetadata.mBNMeta[6] != null) {
	            if (!mBNMetadata.mBNMeta[6].equals("auto")) {
	                // if the view mode is "none", just return the single page
	                if (mBNMetadata.mBNMeta[6]
	                        .equals("none")) {
	                    return 1;
	                } else if (mBNMetadata.mBNMeta[6]
	                        .equals("both")) {
	                    return 2;
	                } else {
	                    if (mActivity.isPortrait()) {
	                        if (mBNMetadata.mBNMeta[6]
	                                .equals("portrait")) {
	                            return 2;
	                        } else {
	                            if (mBNMetadata.mBNMeta[6]
	                                    .equals("landscape")) {
	                                return 1;
	                            }
	                            return 1;
	                        }
	                    }
	                    if (mBNMetadata.mBNMeta[6]
	                            .equals("landscape")) {
	                        return 2;
	                    }
	                    return 2;
	                }
	            }
	        }
        }
        // Reached with the spread feature off, with no metadata value, or with "auto": the layout
        // then follows orientation alone.
        if (!mActivity.isPortrait()) {
            return 2;
        }
        return 1;
    }

    /**
     * Calls the hot spot controller directly, which exists only when feature 54 is present, so the
     * caller must check that first.
     */
    public void initHotSpot(Handler handler, HotSpotFrame hotSpotFrame, ViewGroup curlPageView) {
        mHotSpotsController.init(handler, hotSpotFrame, curlPageView);
        setupHotSpotFrameSize(hotSpotFrame);
    }


    public void disableHotSpotMode() {
        if (NookApplication.hasFeature(54))
            mHotSpotsController.disableHotSpotMode();
    }

    // showHotSpotMarks will show hotspot marks only when visual toc and system toolbar are closed.
    public void showHotSpotMarks(boolean hideSysTool) {
        // Either overlay being open suppresses the marks entirely; nothing is queued to show them
        // later.
        if (!getVisualToC().isOpen() && !getSystemToolbar().isOpen()) {
            if (NookApplication.hasFeature(54))
                mHotSpotsController.showHotSpotMarks(hideSysTool);
        }
    }

    public void showHotSpotMarks() {
        showHotSpotMarks(true);
    }

    public void enableHotSpotMode() {
        if (NookApplication.hasFeature(54))
            mHotSpotsController.enableHotSpotMode();
    }

    public void hideHotSpotMarks() {
        if (NookApplication.hasFeature(54))
            mHotSpotsController.hideHotSpotMarks();
    }

    public void removeAllHotSpot() {
        if (NookApplication.hasFeature(54))
            mHotSpotsController.removeAll();
    }

    /**
     * The frame's layout params must be MarginLayoutParams or the cast throws; the frame is sized
     * to the full screen width and the reader content height.
     */
    public void setupHotSpotFrameSize(HotSpotFrame hotSpotFrame) {
        ViewGroup.MarginLayoutParams hotSpotLayoutParams =
                (ViewGroup.MarginLayoutParams) hotSpotFrame.getLayoutParams();

        hotSpotLayoutParams.width = ReaderCommonUIUtils.getRealScreenWidth();
        hotSpotLayoutParams.height = ReaderCommonUIUtils.getReaderContentHeight();
        if (Constants.DBG) {
            Log.d(TAG, "setupHotSpotFrameSize: " + hotSpotLayoutParams.width + "x"
                    + hotSpotLayoutParams.height);
        }
        hotSpotFrame.setLayoutParams(hotSpotLayoutParams);
    }

    /**
     * Shows article number index in the pager without scroll animation. The select view, mode
     * button and toolbar are hidden first. The hot spot and display steps run only when the
     * article frame is not already visible, so a second call just moves the pager.
     */
    public void showArticle(int index) {
        mSelectArticleView.setVisibility(View.GONE);
        mModeController.setModeBtnPressed(false);
        mModeController.hideAlwaysModeBtn();
        mSystemToolbar.hide();
        mArticlesPager.setCurrentItem(index, false);
        if (mArticleFrame.getVisibility() != View.VISIBLE) {
            disableHotSpotMode();
            if (EpdUtils.isApplianceMode())
                showEpdArticle();
            else
                showLcdArticle();

            mIsInArticleMode = true;
            // In appliance mode the scrubber range is set to the page count; hideTextPreview sets
            // it back to the page count minus 1.
            if (EpdUtils.isApplianceMode())
                ((AddOnScrubber) mActivity.getScrubber()).setScrubberMax(ReaderActivity
                        .getReaderEngine().getNumPages());
        }
    }

    private void showLcdArticle() {
        mArticleFrame.setVisibility(View.VISIBLE);
        mArticleFrame.startAnimation(mPreviewInAnimation);

        // The tip flag is cleared before the delayed runnable, so the tip path runs once per
        // setting value.
        if (Settings.getInstance().isShowArticleTip()) {
            // the article tip is handled only once
            Settings.getInstance().setShowArticleTip(false);
            mArticlesPager.postDelayed(new Runnable() {
                public void run() {
                    ArticleView articleView = (ArticleView) mArticlesPager.findViewWithTag(
                            mArticlesPager.getCurrentItem());
                }
            }, 300);
        }
    }

    /**
     * Sends message 9 with arg1 1 and the link of the first article on the current page; the page
     * must have at least one article or get(0) throws.
     */
    private void showEpdArticle() {
        Log.d(TAG, "showEpdArticle");
        mActivity.getBookHandler()
                .obtainMessage(9, 1,
                        0, mPages.get(mCurrentIndex).getArticles().get(0).getLink())
                .sendToTarget();
    }

    public boolean isVisualTocOpen() {
        return mVisualToC.isOpen();
    }

    public void returnFromVisualToC() {
        returnFromVisualToC(true);
    }

    /**
     * Only the spread view is closed; passing false leaves the system toolbar as it is.
     */
    public void returnFromVisualToC(boolean hideSystemToolbar) {
        if (hideSystemToolbar)
            mSystemToolbar.hide();
        mVisualToC.closeSpreadView();
    }

    /**
     * The adapter and initialization are built only on the first open, from the pages and
     * orientation at that time; later opens only reopen the spread view for the current
     * orientation.
     */
    private void openVisualToC() {
        mModeController.hideAlwaysModeBtn();
        if (mVisualToC.getAdapter() == null) {
            final List<DrpPage> pageItems = adjustPagesForVisualTOC();
            mVisualToC.setAdapter(new SpreadAdapter(mActivity, pageItems, getReadingDirection(), 
                    checkSpreadEnabled()));
            mVisualToC.initialize(pageItems, mUIHandler, mActivity.getOrientation());
        }
        mVisualToC.openSpreadView(mActivity.getOrientation());
    }

    private List<DrpPage> adjustPagesForVisualTOC() {
        return adjustPagesForVisualTOC(mActivity.getOrientation());
    }

    /*
     * Adjust the pages for Visual TOC, according to reading direction
     */
    private List<DrpPage> adjustPagesForVisualTOC(final int orientation) {
        final List<DrpPage> pageItems = getPages();
        List<DrpPage> result = null;

        List<DrpPage> items = getPages();
        Meta.ReadingDirection direction = ContentReader.getInstance().getReadingDirection();
        int pageNumbers = pageItems.size();

        if (direction == Meta.ReadingDirection.rightToLeft) {
            // add/update pages for Visual TOC in right-to-left reading direction
            if ((pageNumbers % 2) == 0) {
                int mod = (2 + pageNumbers) % (2 * (orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3));
                int needed = (2 * (orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3) - mod) % (2 * (orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3));

                items = new ArrayList<DrpPage>(pageItems.size() + 2 + needed);
                for (int i = 0; i < needed; i++) {
                    items.add(new DrpPage());
                }
                items.add(new DrpPage());
                items.addAll(pageItems);
                items.add(new DrpPage());
            } else {
                // Need to insert an extra blank page into the latter part for odd page numbers of Manga books in right-to-left reading direction
                int numOfPages = pageItems.size() + (Constants.Modes.MANGA_PAGE_FEATURE ? 1 : 0);

                int mod = numOfPages % (2 * (orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3));
                int needed = (2 * (orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3) - mod) % (2 * (orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3));

                items = new ArrayList<DrpPage>(needed + numOfPages);
                for (int i = 0; i < needed; i++) {
                    items.add(new DrpPage());
                }
                items.addAll(pageItems);
                if (Constants.Modes.MANGA_PAGE_FEATURE)
                    items.add(new DrpPage());
            }

            /*
             * Reverse the sequence of the page groups, starting with the last group;
             * each group holds 4 pages in portrait and 6 pages in other orientations.
             */
            result = new ArrayList<DrpPage>(items.size());
            // Takes whole groups from the end backwards, keeping page order inside each group: 12
            // items in portrait give indexes 8 to 11, then 4 to 7, then 0 to 3. Negative indexes
            // of a short first group are skipped.
            int size = (int) Math.ceil((float) items.size()
                    / (2 * (orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3)));

            int startIndex = items.size() - 1 * (2 * (orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3));
            int endIndex = startIndex + (2 * (orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3));

            for (int i = 0; i < size; i++) {
                for (int j = startIndex; j < endIndex; j++) {
                    if (j >= 0) {
                        result.add(items.get(j));
                    }
                }
                endIndex = startIndex;
                startIndex = endIndex - 1 * (2 * (orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3));
            }
        } else {
            // keep the page order for left-to-right reading direction
            if ((pageNumbers % 2) == 0) {
                // The capacity differs by parity but nothing is padded; the result is a plain copy
                // of the page list.
                result = new ArrayList<DrpPage>(pageItems.size() + 2);
            } else {
                result = new ArrayList<DrpPage>(pageItems.size() + 1);
            }

            result.addAll(pageItems);
        }

        return result;
    }

    /**
     * Does nothing if the table of contents is already open; overlays are hidden while the system
     * toolbar is kept.
     */
    public void goToVisualToC() {
        if (mVisualToC.isOpen())
            return;
        hideOverlayViews(false);
        mActivity.hideActionBar();
        openVisualToC();
    }

    public SystemToolbar getSystemToolbar() {
        return mSystemToolbar;
    }

    /**
     * Always true, whatever the state.
     */
    public boolean getShowStatusBar() {
        return true;
    }

    public ConnectivityWatcher getConnectivityClient() {
        return mConnectivityClient;
    }

    public SelectArticleView getSelectArticleView() {
        return mSelectArticleView;
    }

    public VisualToC getVisualToC() {
        return mVisualToC;
    }

    public ModeButtonController getModeController() {
        return mModeController;
    }

    private void initArticlesPager() {
        mArticlesPager = (ViewPager) mActivity.findViewById(R.id.articles_pager);
        mArticlesPager.setPageMargin(0);
        // Any scroll movement of the articles pager asks the add-on manager to hide its footer
        // through message 7.
        mArticlesPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                hideFooterView();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
            }

        });
    }

    private void initSelectArticleView() {
        // Uses mUIHandler, so it must run after init has set the handler.
        mSelectArticleView = (SelectArticleView) mActivity.findViewById(R.id.select_article_view);
        mSelectArticleView.setHandler(mUIHandler);
    }

    private void initAnimations() {
        mPreviewOutAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fade_out);
        // When the fade-out ends, the article frame is hidden and the flag is cleared;
        // hideTextPreview uses that flag so it does not start a second fade-out while one runs.
        mPreviewOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mArticleFrame.setVisibility(View.GONE);
                mIsPreviewOutAnimationStarted = false;
            }
        });
        mPreviewInAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
    }

    /**
     * In appliance mode a second button for the page view is wired up and shown.
     */
    private void initModeBtn() {
        mModeController.setModeBtn(mActivity.findViewById(R.id.mode_btn));
        if (EpdUtils.isApplianceMode()) {
            mModeController.setPageViewBtn(mActivity.findViewById(R.id.page_mode_btn));
            mModeController.showPageViewButton();
        }
    }

    private void hideFooterView() {
        if (mActivity.getAddOnManager() != null)
            mActivity.getAddOnManager().handleMessage(7);
    }

    public void refreshAddOn() {
        if (mActivity.getAddOnManager() != null)
            mActivity.getAddOnManager().handleMessage(11);
    }

    public void hideAlwaysModeBtn() {
        mModeController.hideAlwaysModeBtn();
    }

    /**
     * The text indicator step runs first because it sets hasArticles, which then decides whether
     * the mode button is shown.
     */
    public void checkForIndicators() {
        checkForTextIndicator();
        if (mModeController.hasArticles()) {
            mModeController.showModeBtn();
        } else {
            mModeController.hideModeBtn();
        }
    }

    private void checkForTextIndicator() {
        checkForTextIndicator(mCurrentIndex);
    }

    /**
     * In landscape the index is moved back one so the left page of the pair is checked; landscape
     * index 5 checks pages 4 and 5. Index 0 gives -1, and then only the right page can set the
     * state.
     */
    protected void checkForTextIndicator(int newCurrentPage) {
        Log.d(TAG, "checkForTextIndicator index = " + newCurrentPage);
        if (mActivity.isLandscape()) {
            newCurrentPage--;
        }

        DrpPage currentPage = null;

        if (mPages != null && newCurrentPage >= 0 && newCurrentPage < mPages.size()) {
            currentPage = mPages.get(newCurrentPage);

            if (currentPage.getArticles() != null && currentPage.getArticles().size() > 0) {
                mModeController.setTextMode(false, currentPage.getArticles().size() > 1);
                mModeController.setHasArticles(true);
            } else {
                mModeController.setTextMode(false, false);
                mModeController.setHasArticles(false);
            }
        }

        if (mActivity.isLandscape() && mPages != null) {
            int index = newCurrentPage + 1;
            if (index >= 0 && index < mPages.size()) {
                DrpPage rightPage = mPages.get(index);

                boolean articleOnLeft = false;
                boolean articleOnRight = false;
                articleOnLeft = (currentPage != null && currentPage.getArticles() != null && currentPage
                        .getArticles().size() != 0);
                articleOnRight = (rightPage.getArticles() != null && rightPage.getArticles().size() > 0);

                // Right only: the multi-article flag follows the right page. Both sides: it is set
                // when the pages differ or the left page has more than one article. Left only: the
                // values from the first step stay.
                if (articleOnRight && !articleOnLeft) {
                    mModeController.setTextMode(false, rightPage.getArticles().size() > 1);
                    mModeController.setHasArticles(true);
                } else if (articleOnRight && articleOnLeft) {
                    mModeController.setHasArticles(true);
                    // There is only one article on left page
                    // and the same article on right page, set to preview mode.
                    // Otherwise, set to article mode.
                    mModeController.setTextMode(false, hasDifferentArticleRef(currentPage, rightPage)
                            || currentPage.getArticles().size() > 1);
                } else if (!articleOnRight && !articleOnLeft) {
                    mModeController.setTextMode(false, false);
                    mModeController.setHasArticles(false);
                }
            }
        }
    }

    // true if an article of the right page differs from an article of the left page
    private boolean hasDifferentArticleRef(DrpPage leftPage, DrpPage rightPage) {
        boolean different = false;

        if (rightPage != null && rightPage.getArticles() != null) {
            int leftCount = leftPage.getArticles().size();
            for (int i = 0; !different && i < leftCount; i++) {
                int articleIndex = leftPage.getArticles().get(i).getIndex();
                int rightCount = rightPage.getArticles().size();
                for (int m = 0; !different && m < rightCount; m++) {
                    different = rightPage.getArticles().get(m).getIndex() != articleIndex;
                }
            }
        }

        return different;
    }

    /**
     * Landscape moves back one page only when the index is above 0, so index 0 treats page 0 as
     * the left page. One article on one side and none on the other opens it directly; otherwise
     * the picker lists the choices.
     */
    public void showTextPreview(int newCurrentPage) {
        if (mActivity.isLandscape() && newCurrentPage > 0)
            newCurrentPage--;

        if (mPages != null && newCurrentPage >= 0 && newCurrentPage < mPages.size()) {
            DrpPage leftPage = mPages.get(newCurrentPage);
            DrpPage rightPage = null;

            if (mPages != null && newCurrentPage + 1 >= 0 && newCurrentPage + 1 < mPages.size()
                    && mActivity.isLandscape()) {
                rightPage = mPages.get(newCurrentPage + 1);
            }

            if (leftPage.getArticles() != null
                    && leftPage.getArticles().size() == 1
                    && (rightPage == null || rightPage.getArticles() == null || rightPage
                            .getArticles().size() == 0)) {
                showArticle(leftPage.getArticles().get(0).getIndex());
            } else if (rightPage != null && rightPage.getArticles() != null
                    && rightPage.getArticles().size() == 1
                    && (leftPage == null || leftPage.getArticles() == null || leftPage.getArticles().size() == 0)) {
                showArticle(rightPage.getArticles().get(0).getIndex());
            } else if (rightPage != null && rightPage.getArticles() != null
                    && rightPage.getArticles().size() != 0) {
                // Left and right articles are merged with duplicates removed by index: left [A]
                // with right [A, B] gives [A, B] and the picker, while left [A] with right [A]
                // gives [A].
                List<DrpPage.ArticleLink> articles = new ArrayList<DrpPage.ArticleLink>();

                if (leftPage != null && leftPage.getArticles() != null) {
                    int leftCount = leftPage.getArticles().size();
                    for (int i = 0; i < leftCount; i++) {
                        articles.add(leftPage.getArticles().get(i));
                    }
                }

                if (rightPage != null && rightPage.getArticles() != null) {
                    int rightCount = rightPage.getArticles().size();
                    for (int i = 0; i < rightCount; i++) {
                        boolean found = false;
                        int mergedCount = articles.size();
                        for (int j = 0; !found && j < mergedCount; j++) {
                            found = articles.get(j).getIndex() == rightPage.getArticles().get(i)
                                    .getIndex();
                        }
                        if (!found)
                            articles.add(rightPage.getArticles().get(i));
                    }
                }

                if (articles.size() > 1) {
                    mSelectArticleView.showArticles(articles);
                    mSelectArticleView.setVisibility(View.VISIBLE);
                    mSelectArticleView.startAnimation(mPreviewInAnimation);
                    mModeController.setModeBtnPressed(true);
                } else {
                    showArticle(leftPage.getArticles().get(0).getIndex());
                }
            } else {
                // No right page with articles and a left page without exactly one article: the
                // left page's list goes to the picker as it is.
                mSelectArticleView.showArticles(leftPage.getArticles());
                mSelectArticleView.setVisibility(View.VISIBLE);
                mSelectArticleView.startAnimation(mPreviewInAnimation);
                mModeController.setModeBtnPressed(true);
            }
        }
        hideFooterView();
    }

    /**
     * Runs only while the article frame is visible and not already fading out, or while in article
     * mode. now true hides the frame at once, and false fades it out and hides it when the
     * animation ends. Afterwards the reader is sent to the first page of the article that was
     * shown.
     */
    public void hideTextPreview(boolean now) {
        mActivity.isLandscape();
        if ((mArticleFrame.getVisibility() == View.VISIBLE && !mIsPreviewOutAnimationStarted)
                || isInArticleMode()) {
            mIsInArticleMode = false;
            mModeController.setTextMode(false, false);

            if (!now) {
                mIsPreviewOutAnimationStarted = true;
                mArticleFrame.startAnimation(mPreviewOutAnimation);
            } else {
                mArticleFrame.setVisibility(View.GONE);
            }

            hideFooterView();
            // Drops any pending message 949 so it cannot fire after the preview is closed.
            mUIHandler.removeMessages(949);

            if (mArticleList != null && mArticleList.size() > 0 && mArticlesPager != null) {
                if (EpdUtils.isApplianceMode()) {
                    // epd device
                    String location = ReaderActivity.getReaderEngine().getCurrentLocation();
                    // Takes the text from just after the first "/" up to and including "xml": a
                    // location "/ch1.xml#p2" gives "ch1.xml". The first article whose ref equals
                    // that text decides the page for message 14.
                    String path = location.substring(location.indexOf("/") + 1,
                            location.indexOf("xml") + 3);
                    for (Article art : mArticleList) {
                        if (art.getRef().equals(path)) {
                            Log.d(TAG, "title = " + art.getTitle() + " path = "
                                    + path + " ref = " + art.getRef() + " pagenum = "
                                    + art.getPages().get(0));
                            mActivity.getBookHandler().obtainMessage(14,
                                    art.getPages().get(0), 0).sendToTarget();
                            break;
                        }
                    }
                } else {
                    // The article under the pager's current item decides the page; message 14 is
                    // sent only when that article lists at least one page.
                    final Article mArticle = mArticleList.get(mArticlesPager.getCurrentItem());
                    if (mArticle.getPages() != null && mArticle.getPages().size() > 0)
                        mActivity
                                .getBookHandler()
                                .obtainMessage(14,
                                        mArticle.getPages().get(0), 0)
                                .sendToTarget();
                }
            }
        }
        if (mShowCurlView)
            mShowCurlView = false;
            
        if (EpdUtils.isApplianceMode())
            ((AddOnScrubber) mActivity.getScrubber()).setScrubberMax(getNumPages() - 1);
    }

    public boolean hideOverlayViews() {
        return hideOverlayViews(true, true);
    }

    public boolean hideOverlayViews(boolean hideToolbar) {
        return hideOverlayViews(hideToolbar, true);
    }

    /**
     * Each overlay is hidden on its own and the result is true if any of them was hidden. Only
     * then are messages 944 after 200 ms and 943 after 1000 ms queued on the UI handler.
     */
    public boolean hideOverlayViews(boolean hideToolbar, boolean hideProductDatails) {
        boolean ret = false;
        if (Constants.DBG) {
            Log.d(TAG, "hideOverlayViews: hideToolbar = " + hideToolbar
                    + ", hideProductDetails = " + hideProductDatails);
        }
        // Short-circuit: the toolbar's hide is not called at all when hideToolbar is false.
        if (hideToolbar && mSystemToolbar.hide())
            ret = true;
        if (NookApplication.hasFeature(54)) {
            if (mHotSpotsController.hideHotSpotView())
                ret = true;
            if (hideProductDatails && mHotSpotsController.hideProductDetailsView())
                ret = true;
        }

        if (mSelectArticleView.getVisibility() == View.VISIBLE) {
            mSelectArticleView.setVisibility(View.GONE);
            mModeController.setModeBtnPressed(false);
            ret = true;
        }

        // something was hidden: schedule the delayed requests
        if (ret && mUIHandler != null) {
            mUIHandler.sendMessageDelayed(mUIHandler.obtainMessage(944), 200);
            mUIHandler.sendMessageDelayed(mUIHandler.obtainMessage(943), 1000);
        }
        return ret;
    }

    public boolean isInArticleMode() {
        return mIsInArticleMode;
    }

    private BaseAdapter createArticlesAdapter(String path, ArrayList<Article> articles,
            boolean isRTL, int orientation) {
        // The last argument is always false for adapters built here.
        return new ArticlesAdapter(mActivity, path, articles, isRTL, orientation, false);
    }

    public int getTargetWidth() {
        return mTargetWidth;
    }

    public int getTargetHeight() {
        return mTargetHeight;
    }

    public void onResume(ReaderActivity activity) {
        // Finds the current article view by a tag equal to the pager's current position; with no
        // such view only the hot spot controller is resumed. The pager must have been set up by
        // resetReaderEngine first.
        ArticleView articleView = (ArticleView) mArticlesPager.findViewWithTag(
                mArticlesPager.getCurrentItem());
        if (articleView != null) {
            articleView.onResume();
        }

        if (mHotSpotsController != null)
            mHotSpotsController.onResume();

    }

    public void onPause() {
        ArticleView articleView = (ArticleView) mArticlesPager.findViewWithTag(
                mArticlesPager.getCurrentItem());
        if (articleView != null) {
            articleView.onPause();
        }

        if (mHotSpotsController != null)
            mHotSpotsController.onPause();
    }

    // The main reader's names for the DRP engine's calls.

    private int mSavedViewMode = 1;
    /**
     * Set only by setPanelVisible and cleared by closePanel and clearMenu; it does not follow the
     * select view's own visibility.
     */
    private boolean mPanelOpen;
    private com.bn.nook.reader.ui.ReaderPanel mPanel;

    /** Takes the reader screen that shows the open DRP book. */
    public void attach(ReaderActivity activity) {
        resetReaderEngine(activity);
    }

    /**
     * Does nothing until an activity has been attached.
     */
    public void resetReader() {
        if (mActivity != null) {
            resetReaderEngine(mActivity);
        }
    }

    /** Lets go of the reader screen, which is closing. */
    public void release() {
        // Pauses the views while the activity is still set, then drops it; calls that need the
        // activity must wait until attach or onActivityResumed sets it again.
        onPause();
        mActivity = null;
    }

    public void onActivityPaused() {
        onPause();
    }

    public void onActivityResumed(ReaderActivity activity) {
        mActivity = activity;
        onResume(activity);
    }

    /** Two pages side by side, on a narrow screen, count as the compact layout. */
    public boolean isCompactLayout() {
        // True whenever the view mode works out to two pages side by side, in any orientation.
        return checkViewMode() == 2;
    }

    /** The layout of the pages, which apply() lays out again. */
    public DrpReaderEngine getLayoutState() {
        return this;
    }

    /**
     * Recomputes the view mode from the metadata and orientation; updateBitmaps uses the new mode
     * from the next page move on.
     */
    public void apply() {
        mViewMode = checkViewMode();
    }

    public void redraw() {
        refreshAddOn();
    }

    public void resetVisualState() {
        hideOverlayViews(false);
    }

    public View getPreviewView() {
        return mArticleFrame;
    }

    public DrpReaderEngine getPreviewController() {
        return this;
    }

    /**
     * Showing uses the current index; hiding is immediate, with no fade-out.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            showTextPreview(mCurrentIndex);
        } else {
            hideTextPreview(true);
        }
    }

    public int getSavedMode() {
        return mSavedViewMode;
    }

    /**
     * Sets the view mode directly, without checking metadata or orientation; pair it with
     * getSavedMode to undo setPreviewMode.
     */
    public void restoreMode(int mode) {
        mViewMode = mode;
    }

    /**
     * Entering preview saves the current view mode; leaving only clears article mode and does not
     * restore the saved mode.
     */
    public void setPreviewMode(boolean preview) {
        if (preview) {
            mSavedViewMode = mViewMode;
        }
        mIsInArticleMode = preview;
    }

    /**
     * Only closing is acted on, and only when the table of contents is open; true is ignored.
     */
    public void setVisualTocOpen(boolean open) {
        if (!open && isVisualTocOpen()) {
            returnFromVisualToC();
        }
    }

    public void openVisualToc() {
        goToVisualToC();
    }

    /**
     * Closes the spread view but keeps the system toolbar visible.
     */
    public void onVisualTocPageSelected() {
        returnFromVisualToC(false);
    }

    /** Shows the article with this id. */
    public void selectArticle(String articleId) {
        if (mArticleList == null) {
            return;
        }
        for (int i = 0; i < mArticleList.size(); i++) {
            if (articleId != null && articleId.equals(mArticleList.get(i).getArticleId())) {
                showArticle(i);
                return;
            }
        }
    }

    public void setHotSpotsVisible(boolean visible) {
        if (visible) {
            showHotSpotMarks();
        } else {
            hideHotSpotMarks();
        }
    }

    public void showHotSpots() {
        showHotSpotMarks();
    }

    /**
     * Passes false, so the marks are shown without hiding the system toolbar.
     */
    public void showHotSpotsOnLoad() {
        showHotSpotMarks(false);
    }

    public void disableHotSpots() {
        disableHotSpotMode();
    }

    public void enableHotSpots() {
        enableHotSpotMode();
    }

    public com.bn.nook.reader.ui.ReaderPanel getPanel() {
        return mPanel;
    }

    public com.bn.nook.reader.ui.ReaderPanel getReaderPanel() {
        return mPanel;
    }

    public View getPanelView() {
        return mSelectArticleView;
    }

    public boolean isPanelOpen() {
        return mPanelOpen;
    }

    /**
     * Hides the overlays but keeps the system toolbar.
     */
    public void closePanel() {
        mPanelOpen = false;
        hideOverlayViews(false);
    }

    public void setPanelVisible(boolean visible) {
        mPanelOpen = visible;
    }

    /** The overlay laid over the page (the article selection). */
    public View getOverlayView() {
        return mSelectArticleView;
    }

    /** The open book's session, which close() ends. */
    public DrpReaderEngine getSession() {
        return this;
    }

    /**
     * Only hot spots and the init flag are reset; pages, index and the static image provider stay
     * in the singleton for a later reset.
     */
    public void close() {
        removeAllHotSpot();
        mIsInit = false;
    }

    public DrpReaderEngine getMenuDispatcher() {
        return this;
    }

    /** Runs the DRP reader's own menu items. */
    public void dispatch(int itemId) {
        if (itemId == com.lorvoro.app.lib.R.id.action_toc) {
            goToVisualToC();
        }
    }

    public void clearMenu() {
        mPanelOpen = false;
    }
}
