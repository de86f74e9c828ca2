/*
 * Turns pages with no animation: a FrameLayout holds the page WebView and, when thumbnails are on,
 * an ImageView overlay, and it detects horizontal swipes itself instead of using a ViewPager. A
 * finished swipe calls setCurrentItem one position forward or back. That call clamps the index,
 * loads the page's thumbnail into the overlay and reports the position to the single page-change
 * listener. While a page loads, loadWebContentStart raises the thumbnail over the WebView;
 * onWebContentLoaded shows the WebView, then 700 ms later fades the thumbnail out over 250 ms and
 * hides the spinner. setPagerInterface must run before init, and addOnPageChangeListener before
 * the first position change, because both paths dereference those fields.
 */
package com.bn.nook.reader.epub3.turneffect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.epub3.interfaces.EPub3PagerInterface;
import com.bn.nook.reader.lib.ui.scrubber.BitmapUtils;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;

public class NoneTurnEffect extends EPub3TurnEffect {
    private EPub3PagerInterface mPagerInterface;
    /**
     * Number of real content positions; valid item indexes run from 0 to mTotalCount inclusive, so
     * there is one more position than this count.
     */
    private int mTotalCount;
    /**
     * Overlay that shows the current page's thumbnail while the WebView loads. init sets it to
     * null when thumbnails are off, which turns every later thumbnail step into a no-op.
     */
    private ImageView mThumbImage;
    private int mCurrentItem;
    private boolean mIsRightToLeft;
    private FrameLayout mLayout;
    /**
     * Only one listener is kept; a second addOnPageChangeListener call replaces the first.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener;
    private final Handler mHandler = new Handler();
    /**
     * Fades the thumbnail to transparent over 250 ms and then hides the spinner.
     * onWebContentLoaded posts it and loadWebContentStart cancels it.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mThumbImage == null) {
                return;
            }
            mThumbImage.animate().setDuration(250).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    showWebviewDone();
                }
            });
        }
    };
    /**
     * When true, both views fill their parent instead of taking the fixed screen size.
     */
    private boolean mIsRecordMode;
    /**
     * Horizontal travel in pixels that a finger must exceed before a swipe counts as a page turn.
     */
    private int mTouchSlop;

    public NoneTurnEffect(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledPagingTouchSlop();

        // FrameLayout that claims horizontal swipes over the page but lets a horizontally
        // scrollable child under the finger keep them. The gesture state below lasts for one touch
        // sequence and is cleared by resetTouch.
        mLayout = new FrameLayout(context) {
            // -1 means no pointer is being tracked.
            int mActivePointerId = -1;

            boolean mIsBeingDragged = false;
            // Set once a gesture is judged to belong to a child or to be vertical; the rest of
            // that gesture is then never intercepted.
            boolean mIsUnableToDrag = false;

            float mInitialMotionX;
            float mInitialMotionY;
            float mLastMotionX;
            float mLastMotionY;

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                final int action = ev.getAction() & MotionEvent.ACTION_MASK;
                // Up and cancel end the gesture, so the state is cleared and the event passes
                // through to the child.
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    resetTouch();
                    return false;
                }

                // Once a gesture is decided, later events skip the checks: a drag keeps being
                // intercepted and a refusal keeps passing through.
                if (action != MotionEvent.ACTION_DOWN) {
                    if (mIsBeingDragged) {
                        return true;
                    }
                    if (mIsUnableToDrag) {
                        return false;
                    }
                }

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        resetTouch();

                        final float x = ev.getX();
                        mInitialMotionX = x;
                        mLastMotionX = x;
                        final float y = ev.getY();
                        mInitialMotionY = y;
                        mLastMotionY = y;
                        mActivePointerId = ev.getPointerId(0);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                        if (mActivePointerId != -1) {
                        /*
                         * mIsBeingDragged == false, otherwise the shortcut would have caught it. Check
                         * whether the user has moved far enough from his original down touch.
                         */
                             int findPointerIndex = ev.findPointerIndex(mActivePointerId);
                             // The tracked pointer is no longer in this event, so the gesture is
                             // abandoned.
                             if(findPointerIndex==-1){
                                resetTouch();
                                break;
                             }
                             try {
                                final float x = ev.getX(findPointerIndex);
                                final float dx = x - mLastMotionX;
                                final float xDiff = Math.abs(dx);
                                final float y = ev.getY(findPointerIndex);
                                final float yDiff = Math.abs(y - mInitialMotionY);
                                // A child under the finger that can scroll in the move's direction
                                // takes the gesture, and this layout stops trying for the rest of
                                // it.
                                if (dx != 0 && canScroll(this, false, (int) dx, (int) x, (int) y)) {
                                    mLastMotionX = x;
                                    mLastMotionY = y;
                                    mIsUnableToDrag = true;
                                    return false;
                                }
                                // A drag needs more than mTouchSlop of horizontal travel and less
                                // than half as much vertical travel. With slop 16, dx 20 and dy 8
                                // start a drag (10 > 8); dx 20 and dy 12 do not, and since 12 is
                                // below the slop, a later move decides.
                                if (xDiff > mTouchSlop && 0.5f * xDiff > yDiff) {
                                    mIsBeingDragged = true;
                                    // mLastMotionX is pinned one slop past the start on the side
                                    // of the movement, so its position relative to mInitialMotionX
                                    // records the swipe direction used on release.
                                    mLastMotionX = dx > 0 ? mInitialMotionX + mTouchSlop :
                                            mInitialMotionX - mTouchSlop;
                                    mLastMotionY = y;
                                } else if (yDiff > mTouchSlop) {
                                    mIsUnableToDrag = true;
                                }
                            } catch (Exception e) {
                                resetTouch();
                            }
                        }
                        break;
                }

