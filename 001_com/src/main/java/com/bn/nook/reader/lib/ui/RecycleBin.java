/*
 * Holds detached views keyed by int id for reuse. get hands a view out and removes it, and put
 * stores one, replacing any view under the same id. clear passes each non-null stored view to the
 * owning group's removeDetachedView and then empties the store.
 */
package com.bn.nook.reader.lib.ui;

import android.util.SparseArray;
import android.view.View;

public class RecycleBin {

	public interface RecycableViewGroup {
		void removeDetachedView(View child, boolean animate);
	}

    private SparseArray<View> mScrapHeap = new SparseArray<View>();
	
	private final RecycableViewGroup mRecycableViewGroup;
	
	public RecycleBin(RecycableViewGroup p_recycableViewGroup) {
		this.mRecycableViewGroup = p_recycableViewGroup;
	}
	
	public void clear() {
        final SparseArray<View> scrap = mScrapHeap;
        final int scrapCount = scrap.size();
        for (int j = 0; j < scrapCount; j++) {
            final View victim = scrap.valueAt(j);
            if (victim != null) {
            	mRecycableViewGroup.removeDetachedView(victim, false);
            }
        }
        scrap.clear();
    }

    /**
     * Returns null when no view is stored for id.
     */
    public View get(int id) {
    	View result = mScrapHeap.get(id);
        if (result != null) {
            mScrapHeap.delete(id);
        }
        return result;
    }

    public void put(int id, View scrap) {
    	mScrapHeap.put(id, scrap);
    }

}
