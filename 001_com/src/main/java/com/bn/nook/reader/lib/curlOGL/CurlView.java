/*
 * Draws book pages as OpenGL meshes that curl under the finger, turning pages forward and back in
 * a one-page portrait layout or a two-page spread, and lays video views over the pages on screen.
 * Touches go to a gesture detector whose callbacks start a curl, move it and release it into a
 * CurlAnimation. The animation's end listener swaps the three meshes, moves the page indices and
 * tells the image provider and reader engine the new position. A CurlManager must be set before
 * onInitCache, which builds the first screen and empties the location caches. The static
 * NavigationManager.Curl.SHOW_TWO_PAGES flag, set by onOrientationChange, picks the layout in most
 * paths.
 */
package com.bn.nook.reader.lib.curlOGL;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.bn.nook.reader.curlOGL.CurlMesh;
import com.bn.nook.reader.lib.addons.AddOnManager;
import com.bn.nook.reader.lib.controller.NavigationManager;
import com.bn.nook.reader.lib.curlOGL.controllers.GalleryGestureDetector;
import com.bn.nook.reader.lib.curlOGL.controllers.IGalleryActions;
import com.bn.nook.reader.interfaces.ReaderVideoViewInterface;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.model.Page;
import com.bn.nook.reader.lib.model.UserPreferences;
import com.bn.nook.reader.lib.model.enhanced.BookImage;
import com.bn.nook.reader.lib.util.BitWrapper;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.lib.util.Hustler;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.lib.util.ReaderCommonUIConstants;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Receives frame and page-size callbacks from its CurlRenderer as its Observer. It also listens to
 * its own touches and forwards them to the gallery gesture detector.
 */
public class CurlView extends GLSurfaceView implements View.OnTouchListener, CurlRenderer.Observer {
    private static final String TAG = CurlView.class.getSimpleName();
    /**
     * Whether the left mesh is handed to the renderer when a curl starts or ends. onInitCache and
     * the landscape light refresh set it to the two-page flag, and the portrait light refresh sets
     * it false.
     */
    private boolean mRenderLeftPage;

    private CurlRenderer mRenderer;
    /**
     * The mesh being curled. The three meshes trade roles: startCurl moves a resting page into
     * this slot and updateOnFinishCurl moves it back to a resting slot. Each field therefore names
     * a role, not a fixed object.
     */
    private CurlMesh mPageCurl;
    private CurlMesh mPageLeft;
    private CurlMesh mPageRight;
    /**
     * Source of page bitmaps, cache keys, video views and page-turn gestures. onInitCache and
     * startCurl skip their work while it is null.
     */
    private CurlManager mImageProvider;
    /**
     * Snapshot of the provider's cache keys taken in startCurl. After a two-page curl that left a
     * side unchanged, the animation end listener compares it with the current keys.
     */
    private Set<Integer> mCacheKeys = new HashSet<Integer>();
    /**
     * Scratch vectors reused on every drag step by updateCurlPos and setCurlPos. setCurlPos may
     * rewrite the direction in place and normalise it.
     */
    private PointF mCurlDir = new PointF();
    private PointF mCurlPos = new PointF();
    /**
     * 0 while no curl is active, 1 while curling toward the left page (backward) and 2 toward the
     * right page (forward). startCurl sets it and updateOnFinishCurl returns it to 0.
     */
    private int mCurlState = 0;

    protected GalleryGestureDetector mGalleryGestureDetector;

   /**
    * Two-page index of the left page, with the right page at mPageIndex + 1. Both are keys of
    * mLocationCache. onInitCache starts it at -1, and each completed two-page turn moves it by 2.
    */
   private int mPageIndex;

    private PointerPosition mPointerPos = new PointerPosition();
    /**
     * Start of the curl in renderer coordinates, after translate. startCurlUp pins its x to a page
     * edge and clamps its y into the page's vertical span.
     */
    private PointF mDragStartPos = new PointF();
    /**
     * Zoom factor. Curl gestures run only when it is exactly 1.0; at any other value a drag
     * scrolls the view rect instead.
     */
    private float mScale = 1.0f;

    private String mCurrentLocation;
    /**
     * Offset passed to getImage, relative to the provider's current image. startCurl and
     * updateOnFinishCurl shift it as pages turn, and onInitCache resets it to 0.
     */
    private int mCurrentIndex;
    /**
     * Direction of the last completed turn: 1 backward, 2 forward, 0 after onInitCache. startCurl
     * reads it to decide how many processGesture calls to make before it loads the next image.
     */
    private int mPrevCurlState = 0;

    protected CurlViewAnimation mAnimation;
    private boolean mIsVideoPaused;
    /**
     * One-element arrays handed to getVideoViews for the left and right sides. resetVideo reads
     * their first element when it releases each video page.
     */
    private int[] mVideoScreenNumber = new int[1];
    private int[] mVideoScreenNumberR = new int[1];
    /**
     * Lock shared by getVideo and resetVideo, so views are not added and removed at the same time.
     */
    private Object mVideoMutex = new Object();
    /**
     * Video views on the left page, which is the only page in portrait, and on the right page of a
     * spread.
     */
    private ArrayList<ReaderVideoViewInterface> mVideoView;
    private ArrayList<ReaderVideoViewInterface> mVideoViewR;
    /**
     * Locations on screen when the last animation started, recorded by forceFinishCurl. If they
     * are equal after the animation, that side of the screen did not change.
     */
    private String mPrevLeftLoc;
    private String mPrevRightLoc;

    /**
     * Portrait page index, used as the key of mLocationCacheInPortrait. It starts at 0 and moves
     * by 1 on each completed portrait turn.
     */
    private int mPageIndexInPortrait;
    /**
     * Maps from page index to engine location for the two layouts, filled as pages are shown or
     * turned. onInitCache replaces both with empty maps.
     */
    private HashMap<Integer, String> mLocationCache;
    private HashMap<Integer, String> mLocationCacheInPortrait;

    /**
     * Runs when a curl animation finishes. It commits the turn first, then re-syncs the videos,
     * the gesture detector and the engine location with the page now shown.
     */
    private CurlViewAnimation.CurlViewAnimationListener mCurlViewAnimationListener = new CurlViewAnimation.CurlViewAnimationListener() {
        @Override
        public void onAnimationEnd() {
            // The turn is committed before anything else so that the location lookups below see
            // the new page indices.
            updateOnFinishCurl();
            // Message 38 is taken out of the activity's queue while the state settles and is
            // posted again as the last step.
            ReaderApplication.getActivity().removeMessage(38);
            if ( NavigationManager.Curl.SHOW_TWO_PAGES ) {
                String newLeft = getLeftScreenLocation();
                String newRight = getRightScreenLocation();
                // If either side kept its location, the curl fell back to the same spread. When
                // the provider's keys no longer hold every key seen at curl start, the provider is
                // asked to refresh; otherwise videos are requested if none are shown.
                if ( (mPrevLeftLoc != null && newLeft != null && mPrevLeftLoc.equals(newLeft)) ||
                        (mPrevRightLoc != null && newRight != null && mPrevRightLoc.equals(newRight)) ) {
                    Set<Integer> newKeys = mImageProvider.getCacheKeys();
                    if (false == newKeys.containsAll(mCacheKeys)) {
                        CurlManager.getInstance().outOfSyncRefresh();
                    } else {
                        createVideoViews();
                    }
                }
                // forceFinishCurl turned detection off when the animation began; without this step
                // every later touch would be ignored.
                mGalleryGestureDetector.enableDetection();
                // Moves the engine to the right page of the spread now shown.
                ReaderApplication.getReaderEngineInterface().goToLocation(mLocationCache.get(mPageIndex + 1));
            } else {
                String newLoc = mLocationCacheInPortrait.get(mPageIndexInPortrait);
                // Portrait uses the same test with one location: an unchanged page gets its videos
                // back if none are shown.
                if ( newLoc != null && mPrevLeftLoc != null &&
                        mPrevLeftLoc.equals(newLoc) ) {
                    createVideoViews();
                }
                mGalleryGestureDetector.enableDetection();
                // isCacheInSync runs only when the provider is at neither its max nor its min, and
                // its return value is discarded.
                if (!CurlManager.getInstance().isMax() &&
                        !CurlManager.getInstance().isMin()) {
                    Hustler.getInstance().isCacheInSync();
                }

                ReaderApplication.getReaderEngineInterface().goToLocation(mLocationCacheInPortrait.get(mPageIndexInPortrait));
            }
            ReaderApplication.getActivity().sendMessage(38, 0, 0, null);
        }

    };

