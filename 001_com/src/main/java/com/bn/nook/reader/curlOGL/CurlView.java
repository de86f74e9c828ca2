package com.bn.nook.reader.curlOGL;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.controller.NavigationManager;
import com.bn.nook.reader.curlOGL.controllers.GalleryGestureDetector;
import com.bn.nook.reader.curlOGL.controllers.IGalleryActions;
import com.bn.nook.reader.lib.curlOGL.ReaderEGLConfigChooser;
import com.bn.nook.reader.interfaces.ReaderVideoViewInterface;
import com.bn.nook.reader.util.BitWrapper;

import java.util.ArrayList;

/**
 * The page view of the main reader's curl mode. It shows the pages that its CurlManager loads
 * (positions counted from where the book was opened) on the meshes of a CurlRenderer, and turns
 * them with a curl: taps on the outer fifths, drags and flings, animated by CurlAnimation. With
 * one page shown, the page at the current position fills the view; with two, the current page is
 * the right one and the page before it the left one.
 */
public class CurlView extends GLSurfaceView implements View.OnTouchListener, CurlRenderer.Observer {
    private static final int CURL_NONE = 0;
    /** The left page, or with one page the page before, curls open towards the right. */
    private static final int CURL_BACK = 1;
    /** The right page curls over towards the left. */
    private static final int CURL_FORWARD = 2;

    private final ReaderActivity mReaderActivity;
    private final CurlRenderer mRenderer;
    private CurlMesh mPageLeft;
    private CurlMesh mPageRight;
    private CurlMesh mPageCurl;
    private CurlManager mImageProvider;
    private final GalleryGestureDetector mGalleryGestureDetector;
    private CurlAnimation mAnimation;
    private int mCurlState = CURL_NONE;
    /** The position of the current page in the manager's cache. */
    private int mPageIndex;
    private String mCurrentLocation;
    private boolean mIsVideoPaused;
    private final PointF mPointerPos = new PointF();

    public CurlView(Context ctx) {
        this(ctx, null);
    }

    public CurlView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        mReaderActivity = (ReaderActivity) ctx;
        mRenderer = new CurlRenderer(mReaderActivity, this);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(new ReaderEGLConfigChooser());
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setPreserveEGLContextOnPause(true);
        setOnTouchListener(this);

        mPageLeft = new CurlMesh(100, " [LEFT] ");
        mPageRight = new CurlMesh(100, " [RIGHT] ");
        mPageCurl = new CurlMesh(100, " [MID] ");
        mRenderer.addMeshesToList(mPageLeft, mPageRight, mPageCurl);

