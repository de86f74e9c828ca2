/*
 * Draws the current page, or spread, from the page provider through the renderer's camera matrix,
 * and routes touch gestures into page turns, zooms and pans. A turn changes mIndex at once and
 * keeps the old page in mFromIndex, so that onDraw can paint both pages, offset by mSlidePos,
 * while a SlideAnimation runs. onDraw calls the running animation on every frame and asks for
 * another frame until the animation ends. Pans and turns exclude each other: scrolling pans only
 * while the camera is zoomed, and flings and turns work only at full view.
 */
package com.bn.nook.drpcommon.modes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The page view of the DRP reader. It shows one page, or a spread of two, from its page provider
 * and turns them with a slide; a double tap zooms in on a point and out again. Pages pair into
 * spreads with the cover alone on the right: spread n holds pages 2n - 1 and 2n. A page the
 * provider has no picture for is drawn as a plain page.
 */
public class CurlView extends View {
    public static final int SHOW_ONE_PAGE = 1;
    public static final int SHOW_TWO_PAGES = 2;
    /** Sent to the handler while a zoom runs. */
    public static final int MSG_ZOOMING = 947;

    /**
     * Passed to every SlideAnimation as the length of a turn.
     */
    private static final long TURN_DURATION = 300;
    /**
     * Zoom factor passed to ZoomAnimation when a double tap starts from the full view.
     */
    private static final float ZOOM_IN = 2f;

    public interface PageProvider {
        int getPageCount();

        /** The picture of a page, or null while it is not loaded or cannot be drawn. */
        Bitmap getPageBitmap(int index);

        /** Width over height of the pages. */
        float getPageAspect();
    }

    public interface Observer {
        void onPageChanged(int index);

        void onCenterTap();

        /** An upward swipe on a page asks for the page's article. */
        void onArticleRequested(int index);
    }

    private final CurlRenderer mRenderer = new CurlRenderer();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mPlainPaint = new Paint();
    private final Paint mEdgePaint = new Paint();
    private final GestureDetector mGestures;
    private PageProvider mProvider;
    private Observer mObserver;
    private Handler mHandler;
    private int mViewMode = SHOW_ONE_PAGE;
    /**
     * In two-page mode this may be either page of a spread, because drawing goes through spreadOf.
     */
    private int mIndex;
    /**
     * The page that is sliding out, or -1 when no slide is shown; while it is 0 or more, onDraw
     * paints two sets of pages.
     */
    private int mFromIndex = -1;
    private boolean mToLeft;
    /**
     * 1 is the resting value; updateOnFinishSlide puts it back to 1.
     */
    private float mSlidePos = 1f;
    private CurlViewAnimation mAnimation;

