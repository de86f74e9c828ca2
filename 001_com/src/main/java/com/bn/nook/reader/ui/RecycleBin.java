/*
 * Keeps detached views keyed by position so they can be reused. A position holds at most one view,
 * and get hands it out once. clear asks the owning group to remove every stored view, then empties
 * the map.
 */
package com.bn.nook.reader.ui;

import android.util.SparseArray;
import android.view.View;

public class RecycleBin {

    private final RecycableViewGroup mRecycableViewGroup;
    private SparseArray<View> mScrapHeap = new SparseArray<View>();

    	
	public RecycleBin(RecycableViewGroup recyclableViewGroup) {
	    mRecycableViewGroup = recyclableViewGroup;
	}


	public interface RecycableViewGroup {
	    public void removeDetachedView(View child, boolean animate);
	}

    public void clear() {
        final int count = mScrapHeap.size();
        for (int i = 0; i < count; i++) {
            final View view = mScrapHeap.valueAt(i);
            if (view != null) {
                mRecycableViewGroup.removeDetachedView(view, false);
            }
        }
        mScrapHeap.clear();
    }

    public View get(int position) {

    	View result = null;
        // Returns null when nothing is stored at this position.
        result = mScrapHeap.get(position);

        if (result != null) {
        	// Removing the entry keeps the same view from being handed out twice.
        	mScrapHeap.delete(position);
        }

        return result;
    }

    public void put(int position, View v) {
    		
		// Any view already stored at this position is replaced.
		mScrapHeap.put(position,v);
    }

}