        mGalleryGestureDetector = new GalleryGestureDetector(ctx);
        mGalleryGestureDetector.setActionsImplementator(new IGalleryActions() {
            @Override
            public void flingTo(float velocityX) {
                // A fling the way the page turns finishes the turn; the other way lays it back.
                finishCurl(mCurlState == CURL_FORWARD ? velocityX < 0 : velocityX > 0);
            }

            @Override
            public void startDrag(float x, float y, int direction) {
                PointF pos = new PointF(x, y);
                mRenderer.translate(pos);
                mPointerPos.set(pos);
                startCurl(direction == 1 ? CURL_FORWARD : CURL_BACK);
            }

            @Override
            public void dragTo(float x, float y, float distanceX, float distanceY) {
                PointF pos = new PointF(x, y);
                mRenderer.translate(pos);
                mPointerPos.set(pos);
                updateCurlPos(pos.x, pos.y);
            }

            @Override
            public void doubleTapAction(float x, float y, float scaleX, float scaleY, float transX,
                    float transY) {
                // The curl mode has no zoom.
            }

            @Override
            public void longPressAction(float x, float y) {
            }

            @Override
            public void endDrag(float x, float y) {
                PointF pos = new PointF(x, y);
                mRenderer.translate(pos);
                mPointerPos.set(pos);
                // A page let go past the middle of the curling page finishes its turn.
                RectF rect = mRenderer.getPageRect(curlRect());
                float middle = (rect.left + rect.right) / 2;
                finishCurl(mCurlState == CURL_FORWARD ? pos.x < middle : pos.x > middle);
            }

            @Override
            public void singleTapAction(float x, float y) {
                tapToPage(x, y);
            }

            @Override
            public CurlView getCurlView() {
                return CurlView.this;
            }
        });
    }

    public void setImageProvider(CurlManager imageProvider) {
        mImageProvider = imageProvider;
    }

    protected CurlRenderer getRenderer() {
        return mRenderer;
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    public String getCurrentLocation() {
        return mCurrentLocation;
    }

    public boolean isAnimating() {
        return mAnimation != null && mAnimation.isAnimating();
    }

    public boolean isVideoPaused() {
        return mIsVideoPaused;
    }

    public void setVideoPaused(boolean paused) {
        mIsVideoPaused = paused;
    }

    /** Takes the current page's videos off the page view and releases them. */
    public void resetVideo() {
        mIsVideoPaused = true;
        if (mImageProvider == null) {
            return;
        }
        ArrayList<ReaderVideoViewInterface> views = mImageProvider.getVideoViews(mPageIndex, true);
        if (views != null) {
            for (ReaderVideoViewInterface view : views) {
                mReaderActivity.getReaderMainView().removeView((View) view);
                ((View) view).setVisibility(View.GONE);
            }
        }
        mImageProvider.releaseVideoPage(mPageIndex);
    }

    public void resetView() {
        mReaderActivity.runOnUiThread(this::resetVideo);
    }

    /** Shows one page or two, as the reader lays the book out for this orientation. */
    protected void onOrientationChange(int width, int height, boolean use2up) {
        NavigationManager.Curl.SHOW_TWO_PAGES = use2up;
    }

    /** The manager has loaded the pages around the open position: they are shown from there. */
    protected void onInitCache(boolean openForFirstTime) {
        if (mImageProvider == null) {
            return;
        }
        mPageIndex = 0;
        mAnimation = null;
        mCurlState = CURL_NONE;
        NavigationManager.Curl.DRAW_BACK_TEXTURES = NavigationManager.Curl.SHOW_TWO_PAGES;
        mRenderer.centerCamera();
        mRenderer.setScale(1.0f);
        mRenderer.setViewMode();
        mGalleryGestureDetector.enableDetection();
        showPages();
        mReaderActivity.sendMessage(33, 0, 0, null);
    }

    /** The cached pages were drawn again: they are shown again as they stand. */
    protected void lightRefresh(boolean reloaded) {
        if (mImageProvider != null && !isAnimating()) {
            showPages();
        }
    }

    /** The meshes let go of the pages, whose pictures are about to be drawn again. */
    protected void clearBlankBitmap() {
        mPageLeft.setFrontImage(null);
        mPageRight.setFrontImage(null);
        mPageCurl.setFrontImage(null);
        mPageCurl.setBackImage(null);
    }

    /** Nothing is drawn but the background until the next init. */
    protected void clear() {
        mAnimation = null;
        mCurlState = CURL_NONE;
        mRenderer.clearAllMeches();
        requestRender();
    }

    /**
     * Taps on the outer fifths of the view turn the page (the right one forwards, the left one
     * back); one in the middle goes to the add-ons (message 18), as the reader's taps do.
     */
    public void tapToPage(float x, float y) {
        if (isAnimating()) {
            return;
        }
        if (x > getWidth() - getWidth() / 5) {
            turnPage(CURL_FORWARD);
        } else if (x < getWidth() / 5) {
            turnPage(CURL_BACK);
        } else {
            mReaderActivity.runOnUiThread(() -> mReaderActivity.getAddOnManager().handleMessage(18));
        }
    }

    /** The same edge taps, which stop a playing video first; a tap elsewhere is not taken. */
    public boolean processOnSingleTapUp(MotionEvent e) {
        if (isAnimating()) {
            return false;
        }
        float x = e.getX();
        int direction = x > getWidth() - getWidth() / 5 ? CURL_FORWARD
                : x < getWidth() / 5 ? CURL_BACK : CURL_NONE;
        if (direction == CURL_NONE) {
            return false;
        }
        if (!mIsVideoPaused) {
            resetVideo();
        }
        turnPage(direction);
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return mGalleryGestureDetector.onTouchEvent(event);
    }

    @Override
    public void onPageSizeChanged(int width, int height) {
    }

    @Override
    public void onSurfaceCreated() {
    }

    @Override
    public void onDrawFrame() {
        if (mAnimation != null) {
            mAnimation.drawAnimation();
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        mRenderer.setBackgroundColor(color);
    }

    /** Moves the curl line to the pointer, given in the renderer's coordinates. */
    protected void updateCurlPos(float x, float y) {
        if (mCurlState == CURL_NONE) {
            return;
        }
        RectF rect = mRenderer.getPageRect(curlRect());
        boolean forward = mCurlState == CURL_FORWARD || !NavigationManager.Curl.SHOW_TWO_PAGES;
        // The part of the page beyond the line, away from the spine, lies turned over; at its
        // outer edge the page lies flat.
        if (forward ? x >= rect.right : x <= rect.left) {
            mPageCurl.reset();
        } else {
            PointF pos = new PointF(Math.max(rect.left, Math.min(rect.right, x)), y);
            mPageCurl.curl(pos, new PointF(forward ? -1f : 1f, 0f), rect.width() / 10);
        }
        requestRender();
    }

    private int curlRect() {
        return mCurlState == CURL_BACK && NavigationManager.Curl.SHOW_TWO_PAGES ? 1 : 2;
    }

    private int step() {
        return NavigationManager.Curl.SHOW_TWO_PAGES ? 2 : 1;
    }

    /** The current page and, with two pages, the one before it, laid flat. */
    private void showPages() {
        mRenderer.clearAllMeches();
        if (NavigationManager.Curl.SHOW_TWO_PAGES) {
            layPage(mPageLeft, 1, mPageIndex - 1);
        }
        layPage(mPageRight, 2, mPageIndex);
        BitWrapper current = mImageProvider.getImage(mPageIndex);
        if (current != null && current.getLocation() != null) {
            mCurrentLocation = current.getLocation();
        }
        requestRender();
    }

    private void layPage(CurlMesh mesh, int rect, int position) {
        mesh.setFrontImage(meshImage(mImageProvider.getImage(position)));
        mesh.setBackImage(null);
        mesh.setFlipTexture(false);
        mesh.setShadow(false);
        mesh.setRect(mRenderer.getPageRect(rect));
        mesh.reset();
        mRenderer.addCurlMesh(mesh);
    }

    /** The meshes take the page pictures in the form that the GL page mesh reads. */
    private static com.bn.nook.reader.lib.util.BitWrapper meshImage(BitWrapper page) {
        if (page == null || page.getBitmap() == null) {
            return null;
        }
        return new com.bn.nook.reader.lib.util.BitWrapper(page.getBitmap(), page.getNaturalSize(),
                page.getPage(), page.getPageType(), page.getCurrentPosition());
    }

    /**
     * Lifts the page that turns: forwards the current (right) page, which shows the next page on
     * its back with two pages; back the page before, which comes in from the left with one page,
     * or the left page with two. The pages under it are the ones the turn reveals. Nothing turns
     * when the manager has no picture of the page to come.
     */
    private boolean startCurl(int direction) {
        if (mImageProvider == null || isAnimating() || mCurlState != CURL_NONE) {
            return false;
        }
        boolean two = NavigationManager.Curl.SHOW_TWO_PAGES;
        int coming = direction == CURL_FORWARD ? mPageIndex + 1 : mPageIndex - (two ? 2 : 1);
        BitWrapper comingPage = mImageProvider.getImage(coming);
        if (comingPage == null || comingPage.getBitmap() == null) {
            return false;
        }
        mRenderer.clearAllMeches();
        if (direction == CURL_FORWARD) {
            if (two) {
                layPage(mPageLeft, 1, mPageIndex - 1);
            }
            layPage(mPageRight, 2, two ? mPageIndex + 2 : coming);
            mPageCurl.setFrontImage(meshImage(mImageProvider.getImage(mPageIndex)));
            mPageCurl.setBackImage(two ? meshImage(comingPage) : null);
            mPageCurl.setRect(mRenderer.getPageRect(2));
        } else if (two) {
            layPage(mPageLeft, 1, mPageIndex - 3);
            layPage(mPageRight, 2, mPageIndex);
            mPageCurl.setFrontImage(meshImage(mImageProvider.getImage(mPageIndex - 1)));
            mPageCurl.setBackImage(meshImage(comingPage));
            mPageCurl.setRect(mRenderer.getPageRect(1));
        } else {
            layPage(mPageRight, 2, mPageIndex);
            mPageCurl.setFrontImage(meshImage(comingPage));
            mPageCurl.setBackImage(null);
            mPageCurl.setRect(mRenderer.getPageRect(2));
        }
        mPageCurl.setFlipTexture(false);
        mPageCurl.setShadow(true);
        mPageCurl.reset();
        mRenderer.addCurlMesh(mPageCurl);
        mCurlState = direction;
        // The page starts flat at its outer edge; one that comes back in from the left starts
        // turned over.
        RectF rect = mRenderer.getPageRect(curlRect());
        updateCurlPos(direction == CURL_FORWARD ? rect.right : rect.left, mPointerPos.y);
        return true;
    }

    /** A tap turns the page all the way, from the edge it is lifted at. */
    private void turnPage(int direction) {
        RectF rect = mRenderer.getPageRect(
                direction == CURL_BACK && NavigationManager.Curl.SHOW_TWO_PAGES ? 1 : 2);
        mPointerPos.set(direction == CURL_FORWARD ? rect.right : rect.left, 0f);
        if (startCurl(direction)) {
            finishCurl(true);
        }
    }

    /**
     * Animates the curl from the pointer to the end of the turn, or back to where the page lay.
     * The animation's target event is the side that the curl line ends on: 1 the left, 2 the
     * right.
     */
    private void finishCurl(boolean turn) {
        if (mCurlState == CURL_NONE) {
            return;
        }
        boolean two = NavigationManager.Curl.SHOW_TWO_PAGES;
        RectF rect = mRenderer.getPageRect(curlRect());
        boolean toLeft = mCurlState == CURL_FORWARD ? turn : !turn;
        // Turned over, the line lies on the spine (two pages) or the far edge of the page (one).
        float target = toLeft ? rect.left : rect.right;
        mAnimation = new CurlAnimation(this, mPointerPos.x, mPointerPos.y, target, mPointerPos.y,
                toLeft ? 1 : 2);
        mAnimation.setAnimationListener(this::onCurlEnd);
        mAnimation.setDuration(two ? NavigationManager.Curl.LANDSCAPE_CURL_ANIMATION_DURATION
                : NavigationManager.Curl.PORTRAIT_CURL_ANIMATION_DURATION);
        mGalleryGestureDetector.disableDetection();
        mAnimation.startAnimation();
    }

    /**
     * A finished turn moves the manager on by the pages turned (it loads the next ones) and the
     * engine to the new page; then the pages lie flat again.
     */
    private void onCurlEnd() {
        boolean toLeft = mAnimation.getAnimationTargetEvent() == 1;
        boolean turned = mCurlState == CURL_FORWARD ? toLeft : !toLeft;
        if (turned) {
            int direction = mCurlState == CURL_FORWARD ? 2 : 0;
            for (int i = 0; i < step(); i++) {
                mImageProvider.processGesture(direction);
                mPageIndex += direction == 2 ? 1 : -1;
            }
        }
        mCurlState = CURL_NONE;
        showPages();
        if (turned && mCurrentLocation != null) {
            ReaderActivity.getReaderEngine().goToLocation(mCurrentLocation);
            mReaderActivity.sendMessage(33, 0, 0, null);
        }
        mGalleryGestureDetector.enableDetection();
    }
}
