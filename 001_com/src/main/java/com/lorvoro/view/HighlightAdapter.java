package com.lorvoro.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Wraps a list adapter and marks one row as the chosen one (activated, so a state list background
 * or text colour shows it), as the sort and filter popups do.
 */
public class HighlightAdapter extends BaseAdapter {
    /** How the chosen row is shown; a list marks the row itself. */
    public enum HighlightType { LIST }

    private final BaseAdapter mAdapter;
    private final HighlightType mType;
    private int mSelectedPosition = -1;

    public HighlightAdapter(BaseAdapter adapter, HighlightType type) {
        mAdapter = adapter;
        mType = type;
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = mAdapter.getView(position, convertView, parent);
        view.setActivated(mType == HighlightType.LIST && position == mSelectedPosition);
        return view;
    }
}
