/*
 * A vertical LinearLayout that lays out an adapter's views in rows of mNumColumns equal-width
 * cells, all built at once in setAdapter with no view recycling. The column count and row order
 * come from XML attributes or setNumColumns, and a new column count only takes effect at the next
 * setAdapter. A click on any cell reaches the item click listener without a position.
 */
package com.lorvoro.lib.YNT;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.lorvoro.app.lib.R;

import java.util.ArrayList;

public class YntGridView extends LinearLayout {
    public YntGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YntGridView(Context context) {
        this(context, null);
    }

    public YntGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.YntGridView, defStyle, 0);
        
        try {
            mVSpacing = a.getDimensionPixelOffset(R.styleable.YntGridView_yntGridVerticalSpacing, 0);

            // Non-positive values from XML are ignored, so the default of 2 columns stays.
            int numColumns = a.getInt(R.styleable.YntGridView_yntGridNumColumns, mNumColumns);
            if (numColumns > 0) {
                mNumColumns = numColumns;
            }
            // When true, row order is reversed so the last, possibly partial row appears at the
            // top.
            mFromBottom = a.getBoolean(R.styleable.YntGridView_stackFromBottom, false);
        } finally {
            a.recycle();
        }
        setOrientation(LinearLayout.VERTICAL);
    }
    
    public void setNumColumns(int numColumns) {
        mNumColumns = numColumns;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListenr) {
        mOnItemClickListener = itemClickListenr;
    }
    
    public void setAdapter(Adapter adapter) {
        this.removeAllViews();
        // A null or empty adapter leaves the grid with no children.
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        
        ArrayList<LinearLayout> mRows = new ArrayList<LinearLayout>();
        // Zero width with weight 1 splits each row evenly among the cells it holds. For example, 5
        // items in 2 columns give rows [0,1], [2,3], [4], and item 4 fills its whole row.
        LayoutParams itemLp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        itemLp.weight = 1;
        
        LinearLayout row = null;
        for (int i = 0; i < adapter.getCount(); ++i) {
            if (i % mNumColumns == 0) { // new row
                row = new LinearLayout(mContext);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                mRows.add(row);
            }
            
            // Passing a null convertView asks the adapter for a fresh view every time.
            View v = adapter.getView(i, null, null);
            v.setOnClickListener(mOnViewClickListener);
            row.addView(v, itemLp);            
        }
            
        // With the 5-item example, stacking from the bottom adds the rows as [4], [2,3], [0,1].
        if (mFromBottom) {
            while (mRows.size() > 0) {
                row = mRows.remove(mRows.size()-1);
                super.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
        } else {
            while (mRows.size() > 0) {
                row = mRows.remove(0);
                super.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }            
        }

    }
    
    View.OnClickListener mOnViewClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // Parent is null and position and id are -1, so the listener must identify the
                // item from the clicked view itself.
                mOnItemClickListener.onItemClick(null, v, -1, -1);
            }
        }
    };
    
    private int mNumColumns = 2;
    private int mVSpacing = 0;
    private int mHSpacing = 0;
    private boolean mFromBottom = false;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private Context mContext;
}