                return mIsBeingDragged;
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                final int action = ev.getAction() & MotionEvent.ACTION_MASK;

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        // Also reached when no child took the down event, so the start is recorded
                        // here as well.
                        mLastMotionX = mInitialMotionX = ev.getX();
                        mLastMotionY = mInitialMotionY = ev.getY();
                        mActivePointerId = ev.getPointerId(0);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (!mIsBeingDragged) {
                            int findPointerIndex = ev.findPointerIndex(mActivePointerId);
                            if(findPointerIndex==-1){
                                resetTouch();
                                break;
                            }
                            final float x = ev.getX(findPointerIndex);
                            final float xDiff = Math.abs(x - mLastMotionX);
                            final float y = ev.getY(findPointerIndex);
                            final float yDiff = Math.abs(y - mLastMotionY);
                            // Here a drag starts when horizontal travel exceeds both the slop and
                            // the vertical travel, a looser test than the 2:1 ratio used when
                            // intercepting.
                            if (xDiff > mTouchSlop && xDiff > yDiff) {
                                mIsBeingDragged = true;
                                mLastMotionX = x - mInitialMotionX > 0 ? mInitialMotionX + mTouchSlop :
                                        mInitialMotionX - mTouchSlop;
                                mLastMotionY = y;

                                // Keeps ancestors from taking the gesture once this layout is
                                // dragging.
                                ViewParent parent = getParent();
                                if (parent != null) {
                                    parent.requestDisallowInterceptTouchEvent(true);
                                }
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        // The direction comes from mLastMotionX as pinned when the drag started,
                        // not from where the finger lifts. For example, a touch at x=100 dragged
                        // to 120 with slop 16 pins 116, so draggedRight is true and a
                        // left-to-right book goes back one item.
                        if (mIsBeingDragged) {
                            boolean draggedRight = mLastMotionX > mInitialMotionX;
                            // Dragging right goes back a page; right-to-left books reverse this
                            if (draggedRight != mIsRightToLeft) {
                                setCurrentItem(mCurrentItem - 1, false);
                            } else {
                                setCurrentItem(mCurrentItem + 1, false);
                            }
                            resetTouch();
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (mIsBeingDragged) {
                            resetTouch();
                        }
                        break;
                }
                // Always consumes the event so the rest of the gesture keeps arriving here.
                return true;
            }

            private void resetTouch() {
                mActivePointerId = -1;
                mIsBeingDragged = false;
                mIsUnableToDrag = false;
            }

            // Searches children from the topmost (last drawn) down for one under point (x, y) that
            // can scroll horizontally by dx, moving the point into each child's coordinates with
            // scroll offsets. checkV is false for the root call, so the layout itself is never
            // counted.
            protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
                if (v instanceof ViewGroup) {
                    final ViewGroup group = (ViewGroup) v;
                    final int scrollX = v.getScrollX();
                    final int scrollY = v.getScrollY();
                    final int count = group.getChildCount();
                    for (int i = count - 1; i >= 0; i--) {
                        final View child = group.getChildAt(i);
                        if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                                && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                                && canScroll(child, true, dx, x + scrollX - child.getLeft(),
                                y + scrollY - child.getTop())) {
                            return true;
                        }
                    }
                }

