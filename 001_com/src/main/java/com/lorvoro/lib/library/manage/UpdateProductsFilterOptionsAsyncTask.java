/*
 * Runs in the background to reapply the download-only, sample and in-shelf filters to the wrapped
 * cursor. It then walks the filtered rows, adds each row's manage key to the caller's
 * currentItemSet and counts how many are already in editProducts. That count, set against the
 * total row count, becomes a TriBox state, which onPostExecute hands to the listener on the UI
 * thread.
 */
package com.lorvoro.lib.library.manage;

import android.os.AsyncTask;

import com.bn.nook.model.product.CursorBackedProduct;
import com.bn.nook.model.product.Products;
import com.bn.nook.widget.TriBox;
import com.lorvoro.lib.library.model.LibraryFilterCursor;
import com.lorvoro.library.common.dao.LibraryItemCursor;

import java.util.HashMap;
import java.util.HashSet;

public class UpdateProductsFilterOptionsAsyncTask extends AsyncTask<Void, Void, Void> {
    private LibraryItemCursor mCursor;
    private boolean mDownloadOnly;
    private boolean mShowSample;
    private boolean mShowInShelf;
    /**
     * Owned by the caller and filled from the background thread. This task only adds to it and
     * never clears it.
     */
    private HashSet<String> currentItemSet;
    private HashMap<String, Object> editProducts;
    private OnUpdateProductsFilterListener mListener;
    private TriBox.State triBoxState;
    
    public UpdateProductsFilterOptionsAsyncTask(LibraryItemCursor cursor, boolean downloadOnly, boolean showSample, 
            boolean showInShelf, HashSet<String> currentItemSet, HashMap<String, Object> editProducts, OnUpdateProductsFilterListener listener) {
        mCursor = cursor;
        mDownloadOnly = downloadOnly;
        mShowSample = showSample;
        mShowInShelf = showInShelf;
        this.currentItemSet = currentItemSet;
        this.editProducts = editProducts;
        mListener = listener;
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        // Filters are applied only when the wrapped cursor is a LibraryFilterCursor; otherwise the
        // rows are walked unfiltered.
        if (mCursor.getWrappedCursor() instanceof LibraryFilterCursor) {
            ((LibraryFilterCursor)mCursor.getWrappedCursor()).setFilter(mDownloadOnly, mShowSample, mShowInShelf);
        }
        updateCurrentItemSet();
        return null;
    }
    
    @Override
    protected void onPostExecute(Void result) {
        if (mListener != null) {
            mListener.onUpdateProductsFilter(triBoxState);
        }
    }
    
    private void updateCurrentItemSet() {
        int size = 0;
        // An empty cursor skips the loop, so the state comes from a count of 0 out of 0.
        boolean moveToFirst = mCursor.moveToFirst();
        if (moveToFirst) {
            do {
                // The same manage key is used both to record the row and to look it up among the
                // edits.
                final CursorBackedProduct product = (CursorBackedProduct) Products.newLockerProductFromCursor(mCursor);
                currentItemSet.add(product.getManageKey());
                if (editProducts.containsKey(product.getManageKey())) {
                    size++;
                }
            } while (mCursor.moveToNext());
        }
        // For example, 4 of 10 rows present in editProducts gives getStateByCount(4, 10).
        triBoxState = TriBox.getStateByCount(size, mCursor.getCount());
    }
    
    public interface OnUpdateProductsFilterListener {
        void onUpdateProductsFilter(TriBox.State state);
    }
}