    public CurlView(Context context) {
        this(context, null);
    }

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPlainPaint.setColor(Color.WHITE);
        mEdgePaint.setColor(Color.LTGRAY);
        mEdgePaint.setStyle(Paint.Style.STROKE);
        mGestures = new GestureDetector(context, new Gestures());
        setClickable(true);
    }

    /** The spread that holds a page. */
    public static int spreadOf(int index) {
        // For example, index 0 (the cover) gives spread 0, indexes 1 and 2 give spread 1, and
        // indexes 3 and 4 give spread 2.
        return (index + 1) / 2;
    }

    /** The first existing page of a spread: its left page, or the cover for spread 0. */
    public static int firstPageOf(int spread) {
        // Spread 2 gives page 3. Spread 0 would give -1, so the max turns it into 0, the cover.
        return Math.max(0, 2 * spread - 1);
    }

    public void setPageProvider(PageProvider provider) {
        mProvider = provider;
        // Before layout the view has no size, so this does nothing; onSizeChanged fits the pages
        // later.
        updateViewport();
        requestRender();
    }

    public void setObserver(Observer observer) {
        mObserver = observer;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public CurlRenderer getRenderer() {
        return mRenderer;
    }

    public int getViewMode() {
        return mViewMode;
    }

    public void setViewMode(int viewMode) {
        mViewMode = viewMode;
        updateViewport();
        requestRender();
    }

    public int getCurrentIndex() {
        return mIndex;
    }

    /** Shows a page at once, without a slide. */
    public void setCurrentIndex(int index) {
        // Dropping the animation and the old page ends any slide at once. With no pages the clamp
        // gives max(0, -1) = 0.
        mAnimation = null;
        mFromIndex = -1;
        mIndex = Math.max(0, Math.min(index, getPageCount() - 1));
        requestRender();
    }

    public void goNextPage() {
        // For example, in two-page mode on page 2: spreadOf(2) = 1, and firstPageOf(2) = 3. On the
        // cover: spread 1, so page 1.
        int next = mViewMode == SHOW_TWO_PAGES ? firstPageOf(spreadOf(mIndex) + 1) : mIndex + 1;
        turnTo(next, true);
    }

    public void goPrevPage() {
        // On the cover, firstPageOf(-1) clamps to 0, which equals mIndex, so turnTo ignores the
        // call.
        int prev = mViewMode == SHOW_TWO_PAGES ? firstPageOf(spreadOf(mIndex) - 1) : mIndex - 1;
        turnTo(prev, false);
    }

    /** The page index changes at once; the slide that shows it follows. */
    private void turnTo(int index, boolean toLeft) {
        // Turns are refused for an index out of range, for the same page, and while the camera is
        // zoomed in.
        if (index < 0 || index >= getPageCount() || index == mIndex || mRenderer.getScale() < 1f) {
            return;
        }
        mFromIndex = mIndex;
        mToLeft = toLeft;
        mIndex = index;
        // The start position, 1 or 0, matches the ranges that updateSlidePos documents for each
        // direction.
        SlideAnimation slide = new SlideAnimation(this, TURN_DURATION, toLeft ? 1f : 0f, toLeft);
        mAnimation = slide;
        slide.startAnimation();
        // The observer hears of the new page before the slide ends.
        if (mObserver != null) {
            mObserver.onPageChanged(mIndex);
        }
    }

    public void requestRender() {
        postInvalidate();
    }

    /** Slide position: from 1 to 0 for a turn to the left, from 0 to 1 for one to the right. */
    public void updateSlidePos(float pos) {
        mSlidePos = pos;
    }

    public void updateOnFinishSlide() {
        mFromIndex = -1;
        mSlidePos = 1f;
    }

    /** Follows a dragged page corner across the view. */
    public void updateCurlPos(float x, float y) {
        if (getWidth() > 0) {
            // A finger x of 600 in an 800-wide view gives a position of 0.75, clamped to the range
            // 0 to 1.
            mSlidePos = Math.max(0f, Math.min(1f, x / getWidth()));
        }
        requestRender();
    }

    public void sendMessageZooming() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_ZOOMING);
        }
    }

    private int getPageCount() {
        return mProvider == null ? 0 : mProvider.getPageCount();
    }

    private void updateViewport() {
        if (getWidth() > 0 && getHeight() > 0) {
            mRenderer.setViewport(getWidth(), getHeight(), mViewMode, mProvider == null ? 0f : mProvider.getPageAspect());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateViewport();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The animation gets its call ahead of the drawing on each frame; once it no longer
        // animates, the view lets go of it.
        if (mAnimation != null) {
            mAnimation.drawAnimation();
            if (!mAnimation.isAnimating()) {
                mAnimation = null;
            }
        }
        if (mProvider == null || getPageCount() == 0) {
            return;
        }
        canvas.save();
        // The camera matrix applies to every page drawn, so zoom and pan move the whole spread
        // together.
        canvas.concat(mRenderer.getMatrix());
        if (mFromIndex >= 0) {
            float width = getWidth();
            // In a turn to the left, the old page moves from 0 to -width and the new one from
            // width to 0. For width 800 and position 0.5: from = -400 and to = 400. A turn to the
            // right mirrors this.
            float from = mToLeft ? -(1f - mSlidePos) * width : mSlidePos * width;
            float to = mToLeft ? mSlidePos * width : -(1f - mSlidePos) * width;
            drawPages(canvas, mFromIndex, from);
            drawPages(canvas, mIndex, to);
        } else {
            drawPages(canvas, mIndex, 0f);
        }
        canvas.restore();
        // Keeps frames coming while an animation is still held.
        if (mAnimation != null) {
            postInvalidateOnAnimation();
        }
    }

    private void drawPages(Canvas canvas, int index, float dx) {
        if (mViewMode == SHOW_TWO_PAGES) {
            int spread = spreadOf(index);
            // For spread 0 the left index is -1, which drawPage skips, so the cover stands alone
            // on the right.
            drawPage(canvas, 2 * spread - 1, mRenderer.getPageRect(CurlRenderer.PAGE_LEFT), dx);
            drawPage(canvas, 2 * spread, mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT), dx);
        } else {
            drawPage(canvas, index, mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT), dx);
        }
    }

    private void drawPage(Canvas canvas, int index, RectF rect, float dx) {
        // In one-page mode the left rect is empty, so any page given that rect is skipped.
        if (index < 0 || index >= getPageCount() || rect.isEmpty()) {
            return;
        }
        RectF target = new RectF(rect);
        target.offset(dx, 0f);
        Bitmap bitmap = mProvider.getPageBitmap(index);
        // A recycled bitmap can no longer be drawn, so a missing or recycled picture becomes a
        // white page with a grey edge.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, target, mPaint);
        } else {
            canvas.drawRect(target, mPlainPaint);
            canvas.drawRect(target, mEdgePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void zoomAt(float x, float y) {
        // At full view, zoom is 1, so the tap point, as fractions of the view, becomes the target
        // of a zoom in. When zoomed, for example at scale 0.5, zoom is 2, and the animation runs
        // from 2 back to 1 around the centre.
        float zoom = 1f / mRenderer.getScale();
        ZoomAnimation animation = zoom > 1f
                ? new ZoomAnimation(this, 0.5f, 0.5f, zoom, 1f)
                : new ZoomAnimation(this, x / getWidth(), y / getHeight(), 1f, ZOOM_IN);
        mAnimation = animation;
        animation.startAnimation();
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event keeps GestureDetector receiving the rest of the gesture;
            // without it, taps, scrolls and flings would not arrive.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            float width = getWidth();
            // Outer quarters turn pages. For width 800: x below 200 goes back, x above 600 goes
            // forward, and the middle goes to the observer.
            if (e.getX() < width / 4f) {
                goPrevPage();
            } else if (e.getX() > width * 3f / 4f) {
                goNextPage();
            } else if (mObserver != null) {
                mObserver.onCenterTap();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            zoomAt(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Pans only while zoomed, and only with a size, because the distances are divided by
            // width and height.
            if (mRenderer.getScale() >= 1f || getWidth() == 0 || getHeight() == 0) {
                return false;
            }
            PointF center = mRenderer.getCenter();
            float scale = mRenderer.getScale();
            // Pixel distances become fractions of the view scaled by the seen part: 100 px at
            // width 800 and scale 0.5 is 0.0625. setCamera then keeps the seen part inside the
            // view.
            center.offset(distanceX * scale / getWidth(), distanceY * scale / getHeight());
            mRenderer.setCamera(center);
            requestRender();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // While zoomed, flings are left unhandled so they cannot turn the page.
            if (mRenderer.getScale() < 1f) {
                return false;
            }
            // A mostly vertical fling upward (negative velocity) asks for the article, and a
            // downward one does nothing. A leftward horizontal fling goes forward, and a rightward
            // one goes back.
            if (Math.abs(velocityY) > Math.abs(velocityX)) {
                if (velocityY < 0 && mObserver != null) {
                    mObserver.onArticleRequested(mIndex);
                }
            } else if (velocityX < 0) {
                goNextPage();
            } else {
                goPrevPage();
            }
            return true;
        }
    }
}