                // A positive dx (finger moving right) asks whether the view can scroll toward its
                // start, hence the negated direction.
                return checkV && v.canScrollHorizontally(-dx);
            }
        };

        mLayout.setBackgroundResource(R.color.epub3_reader_background);
        mLayout.setId(R.id.epub3_view_pager);
        mThumbImage = new ImageView(context);
        mThumbImage.setBackgroundResource(R.color.epub3_reader_background);
    }

    @Override
    public void init() {
        // Without a WebView nothing is added, and initialized() stays false.
        final WebView webView = mPagerInterface.getWebView();
        if (webView == null) {
            return;
        }
        // setInitialScale(0) leaves the initial zoom to the WebView default; any failure in these
        // settings is ignored so setup continues.
        try {
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.setInitialScale(0);
        } catch (Exception ex) {

        }

        setupViewsLayoutParams();

        mLayout.addView(webView);

        // The thumbnail is added after the WebView so it draws on top.
        if (mPagerInterface.isDisplayThumbnail()) {
            mLayout.addView(mThumbImage);
        } else {
            mThumbImage = null;
        }

        // The WebView stays hidden until onWebContentLoaded makes it visible.
        webView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean initialized() {
        // True once init has added the WebView.
        return mLayout.getChildCount() > 0;
    }

    @Override
    public void setPagerInterface(FragmentManager fm, EPub3PagerInterface pagerInterface) {
        mPagerInterface = pagerInterface;
    }

    @Override
    public View getView() {
        return mLayout;
    }

    @Override
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mPageChangeListener = listener;
    }

    @Override
    public void setCurrentItem(int position, boolean smoothScroll) {
        // Clamps to 0..mTotalCount. Setting the same index again is a no-op, so onPageSelected
        // never fires twice for one position.
        if (position < 0) {
            position = 0;
        } else if (position > mTotalCount) {
            position = mTotalCount;
        }
        if (mCurrentItem == position) {
            return;
        }
        mCurrentItem = position;
        // The end-of-book position loads no thumbnail, but the listener is still told.
        if (!mPagerInterface.isEndOfBook(position)) {
            setThumbImage();
        }
        // Requires addOnPageChangeListener to have been called first.
        mPageChangeListener.onPageSelected(position);
    }

    @Override
    public int getCurrentItem() {
        return mCurrentItem;
    }

    @Override
    public void setRightToLeft(boolean rightToLeft) {
        mIsRightToLeft = rightToLeft;
    }

    @Override
    public void updateCount(int count) {
        mTotalCount = count;
    }

    @Override
    public int getRealContentCount() {
        return mTotalCount;
    }

    @Override
    public int getCount() {
        // An empty book has no positions. Otherwise there is one more position than real content,
        // matching the clamp in setCurrentItem: 10 content items give 11 positions, indexes 0 to
        // 10.
        return mTotalCount == 0 ? 0 : mTotalCount + 1;
    }

    @Override
    public void loadWebContentStart(WebView webView) {
        if (mThumbImage == null || !mPagerInterface.isDisplayThumbnail()) {
            return;
        }
        // Cancels a fade still pending from the previous load so it cannot hide the new page's
        // thumbnail, then puts the thumbnail over the WebView and makes it visible again after any
        // earlier fade to 0.
        mHandler.removeCallbacks(mRunnable);
        mThumbImage.bringToFront();
        mThumbImage.setAlpha(0.99f);
    }

    @Override
    public void onWebContentLoaded(WebView webView) {
        if (webView == null) {
            return;
        }
        // Same scale reset as in init, applied again for the newly loaded content.
        webView.setVisibility(View.VISIBLE);
        try {
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.setInitialScale(0);
        } catch (Exception ex) {
        }

        // With no thumbnail there is nothing to fade, so the spinner goes away at once.
        if (mThumbImage == null || !mPagerInterface.isDisplayThumbnail()) {
            showWebviewDone();
        } else {
            mHandler.postDelayed(mRunnable, 700); // fade out thumbnail 700ms later
        }
    }

    @Override
    public void onConfigurationChanged() {
        setupViewsLayoutParams();
    }

    /**
     * Sizes the views to the real screen width and reader content height, or to match their parent
     * in record mode, reusing existing layout params where present. The thumbnail is sized only
     * when no pager interface is set yet or thumbnails are on.
     */
    private void setupViewsLayoutParams() {
        if (mThumbImage != null) {
            if (mPagerInterface == null || mPagerInterface.isDisplayThumbnail()) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mThumbImage.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new FrameLayout.LayoutParams(ReaderCommonUIUtils.getRealScreenWidth(), ReaderCommonUIUtils.getReaderContentHeight());
                } else {
                    layoutParams.width = ReaderCommonUIUtils.getRealScreenWidth();
                    layoutParams.height = ReaderCommonUIUtils.getReaderContentHeight();
                }
                if (mIsRecordMode) {
                    layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                }
                mThumbImage.setLayoutParams(layoutParams);
            }
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mLayout.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(ReaderCommonUIUtils.getRealScreenWidth(), ReaderCommonUIUtils.getReaderContentHeight());
        } else {
            layoutParams.width = ReaderCommonUIUtils.getRealScreenWidth();
            layoutParams.height = ReaderCommonUIUtils.getReaderContentHeight();
        }
        if (mIsRecordMode) {
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        }
        mLayout.setLayoutParams(layoutParams);
    }

    private void setThumbImage() {
        if (mThumbImage == null) {
            return;
        }
        Bitmap bm = null;
        // In two-page mode the item maps to a page index, and the thumbnail pairs that page with
        // the next one. The loader also gets the book direction and whether this is item 0.
        if (mPagerInterface.needShowTwoPage()) {
            int pageIndex = mPagerInterface.getItemIndexToPageIndex(mCurrentItem);
            String path1 = mPagerInterface.getThumbnailPath(pageIndex);
            String path2;
            // The first page is shown without a facing page
            if (pageIndex == 0) {
                path2 = null;
            } else {
                path2 = mPagerInterface.getThumbnailPath(pageIndex + 1);
            }
            bm = BitmapUtils.loadMultiBitmap(path1, path2, mPagerInterface.isRightToLeftBook(), mCurrentItem == 0);
        } else {
            // In single-page mode the item index is used directly to look up the thumbnail.
            bm = BitmapUtils.loadBitmap(mPagerInterface.getThumbnailPath(mCurrentItem));
        }
        mThumbImage.setImageBitmap(bm);
    }

    private void showWebviewDone() {
        // Guards against a pager interface that has not been set yet.
        if (mPagerInterface != null) {
            mPagerInterface.showSpinner(false);
        }
    }

    @Override
    public void onEnterRecordMode() {
        // Resizes at once so the mode change applies without waiting for a configuration change.
        mIsRecordMode = true;
        setupViewsLayoutParams();
    }

    @Override
    public void onExitRecordMode() {
        mIsRecordMode = false;
        setupViewsLayoutParams();
    }

}
