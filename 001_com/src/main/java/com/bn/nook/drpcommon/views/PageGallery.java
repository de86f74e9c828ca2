/*
 * A page-turning gallery that routes touch gestures through its own detector and supports edge-tap
 * and swipe page turns, axis-locked drags and a guided view. In guided view the selected
 * ImageViewTouch is zoomed onto one GuidedPageView region after another, in the order a
 * GuidedViewIterator gives them. Touches enter through dispatchTouchEvent, then handleMotion and
 * the inherited mGestureDetector, which call onDown, onScroll, onFling and onSingleTapUp; onUp and
 * onCancel reset the per-gesture state. Page turns, guided steps and clicks are queued as messages
 * delayed by DOUBLE_TAP_TIMEOUT, so a second tap can remove them before they fire. When a guided
 * step needs another page, mPageTurned, mMomentum and mCurView carry the step across the selection
 * change, and selectionChanged posts the follow-up task.
 */
package com.bn.nook.drpcommon.views;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bn.nook.common.ReadingDirection;
import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.model.GuidedPage;
import com.bn.nook.drpcommon.model.GuidedPageView;
import com.bn.nook.drpcommon.util.DeviceTypeHelper;
import com.bn.nook.drpcommon.util.DrpLogger;

import java.util.List;

/**
 * Registers itself as the fling-end callback so that onFlingEnd can clear the inherited
 * blockEvents flag. It also relies on inherited state such as mSelectedPosition, orientation,
 * touchSlop and mFlingRunnable.
 */
public class PageGallery extends Gallery implements Gallery.IFlingEnd {
    /**
     * The message sent to the external handler after a single tap in the centre zone, delayed so
     * that a second tap can remove it.
     */
    public static final byte CMD_PERFORM_CLICK = 100;
    /**
     * Serves both as the longest gap between two taps that still counts as a double tap and as the
     * delay on every queued page-turn, step and click message.
     */
    private static final long DOUBLE_TAP_TIMEOUT = 300;
    /**
     * Codes sent to the external handler: ON_CONTENT_SCROLLED on each gallery scroll step and
     * ON_FLING_EVENT when a fling starts a page turn.
     */
    public static final int ON_CONTENT_SCROLLED = 8734;
    public static final int ON_FLING_EVENT = 8735;
    public static final int ON_SELECTION_CHANGED_EVENT = 8736;
    /**
     * Message code on uihandler; its obj is the Integer scroll offset computed by
     * animateLeftPageTurn or animateRightPageTurn.
     */
    private static final byte PAGE_TURN_CMD = 12;
    private static final boolean PAUSE_ON_PAGE_TURN = false;
    /**
     * Message code on uihandler; its obj is the PageTurnDirection for a delayed guided step.
     */
    private static final byte STEP_GUIDED_VIEW_CMD = 13;
    static final String TAG = PageGallery.class.getSimpleName();
    /**
     * The listener that owns the current drag: either this gallery or the selected child view. The
     * first onScroll of a gesture sets it, and onUp or onCancel clears it.
     */
    private GestureDetector.OnGestureListener currentScroll;
    /**
     * The external handler for notifications and far page jumps. It may be null, and every use
     * checks for that.
     */
    private Handler handler;
    /**
     * The guided region currently zoomed to. mPrevView is the region before it, kept as a fallback
     * when the iterator runs out and swapped back in when a step reverses across a page turn.
     */
    GuidedPageView mCurView;
    private IOnFinishedMovementCallback mFinishedMovementCallback;
    private GuidedPageView mPrevView;
    private PageTurnListener pageTurnListener;
    /**
     * Set to "Swipe" by onScroll and onFling.
     */
    public String turnPageMethod;
    private IVerticalScrollListener verticalScrollListener;
    /**
     * Axis lock for the current drag, decided in scrollGallery and cleared in onUp. At most one of
     * the two flags is true once a decision is made.
     */
    private boolean yScrollMode = false;
    private boolean xScrollMode = false;
    /**
     * Event time of the last single tap, in milliseconds. It is reset to 0 after a double tap so
     * that a third tap starts a new pair.
     */
    float lastTapTime = 0.0F;
    protected boolean mIsInGuidedView = false;
    protected boolean mIsInGuidedViewAndZoomed = false;
    private GuidedViewIterator mGuidedViewIter = null;
    /**
     * True while a guided step is waiting for the gallery to reach another page. While it is set,
     * taps and flings are blocked, and stepGuidedView or resumeGuidedView consume it.
     */
    private boolean mPageTurned = false;
    /**
     * Direction of the step that caused the pending page turn. stepGuidedView compares it with the
     * next step's direction.
     */
    PageTurnDirection mMomentum = PageTurnDirection.next;
    protected int deviceType = -1;
    /**
     * Queue for delayed internal commands (page turn and guided step), so that they can be removed
     * by message code.
     */
    private Handler uihandler = new UiHandler(this);
    /**
     * Position of the last onDown. A tap acts only if it lies within touchSlop of this point. The
     * very large start value makes any tap before the first down fail that check.
     */
    private float lastDownX = 2.147483647E9F;
    private float lastDownY = 2.147483647E9F;
    private boolean mSupportPageTurns = true;
    private boolean supportsVerticalScrolls = true;
    /**
     * Set when selectionChanged posts a guided task, so that no second task is posted while the
     * flag stays set.
     */
    boolean processingGV = false;

