package com.lorvoro.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryViewType;

/**
 * The switch between the grid and the list of a result section: it shows the view type that a tap
 * asks for and tells its listener.
 */
public class ViewTypeToggle extends TextView {
    private LibraryViewType mType = LibraryViewType.GRID;
    private OnViewTypeChangeListener mListener;

    /** Told of the view type that the toggle asks for. */
    public interface OnViewTypeChangeListener {
        void onViewTypeChanged(LibraryViewType viewType);
    }

    public ViewTypeToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            setType(mType == LibraryViewType.GRID ? LibraryViewType.LIST : LibraryViewType.GRID);
            if (mListener != null) {
                mListener.onViewTypeChanged(mType);
            }
        });
        setType(mType);
    }

    /** The view type shown; the toggle offers the other one. */
    public void setType(LibraryViewType type) {
        mType = type;
        setText(type == LibraryViewType.GRID ? R.string.list_view_menuitem_text : R.string.grid_view_menuitem_text);
    }

    public void setOnViewTypeChangeListener(OnViewTypeChangeListener listener) {
        mListener = listener;
    }
}
