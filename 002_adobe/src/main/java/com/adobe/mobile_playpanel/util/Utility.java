/*
 * Fixes a GridView's or ListView's pixel height from its adapter's measured item views, through
 * the view's layout params; each method returns untouched when no adapter is set.
 */
package com.adobe.mobile_playpanel.util;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class Utility {
	
	@SuppressLint("NewApi")
	public void setGridViewHeightBasedOnChildren(GridView gridView) {
	    ListAdapter adapter = gridView.getAdapter();
	    if (adapter == null) {
	    	return;
	    }
	    int totalHeight = 0;

	    int itemCount = adapter.getCount();
	    // Only item 0 is measured and taken as every row's height; an empty adapter skips getView.
	    View listItem = itemCount == 0 ? null : adapter.getView(0, null, gridView);
	    if(itemCount == 0)
	    {
	    	totalHeight = 0;
	    }
	    else if(itemCount == 1 || itemCount == 2)
	    {
	    	listItem.measure(0, 0);
		    totalHeight = listItem.getMeasuredHeight();
	    }
	    else
	    {
	    	// at most two rows are shown, with 20px between them
	    	listItem.measure(0, 0);
		    // E.g. item height 100 gives 100*2+20 = 220.
		    totalHeight = listItem.getMeasuredHeight()*2+20;
	    }

	    ViewGroup.LayoutParams params = gridView.getLayoutParams();
	    params.height = totalHeight;
	    gridView.setLayoutParams(params);
	}
	

	public void setListViewHeightBasedOnChildren(ListView listView) {
	    ListAdapter adapter = listView.getAdapter();

	    if (adapter == null) {
	    	return;
	    }
	    int totalHeight = 0;

	    for (int i = 0; i < adapter.getCount(); i++) {
	    	
	    	View listItem = adapter.getView(i, null, listView);
		    // measure(0, 0) passes UNSPECIFIED specs, yielding each item's natural size.
		    listItem.measure(0, 0);
		    totalHeight += listItem.getMeasuredHeight();
	    }

	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    // Dividers sit between items: 3 items of 50 with divider 2 give 154; max keeps an empty
	    // list at 0.
	    params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
	    listView.setLayoutParams(params);
	}
	
}
