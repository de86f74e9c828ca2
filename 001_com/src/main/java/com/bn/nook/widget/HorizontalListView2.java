/*
 * Lays the adapter's items out in one row, shifted left by mScrollX, and scrolls that row by
 * dragging. Any adapter change calls reset, which drops every child and zeroes the scroll; the
 * next measure or layout pass rebuilds the children through addItems, which only rebuilds when the
 * child count differs from the adapter count. Moves change mScrollX and request a new layout, and
 * onLayout places the children again from that offset. A touch that ends without passing the touch
 * slop is turned into performItemClick.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A one-row list: the adapter's items side by side, dragged sideways to scroll; a tap clicks an
 * item. Every data change lays the items out again.
 */
public class HorizontalListView2 extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    private int mScrollX = 0;
    private float mLastTouchX;
    private boolean mDisallowParentIntercept;
    private float mDownX;
    private boolean mDragged;

    /**
     * Both a change and an invalidation go through reset, so the children are always rebuilt from
     * scratch rather than updated one by one.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reset();
        }

        @Override
        public void onInvalidated() {
            reset();
        }
    };

    public HorizontalListView2(Context context) {
        super(context);
    }

    public HorizontalListView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered first so that its later changes no longer reset this
        // view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        reset();
    }

    private void reset() {
        // Removing every child makes the child count 0, which differs from any non-empty adapter,
        // so the layout requested below makes addItems create the views again.
        removeAllViewsInLayout();
        mScrollX = 0;
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // The position is a child index, and child.getLeft() already has the scroll subtracted.
        // Adding mScrollX back gives its offset in the row: left 50 with mScrollX 100 scrolls to
        // 150, clamped by scrollTo.
        View child = getChildAt(position);
        if (child != null) {
            scrollTo(child.getLeft() + mScrollX);
        }
    }

    /** Where the height is left open (in a vertical scroll view), the row is as high as its tallest item. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With an exact height the measurement from super stands and the items are added later, in
        // onLayout.
        if (mAdapter == null || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            return;
        }
        addItems(heightMeasureSpec);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            height = Math.max(height, getChildAt(i).getMeasuredHeight());
        }
        // resolveSize caps the tallest item's height at the spec size under AT_MOST, and uses it
        // as is under UNSPECIFIED.
        setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        // If onMeasure has already added the items, the counts match and this call leaves them as
        // they were. Otherwise they are measured here, at most as high as the view.
        addItems(MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.AT_MOST));
        // The first child starts at -mScrollX and each next child starts where the previous one
        // ended, all at the top.
        int x = -mScrollX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    /** Adds and measures the adapter's items unless they stand. */
    private void addItems(int heightSpec) {
        if (getChildCount() != mAdapter.getCount()) {
            removeAllViewsInLayout();
            // An unspecified width lets each item take its own width, however wide the row gets.
            int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View child = mAdapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                }
                // Passing true here keeps adding a child during measure or layout from requesting
                // yet another layout.
                addViewInLayout(child, i, params, true);
                child.measure(widthSpec, heightSpec);
            }
        }
    }

    /** While set, a sideways drag keeps the parent (a vertical scroll) from taking the touch. */
    public void setDisallowParentInterceptTouchWhenScroll(boolean disallow) {
        mDisallowParentIntercept = disallow;
    }

    private void scrollTo(int x) {
        // The last child's right plus mScrollX is the row's full width. The clamp keeps the scroll
        // between 0 and that width minus the view width: content 1000 and view 400 allow 0 to 600.
        // A row narrower than the view stays at 0.
        int contentWidth = getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getRight() + mScrollX;
        mScrollX = Math.max(0, Math.min(x, contentWidth - getWidth()));
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true for the down event is what keeps the move and up events coming to
                // this view.
                mLastTouchX = event.getX();
                mDownX = mLastTouchX;
                mDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDisallowParentIntercept && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // A finger moving left scrolls right: last x 200 and new x 180 add 20 to mScrollX.
                scrollTo(mScrollX + (int) (mLastTouchX - event.getX()));
                mLastTouchX = event.getX();
                // Scrolling follows the finger from the first move, but once the distance from the
                // down point passes the slop, the touch counts as a drag and ends without a click.
                mDragged |= Math.abs(event.getX() - mDownX) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
                return true;
            case MotionEvent.ACTION_UP:
                // A touch that did not drag clicks the item under it.
                int position = mDragged ? INVALID_POSITION : pointToPosition((int) event.getX(), (int) event.getY());
                if (position != INVALID_POSITION) {
                    performItemClick(getChildAt(position), position, mAdapter.getItemId(position));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The position of the item under the point, in this view's coordinates, or INVALID_POSITION.
     */
    public int pointToPosition(int x, int y) {
        // Children are already laid out with the scroll applied, so the point needs no offset. The
        // right and bottom edges are exclusive, and the first child that matches wins.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return i;
            }
        }
        return INVALID_POSITION;
    }
}