    /**
     * All three constructors end in init, which sets up the GL surface, the meshes and the gesture
     * callbacks.
     */
    public CurlView(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public CurlView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx);
    }

    public CurlView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs);
        init(ctx);
    }

    public String getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * Location of the spread's left page. It is null before onInitCache, when the index has no
     * entry, and in portrait, where only the portrait map is filled.
     */
    public String getLeftScreenLocation() {
        String loc = null;

        if (mLocationCache != null && mLocationCache.size() > 0) {
            loc = mLocationCache.get(mPageIndex);
        }
        return loc;
    }

    /**
     * Location of the spread's right page, at key mPageIndex + 1, with the same null cases as the
     * left page.
     */
    public String getRightScreenLocation() {
        String loc = null;

        if (mLocationCache != null && mLocationCache.size() > 0) {
            loc = mLocationCache.get(mPageIndex + 1);
        }
        return loc;
    }

    /**
     * False until the first curl animation is created and again after onInitCache clears
     * mAnimation.
     */
    public boolean isAnimating() {
        if (mAnimation != null) {
            return mAnimation.isAnimating();
        } else {
            return false;
        }
    }

    public boolean isVideoPaused() {
        return mIsVideoPaused;
    }

    /**
     * Current pointer in renderer coordinates. updateCurlPos scales the curl radius by 1 -
     * mPressure, floored at 0, so a pressure of 0 gives the full radius.
     */
    private class PointerPosition {
        PointF mPos = new PointF();

        float mPressure;
    }

    private void init(Context ctx) {
        // Resets the static two-page flag, so a new view uses the portrait layout until
        // onOrientationChange sets it.
        NavigationManager.Curl.SHOW_TWO_PAGES = false;
        mRenderer = new CurlRenderer(this);
        // Uses an OpenGL ES 2 context, draws frames only on requestRender, and asks to keep the
        // EGL context across onPause.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(new ReaderEGLConfigChooser());
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setPreserveEGLContextOnPause(true);
        setOnTouchListener(this);

        // Two of these meshes rest flat as the left and right pages and the third is curled. All
        // three are registered through addMeshesToList, and addCurlMesh and removeCurlMesh later
        // choose which of them are drawn.
        mPageLeft = new CurlMesh(100, " [LEFT] ");
        mPageRight = new CurlMesh(100, " [RIGHT] ");
        mPageCurl = new CurlMesh(100, " [MID] ");

        mRenderer.addMeshesToList(mPageLeft, mPageRight, mPageCurl);

        mGalleryGestureDetector = new GalleryGestureDetector(ctx);
        mGalleryGestureDetector.setActionsImplementator(new IGalleryActions() {

            @Override
            public void doubleTapAction(float x, float y, float xScale, float yScale, float xoffset, float yoffset) {
                // Maps the tap into page-image coordinates as (x - xoffset) * xScale and opens
                // each image on the current page whose box holds the point. For example, x = 300,
                // xoffset = 100 and xScale = 2 give ix = 400. That lies inside an image at bx =
                // 350 with width 100, which covers 350 up to but not including 450.
                if (mImageProvider != null) {
                    Page currentImagePage = mImageProvider.getImagePageWrap(ReaderApplication.
                            getReaderEngineInterface().getCurrentLocation());

                    float ix = (x - xoffset) * xScale;
                    float iy = (y - yoffset) * yScale;

                    if (currentImagePage != null) {
                        Vector<BookImage> vb = currentImagePage.getBookImages();
                        if (vb != null) {
                            for (BookImage bi : vb) {
                                int bx = bi.getX();
                                int by = bi.getY();
                                if ((ix >= bx && ix < bx + bi.getWidth() && iy >= by && iy < by + bi.getHeight())
                                        && bi.getPath() != null) {
                                    Helper.getInstance().manageImageFiles(bi.getPath());
                                    Helper.getInstance().startFullScreenImageActivity(bi.getPath());
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void endDrag(float x, float y) {
                // Releasing a drag lets the release point decide whether the curl completes or
                // falls back. Ignored while zoomed.
                if (mScale == 1.0f) {
                    forceFinishCurl(x, y);
                }
            }

            @Override
            public void startDrag(float x, float y, int dir) {
                // Hides the action bar at the start of any drag, except in highlight mode.
                if (!ReaderApplication.getReaderMainViewIface().isHighlightMode()) {
                    Helper.getInstance().hideActionBar();
                }
                if (mScale == 1.0f) {
                    // A new curl starts only from rest; a drag that begins during an active curl
                    // is ignored.
                    if (mCurlState == 0) {
                        mDragStartPos.x = x;
                        mDragStartPos.y = y;
                        mRenderer.translate(mDragStartPos);
                        // When no curl could start and the book is not on page 1, isLastScreen
                        // probes the engine, and the end-of-book screen opens if there is no next
                        // page.
                        if (!startCurlUp(mDragStartPos, dir) && Book.getInstance().getCurrentPage() != 1) {
                            if (isLastScreen()) {
                                showEOBDetails();
                            }
                        }
                    }
                }
            }

            @Override
            public void dragTo(float x, float y, float distanceX, float distanceY) {
                // While zoomed, a drag pans the view by the reported distances; at scale 1 it
                // moves the curl to the translated point.
                if (mScale != 1.0f) {
                    mRenderer.scrollViewRect(distanceX, distanceY);
                    requestRender();
                } else {
                    PointF position = new PointF(x, y);
                    mRenderer.translate(position);
                    // Replaces the pointer's PointF with the new one. forceFinishCurl(boolean)
                    // later uses it as the animation's start point.
                    mPointerPos.mPos = position;
                    updateCurlPos(mPointerPos);
                }
            }

            @Override
            public void singleTapAction(float x, float y) {
                tapToPage(x, y);
            }

            @Override
            public void longPressAction(float x, float y) {
            }

            @Override
            public void flingTo(float velocityX) {
                if (mScale == 1.0f) {
                    // A fling with negative x velocity, toward the left, ends the curl at the left
                    // edge; any other fling ends it at the right edge.
                    forceFinishCurl(velocityX < 0);
                }
            }

            @Override
            public CurlView getCurlView() {
                return CurlView.this;
            }

        });
    }

    private boolean isLastScreen() {
        // Probes the engine. If getNextPage succeeds, getPreviousPage undoes it so the engine ends
        // where it started, and false is returned. True means there is no next page.
        if (ReaderApplication.getReaderEngineInterface().getNextPage()) {
            ReaderApplication.getReaderEngineInterface().getPreviousPage();
            return false;
        }
        return true;
    }

    private void showEOBDetails() {
        // Sideloaded books get no end-of-book screen. Deferred books are identified by their
        // deferred EAN and all others by their product ID.
        if (Book.getInstance().getBookDNA() != Constants.BookDNA.SIDELOADED_BOOK) {
            String ean;
            if (Book.getInstance().getBookDNA() == Constants.BookDNA.DEFERRED_BOOK) {
                ean = Book.getInstance().getDeferredEan();
            } else {
                ean = Book.getInstance().getProductID();
            }

            // The main reader view is hidden on the UI thread, and the end-of-book activity is
            // then launched.
            ReaderApplication.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReaderApplication.getReaderMainViewIface().getReaderMainView().setVisibility(View.GONE);
                }
            });

            LaunchUtils.launchEOBDetailsActivity(ReaderApplication.getActivity(), ean, null);
        }
    }

    /**
     * Posts resetVideo to the UI thread, because it removes views.
     */
    public void resetView() {
        ReaderApplication.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetVideo();
            }
        });
    }

    /**
     * Marks video as paused. For both lists it detaches each view from the main reader view, hides
     * it, releases its page with the screen number stored for that side, and then empties the
     * list. All of this runs under mVideoMutex, so getVideo cannot add views at the same time.
     */
    public void resetVideo() {
        synchronized(mVideoMutex) {
            mIsVideoPaused = true;

            if (mVideoView != null && mVideoView.size() > 0) {
                for (int i = 0; i < mVideoView.size(); i++) {
                    ReaderVideoViewInterface rview = mVideoView.get(i);
                    ReaderApplication.getReaderMainViewIface().getReaderMainView().removeView((View) rview);
                    ((View) rview).setVisibility(View.GONE);
                    ReaderApplication.getNavigationManagerIface().releaseVideoPage(rview.getLocation(), mVideoScreenNumber[0]);
                }
                mVideoView.clear();
            }

            if (mVideoViewR != null && mVideoViewR.size() > 0) {
                for (int i = 0; i < mVideoViewR.size(); i++) {
                    ReaderVideoViewInterface rview = mVideoViewR.get(i);
                    ReaderApplication.getReaderMainViewIface().getReaderMainView().removeView((View) rview);
                    ((View) rview).setVisibility(View.GONE);
                    ReaderApplication.getNavigationManagerIface().releaseVideoPage(rview.getLocation(), mVideoScreenNumberR[0]);
                }
                mVideoViewR.clear();
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent me) {
        return mGalleryGestureDetector.onTouchEvent(me);
    }

    protected CurlRenderer getRenderer() {
        return mRenderer;
    }

    @Override
    public void onDrawFrame() {
        if (mAnimation != null) {
            mAnimation.drawAnimation();
        }
    }

    @Override
    public void onPageSizeChanged(int width, int height) {
        // Runs the provider's pending orientation refresh once and clears its flag. The provider's
        // first-time flag is also cleared on the first size change.
        if (mImageProvider != null) {
            if (mImageProvider.mbNeedRefreshPageForOrientationChange) {
                mImageProvider.refreshPage(false);
                mImageProvider.mbNeedRefreshPageForOrientationChange = false;
            }
            if (mImageProvider.mbFirstTime) {
                mImageProvider.mbFirstTime = false;
            }
        }
    }

    /**
     * Rebuilds the first screen from scratch. It resets the indices, animation, zoom and camera,
     * empties both location caches, and reloads the meshes from the provider's images around
     * offset 0. Without an image provider it does nothing.
     */
    protected void onInitCache() {
        if (mImageProvider != null) {
            mCurrentIndex = 0;
            mPrevCurlState = 0;
            mAnimation = null;
            mCurrentLocation =  ReaderApplication.getReaderEngineInterface().getCurrentLocation();

            // Textures, camera and scale are reset before the meshes are attached again; scale 1
            // is what lets curl gestures run.
            mRenderer.reassignTextureIDs();
            mRenderer.centerCamera();
            mScale = 1.0f;
            mRenderer.setScale(1.0f / mScale);
            mRenderer.setViewMode();
            mGalleryGestureDetector.enableDetection();

            if (mLocationCache != null) {
                mLocationCache.clear();
            }
            if (mLocationCacheInPortrait != null) {
                mLocationCacheInPortrait.clear();
            }

            mLocationCache = new HashMap<Integer, String>();
            mLocationCacheInPortrait = new HashMap<Integer, String>();

            // Back textures are drawn only in the two-page layout, which is also the only layout
            // where this method gives meshes back images.
            NavigationManager.Curl.DRAW_BACK_TEXTURES = NavigationManager.Curl.SHOW_TWO_PAGES;
            setRenderLeftPage(NavigationManager.Curl.SHOW_TWO_PAGES);

            // Every mesh is dropped from the draw set first, and only the ones needed are added
            // back below.
            mRenderer.removeCurlMesh(mPageLeft);
            mRenderer.removeCurlMesh(mPageRight);
            mRenderer.removeCurlMesh(mPageCurl);

            BitWrapper tmp;

            // Portrait shows a single page: image 0 goes on the right mesh in the right page rect,
            // and its location is stored under portrait index 0.
            if (!NavigationManager.Curl.SHOW_TWO_PAGES) {
                mPageIndexInPortrait = 0;
                tmp = mImageProvider.getImage(0);
                if (tmp != null) {
                    mLocationCacheInPortrait.put(mPageIndexInPortrait, tmp.getLocation());
                    mPrevLeftLoc = tmp.getLocation();
                }
                mPageRight.setFrontImage(tmp);
                mPageRight.setRect(mRenderer.getPageRect(2));
                mPageRight.reset();
                mRenderer.addCurlMesh(mPageRight);
                requestRender();
                callGetVideo(mCurrentLocation, false, true);
            } else {
                // The spread starts with left index -1 and right index 0. Image -1 is the left
                // front with -2 behind it, and image 0 is the right front with 1 behind it, so
                // locations are stored under keys -1 and 0.
                mPageIndex = -1;
                tmp = mImageProvider.getImage(1);
                // addTitleBitmapForLandscape and syncBitmapToBuffer run only for a wrapper whose
                // bitmap is present and passes isNotNullBitmap.
                if (tmp != null && tmp.getBitmap() != null && tmp.isNotNullBitmap()) {
                    Helper.getInstance().addTitleBitmapForLandscape(mPageIndex, tmp);
                    tmp.syncBitmapToBuffer();
                }
                mPageRight.setBackImage(tmp);
                requestRender();

                tmp = mImageProvider.getImage(0);
                if (tmp != null) {
                    mLocationCache.put(mPageIndex + 1, tmp.getLocation());
                    mPrevRightLoc = tmp.getLocation();
                }
                mPageRight.setFrontImage(tmp);
                mPageRight.setRect(mRenderer.getPageRect(2));
                mPageRight.reset();
                mRenderer.addCurlMesh(mPageRight);

                tmp = mImageProvider.getImage(-2);

                mPageLeft.setBackImage(tmp);
                tmp = mImageProvider.getImage(-1);
                if (tmp != null) {
                    mLocationCache.put(mPageIndex, tmp.getLocation());
                    mPrevLeftLoc = tmp.getLocation();
                }
                if (tmp != null && tmp.getBitmap() != null && tmp.isNotNullBitmap()) {
                    Helper.getInstance().addTitleBitmapForLandscape(mPageIndex, tmp);
                    tmp.syncBitmapToBuffer();
                }
                mPageLeft.setFrontImage(tmp);
                mPageLeft.setRect(mRenderer.getPageRect(1));
                mPageLeft.reset();
                mRenderer.addCurlMesh(mPageLeft);
                requestRender();

                // Video requests for the right side and then the left are posted with
                // forceFileDump, which also moves the engine to each location.
                String loc = mLocationCache.get(mPageIndex + 1);
                if (loc != null) {
                    callGetVideo(loc, true, false);
                }
                loc = mLocationCache.get(mPageIndex);
                if (loc != null) {
                    callGetVideo(loc, true, true);
                }
            }

            // Message 38 is sent at the end of every full or light refresh that runs.
            ReaderApplication.getActivity().sendMessage(38, 0, 0, null);
        }
    }

    /**
     * Rebuilds the meshes around the current indices without clearing the caches, indices or
     * camera. The layout is chosen by the two-page flag.
     */
    protected void lightRefresh() {
        if (NavigationManager.Curl.SHOW_TWO_PAGES) {
            onInitCacheForLightRefreshInLandscapeMode();
        } else {
            onInitCacheForLightRefreshInPortraitMode();
        }
    }

    /**
     * getVideo works on views, so it is posted to the UI thread; this call returns before any
     * video appears.
     */
    private void callGetVideo(final String loc, final boolean forceFileDump, final boolean isLeftPage) {
        ReaderApplication.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getVideo(loc, forceFileDump, isLeftPage);
            }
        });
    }

    public void setImageProvider(CurlManager imageProvider) {
        mImageProvider = imageProvider;
    }

    /**
     * Video views are removed whenever the GL surface pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        resetVideo();
    }

    /**
     * Images mPageIndex and mPageIndex + 1 go on the left and right fronts, and mPageIndex - 1 and
     * mPageIndex + 2 on their backs. Back images are replaced only when they are valid, but fronts
     * are set even when null.
     */
    private void onInitCacheForLightRefreshInLandscapeMode() {
        NavigationManager.Curl.DRAW_BACK_TEXTURES = NavigationManager.Curl.SHOW_TWO_PAGES;
        setRenderLeftPage(NavigationManager.Curl.SHOW_TWO_PAGES);

        mRenderer.removeCurlMesh(mPageLeft);
        mRenderer.removeCurlMesh(mPageRight);
        mRenderer.removeCurlMesh(mPageCurl);

        BitWrapper tmp = mImageProvider.getImage(mPageIndex + 2);
        if (tmp != null && tmp.getBitmap() != null && tmp.isNotNullBitmap()) {
            Helper.getInstance().addTitleBitmapForLandscape(mPageIndex, tmp);
            tmp.syncBitmapToBuffer();
            mPageRight.setBackImage(tmp);
            requestRender();
        }
        mPageRight.setFrontImage(mImageProvider.getImage(mPageIndex + 1));
        mPageRight.setRect(mRenderer.getPageRect(2));
        mPageRight.reset();
        mRenderer.addCurlMesh(mPageRight);

        tmp = mImageProvider.getImage(mPageIndex - 1);
        if (tmp != null && tmp.getBitmap() != null && tmp.isNotNullBitmap()) {
            mPageLeft.setBackImage(tmp);
        }

        mPageLeft.setFrontImage(mImageProvider.getImage(mPageIndex));
        mPageLeft.setRect(mRenderer.getPageRect(1));
        mPageLeft.reset();
        mRenderer.addCurlMesh(mPageLeft);
        requestRender();

        String loc;
        if (mLocationCache != null) {
            loc = mLocationCache.get(mPageIndex + 1);
            if (loc != null) {
                callGetVideo(loc, true, false);
            }
        }

        if (mLocationCache != null) {
            loc = mLocationCache.get(mPageIndex);
            if (loc != null) {
                callGetVideo(loc, true, true);
            }
        }
        ReaderApplication.getActivity().sendMessage(38, 0, 0, null);
    }

    private void onInitCacheForLightRefreshInPortraitMode() {
        setRenderLeftPage(false);
        mRenderer.removeCurlMesh(mPageLeft);
        mRenderer.removeCurlMesh(mPageRight);
        mRenderer.removeCurlMesh(mPageCurl);

        // The single portrait page comes from the image at Hustler's current screen number.
        mPageRight.setFrontImage(mImageProvider.getImage(Hustler.getInstance().getCurrentScreenNumber()));
        mPageRight.setRect(mRenderer.getPageRect(2));
        mPageRight.reset();
        mRenderer.addCurlMesh(mPageRight);

        refreshPage();

        String loc;
        if (mLocationCacheInPortrait != null) {
            loc = mLocationCacheInPortrait.get(mPageIndexInPortrait);
            if (loc != null) {
                callGetVideo(loc, true, true);
            }
        }

        ReaderApplication.getActivity().sendMessage(38, 0, 0, null);
    }

    /**
     * Handles message 9000, which updateOnFinishCurl sends after a completed turn. It counts the
     * page turn, tells the provider the direction, records locations for the pages now shown, and
     * requests their videos. dir 2 means forward and 0 backward; any other dir only counts the
     * turn.
     */
    private void sendMessage(int msg, int dir) {
        if (msg == 9000) {
            LocalyticsUtils.getInstance().contentConsumedData.mPageTurns++;

            String loc;
            if (dir == 2) {
                if (NavigationManager.Curl.SHOW_TWO_PAGES) {
                    // A missing location is filled from Hustler's location for that index and,
                    // failing that, from the engine's current location, so the key exists
                    // afterwards.
                    loc = mLocationCache.get(mPageIndex);
                    if (loc == null) {
                        loc = Hustler.getInstance().getLocation(mPageIndex);
                        if (loc == null) {
                            mLocationCache.put(mPageIndex,
                                    ReaderApplication.getReaderEngineInterface().getCurrentLocation());
                        } else {
                            mLocationCache.put(mPageIndex, loc);
                        }
                    }
                }

                // The provider gets one forward gesture here. Two-page mode makes a second call
                // below, one for each page of the spread.
                mImageProvider.processGesture(2);

                if (NavigationManager.Curl.SHOW_TWO_PAGES) {
                    loc = mLocationCache.get(mPageIndex + 1);
                    if (loc == null) {
                        loc = Hustler.getInstance().getLocation(mPageIndex + 1);
                        if (loc == null) {
                            mLocationCache.put(mPageIndex + 1,
                                    ReaderApplication.getReaderEngineInterface().getCurrentLocation());
                        } else {
                            mLocationCache.put(mPageIndex + 1, loc);
                        }
                    }
                    mCurrentLocation = mLocationCache.get(mPageIndex + 1);

                    mImageProvider.processGesture(2);
                    // The image after the new spread becomes the back of the right mesh, for the
                    // next forward curl.
                    BitWrapper tmp = mImageProvider.getImage(mCurrentIndex + 1);
                    Helper.getInstance().addTitleBitmapForLandscape(mPageIndex, tmp);
                    if (tmp != null) {
                        tmp.syncBitmapToBuffer();
                        mPageRight.setBackImage(tmp);
                    }
                    requestRender();

                    // Video requests for both sides of the new spread; okToGetVideo drops them if
                    // the spread changes before they run.
                    callGetVideo(mLocationCache.get(mPageIndex), false, true);
                    callGetVideo(mLocationCache.get(mPageIndex + 1), false, false);
                } else {
                    // The portrait page's location follows the same fallback order and then
                    // becomes mCurrentLocation.
                    loc = mLocationCacheInPortrait.get(mPageIndexInPortrait);
                    if (loc == null) {
                        loc = Hustler.getInstance().getLocation(mPageIndexInPortrait);
                        if (loc == null) {
                            loc = ReaderApplication.getReaderEngineInterface().getCurrentLocation();
                            mLocationCacheInPortrait.put(mPageIndexInPortrait, loc);
                        } else {
                            mLocationCacheInPortrait.put(mPageIndexInPortrait, loc);
                        }
                    }
                    mCurrentLocation = mLocationCacheInPortrait.get(mPageIndexInPortrait);
                    callGetVideo(loc, false, true);
                }
            } else if (dir == 0) {
                if (NavigationManager.Curl.SHOW_TWO_PAGES) {
                    // For a backward turn the right page's location is recorded before the first
                    // backward gesture, and the left page's after it.
                    loc = mLocationCache.get(mPageIndex + 1);
                    if (loc == null) {
                        loc = Hustler.getInstance().getLocation(mPageIndex + 1);
                        if (loc == null) {
                            mLocationCache.put(mPageIndex + 1,
                                    ReaderApplication.getReaderEngineInterface().getCurrentLocation());
                        } else {
                            mLocationCache.put(mPageIndex + 1, loc);
                        }
                    }
                    mCurrentLocation = mLocationCache.get(mPageIndex + 1);
                }
                mImageProvider.processGesture(0);

                if (NavigationManager.Curl.SHOW_TWO_PAGES) {
                    loc = mLocationCache.get(mPageIndex);
                    if (loc == null) {
                        loc = Hustler.getInstance().getLocation(mPageIndex);
                        if (loc == null) {
                            mLocationCache.put(mPageIndex,
                                    ReaderApplication.getReaderEngineInterface().getCurrentLocation());
                        } else {
                            mLocationCache.put(mPageIndex, loc);
                        }
                    }
                    mImageProvider.processGesture(0);
                    // Image mCurrentIndex - 2 becomes the left mesh's back, for the next backward
                    // curl.
                    mPageLeft.setBackImage(mImageProvider.getImage(mCurrentIndex - 2));
                    requestRender();
                    callGetVideo(mLocationCache.get(mPageIndex), false, true);
                    callGetVideo(mLocationCache.get(mPageIndex + 1), false, false);
                } else {
                    loc = mLocationCacheInPortrait.get(mPageIndexInPortrait);
                    if (loc == null) {
                        loc = Hustler.getInstance().getLocation(mPageIndexInPortrait);
                        if (loc == null) {
                            loc = ReaderApplication.getReaderEngineInterface().getCurrentLocation();
                            mLocationCacheInPortrait.put(mPageIndexInPortrait, loc);
                        } else {
                            mLocationCacheInPortrait.put(mPageIndexInPortrait, loc);
                        }
                    }
                    mCurrentLocation = mLocationCacheInPortrait.get(mPageIndexInPortrait);
                    callGetVideo(loc, false, true);
                }
            }
        }
    }

    /**
     * Accepts a video request unless both its location and the location now on that side are known
     * and differ. This drops a request posted earlier once its screen has been replaced. In
     * portrait the side is ignored.
     */
    private boolean okToGetVideo(String loc, boolean isLeftPage) {
        boolean result = false;

        if (!NavigationManager.Curl.SHOW_TWO_PAGES) {
            String currLoc = mLocationCacheInPortrait.get(mPageIndexInPortrait);
            if ((loc == null) || (currLoc == null) || (loc.equals(currLoc))) {
                result = true;
            }
        } else if (isLeftPage) {
            String leftLoc = getLeftScreenLocation();
            if ((loc == null) || (leftLoc == null) || (loc.equals(leftLoc))) {
                result = true;
            }
        } else {
            String rightLoc = getRightScreenLocation();
            if ((loc == null) || (rightLoc == null) || (loc.equals(rightLoc))) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Shows the provider's video views for loc on one side and clears mIsVideoPaused. Each view is
     * made visible, placed by its own margins, added to the main reader view if absent and brought
     * to the front. It runs on the UI thread through callGetVideo.
     */
    private synchronized void getVideo(String loc, boolean forceFileDump, boolean isLeftPage) {
        if (okToGetVideo(loc, isLeftPage)) {
            synchronized (mVideoMutex) {
                mIsVideoPaused = false;

                // Right-side views are asked for with an offset of half the viewport width;
                // left-side views get an offset of 0.
                int xoffset = ReaderApplication.getActivity().getViewportWidth() / 2;

                if (isLeftPage) {
                    mVideoView = null;
                    // The requested side's list is replaced by the provider's views for loc.
                    mVideoView = mImageProvider.getVideoViews(loc, mVideoScreenNumber, 0);
                } else {
                    mVideoViewR = null;
                    mVideoViewR = mImageProvider.getVideoViews(loc, mVideoScreenNumberR, xoffset);
                }

                if ((isLeftPage && mVideoView != null) || (!isLeftPage && mVideoViewR != null)) {
                    ReaderVideoViewInterface rvvi;
                    int size;
                    if (isLeftPage) {
                        size = mVideoView.size();
                    } else {
                        size = mVideoViewR.size();
                    }
                    for (int i = 0; i < size; ++i) {
                        if (isLeftPage) {
                            rvvi = mVideoView.get(i);
                        } else {
                            rvvi = mVideoViewR.get(i);
                        }
                        ((View) rvvi).setVisibility(View.VISIBLE);

                        // Each view fills its parent, shifted by the margins it reports. An
                        // indexOfChild result of -1 means it is not yet a child, so it is added
                        // only once.
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                        lp.leftMargin = rvvi.getLeftMargin();
                        lp.topMargin = rvvi.getTopMargin();
                        ((View) rvvi).setLayoutParams(lp);
                        if (ReaderApplication.getReaderMainViewIface().getReaderMainView().indexOfChild((View) rvvi) == -1) {
                            ReaderApplication.getReaderMainViewIface().getReaderMainView().addView((View) rvvi);
                        }
                        ReaderApplication.getReaderMainViewIface().getReaderMainView().invalidate();
                        ((View) rvvi).bringToFront();
                        // With forceFileDump, the engine moves to the video's location before each
                        // view manages its media files.
                        if (forceFileDump) {
                            ReaderApplication.getReaderEngineInterface().goToLocation(loc);
                            rvvi.manageMediaFiles();
                        }
                    }
                }

            }
        }
    }

    /**
     * Requests videos only when none are shown: in portrait for the current page, and in two-page
     * mode for both sides when both lists are empty.
     */
    private void createVideoViews() {
        if (!NavigationManager.Curl.SHOW_TWO_PAGES) {
            if ( mVideoView == null || mVideoView.size() <= 0 ) {
                String currLoc = mLocationCacheInPortrait.get(mPageIndexInPortrait);
                callGetVideo(currLoc, false, true);
            }
        } else {
            if ((mVideoView == null || mVideoView.size() <= 0) &&
                    (mVideoViewR == null || mVideoViewR.size() <= 0)) {
                callGetVideo(getLeftScreenLocation(), false, true);

                callGetVideo(getRightScreenLocation(), false, false);
            }
        }
    }

    /**
     * Works like createVideoViews, but is skipped during an animation and leaves out null
     * locations. It is synchronized on the view, as getVideo is.
     */
    public synchronized void refreshVideo() {
        if (!isAnimating()) {
            if (!NavigationManager.Curl.SHOW_TWO_PAGES) {
                if ( (mVideoView == null || mVideoView.size() <= 0) && mLocationCacheInPortrait != null) {
                    String currLoc = mLocationCacheInPortrait.get(mPageIndexInPortrait);
                    if (currLoc != null) {
                        callGetVideo(currLoc, false, true);
                    }
                }
            } else {
                if ((mVideoView == null || mVideoView.size() <= 0) &&
                        (mVideoViewR == null || mVideoViewR.size() <= 0)) {
                    String leftLoc = getLeftScreenLocation();
                    if (leftLoc != null) {
                        callGetVideo(leftLoc, false, true);
                    }
                    String rightLoc = getRightScreenLocation();
                    if (rightLoc != null) {
                        callGetVideo(rightLoc, false, false);
                    }
                }
            }
        }
    }

    protected void onOrientationChange(int width, int height, boolean use2up) {
        // Leaves the static two-page flag equal to use2up. Later refreshes and turns read it, so
        // the layout follows at the next onInitCache or light refresh.
        if (!NavigationManager.Curl.SHOW_TWO_PAGES && use2up) {
            NavigationManager.Curl.SHOW_TWO_PAGES = true;
        } else if (NavigationManager.Curl.SHOW_TWO_PAGES && !use2up) {
            NavigationManager.Curl.SHOW_TWO_PAGES = false;
        }
    }

    @Override
    public void onSurfaceCreated() {
    }

    @Override
    public void setBackgroundColor(int color) {
        mRenderer.setBackgroundColor(color);
    }

    protected void setRenderLeftPage(boolean renderLeftPage) {
        mRenderLeftPage = renderLeftPage;
    }

    @SuppressWarnings("unused")
    public void setVideoPaused(boolean set) {
        mIsVideoPaused = set;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With a book open, it sets the viewport for curl mode, moves the engine to the stored
        // local LRP when that is not empty, and rebuilds the provider's cache at the curl-mode
        // size. Otherwise the renderer is cleared to the user's background color.
        if (ReaderApplication.getActivity().isBookOpen()) {
            ReaderApplication.getActivity().setViewportInCurlMode();

            String localLRP = ReaderApplication.getActivity().getUGCLRP().getCurrentLocalLrp();
            if (!TextUtils.isEmpty(localLRP)) {
                ReaderApplication.getReaderEngineInterface().goToLocation(localLRP);
            }

            CurlManager.getInstance().resetCache(false, !Constants.BOOK_EVENT.BOOK_REOPENED,
                    ReaderApplication.getActivity().getWidthInCurlMode(), ReaderApplication.getActivity().getHeightInCurlMode(),
                    Book.getInstance().isPDF(), false);
        } else if (mRenderer != null) {
            mRenderer.setBackgroundColor(ReaderCommonUIConstants.getInstance().getBackgroundColorRGB(UserPreferences.getInstance().getBGColor()));
            mRenderer.clearAllMeches();
            requestRender();
        }
    }

    protected void refreshPage() {
        requestRender();
    }

    /**
     * Tap zones are the outer fifths of the width, using integer division: in a 1000-pixel view, x
     * above 800 turns forward and x below 200 turns backward. Videos are cleared first unless
     * already paused, then the curl starts and finishes at once. Returns true only for edge taps,
     * and ignores taps during an animation.
     */
    public boolean processOnSingleTapUp(MotionEvent e) {
        boolean result = false;
        if (!isAnimating()) {
            float x = e.getX();
            float y = e.getY();
            mRenderer.getPageRect(2);
            mRenderer.getPageRect(1);
            mDragStartPos.x = x;
            mDragStartPos.y = y;
            mRenderer.translate(mDragStartPos);

            if (x > (getWidth() - getWidth() / 5)) {
                if (!mIsVideoPaused) {
                    resetVideo();
                    mIsVideoPaused = true;
                }

                // Direction 1 starts a forward curl, and finishing it toward the left edge
                // completes the turn.
                if (startCurlUp(mDragStartPos, 1)) {
                    forceFinishCurl(true);
                }
                result = true;
            } else if (x < getWidth() / 5) {
                if (!mIsVideoPaused) {
                    resetVideo();
                    mIsVideoPaused = true;
                }

                if (startCurlUp(mDragStartPos, -1)) {
                    forceFinishCurl(false);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Finishes a curl after a drag ends at (x, y), which is translated here. It records the
     * locations on screen for the end listener, picks the end edge and starts the animation.
     * Returns false without a location cache or when no curl is active.
     */
    private boolean forceFinishCurl(float x, float y) {
        String loc;
        if (NavigationManager.Curl.SHOW_TWO_PAGES) {
            if (mLocationCache == null) {
                return false;
            }

            loc = mLocationCache.get(mPageIndex);
            mPrevLeftLoc = loc;
            loc = mLocationCache.get(mPageIndex + 1);
            mPrevRightLoc = loc;
        } else {
            if (mLocationCacheInPortrait == null) {
                return false;
            }

            loc = mLocationCacheInPortrait.get(mPageIndexInPortrait);
            mPrevLeftLoc = loc;
        }

        RectF rightRect = mRenderer.getPageRect(2);
        RectF leftRect = mRenderer.getPageRect(1);
        boolean result;
        PointF position = new PointF(x, y);
        mRenderer.translate(position);
        if ((mCurlState == 2) || (mCurlState == 1)) {
            // The release point picks the edge. In portrait past the right page's middle, or in
            // two-page mode past its left edge, the curl goes to rightRect.right (target 2);
            // otherwise it goes left (target 1). With a right rect from 0 to 10, a portrait
            // release at 6 passes the middle, 5, and goes right.
            if ((!NavigationManager.Curl.SHOW_TWO_PAGES && position.x > ((rightRect.left + rightRect.right) / 2)) ||
                    (NavigationManager.Curl.SHOW_TWO_PAGES && position.x > rightRect.left)) {
                mAnimation = new CurlAnimation(this, position.x, position.y, rightRect.right, mDragStartPos.y, 2);
            } else {
                // A portrait backward curl that falls back ends at the right page's left edge,
                // because portrait draws only the right rect.
                if ((mCurlState == 2) || (NavigationManager.Curl.SHOW_TWO_PAGES)) {
                    mAnimation = new CurlAnimation(this, position.x, position.y, leftRect.left, mDragStartPos.y, 1);
                } else {
                    mAnimation = new CurlAnimation(this, position.x, position.y, rightRect.left, mDragStartPos.y, 1);
                }
            }
            mAnimation.setAnimationListener(mCurlViewAnimationListener);
            // Duration depends on the layout, with one constant for portrait and one for
            // landscape.
            mAnimation.setDuration(!NavigationManager.Curl.SHOW_TWO_PAGES ?
                    NavigationManager.Curl.PORTRAIT_CURL_ANIMATION_DURATION :
                    NavigationManager.Curl.LANDSCAPE_CURL_ANIMATION_DURATION);
            // Touches stay ignored until the animation end listener turns detection back on.
            mGalleryGestureDetector.disableDetection();
            mAnimation.startAnimation();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Uses the same edge zones as processOnSingleTapUp, but without the animation check or the
     * video reset. An unzoomed tap in the middle three fifths sends message 18 to AddOnManager on
     * the UI thread.
     */
    public void tapToPage(final float x, final float y) {
        mRenderer.getPageRect(2);
        mRenderer.getPageRect(1);
        mDragStartPos.x = x;
        mDragStartPos.y = y;
        mRenderer.translate(mDragStartPos);

        if (x > (getWidth() - getWidth() / 5)) {
            if (startCurlUp(mDragStartPos, 1)) {
                forceFinishCurl(true);
            }
        } else if (x < (getWidth() / 5)) {
            if (startCurlUp(mDragStartPos, -1)) {
                forceFinishCurl(false);
            }
        } else if (mScale == 1.0f) {
            (ReaderApplication.getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AddOnManager.getInstance().handleMessage(18);
                }
            });
        }

    }

    /**
     * Like forceFinishCurl(x, y), except the caller gives the edge: true sends the curl left
     * (target 1) and false sends it to rightRect.right (target 2).
     */
    private boolean forceFinishCurl(boolean left) {
        String loc;
        if (NavigationManager.Curl.SHOW_TWO_PAGES) {
            if (mLocationCache == null) {
                return false;
            }

            loc = mLocationCache.get(mPageIndex);
            mPrevLeftLoc = loc;
            loc = mLocationCache.get(mPageIndex + 1);
            mPrevRightLoc = loc;
        } else {
            if (mLocationCacheInPortrait == null) {
                return false;
            }

            loc = mLocationCacheInPortrait.get(mPageIndexInPortrait);
            mPrevLeftLoc = loc;
        }

        RectF rightRect = mRenderer.getPageRect(2);
        RectF leftRect = mRenderer.getPageRect(1);
        boolean result;
        if ((mCurlState == 2) || (mCurlState == 1)) {
            if (left) {
                if ((mCurlState == 2) || (NavigationManager.Curl.SHOW_TWO_PAGES)) {
                    // The animation starts from the last pointer position and ends at the drag's
                    // start y.
                    mAnimation = new CurlAnimation(this, mPointerPos.mPos.x, mPointerPos.mPos.y, leftRect.left, mDragStartPos.y, 1);
                } else {
                    mAnimation = new CurlAnimation(this, mPointerPos.mPos.x, mPointerPos.mPos.y, rightRect.left, mDragStartPos.y, 1);
                }
            } else {
                mAnimation = new CurlAnimation(this, mPointerPos.mPos.x, mPointerPos.mPos.y, rightRect.right, mDragStartPos.y, 2);
            }
            mAnimation.setAnimationListener(mCurlViewAnimationListener);
            mAnimation.setDuration(!NavigationManager.Curl.SHOW_TWO_PAGES ?
                    NavigationManager.Curl.PORTRAIT_CURL_ANIMATION_DURATION :
                    NavigationManager.Curl.LANDSCAPE_CURL_ANIMATION_DURATION);
            mGalleryGestureDetector.disableDetection();
            mAnimation.startAnimation();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Bounds the curl to the page being turned and hands it to the mesh. A point past the far edge
     * flattens the curl, and a point before the near edge is clamped to that edge.
     */
    private void setCurlPos(PointF curlPos, PointF curlDir, double radius) {
        if (mCurlState == 2 || (mCurlState == 1
                && !NavigationManager.Curl.SHOW_TWO_PAGES)) {
            RectF pageRect = mRenderer.getPageRect(2);
            if (curlPos.x >= pageRect.right) {
                mPageCurl.reset();
                requestRender();
                return;
            }

            if (curlPos.x < pageRect.left) {
                curlPos.x = pageRect.left;
            }

            // leftY is where the fold line through curlPos, perpendicular to curlDir, meets the
            // page's left edge. If leftY passes top (for negative curlDir.y) or bottom (for
            // positive), curlDir is turned perpendicular to the line from curlPos to that corner,
            // so the fold runs through the corner.
            if (curlDir.y != 0) {
                float diffX = curlPos.x - pageRect.left;
                float leftY = curlPos.y + (curlDir.x * diffX / curlDir.y);

                if ((curlDir.y < 0) && (leftY < pageRect.top)) {
                    curlDir.x = curlPos.y - pageRect.top;
                    curlDir.y = pageRect.left - curlPos.x;
                } else if ((curlDir.y > 0) && (leftY > pageRect.bottom)) {
                    curlDir.x = pageRect.bottom - curlPos.y;
                    curlDir.y = curlPos.x - pageRect.left;
                }
            }
        } else if (mCurlState == 1) {
            // A two-page backward curl does the mirror image against the left page rect and its
            // right edge.
            RectF pageRect = mRenderer.getPageRect(1);
            if (curlPos.x <= pageRect.left) {
                mPageCurl.reset();
                requestRender();
                return;
            }
            if (curlPos.x > pageRect.right) {
                curlPos.x = pageRect.right;
            }

            if (curlDir.y != 0) {
                float diffX = curlPos.x - pageRect.right;
                float rightY = curlPos.y + (curlDir.x * diffX / curlDir.y);
                if ((curlDir.y < 0) && (rightY < pageRect.top)) {
                    curlDir.x = pageRect.top - curlPos.y;
                    curlDir.y = curlPos.x - pageRect.right;
                } else if ((curlDir.y > 0) && (rightY > pageRect.bottom)) {
                    curlDir.x = curlPos.y - pageRect.bottom;
                    curlDir.y = pageRect.right - curlPos.x;
                }
            }
        }

        // CurlMesh.curl gets a unit direction. A zero vector, which cannot be normalised, flattens
        // the curl instead.
        double dist = Math.sqrt(curlDir.x * curlDir.x + curlDir.y * curlDir.y);
        if (dist != 0) {
            curlDir.x /= dist;
            curlDir.y /= dist;
            mPageCurl.curl(curlPos, curlDir, radius);
        } else {
            mPageCurl.reset();
        }

        requestRender();
    }

    /**
     * Sets up a curl toward the left page (1, backward) or the right page (2, forward). It
     * snapshots the cache keys, steps the provider when the last turn went the other way, swaps a
     * resting mesh into the curl slot, and sets mCurlState. If a needed image is missing the state
     * stays 0.
     */
    private void startCurl(int page) {
        NavigationManager.Curl.DRAW_BACK_TEXTURES = NavigationManager.Curl.SHOW_TWO_PAGES;

        mCacheKeys.clear();
        if (mImageProvider != null) {

            mCacheKeys.addAll(mImageProvider.getCacheKeys());

            // 1 curls towards the left page, 2 towards the right page
            switch (page) {

                case 1: {
                    // Two-page mode uses a shift of 3, so the new left front is image
                    // mCurrentIndex - 3; portrait uses mCurrentIndex - 1.
                    int shift = NavigationManager.Curl.SHOW_TWO_PAGES ? 3 : 1;
                    // A backward curl needs a loaded left front; otherwise nothing happens and
                    // mCurlState stays 0, which startCurlUp reports as failure.
                    if (mPageLeft.isFrontImageLoaded()) {
                        // After a forward turn the provider is stepped back before the swap, twice
                        // in two-page mode; in portrait mCurrentIndex also drops by 1.
                        if (mPrevCurlState == 2) {
                            mImageProvider.processGesture(0);
                            if (NavigationManager.Curl.SHOW_TWO_PAGES) {
                                mImageProvider.processGesture(0);
                            }
                            if (!NavigationManager.Curl.SHOW_TWO_PAGES) {
                                mCurrentIndex -= shift;
                            }
                        } else if (mPrevCurlState == 0) {
                            // From rest, image -1 is placed on the left mesh first. If it is
                            // missing, the switch is left with no curl.
                            BitWrapper frontImage = mImageProvider.getImage(-1);
                            if (frontImage != null && frontImage.getBitmap() != null
                                    && frontImage.isNotNullBitmap()) {
                                mPageLeft.setFrontImage(frontImage);
                                mPageLeft.setRect(mRenderer.getPageRect(1));
                                mPageLeft.reset();
                                mRenderer.addCurlMesh(mPageLeft);
                                mImageProvider.processGesture(0);
                                if (!NavigationManager.Curl.SHOW_TWO_PAGES) {
                                    mCurrentIndex -= shift;
                                }
                            } else {
                                break;
                            }
                        }

                        // The left mesh, showing the page being turned back, becomes the curl
                        // mesh, and the former curl mesh becomes the new left page.
                        CurlMesh curl = mPageLeft;
                        mPageLeft = mPageCurl;
                        mPageCurl = curl;
                        BitWrapper tmp = mImageProvider.getImage(mCurrentIndex - shift);
                        Helper.getInstance().addTitleBitmapForLandscape(mPageIndex, tmp);
                        if (tmp != null) {
                            tmp.syncBitmapToBuffer();
                            mPageLeft.setFrontImage(tmp);
                        }
                        mPageLeft.setRect(mRenderer.getPageRect(1));
                        mPageLeft.reset();
                        if (mRenderLeftPage) {
                            mRenderer.addCurlMesh(mPageLeft);
                        }

                        mPageRight.setRect(mRenderer.getPageRect(2));
                        mPageRight.reset();
                        mRenderer.addCurlMesh(mPageRight);

                        if (!NavigationManager.Curl.SHOW_TWO_PAGES) {
                            mPageCurl.setRect(mRenderer.getPageRect(2));
                            mPageCurl.setFlipTexture(false);
                        } else {
                            mPageCurl.setRect(mRenderer.getPageRect(1));
                            mPageLeft.setFlipTexture(false);
                        }
                        mPageCurl.setShadow(true);
                        mRenderer.addCurlMesh(mPageCurl);

                        mCurlState = 1;
                    }
                }
                break;
                case 2: {
                    // After a backward turn the provider is stepped forward first, twice in
                    // two-page mode, with mCurrentIndex rising by 1 only in portrait.
                    int shift = NavigationManager.Curl.SHOW_TWO_PAGES ? 2 : 1;
                    if (mPrevCurlState == 1) {
                        mImageProvider.processGesture(2);
                        if (NavigationManager.Curl.SHOW_TWO_PAGES) {
                            mImageProvider.processGesture(2);
                        }
                        if (!NavigationManager.Curl.SHOW_TWO_PAGES) {
                            mCurrentIndex += shift;
                        }
                    }
                    BitWrapper frontImage = mImageProvider.getImage(mCurrentIndex + shift);
                    boolean endOfBook;
                    // The two-page end test needs both the next front and image mCurrentIndex + 1
                    // to be missing; portrait needs only the front to be missing.
                    if (NavigationManager.Curl.SHOW_TWO_PAGES) {
                        BitWrapper backImage = mImageProvider.getImage(mCurrentIndex + 1);
                        endOfBook = ((frontImage == null || frontImage.getBitmap() == null
                                || !frontImage.isNotNullBitmap()) &&
                                (backImage == null || backImage.getBitmap() == null
                                        || !backImage.isNotNullBitmap()));
                    } else {
                        endOfBook = (frontImage == null || frontImage.getBitmap() == null
                                || !frontImage.isNotNullBitmap());
                    }
                    // isLastScreen confirms the end with the engine. After a backward turn
                    // mCurrentIndex is stepped down by shift; otherwise the end-of-book screen
                    // opens. Either way no curl starts.
                    if (endOfBook && isLastScreen()) {
                        if (mPrevCurlState == 1) {
                            mCurrentIndex -= shift;
                        } else {
                            showEOBDetails();
                        }
                        break;
                    }

                    // The right mesh, carrying the current page, becomes the curl mesh, and the
                    // former curl mesh becomes the right page with the next image.
                    CurlMesh curl = mPageRight;
                    mPageRight = mPageCurl;
                    mPageCurl = curl;

                    mPageLeft.setRect(mRenderer.getPageRect(1));
                    mPageLeft.reset();
                    if (mRenderLeftPage) {
                        mRenderer.addCurlMesh(mPageLeft);
                    }

                    mPageRight.setFrontImage(frontImage);
                    mPageRight.setRect(mRenderer.getPageRect(2));
                    mPageRight.setFlipTexture(false);
                    mPageRight.reset();
                    mRenderer.addCurlMesh(mPageRight);

                    mPageCurl.setRect(mRenderer.getPageRect(2));
                    mPageCurl.setFlipTexture(false);
                    mPageCurl.setShadow(true);
                    mPageCurl.reset();
                    mRenderer.addCurlMesh(mPageCurl);

                    mCurlState = 2;
                }
                break;

                default:
                    break;
            }

        }
    }

    /**
     * Pins the start point to the page and starts a curl for dir, -1 backward or 1 forward.
     * Returns false if mCurlState is still 0 afterwards and true otherwise, including when zoomed,
     * where no curl starts.
     */
    private boolean startCurlUp(PointF dragPoint, int dir) {
        boolean result = true;
        RectF rightRect = mRenderer.getPageRect(2);
        RectF leftRect = mRenderer.getPageRect(1);
        mDragStartPos.set(dragPoint);
        mPointerPos.mPos.set(dragPoint);
            if (mScale == 1.0F) {

                // Clamps y into the page's vertical span, with top taken as the larger value and
                // bottom as the smaller.
                if (mDragStartPos.y > rightRect.top) {
                    mDragStartPos.y = rightRect.top;
                } else if (mDragStartPos.y < rightRect.bottom) {
                    mDragStartPos.y = rightRect.bottom;
                }
				if (NavigationManager.Curl.SHOW_TWO_PAGES) {
                    if (dir == -1) {
                        // In two-page mode, a backward start on the positive-x side or a forward
                        // start on the negative side is handed to processOnSingleTapUp with a
                        // stored event, and its result is returned.
                        if (mDragStartPos.x > 0) {
                            return processOnSingleTapUp(NavigationManager.s_e_left_hack);
                        } else {
                            mDragStartPos.x = leftRect.left;
                            startCurl(1);
                        }
                    } else if (dir == 1) {
                        if (mDragStartPos.x < 0) {
                            return processOnSingleTapUp(NavigationManager.s_e_right_hack);
                        } else {
                        	mDragStartPos.x = rightRect.right;
							startCurl(2);
						}
                    }
				} else {
                    if (!NavigationManager.Curl.SHOW_TWO_PAGES) {
                        if (dir == -1) {
                            if (mDragStartPos.x > 0) {
                                return processOnSingleTapUp(NavigationManager.s_e_left_hack);
                            } else {
                                // A portrait backward curl starts at the right page's left edge,
                                // because portrait uses only the right rect.
                                mDragStartPos.x = rightRect.left;
                                startCurl(1);
                            }
                        } else if (dir == 1) {
                        	mDragStartPos.x = rightRect.right;
							startCurl(2);
						}
                    }
				}
                if (mCurlState == 0) {
                    result = false;
                }
            }

        return result;
    }

    /**
     * Turns the pointer into a fold position and direction. With pressure 0 the radius is a tenth
     * of the page width w, and curlLen is pi times the radius. For w = 1, radius = 0.1 and curlLen
     * is about 0.314. A drag of 1 moves curlPos back by (1 - 0.314) / 2, about 0.343. A drag of
     * 0.1 uses angle pi * sqrt(0.1 / 0.314), about 1.77, moving curlPos forward by about 0.098.
     */
    private void updateCurlPos(PointerPosition pointerPos) {
        mPageCurl.setShadow(true);
        double radius = mRenderer.getPageRect(2).width() / 10;
        radius = radius * (Math.max(1.0f - pointerPos.mPressure, 0.0f));
        mCurlPos.set(pointerPos.mPos);

        if (mCurlState == 2 || (mCurlState == 1
                && NavigationManager.Curl.SHOW_TWO_PAGES)) {
            mCurlDir.x = mCurlPos.x - mDragStartPos.x;
            mCurlDir.y = mCurlPos.y - mDragStartPos.y;
            float dist = (float) Math.sqrt(mCurlDir.x * mCurlDir.x + mCurlDir.y * mCurlDir.y);
            float pageWidth = mRenderer.getPageRect(2).width();
            double curlLen = radius * Math.PI;

            // Past 2w - curlLen, the curl length shrinks to 2w - dist and the radius follows, so
            // the fold never reaches beyond twice the page width.
            if (dist > (2 * pageWidth) - curlLen) {
                curlLen = Math.max((2 * pageWidth) - dist, 0.0f);
                radius = curlLen / Math.PI;
            }
            if (dist >= curlLen) {
                double translate = (dist - curlLen) / 2;
                mCurlPos.x -= mCurlDir.x * translate / dist;
                mCurlPos.y -= mCurlDir.y * translate / dist;
            } else {
                double angle = Math.PI * Math.sqrt(dist / curlLen);
                double translate = radius * Math.sin(angle);
                mCurlPos.x += mCurlDir.x * translate / dist;
                mCurlPos.y += mCurlDir.y * translate / dist;
            }
            setCurlPos(mCurlPos, mCurlDir, radius);
        } else if (mCurlState == 1) {
            float pageLeftX = mRenderer.getPageRect(2).left;
            // For a portrait backward curl, the radius is capped by the distance from the right
            // page's left edge. curlPos then moves left by one radius, or by less near the right
            // edge.
            radius = Math.max(Math.min(mCurlPos.x - pageLeftX, radius), 0.0f);
            float pageRightX = mRenderer.getPageRect(2).right;

            mCurlPos.x = (float) (mCurlPos.x - Math.min(pageRightX - mCurlPos.x, radius));
            mCurlDir.x = mCurlPos.x + mDragStartPos.x;
            mCurlDir.y = mCurlPos.y - mDragStartPos.y;
            setCurlPos(mCurlPos, mCurlDir, radius);
        }
    }

    /**
     * Commits the end of a CurlAnimation and ignores other animation types. Target 2 leaves the
     * curled mesh as the right page: after a backward curl the indices drop by shift (1 in
     * portrait, 2 in two-page mode) and a backward 9000 message follows. Target 1 leaves it as the
     * left page, and a forward curl raises the indices. When the target is the side the curl
     * started from, the meshes swap but the indices stay. A two-page forward turn from mPageIndex
     * -1 gives 1.
     */
    private void updateOnFinishCurl() {
        if ((mAnimation != null) && (mAnimation.getClass() == CurlAnimation.class)) {
            int shift = !NavigationManager.Curl.SHOW_TWO_PAGES ? 1 : 2;
            if (((CurlAnimation) mAnimation).getAnimationTargetEvent() == 2) {
                CurlMesh right = mPageCurl;
                CurlMesh curl = mPageRight;

                right.setRect(mRenderer.getPageRect(2));
                right.reset();
                mRenderer.removeCurlMesh(curl);
                mPageCurl = curl;
                mPageRight = right;
                if (mCurlState == 1) {
                    if (NavigationManager.Curl.SHOW_TWO_PAGES) {
                        mPageIndex = mPageIndex - shift;
                        // In two-page mode the mesh's textures are flipped as it comes to rest on
                        // the other side.
                        right.flipTextures();
                    } else {
                        mPageIndexInPortrait = mPageIndexInPortrait - shift;
                    }
                    mCurrentIndex -= shift;
                    sendMessage(9000, 0);
                    mPrevCurlState = 1;
                }
            } else if (((CurlAnimation) mAnimation).getAnimationTargetEvent() == 1) {
                CurlMesh left = mPageCurl;
                CurlMesh curl = mPageLeft;

                left.setRect(mRenderer.getPageRect(1));
                left.reset();
                mRenderer.removeCurlMesh(curl);
                // Portrait draws no left page, so the new left mesh leaves the draw set too.
                if (!mRenderLeftPage) {
                    mRenderer.removeCurlMesh(left);
                }

                mPageCurl = curl;
                mPageLeft = left;

                if (mCurlState == 2) {
                    if (NavigationManager.Curl.SHOW_TWO_PAGES) {
                        mPageIndex = mPageIndex + shift;
                        left.flipTextures();
                    } else {
                        mPageIndexInPortrait = mPageIndexInPortrait + shift;
                    }
                    mCurrentIndex += shift;
                    sendMessage(9000, 2);
                    mPrevCurlState = 2;
                }
            }
            mPageCurl.setShadow(false);
            // Back at rest, so startDrag may begin the next curl.
            mCurlState = 0;
            requestRender();
        }
    }

    /**
     * Lets code outside the drag callbacks drive the curl. x and y are used as given, without
     * translate.
     */
    protected void updateCurlPos(float x, float y) {
        mPointerPos.mPos.x = x;
        mPointerPos.mPos.y = y;
        updateCurlPos(mPointerPos);
    }

}
