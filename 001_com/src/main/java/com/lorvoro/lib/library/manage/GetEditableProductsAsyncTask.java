/*
 * Loads the items for a manage-content screen on a background thread and hands a filtered cursor
 * and selection state to a listener on the main thread. doInBackground gets the raw cursor from
 * the ManageContentInterface and clears and refills the caller's currentItemSet with each row's
 * manage key. It then walks the rows once, either in initial mode or in non-initial mode. Initial
 * mode builds selected and suggested maps from the interface. Non-initial mode counts rows already
 * present in editProducts. While walking, it also records cursor positions for the download,
 * sample and shelf filters that LibraryFilterCursor applies. The tri-box state comes from the
 * selection count against the row count.
 */
package com.lorvoro.lib.library.manage;

import android.database.Cursor;
import android.os.AsyncTask;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.CursorBackedProduct;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.widget.TriBox;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.model.LibraryFilterCursor;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This async task is called to get editable products.
 *
 */
public class GetEditableProductsAsyncTask extends AsyncTask<Boolean, Void, Cursor> {
    private LibraryDao libraryDao;
    private ManageContentInterface contentInterface;
    private Profile.ProfileInfo profileInfo;
    private LibraryConstants.MediaType mediaType;
    private LibraryConstants.SortType sortType;
    /**
     * Filter flags passed to LibraryFilterCursor together with the matching position lists below.
     */
    private boolean showDownloadOnly;
    private boolean showSample;
    private boolean showInShelf;

    /**
     * Set by doInBackground on every path and read in onPostExecute.
     */
    private TriBox.State triBoxState;
    /**
     * Built only in initial mode; after a non-initial parse or an empty query it stays null and is
     * passed to the listener as null.
     */
    private HashMap<String, Object> selectedItemMap;
    private HashMap<String, Object> suggestionItemMap;
    //manage keys of all items returned by the current query
    private HashSet<String> currentItemSet;
    /**
     * Raw cursor positions of rows that are not user-downloadable, used by LibraryFilterCursor for
     * the download-only filter.
     */
    private ArrayList<Integer> downloadItemPositionList = new ArrayList<>();
    private ArrayList<Integer> sampleItemPositionList = new ArrayList<>();
    private ArrayList<Integer> inShelfItemPositionList = new ArrayList<>();

    /**
     * Current edits keyed by manage key; only read in non-initial mode, to count rows already
     * chosen.
     */
    private HashMap<String, Object> editProducts;
    private OnGetEditableProductsListener listener;

    public interface OnGetEditableProductsListener {
        /**
         * Invoke when async task is complete.
         *
         * @param libraryItemCursor  editable items
         * @param mediaType corresponding media type
         * @param sortType corresponding sort type
         * @param selectedItems pre-selected items
         * @param suggestionItems suggested items
         * @param triBoxState triBox state
         */
        void onGetEditableProducts(LibraryItemCursor libraryItemCursor, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType, HashMap<String, Object> selectedItems,
                                   HashMap<String, Object> suggestionItems, TriBox.State triBoxState);
    }

    /**
     * currentItemSet is held by reference, so the caller sees the keys of the latest query once
     * doInBackground has run.
     */
    public GetEditableProductsAsyncTask(LibraryDao libraryDao, ManageContentInterface contentInterface, Profile.ProfileInfo profileInfo, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType, boolean showDownloadOnly, boolean showSample, boolean showInShelf, HashMap<String, Object> editProducts, HashSet<String> currentItemSet, OnGetEditableProductsListener listener){
        this.libraryDao = libraryDao;
        this.contentInterface = contentInterface;
        this.profileInfo = profileInfo;
        this.mediaType = mediaType;
        this.sortType = sortType;
        this.showDownloadOnly = showDownloadOnly;
        this.showSample = showSample;
        this.showInShelf = showInShelf;
        this.editProducts = editProducts;
        this.currentItemSet = currentItemSet;
        this.listener = listener;

    }

