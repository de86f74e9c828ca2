/*
 * Holds detached child views keyed by position so a view group can reuse them. get hands a view
 * out and forgets it, while peek only looks. clear passes every stored view back to the owning
 * group's removeDetachedView and then empties the store.
 */
package com.bn.nook.drpcommon.views;

import android.util.SparseArray;
import android.view.View;

public class RecycleBin {
    private SparseArray<View> mScrapHeap;
    private final RecycableViewGroup mViewGroup;
    
    public interface RecycableViewGroup {
        void removeDetachedView(View child, boolean animate);
    }
    
    /**
     * 
     * @param viewGroup is a container for children buffered 
     */
    public RecycleBin(RecycableViewGroup viewGroup){

        mScrapHeap = new SparseArray<View>();
        mViewGroup = viewGroup; 
    }
    
    public void clear(){
        final int scrapCount = mScrapHeap.size();

        for (int i = 0; i < scrapCount; i++) {
            final View victim = mScrapHeap.valueAt(i);
            if (victim != null) {
                mViewGroup.removeDetachedView(victim, false);
            }
        }
        
        mScrapHeap.clear();
    }
    
    /**
     * SparseArray.indexOfValue compares by reference, so only the same View instance matches.
     */
    public boolean containsView(View view){
        return mScrapHeap.indexOfValue(view) >= 0;
    }
    
    /**
     * Returns null when nothing is stored at the position. Removing the entry ensures a stored
     * view is handed out only once.
     */
    public View get(int position){
        View result = mScrapHeap.get(position);
        if (result != null) {
            mScrapHeap.delete(position);
        } 
        
        return result;
    }
    
    public View peek(int position){
        View result = mScrapHeap.get(position);
        return result;
    }
    
    /**
     * A view already stored at this position is replaced and dropped without being passed to
     * removeDetachedView.
     */
    public void put(int position, View child){
        mScrapHeap.put(position, child);       
    }

    public int size(){
        return mScrapHeap.size();
    }
}
