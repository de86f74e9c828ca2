/*
 * Holds detached views by adapter position so they can be reused. takeView hands out a view and
 * removes it from the cache. putView stores a view, replacing any view already at that position.
 * clearViews passes every cached view to the ViewRemover before emptying the cache.
 */
package com.bn.nook.drpcommon.views;

import android.util.SparseArray;
import android.view.View;

public class ScrapViewCache {

    /**
     * Callback that detaches the cached views when the cache is cleared.
     */
    private final ViewRemover remover;
    private SparseArray<View> views = new SparseArray<View>();

    public interface ViewRemover {
        public void removeDetachedView(View child, boolean animate);
    }

    public ScrapViewCache(ViewRemover viewRemover) {
        remover = viewRemover;
    }

    public void clearViews() {
        int size = views.size();
        for (int i = 0; i < size; i++) {
            View view = views.valueAt(i);
            if (view != null) {
                remover.removeDetachedView(view, false);
            }
        }
        views.clear();
    }

    /**
     * Returns null when no view is cached at the position; a returned view is no longer cached.
     */
    public View takeView(int position) {
        View result = views.get(position);
        if (result != null) {
            views.delete(position);
        }
        return result;
    }

    public void putView(int position, View v) {
        views.put(position, v);
    }
}
