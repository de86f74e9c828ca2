/*
 * Lays out every item of a ListAdapter as a child of a vertical LinearLayout, with no view
 * recycling. Each adapter change and each data change removes all children and asks the adapter
 * for fresh views. Clicks on enabled items go to the item click listener with the adapter's item
 * id. One remembered checked position is applied to the children again after each rebuild.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A short list laid out whole in a vertical LinearLayout, for lists inside scrolling panels:
 * every item of the adapter is a child, rebuilt when the data changes. One item is checked.
 */
public class LinearListView extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, long id);
    }

    private ListAdapter mAdapter;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Index of the checked child, or -1 for none; it is kept across rebuilds.
     */
    private int mCheckedPosition = -1;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        fill();
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Checks the item at position and unchecks the others; false unchecks it.
     */
    public void setItemChecked(int position, boolean checked) {
        // Unchecking clears only a matching position: with 2 checked, setItemChecked(3, false)
        // leaves 2 checked.
        mCheckedPosition = checked ? position : (mCheckedPosition == position ? -1 : mCheckedPosition);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean isChecked = i == mCheckedPosition;
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(isChecked);
            }
            // The activated state is set on every child, so rows that aren't Checkable can still
            // reflect the check, for example through an activated-state drawable.
            child.setActivated(isChecked);
        }
    }

    private void fill() {
        removeAllViews();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final int position = i;
            final View child = mAdapter.getView(i, null, this);
            if (child == null) {
                continue;
            }
            // Disabled items get no click listener.
            if (mAdapter.isEnabled(i)) {
                child.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read at click time, so a listener set after setAdapter
                        // still receives clicks.
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(LinearListView.this, child, position,
                                    mAdapter.getItemId(position));
                        }
                    }
                });
            }
            addView(child);
        }
        // Rebuilt children start unchecked, so the remembered check is applied again here.
        if (mCheckedPosition >= 0) {
            setItemChecked(mCheckedPosition, true);
        }
    }
}