    public PageGallery(Context context) {
        this(context, null);
    }

    public PageGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads deviceType once; selectionChanged uses it to decide whether the guided button is
     * shown. The unselected alpha is set to zero.
     */
    public PageGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFlingEndCallback(this);
        this.largeImages = true;
        setUnselectedAlpha(0.0F);
        this.deviceType = DeviceTypeHelper.getDeviceType(context.getApplicationContext());
    }

    /**
     * Queues a scroll that turns one page left, replacing any page turn still pending. Example: a
     * selected view with left 0 and width 600 gives sx = -(0 - 300) + 5 = 305.
     */
    private void animateLeftPageTurn() {
        int sx = -(getSelectedView().getLeft() - (getSelectedView().getWidth() / 2)) + 5;
        this.uihandler.removeMessages(PAGE_TURN_CMD);
        this.uihandler.sendMessageDelayed(this.uihandler.obtainMessage(PAGE_TURN_CMD, Integer.valueOf(sx)), DOUBLE_TAP_TIMEOUT);
    }

    /**
     * Mirror of animateLeftPageTurn. Example: gallery left 0, selected right 600 and width 600
     * give sx = 0 - (600 - 300) - 5 = -305.
     */
    private void animateRightPageTurn() {
        int sx = (getLeft() - (getSelectedView().getRight() - (getSelectedView().getWidth() / 2))) - 5;
        this.uihandler.removeMessages(PAGE_TURN_CMD);
        this.uihandler.sendMessageDelayed(this.uihandler.obtainMessage(PAGE_TURN_CMD, Integer.valueOf(sx)), DOUBLE_TAP_TIMEOUT);
    }

    /**
     * Returns null when the context is not a DRPCommonActivity, the page list is null, or
     * mSelectedPosition lies outside the list.
     */
    private GuidedPage getCurrentPage() {
        if (getContext() instanceof DRPCommonActivity) {
            DRPCommonActivity activity = (DRPCommonActivity) getContext();
            List pages = activity.getPages();
            if (pages == null || this.mSelectedPosition < 0 || this.mSelectedPosition >= pages.size()) {
                return null;
            }
            return (GuidedPage) activity.getPages().get(this.mSelectedPosition);
        }
        return null;
    }

    /**
     * Returns null for a negative position, a position past the end of the list, or a host that is
     * not a DRPCommonActivity.
     */
    final GuidedPage getPage(int position) {
        if (position >= 0 && (getContext() instanceof DRPCommonActivity)) {
            DRPCommonActivity activity = (DRPCommonActivity) getContext();
            if (position < activity.getPages().size()) {
                return (GuidedPage) activity.getPages().get(position);
            }
            return null;
        }
        return null;
    }

    /**
     * Falls back to left-to-right when the gallery is not hosted by a DRPCommonActivity.
     */
    final ReadingDirection getReadingDirection() {
        return getContext() instanceof DRPCommonActivity ? ((DRPCommonActivity) getContext()).getReadingDirection() : ReadingDirection.leftToRight;
    }

    private void onVerticalScroll(float dy) {
        if (this.verticalScrollListener != null) {
            this.verticalScrollListener.onVerticalScroll(dy);
        }
    }

    /**
     * Locks the drag to one axis. Vertical drags go to the vertical scroll listener, and
     * horizontal ones move the gallery with the other axis's distance zeroed. Example with
     * touchSlop 8: a drag from (100,100) to (103,140) has dx 3 and dy 40, so it locks vertical and
     * only onVerticalScroll(distanceY) runs. It returns false when either event is null.
     */
    private boolean scrollGallery(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean result = true;
        DrpLogger.debug("DRPGesture", "PageGallery scrollGallery()");
        if (this.handler != null) {
            this.handler.sendEmptyMessage(ON_CONTENT_SCROLLED);
        }
        if (e1 != null && e2 != null) {
            float dx = Math.abs(e1.getX() - e2.getX());
            float dy = Math.abs(e1.getY() - e2.getY());
            // A mostly vertical start locks y when vertical scrolls are supported; otherwise the
            // drag is forced into x mode.
            if (!this.xScrollMode && dy > 0.0F && dx < ((float) this.touchSlop)) {
                if (this.supportsVerticalScrolls) {
                    this.yScrollMode = true;
                    this.xScrollMode = false;
                } else {
                    this.xScrollMode = true;
                    this.yScrollMode = false;
                }
            }
            if (!this.yScrollMode && dx > 0.0F && dy < ((float) this.touchSlop)) {
                this.xScrollMode = true;
                this.yScrollMode = false;
            }
            // Both offsets are past the slop with no lock yet, so the larger offset decides; a tie
            // goes to x.
            if (!this.xScrollMode && !this.yScrollMode) {
                this.xScrollMode = dx >= dy;
                this.yScrollMode = !this.xScrollMode;
            }
            // A drag with no vertical travel also goes to the gallery, even when it is not
            // x-locked.
            if (this.xScrollMode || dy <= 0.0F) {
                return super.onScroll(e1, e2, this.yScrollMode ? 0.0F : distanceX, this.xScrollMode ? 0.0F : distanceY);
            }
            onVerticalScroll(distanceY);
            return result;
        } else {
            return false;
        }
    }

    /**
     * Delays the step so that a second tap arriving within DOUBLE_TAP_TIMEOUT can remove it and be
     * handled as a double tap.
     */
    private void sendMessageToStepGuidedView(PageTurnDirection direction) {
        this.uihandler.removeMessages(STEP_GUIDED_VIEW_CMD);
        this.uihandler.sendMessageDelayed(this.uihandler.obtainMessage(STEP_GUIDED_VIEW_CMD, direction), DOUBLE_TAP_TIMEOUT);
    }

    /**
     * Moves guided view one region forward or back. It either zooms the selected view onto the
     * region's bounds or, when the region lies on another gallery item, starts a page turn and
     * leaves the zoom to the task posted after the selection change. It does nothing without a
     * selected view at a valid position.
     */
    final void stepGuidedView(PageTurnDirection direction) {
        ImageViewTouch v = (ImageViewTouch) getSelectedView();
        if (v != null && v.getPosition() >= 0) {
            float canvasWidth = (float) v.getWidth();
            float canvasHeight = (float) v.getHeight();
            float imageWidth = v.getImageWidth();
            float imageHeight = v.getImageHeight();
            // size of the image once fitted into the view
            float fitHeight;
            float fitWidth;
            // A zero image dimension would divide by zero in the scale below, so the fitted size
            // falls back to the whole canvas.
            if (imageWidth == 0.0F || imageHeight == 0.0F) {
                DrpLogger.warning(TAG, "imageWidth or imageHeight is 0, div by 0 error");
                fitHeight = canvasHeight;
                fitWidth = canvasWidth;
            } else {
                // Example: a 600x800 canvas and a 1200x1200 image give scale min(0.5, 0.667) = 0.5
                // and a fitted size of 600x600.
                float scale = Math.min(canvasWidth / imageWidth, canvasHeight / imageHeight);
                fitHeight = imageHeight * scale;
                fitWidth = imageWidth * scale;
            }
            float[] focus = new float[2];
            // Right after a page turn, mCurView already holds the region on the new page. If the
            // step keeps the direction that caused the turn, mPrevView is dropped so that focus is
            // taken from the view's current state; otherwise the two regions swap, which goes back
            // to the region before the turn.
            if (this.mPageTurned) {
                this.mPageTurned = false;
                if (this.mMomentum == direction) {
                    this.mPrevView = null;
                } else {
                    GuidedPageView tmp = this.mPrevView;
                    this.mPrevView = this.mCurView;
                    this.mCurView = tmp;
                }
            } else if (this.mGuidedViewIter == null) {
                return;
            } else {
                this.mPrevView = this.mCurView;
                if (direction == PageTurnDirection.next) {
                    this.mCurView = this.mGuidedViewIter.nextView();
                } else {
                    this.mCurView = this.mGuidedViewIter.previousView();
                }
            }
            // The iterator has no further region. The previous one is restored and guided view
            // ends animated; with no previous region it ends without animation.
            if (this.mCurView == null) {
                this.mCurView = this.mPrevView;
                if (this.mCurView == null) {
                    cancelGuidedView(false);
                } else {
                    cancelGuidedView(true);
                }
            } else if ((this.orientation != 1 || this.mCurView.getPageIndex() == this.mSelectedPosition) && (this.orientation != 2 || this.mCurView.getPageIndex() == this.mSelectedPosition * 2 || this.mCurView.getPageIndex() == (this.mSelectedPosition * 2) - 1)) {
                // The focus is the image point now at the view's centre. With no previous region
                // and zoom of at most about 1 it is the canvas centre; otherwise it uses the same
                // translate-and-scale formula as the else branch, written differently.
                if (this.mPrevView == null) {
                    float[] center = new float[]{canvasWidth / 2.0F, canvasHeight / 2.0F};
                    if (v.getCurrentZoom() - 1.0F < 0.001F) {
                        focus[0] = center[0];
                        focus[1] = center[1];
                    } else {
                        float tx = v.getTranslateX();
                        float ty = v.getTranslateY();
                        float sz = v.getCurrentZoom();
                        focus[0] = ((canvasWidth - (2.0F * tx)) / 2.0F) / sz;
                        focus[1] = ((canvasHeight - (2.0F * ty)) / 2.0F) / sz;
                    }
                } else {
                    float tx2 = v.getTranslateX();
                    float ty2 = v.getTranslateY();
                    float sz2 = v.getCurrentZoom();
                    focus[0] = ((canvasWidth / 2.0F) - tx2) / sz2;
                    focus[1] = ((canvasHeight / 2.0F) - ty2) / sz2;
                }
                // The products below treat r as fractions of the fitted image's width and height.
                RectF r = this.mCurView.getBounds(this.orientation);
                float zoom = 1.0F;
                // The zoom makes the region fill the canvas along its tighter axis. Example: r of
                // 0.5x0.25 on a 600x600 fit in a 600x800 canvas gives max(0.5, 0.1875) = 0.5, so
                // the zoom is 2. If r is empty or the canvas has no height, the zoom stays 1.
                if (r.width() > 0.0F || r.height() > 0.0F) {
                    if (canvasHeight > 0.0F) {
                        zoom = 1.0F / Math.max((r.width() * fitWidth) / canvasWidth, (r.height() * fitHeight) / canvasHeight);
                    } else {
                        DrpLogger.warning(TAG, "div by 0 error");
                    }
                } else {
                    DrpLogger.warning(TAG, "div by 0 error");
                }
                // Maps the region centre to view coordinates, adding only the horizontal margin of
                // the fitted image. Example: centre (0.5, 0.25) on a 600x600 fit in a 600-wide
                // canvas gives (300, 150).
                float[] newFocus = new float[]{(r.centerX() * fitWidth) + ((canvasWidth - fitWidth) / 2.0F), r.centerY() * fitHeight};
                DRPCommonActivity activity = (DRPCommonActivity) getContext();
                GuidedZoomCallback callback = new GuidedZoomCallback(this, v, activity);
                float zoomedWidth = r.width() * fitWidth * zoom;
                float zoomedHeight = r.height() * fitHeight * zoom;
                // Pans and zooms over 500 ms while the chrome is moved to the margins around the
                // zoomed region. In the example the zoomed size is 600x300, so the margins are (0,
                // 250).
                v.panAndZoom(zoom, focus, newFocus, true, callback, 500L);
                activity.panGuidedChrome((canvasWidth - zoomedWidth) / 2.0F, (canvasHeight - zoomedHeight) / 2.0F, 500L, null);
                this.mIsInGuidedViewAndZoomed = false;
            } else if (this.handler != null) {
                // the next guided view lies on another page: turn to it first
                int idx = this.mCurView.getPageIndex();
                int selectedItem = idx;
                if (this.orientation == 2) {
                    selectedItem = (idx + 1) / 2;
                }
                // Records the pending turn so that taps and flings are blocked and the next step
                // knows which region and direction it continues from.
                this.mPageTurned = true;
                this.mMomentum = direction;
                // A jump of more than one item is sent to the external handler as message 103 with
                // the page index, instead of being animated here.
                if (Math.abs(this.mSelectedPosition - selectedItem) > 1) {
                    this.handler.sendMessage(this.handler.obtainMessage(103, Integer.valueOf(idx)));
                } else if (getReadingDirection() == ReadingDirection.leftToRight) {
                    if (direction != PageTurnDirection.next) {
                        animateLeftPageTurn();
                        return;
                    }
                    animateRightPageTurn();
                } else if (direction == PageTurnDirection.next) {
                    animateLeftPageTurn();
                } else {
                    animateRightPageTurn();
                }
            }
        }
    }

    /**
     * Marks guided view as zoomed by the user and asks the view to keep its zoom centre.
     * endGuidedViewZoom undoes both.
     */
    public void beginGuidedViewZoom() {
        this.mIsInGuidedViewAndZoomed = true;
        ImageViewTouch v = (ImageViewTouch) getSelectedView();
        if (v != null) {
            v.setSaveCurrZoomCenter(true);
        }
    }

    /**
     * Ends guided view and always resets the zoom.
     */
    public void cancelGuidedView(boolean animate) {
        cancelGuidedView(animate, true);
    }

    /**
     * Does nothing outside guided view. It also leaves all guided state untouched while the view
     * is zooming or a page turn is pending, so a cancel in those moments is dropped. Animated, the
     * view returns to zoom 1 over 250 ms while the chrome fades; otherwise the matrix resets at
     * once and the activity is told.
     */
    public void cancelGuidedView(boolean animate, boolean resetZoom) {
        if (this.mIsInGuidedView) {
            ImageViewTouch v = (ImageViewTouch) getSelectedView();
            if (v != null && !v.isZooming() && !this.mPageTurned) {
                DRPCommonActivity activity = (DRPCommonActivity) getContext();
                activity.setGuidedViewActive(false);
                if (resetZoom) {
                    if (animate) {
                        float canvasWidth = (float) v.getWidth();
                        float canvasHeight = (float) v.getHeight();
                        GuidedCancelCallback cb = new GuidedCancelCallback(this, activity);
                        if (this.mCurView != null) {
                            float[] focus = new float[2];
                            float tx = v.getTranslateX();
                            float ty = v.getTranslateY();
                            float sz = v.getCurrentZoom();
                            focus[0] = ((canvasWidth / 2.0F) - tx) / sz;
                            focus[1] = ((canvasHeight / 2.0F) - ty) / sz;
                            // The focus comes from the current translation and zoom, so the
                            // animation starts from what is on screen and ends centred.
                            v.panAndZoom(1.0F, focus, new float[]{canvasWidth / 2.0F, canvasHeight / 2.0F}, true, cb, 250);
                            activity.fadeGuidedChrome(250);
                        } else {
                            float[] newFocus = new float[]{canvasWidth / 2.0F, canvasHeight / 2.0F};
                            v.panAndZoom(1.0F, newFocus, newFocus, true, cb, 250);
                            activity.fadeGuidedChrome(250);
                        }
                    } else {
                        v.resetImageMatrix();
                        activity.onGuidedReset();
                    }
                    v.setCurrentZoom(1.0F);
                }
                // Clears every piece of guided state so that the next double tap or
                // startGuidedView begins fresh.
                this.mIsInGuidedView = false;
                this.mIsInGuidedViewAndZoomed = false;
                this.mGuidedViewIter = null;
                this.mCurView = null;
                this.mPrevView = null;
                this.mPageTurned = false;
                this.mMomentum = PageTurnDirection.next;
            }
        }
    }

    /**
     * Every event goes through handleMotion before children see it, and the result reported upward
     * is handleMotion's, not the children's.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DrpLogger.debug("DRPGesture", "PageGallery dispatchTouchEvent()");
        boolean bHandledBySelf = handleMotion(event);
        super.dispatchTouchEvent(event);
        return bHandledBySelf;
    }

    public void endGuidedViewZoom() {
        this.mIsInGuidedViewAndZoomed = false;
        ImageViewTouch v = (ImageViewTouch) getSelectedView();
        if (v != null) {
            v.setSaveCurrZoomCenter(false);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return super.generateDefaultLayoutParams();
    }

    public GuidedPageView getCurrentGVView() {
        return this.mCurView;
    }

    /**
     * A multi-touch event cancels the current gesture and returns true without reaching the
     * detector. Otherwise, after the detector runs, ACTION_UP (1) and ACTION_CANCEL (3) reset the
     * drag owner and the axis lock.
     */
    public boolean handleMotion(MotionEvent ev) {
        boolean state = true;
        if (ev.getPointerCount() > 1) {
            DrpLogger.debug("DRPGesture", "PageGallery handleMotion(): more than one pointer, abort..");
            onCancel();
        } else {
            DrpLogger.debug("DRPGesture", "PageGallery handleMotion(): passing event to mGestureDetector.onTouchEvent()");
            state = this.mGestureDetector.onTouchEvent(ev);
            switch (ev.getAction()) {
                case 1:
                    onUp();
                    break;
                case 3:
                    onCancel();
                    break;
            }
        }
        return state;
    }

    /**
     * True only when the selected page has at least one guided region.
     */
    public boolean hasGuidedViewData() {
        GuidedPage page = getCurrentPage();
        if (page == null) {
            return false;
        }
        List<GuidedPageView> views = page.getViews();
        return (views == null || views.size() <= 0) ? false : true;
    }

    public boolean hasGuidedViewData(GuidedPage page) {
        if (page == null) {
            return false;
        }
        List<GuidedPageView> views = page.getViews();
        return (views == null || views.size() <= 0) ? false : true;
    }

    public boolean isInGuidedView() {
        return this.mIsInGuidedView;
    }

    public boolean isInGuidedViewAndZoomed() {
        return this.mIsInGuidedViewAndZoomed;
    }

    /**
     * True only while a fling scroller exists and has not finished. Scrolls, flings and taps are
     * ignored during that time.
     */
    public boolean isScrolling() {
        return (this.mFlingRunnable == null || this.mFlingRunnable.mScroller == null || this.mFlingRunnable.mScroller.isFinished()) ? false : true;
    }

    /**
     * Forgets the drag owner so that the next gesture decides it again.
     */
    @Override
    public void onCancel() {
        super.onCancel();
        this.currentScroll = null;
    }

    /**
     * Records the down point for the slop checks in onSingleTapUp.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        this.lastDownX = e.getX();
        this.lastDownY = e.getY();
        return super.onDown(e);
    }

    /**
     * Forwards to the registered callback, if any, after the gallery finishes its own handling.
     */
    @Override
    public void onFinishedMovement() {
        super.onFinishedMovement();
        if (this.mFinishedMovementCallback != null) {
            this.mFinishedMovementCallback.onFinishedMovement(this);
        }
    }

    /**
     * In guided view without user zoom, a fling steps between regions instead of turning pages; a
     * leftward fling (velocityX <= 0) is next in left-to-right reading. Otherwise a page turns
     * only if the gallery owns the drag, the horizontal offset dominates, and the gesture started
     * on the selected view. It returns false when no neighbouring child exists or the neighbour
     * has zero width.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int next;
        this.turnPageMethod = "Swipe";
        if (!isScrolling()) {
            if (this.mPageTurned) {
                DrpLogger.debug(TAG, "blocking fling.. page is turning/loading");
            } else if (this.mIsInGuidedView && !this.mIsInGuidedViewAndZoomed) {
                ImageViewTouch v = (ImageViewTouch) getSelectedView();
                if (velocityX <= 0.0F) {
                    if (getReadingDirection() == ReadingDirection.leftToRight) {
                        if (!v.isZooming()) {
                            stepGuidedView(PageTurnDirection.next);
                        }
                    } else if (!v.isZooming()) {
                        stepGuidedView(PageTurnDirection.prev);
                    }
                } else if (getReadingDirection() == ReadingDirection.leftToRight) {
                    if (!v.isZooming()) {
                        stepGuidedView(PageTurnDirection.prev);
                    }
                } else if (!v.isZooming()) {
                    stepGuidedView(PageTurnDirection.next);
                }
                return true;
            } else if (this.currentScroll == this) {
                float offset = e2.getX() - e1.getX();
                if (Math.abs(e1.getX() - e2.getX()) > 0.0F && Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY())) {
                    int flingDir;
                    View downView = getDownView();
                    View selectedView = getSelectedView();
                    if (downView == selectedView) {
                        int pos = indexOfChild(selectedView);
                        // A finger moving right (positive offset) targets the previous child, any
                        // other offset the next one.
                        if (offset > 0.0F) {
                            next = pos - 1;
                        } else {
                            next = pos + 1;
                        }
                        if (next >= 0 && getChildAt(next) != null) {
                            View nextView = getChildAt(next);
                            if (next > pos) {
                                // Same offsets as animateRightPageTurn and animateLeftPageTurn,
                                // but with a margin of 1 instead of 5, applied at once instead of
                                // delayed.
                                flingDir = (getLeft() - (selectedView.getRight() - (selectedView.getWidth() / 2))) - 1;
                                if (this.pageTurnListener != null) {
                                    this.pageTurnListener.onNextPageSwipe();
                                }
                            } else {
                                flingDir = -(selectedView.getLeft() - (selectedView.getWidth() / 2)) + 1;
                                if (this.pageTurnListener != null) {
                                    this.pageTurnListener.onPrevPageSwipe();
                                }
                            }
                            if (nextView != null && nextView.getWidth() > 0) {
                                if (this.handler != null) {
                                    this.handler.sendEmptyMessage(ON_FLING_EVENT);
                                }
                                trackMotionScroll(flingDir);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Clears the flag that makes onSingleTapUp ignore taps.
     */
    @Override
    public void onFlingEnd() {
        this.blockEvents = false;
    }

    /**
     * Skips layout entirely while the inherited mBlockLayoutRequests is set.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        DrpLogger.debug(TAG, "drpbug onLayout called with " + changed + ", " + l + ", " + t + ", " + r + ", " + b);
        if (this.mBlockLayoutRequests) {
            DrpLogger.debug(TAG, "drpbug onLayout bailing");
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

    /**
     * The first scroll of a gesture is offered to the selected view if it is a gesture listener.
     * If the view consumes it, the view owns the rest of the drag; otherwise the gallery does. In
     * guided view without user zoom no owner is set, so every scroll is ignored.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        this.turnPageMethod = "Swipe";
        DrpLogger.debug("DRPGesture", "PageGallery onScroll()");
        if (isScrolling()) {
            return false;
        }
        if (this.currentScroll != null) {
            if (this.currentScroll == this) {
                return scrollGallery(e1, e2, distanceX, distanceY);
            }
            return this.currentScroll.onScroll(e1, e2, distanceX, distanceY);
        } else if (this.mIsInGuidedView && !this.mIsInGuidedViewAndZoomed) {
            return false;
        } else {
            View currentView = null;
            if (getSelectedView() != null) {
                currentView = getSelectedView();
            }
            if (currentView == null || !(currentView instanceof GestureDetector.OnGestureListener) || !((GestureDetector.OnGestureListener) currentView).onScroll(e1, e2, distanceX, distanceY)) {
                this.currentScroll = this;
                return scrollGallery(e1, e2, distanceX, distanceY);
            }
            this.currentScroll = (GestureDetector.OnGestureListener) currentView;
            return true;
        }
    }

    /**
     * The checks run in order: blocked events, pending page turn, running fling, multi-touch, then
     * tap handling if page turns are enabled. A second tap within 300 ms of the last removes the
     * queued actions and toggles guided view, or the image zoom on pages without guided data. A
     * single tap acts by zone: the outer fifths turn pages or step regions, and the centre queues
     * a click.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        if (this.blockEvents) {
            return false;
        }
        if (this.mPageTurned) {
            DrpLogger.debug(TAG, "blocking tap.. page is turning/loading");
            return false;
        } else if (isScrolling()) {
            if (this.handler != null) {
                this.handler.removeMessages(CMD_PERFORM_CLICK);
            }
            this.uihandler.removeMessages(PAGE_TURN_CMD);
            return false;
        } else if (event.getPointerCount() > 1) {
            if (this.handler != null) {
                this.handler.removeMessages(CMD_PERFORM_CLICK);
            }
            this.uihandler.removeMessages(PAGE_TURN_CMD);
            this.uihandler.removeMessages(STEP_GUIDED_VIEW_CMD);
            return true;
        } else if (this.mSupportPageTurns) {
            long curTime = event.getEventTime();
            if (curTime - this.lastTapTime < DOUBLE_TAP_TIMEOUT) {
                if (this.handler != null) {
                    this.handler.removeMessages(CMD_PERFORM_CLICK);
                    this.uihandler.removeMessages(PAGE_TURN_CMD);
                    this.uihandler.removeMessages(STEP_GUIDED_VIEW_CMD);
                }
                if (this.mIsInGuidedView) {
                    cancelGuidedView(true);
                } else if (hasGuidedViewData()) {
                    // Guided view starts from the region at the tapped point; an invalid iterator
                    // is dropped and nothing changes.
                    this.mGuidedViewIter = new GuidedViewIterator(this, this.mSelectedPosition, event.getX(), event.getY());
                    if (this.mGuidedViewIter.isValid()) {
                        ((DRPCommonActivity) getContext()).setGuidedViewActive(true);
                        this.mIsInGuidedView = true;
                        stepGuidedView(PageTurnDirection.next);
                    } else {
                        this.mGuidedViewIter = null;
                    }
                } else if (getSelectedView() != null && (getSelectedView() instanceof ImageViewTouchBase)) {
                    ImageViewTouchBase view = (ImageViewTouchBase) getSelectedView();
                    view.getScale();
                    view.toggleZoom(event.getX(), event.getY());
                }
                // Resetting the time means the next tap cannot pair with this one.
                this.lastTapTime = 0.0F;
                return true;
            }
            this.lastTapTime = (float) curTime;
            float curX = event.getX();
            float curY = event.getY();
            ImageViewTouch currentView = (ImageViewTouch) getSelectedView();
            // Right zone is the outer fifth. Example: with width 1000, x > 800 is the right zone
            // and x < 200 is the left zone. A tap that drifted beyond touchSlop from its down
            // point is consumed without action.
            if (curX > ((float) (getWidth() - (getWidth() / 5)))) {
                if (getSelectedView() == null || Math.abs(this.lastDownX - curX) > ((float) this.touchSlop) || Math.abs(this.lastDownY - curY) > ((float) this.touchSlop)) {
                    return true;
                }
                // In guided view the tap queues a region step (next in left-to-right reading)
                // instead of a page turn, and is skipped while the view is zooming.
                if (this.mIsInGuidedView) {
                    if (getReadingDirection() == ReadingDirection.leftToRight) {
                        if (!currentView.isZooming()) {
                            sendMessageToStepGuidedView(PageTurnDirection.next);
                        }
                    } else if (!currentView.isZooming()) {
                        sendMessageToStepGuidedView(PageTurnDirection.prev);
                    }
                } else {
                    animateRightPageTurn();
                    if (this.pageTurnListener != null) {
                        this.pageTurnListener.onNextPageTap();
                    }
                }
            } else if (curX < ((float) (getWidth() / 5))) {
                if (getSelectedView() == null || Math.abs(this.lastDownX - curX) > ((float) this.touchSlop) || Math.abs(this.lastDownY - curY) > ((float) this.touchSlop)) {
                    return true;
                }
                if (this.mIsInGuidedView) {
                    if (getReadingDirection() == ReadingDirection.leftToRight) {
                        if (!currentView.isZooming()) {
                            sendMessageToStepGuidedView(PageTurnDirection.prev);
                        }
                    } else if (!currentView.isZooming()) {
                        sendMessageToStepGuidedView(PageTurnDirection.next);
                    }
                } else {
                    animateLeftPageTurn();
                    if (this.pageTurnListener != null) {
                        this.pageTurnListener.onPrevPageTap();
                    }
                }
            } else if (!(Math.abs(this.lastDownX - curX) > ((float) this.touchSlop) || Math.abs(this.lastDownY - curY) > ((float) this.touchSlop) || this.handler == null)) {
                this.handler.sendEmptyMessageDelayed(CMD_PERFORM_CLICK, DOUBLE_TAP_TIMEOUT);
            }
            return true;
        } else {
            // With page turns disabled, every tap is consumed with no action, including double
            // taps.
            return true;
        }
    }

    /**
     * Returns false because all gesture handling happens in dispatchTouchEvent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Ends the gesture: the next drag picks its owner and axis afresh.
     */
    @Override
    public void onUp() {
        super.onUp();
        this.currentScroll = null;
        this.yScrollMode = false;
        this.xScrollMode = false;
    }

    /**
     * Zooms the selected view back onto mCurView, with the same fit, zoom and focus math as
     * stepGuidedView but with the caller's animation flag and duration. If mCurView is null,
     * getBounds throws; the error is logged and nothing changes. A pending page turn is marked
     * done, and GuidedResumeFinishCallback is attached to the chrome pan.
     */
    public void resumeGuidedView(boolean animate, long duration) {
        ImageViewTouch v = (ImageViewTouch) getSelectedView();
        float w = (float) v.getWidth();
        float h = (float) v.getHeight();
        float iw = v.getImageWidth();
        float ih = v.getImageHeight();
        if (iw == 0.0F || ih == 0.0F) {
            DrpLogger.warning(TAG, "imageWidth or imageHeight is 0, div by 0 error");
            iw = w;
            ih = h;
        } else {
            float scale = Math.min(w / iw, h / ih);
            iw *= scale;
            ih *= scale;
        }
        float[] focus = new float[2];
        float tx = v.getTranslateX();
        float ty = v.getTranslateY();
        float sz = v.getCurrentZoom();
        focus[0] = ((w / 2.0F) - tx) / sz;
        focus[1] = ((h / 2.0F) - ty) / sz;
        RectF r;
        try {
            r = this.mCurView.getBounds(this.orientation);
        } catch (Exception e) {
            DrpLogger.warning(TAG, "resumeGuidedView: mCurView is NULL!! Something is wrong here - investigate");
            DrpLogger.warning(TAG, Log.getStackTraceString(e));
            return;
        }
        float sz2 = 1.0F;
        if (r.width() > 0.0F || r.height() > 0.0F) {
            if (h > 0.0F) {
                sz2 = 1.0F / Math.max((r.width() * iw) / w, (r.height() * ih) / h);
            } else {
                DrpLogger.warning(TAG, "div by 0 error");
            }
        } else {
            DrpLogger.warning(TAG, "div by 0 error");
        }
        float[] newFocus = new float[]{(r.centerX() * iw) + ((w - iw) / 2.0F), r.centerY() * ih};
        if (this.mPageTurned) {
            this.mPageTurned = false;
        }
        DRPCommonActivity activity = (DRPCommonActivity) getContext();
        GuidedResumeCallback callback = new GuidedResumeCallback(this, v, activity);
        float zoomedWidth = r.width() * iw * sz2;
        float zoomedHeight = r.height() * ih * sz2;
        v.panAndZoom(sz2, focus, newFocus, animate, callback, duration);
        this.mIsInGuidedViewAndZoomed = false;
        activity.panGuidedChrome((w - zoomedWidth) / 2.0F, (h - zoomedHeight) / 2.0F, duration, new GuidedResumeFinishCallback(this));
    }

    /**
     * When the user has zoomed in guided view and the page changes, the iterator is moved to the
     * new page so that stepping continues from there. In guided view it then posts at most one
     * task: a step task if a page turn is pending, or a start task when the selection equals the
     * activity's start position.
     */
    @Override
    protected void selectionChanged() {
        super.selectionChanged();
        DrpLogger.debug(TAG, "drpbug selectionChanged called, content adapter is " + getAdapter());
        DRPCommonActivity activity = (DRPCommonActivity) getContext();
        if (this.mIsInGuidedViewAndZoomed) {
            this.mPageTurned = true;
            int newSelectIdx = this.mSelectedPosition;
            // In orientation 2, item n > 0 starts at page 2n-1, so item 3 maps to page 5; item 0
            // maps to page 0.
            if (this.orientation == 2) {
                if (this.mSelectedPosition > 0) {
                    newSelectIdx = (this.mSelectedPosition * 2) - 1;
                } else {
                    newSelectIdx = this.mSelectedPosition;
                }
            }
            ReadingDirection readingDirection = getReadingDirection();
            if (newSelectIdx > this.mCurView.getPageIndex()) {
                if (readingDirection == ReadingDirection.leftToRight) {
                    this.mGuidedViewIter.moveTo(newSelectIdx, StepDirection.next);
                    this.mCurView = this.mGuidedViewIter.currentView();
                } else {
                    this.mGuidedViewIter.moveTo(newSelectIdx, StepDirection.prev);
                    this.mCurView = this.mGuidedViewIter.currentView();
                }
            } else if (newSelectIdx < this.mCurView.getPageIndex()) {
                if (this.orientation == 2) {
                    newSelectIdx++;
                }
                if (readingDirection == ReadingDirection.leftToRight) {
                    this.mGuidedViewIter.moveTo(newSelectIdx, StepDirection.prev);
                    this.mCurView = this.mGuidedViewIter.currentView();
                } else {
                    this.mGuidedViewIter.moveTo(newSelectIdx, StepDirection.next);
                    this.mCurView = this.mGuidedViewIter.currentView();
                }
            }
        }
        if (this.mIsInGuidedView) {
            DrpLogger.debug(TAG, "drpbug mIsInGuidedView == true");
            if (!this.processingGV && this.mPageTurned) {
                DrpLogger.debug(TAG, "drpbug creating stepTask");
                this.processingGV = true;
                post(new GuidedStepTask(this, activity));
            } else if (!this.processingGV && this.mSelectedPosition == activity.getStartPosition()) {
                this.processingGV = true;
                post(new GuidedStartTask(this));
            }
        }
        // The guided button shows only when the selected page has guided data and deviceType
        // equals 1.
        activity.setGuidedButtonVisible(hasGuidedViewData() && this.deviceType == 1);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setIsInGuidedViewAndZoomed(boolean b) {
        this.mIsInGuidedViewAndZoomed = b;
    }

    public void setOnFinishedMovementCallback(IOnFinishedMovementCallback callback) {
        this.mFinishedMovementCallback = callback;
    }

    public void setOnVerticalScrollListener(IVerticalScrollListener listener) {
        this.verticalScrollListener = listener;
    }

    public void setPageTurnListener(PageTurnListener listener) {
        this.pageTurnListener = listener;
    }

    /**
     * False disables all single- and double-tap actions in onSingleTapUp, not only edge taps.
     */
    public void setSupportPageTurnOnEdgeTap(boolean supportsPageTurn) {
        this.mSupportPageTurns = supportsPageTurn;
    }

    /**
     * False makes near-vertical drags move the gallery horizontally instead of reaching the
     * vertical scroll listener.
     */
    public void setSupportVerticalScrolls(boolean flag) {
        this.supportsVerticalScrolls = flag;
    }

    /**
     * Like the double-tap entry, but the iterator starts from the selected page rather than a
     * tapped point, and the first step runs at once without checking isValid.
     */
    public void startGuidedView() {
        if (hasGuidedViewData()) {
            ((DRPCommonActivity) getContext()).setGuidedViewActive(true);
            getSelectedView();
            this.mIsInGuidedView = true;
            this.mGuidedViewIter = new GuidedViewIterator(this, this.mSelectedPosition);
            stepGuidedView(PageTurnDirection.next);
        }
    }

    /**
     * Called from onFinishedMovement after the gallery's own handling.
     */
    public interface IOnFinishedMovementCallback {
        void onFinishedMovement(PageGallery gallery);
    }

    /**
     * Receives distanceY from scrollGallery while a drag is locked vertical.
     */
    public interface IVerticalScrollListener {
        void onVerticalScroll(float distanceY);
    }
}