    @Override
    protected Cursor doInBackground(Boolean... booleen) {
        Cursor dbCursor = contentInterface.queryContentInBackground(libraryDao, profileInfo, mediaType, sortType);
        currentItemSet.clear();
        // A null cursor or one with no rows gives the state for zero of zero, and neither parse
        // runs.
        if(dbCursor == null || !dbCursor.moveToFirst()){
            triBoxState = TriBox.getStateByCount(0, 0);
        } else {
            //a false flag counts selections against the current edits instead of the initial state
            if(booleen.length != 0 && !booleen[0]) {
                // For example, execute(false) takes this path, while execute() with no arguments
                // or execute(true) takes the initial path below.
                nonInitParseCursor(dbCursor);
            } else {
                initParseCursor(dbCursor);
            }
        }

        // An empty but non-null cursor is still wrapped, so the listener receives an empty list
        // rather than null.
        if(dbCursor == null)
            return null;

        // The position lists hold positions of dbCursor itself, so the filter wraps that same
        // cursor.
        return new LibraryItemCursor(
                new LibraryFilterCursor(dbCursor, showDownloadOnly, showSample, showInShelf,
                downloadItemPositionList, sampleItemPositionList, inShelfItemPositionList), dbCursor.getColumnNames());
    }

    @Override
    protected void onCancelled(Cursor cursor) {
        super.onCancelled(cursor);
        //the result is never delivered, so close it here
        if(cursor != null)
            cursor.close();
    }

    @Override
    protected void onPostExecute(Cursor resultCursor) {
        // doInBackground returns either null or a LibraryItemCursor, so the listener gets null
        // only when the query returned null.
        if(listener != null)
            listener.onGetEditableProducts(resultCursor instanceof LibraryItemCursor ? (LibraryItemCursor)resultCursor : null,
                    mediaType, sortType, selectedItemMap, suggestionItemMap, triBoxState);
    }

    /**
     * Counts rows whose manage key is already in editProducts. For example, 3 edited rows out of
     * 10 give getStateByCount(3, 10).
     */
    private void nonInitParseCursor(Cursor dbCursor){
        int selectCount = 0;
        do {
            CursorBackedProduct product = (CursorBackedProduct)Products.newLockerProductFromCursor(dbCursor);
            currentItemSet.add(product.getManageKey());
            if(editProducts.containsKey(product.getManageKey())){
                ++selectCount;
            }
            addFilterOptionPositionList(product, dbCursor.getPosition());
        } while (dbCursor.moveToNext());

        triBoxState = TriBox.getStateByCount(selectCount, dbCursor.getCount());
    }

    /**
     * A row that is both initially selected and suggested goes only into selectedItemMap, because
     * the checks are else-if. Both maps count toward the state, so 2 selected plus 1 suggested out
     * of 10 rows gives getStateByCount(3, 10).
     */
    private void initParseCursor(Cursor dbCursor){
        selectedItemMap = new HashMap<>();
        suggestionItemMap = new HashMap<>();
        do {
            CursorBackedProduct product = (CursorBackedProduct)Products.newLockerProductFromCursor(dbCursor);
            currentItemSet.add(product.getManageKey());
            if(contentInterface.isContentInitSelected(product)){
                selectedItemMap.put(product.getManageKey(), contentInterface.getProductInfo(product, mediaType, sortType));
            } else if (contentInterface.isContentSuggested(product)){
                suggestionItemMap.put(product.getManageKey(), contentInterface.getProductInfo(product, mediaType, sortType));
            }
            addFilterOptionPositionList(product, dbCursor.getPosition());
        } while (dbCursor.moveToNext());

        triBoxState = TriBox.getStateByCount(selectedItemMap.size() + suggestionItemMap.size(), dbCursor.getCount());
    }

    /**
     * One row can land in several lists. The download list collects rows that are not
     * user-downloadable.
     */
    private void addFilterOptionPositionList(CursorBackedProduct product, int position) {
        if (!product.isUserDownloadable(NookApplication.getContext())) {
            downloadItemPositionList.add(position);
        }
        if (product.isSample()) {
            sampleItemPositionList.add(position);
        }
        if (product.isInShelf()) {
            inShelfItemPositionList.add(position);
        }
    }

}
