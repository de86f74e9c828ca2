/*
 * Extends a SimpleAdapter for a paged list so it can end with a blank, disabled filler row that
 * pads a partly filled last page. The filler exists only when the data at construction holds more
 * rows than one page. getCount then adds one position just past the data, and getView, getItem,
 * getItemId and isEnabled all treat that position specially. setEmptyViewHeight must be called
 * before the filler is drawn, or it gets a height of 0. The row at the selected position is
 * highlighted.
 */
package com.lorvoro.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;

import com.lorvoro.viewutils.ViewUtils;

import java.util.List;
import java.util.Map;

public class FooterAdapter extends SimpleAdapter
{
    private Context mContext;
    private int     mEmptyHeight  = 0;
    private int     mSelectedPosition = 0;
    /**
     * Set only in the constructor, so it does not follow later changes to the data size.
     */
    private boolean footerViewEnable = false;
    private int mItemCountPerPage = 0;

    public FooterAdapter(Context context, List<? extends Map<String, ?>> data, int layoutId,
    		String[] from, int[] to, int itemCountPerPage) {
        super(context, data, layoutId, from, to);
        mContext = context;
        mItemCountPerPage = itemCountPerPage;

        if(data.size() > mItemCountPerPage){
            footerViewEnable = true;
        }else{
            footerViewEnable = false;
        }
    }
    
    public void setSelection(int index) {
        // Negative indices are clamped to 0, which highlights the first row.
        mSelectedPosition = Math.max(index, 0);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The position equal to the underlying count is the extra filler slot added by getCount.
        if(footerViewEnable && 
                (position == super.getCount()) &&
                (position != 0))
        {
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, mEmptyHeight);
            View emptyView = new View(mContext, null);
            emptyView.setLayoutParams(lp);
            emptyView.setEnabled(false);
            emptyView.setClickable(false);
            return emptyView;
        }

        // Only a RadioButton is passed on for reuse, so a recycled filler View is never handed to
        // SimpleAdapter to rebind.
        if (view == null || (!(view instanceof RadioButton))) {
        	view = null;
        }
        view = super.getView(position, view, parent);
        
        ViewUtils.highlightTextView(view, position == mSelectedPosition);
        return view;
    }

    @Override
    public int getCount() {

        int count = super.getCount();
        // Example: 23 rows at 10 per page leave 3 on the last page, so the count becomes 24; with
        // 20 rows the pages are full and no filler is added.
        if(footerViewEnable && (count % mItemCountPerPage) != 0){
            return count + 1;
        }
        return count;
    }
    @Override
    public Object getItem(int position) {
        if (footerViewEnable && (position == super.getCount())){
            return null;
        }
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        if (footerViewEnable && (position == super.getCount())){
            // Long.MIN_VALUE marks the filler, which has no backing data row.
            return Long.MIN_VALUE;
        }
        return super.getItemId(position);
    }
    
    @Override
    public boolean isEnabled(int position) {
        if(footerViewEnable && 
                (position == super.getCount()) &&
                (position != 0)){
            return false;
        }
        return super.isEnabled(position);
    }
    
    public void setEmptyViewHeight(int itemHeight, int divideHeight, int listHeight){
        int count = super.getCount();
        if((count % mItemCountPerPage) == 0){
            mEmptyHeight = 0;
        }else{
            // Fills what the last page's rows and dividers leave of the list height. Example: 23
            // rows, 10 per page, itemHeight 50, divideHeight 2, listHeight 520 gives 520 - (3*50 +
            // 3*2) = 364.
            mEmptyHeight = listHeight - ((count % mItemCountPerPage) * itemHeight + ((count % mItemCountPerPage) * divideHeight));
        }
    }
    
}
