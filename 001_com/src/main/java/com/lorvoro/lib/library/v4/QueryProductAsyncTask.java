/*
 * Loads a library cursor off the main thread and hands it to a listener on the main thread,
 * together with the media type, the sort type and an optional alphabet-scroll map. With no execute
 * arguments it queries the whole library by media type and sort, applying extra filters built from
 * the display flags. One or two Product arguments instead select shelf items, an author list
 * within a shelf, or sub-stack items. The constructor turns the boxed filter flags into primitives
 * once, and a cursor from a cancelled task is closed rather than delivered.
 */
package com.lorvoro.lib.library.v4;

import android.database.Cursor;
import android.os.AsyncTask;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.widget.SortedProductCharMap;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;

import java.util.ArrayList;

public class QueryProductAsyncTask extends AsyncTask<Product,Void,Cursor> {
    private static final String TAG = QueryProductAsyncTask.class.getSimpleName();
    private final LibraryConstants.MediaType mediaType;
    private final LibraryConstants.SortType sortType;
    /**
     * The parent stack's sort, used for the stack lookup when a single stack product is given; the
     * shorter constructors set it equal to sortType.
     */
    private final LibraryConstants.SortType parentSortType;
    private final boolean showDownloadItemsOnly;
    private final boolean showUnreadItemsOnly;
    private final boolean showSamples;
    private final boolean showShelvesItem;
    private LibraryDao libraryDao;
    private OnGetProductsListener listener;
    private boolean supportAlphabetScroll;
    /**
     * Set only by createArchivedOnly; it adds the archived-only filter to every query that builds
     * extra filters.
     */
    private boolean archivedOnly = false;
    /**
     * Built in the background and read in onPostExecute. It stays null unless alphabet scroll is
     * on and the cursor is a LibraryItemCursor.
     */
    private SortedProductCharMap sortedCharMap = null;

    public static QueryProductAsyncTask createArchivedOnly(LibraryDao libraryDao,
                                                           LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType, boolean showDownloadItemsOnly,
                                                           boolean showUnreadItemsOnly, boolean showSamples, boolean showShelvesItem,
                                                           boolean supportAlphabetScroll, OnGetProductsListener listener) {
        QueryProductAsyncTask task = new QueryProductAsyncTask(libraryDao, mediaType, sortType, showDownloadItemsOnly, showUnreadItemsOnly, showSamples, showShelvesItem, supportAlphabetScroll, listener);
        task.archivedOnly = true;
        return task;
    }

    public QueryProductAsyncTask(LibraryDao libraryDao, LibraryConstants.MediaType mediaType,
                                 LibraryConstants.SortType sortType,
                                 boolean supportAlphabetScroll, OnGetProductsListener listener) {
        // Defaults are no downloaded-only or unread-only filter, with samples and shelved items
        // shown. With these, generateExtraFilter adds nothing unless archivedOnly is set.
        this(libraryDao, mediaType, sortType, false, false, true, true, supportAlphabetScroll, listener);
    }

    public QueryProductAsyncTask(LibraryDao libraryDao, LibraryConstants.MediaType mediaType,
                                 LibraryConstants.SortType sortType, Boolean showDownloadItemsOnly,
                                 Boolean showUnreadItems, Boolean showSamples, Boolean showShelvesItem,
                                 boolean supportAlphabetScroll, OnGetProductsListener listener) {
        this(libraryDao, mediaType, sortType, sortType, showDownloadItemsOnly, showUnreadItems, showSamples, showShelvesItem, supportAlphabetScroll, listener);
    }

    public QueryProductAsyncTask(LibraryDao libraryDao, LibraryConstants.MediaType mediaType,
                                 LibraryConstants.SortType sortType, LibraryConstants.SortType parentSortType,
                                 Boolean showDownloadItemsOnly,
                                 Boolean showUnreadItems, Boolean showSamples, Boolean showShelvesItem,
                                 boolean supportAlphabetScroll, OnGetProductsListener listener) {
        this.libraryDao = libraryDao;
        this.mediaType = mediaType;
        this.sortType = sortType;
        this.parentSortType = parentSortType;
        // Comparing with Boolean constants maps null to false for the two "only" flags and to true
        // for the two "show" flags.
        this.showDownloadItemsOnly = showDownloadItemsOnly == Boolean.TRUE;
        this.showUnreadItemsOnly = showUnreadItems == Boolean.TRUE;
        this.showSamples = showSamples != Boolean.FALSE;
        this.showShelvesItem = showShelvesItem != Boolean.FALSE;
        this.supportAlphabetScroll = supportAlphabetScroll;
        this.listener = listener;
    }

    @Override
    protected Cursor doInBackground(Product... params) {
        Cursor cursor = null;
        // Without a DAO nothing is queried and the listener receives a null cursor.
        if (libraryDao == null) {
            return null;
        }

        if (params.length == 0) {
            // An IllegalStateException from the query is logged and yields a null cursor instead
            // of failing the task.
            try {
                cursor = queryContent(libraryDao, mediaType, sortType);
            } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException querying content " + e);
                return null;
            }
        } else {
            Product firstProduct = params[0];
            Product secondProduct;
            // A null first product, or one that is neither a shelf nor a stack, leaves the cursor
            // null.
            if (firstProduct != null) {
                if (firstProduct.isShelfStack()) {
                    // Shelf queries take no extra filters. They use only the shelf id, the sort
                    // and, when two products are given, the second product's stack selector.
                    if (params.length == 1) {
                        // is to show titles in a selected shelf
                        cursor = libraryDao.queryShelfItems(firstProduct.getShelfId(), sortType.getDaoSortType());
                    } else {
                        // is to show author list in a selected shelf
                        // params[0] is shelf product, params[1] is author product
                        secondProduct = params[1];
                        cursor = libraryDao.queryShelfStackItems(LibraryConstants.MediaType.SHELF_ITEM_SET.getDaoMediaType(), sortType.getDaoSortType(), firstProduct.getShelfId(), secondProduct.getStackSelector());
                    }
                } else if (firstProduct.isStack() || firstProduct.isAuthorStack()) {
                    // sub stack is required
                    ArrayList<LibraryDao.DaoExtraFilter> filters = generateExtraFilter();
                    // The DAO takes filters as an array, so the list is copied into an array of
                    // the same size; an empty array is passed when no filter applies.
                    LibraryDao.DaoExtraFilter[] filterArray = new LibraryDao.DaoExtraFilter[filters.size()];
                    filters.toArray(filterArray);

                    if (params.length == 1) {
                        // With one product, its stack selector is looked up under parentSortType
                        // and its items are sorted by sortType. With two products, the second
                        // product's selector and author names are used, and sortType serves for
                        // both sorts.
                        cursor = libraryDao.querySubStackItemSet(mediaType.getDaoMediaType(), parentSortType.getDaoSortType(), firstProduct.getStackSelector(), sortType.getDaoSortType(), firstProduct.getMainAuthorFirstName(), firstProduct.getMainAuthorLastName(), filterArray);
                    } else {
                        secondProduct = params[1];
                        cursor = libraryDao.querySubStackItemSet(mediaType.getDaoMediaType(), sortType.getDaoSortType(), secondProduct.getStackSelector(), sortType.getDaoSortType(), secondProduct.getMainAuthorFirstName(), secondProduct.getMainAuthorLastName(), filterArray);
                    }
                }
            }
        }

        if (supportAlphabetScroll && cursor instanceof LibraryItemCursor) {
            // The map is built on the worker thread along with the query, so onPostExecute only
            // has to deliver it.
            sortedCharMap = SortedProductCharMap.build((LibraryItemCursor) cursor, sortType);
        }

        return cursor;
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        if (listener != null) {
            // Results that are not a LibraryItemCursor, null included, reach the listener as null.
            // The task does not close a cursor it has delivered.
            listener.onGetProducts(cursor instanceof LibraryItemCursor ? (LibraryItemCursor) cursor : null, mediaType, sortType, sortedCharMap);
        }
    }

    @Override
    protected void onCancelled(Cursor cursor) {
        super.onCancelled(cursor);
        // A cancelled task never calls the listener, so the cursor is closed here.
        if (cursor != null) {
            cursor.close();
        }
    }

    private ArrayList<LibraryDao.DaoExtraFilter> generateExtraFilter() {
        ArrayList<LibraryDao.DaoExtraFilter> filterList = new ArrayList<>();
        // The downloaded-only and unread-only filters are skipped for the UNSUPPORTED media type.
        // Example: with unread-only on, samples off and media type UNSUPPORTED, the list holds
        // only HIDE_SAMPLE.
        if (showDownloadItemsOnly && mediaType != LibraryConstants.MediaType.UNSUPPORTED) {
            filterList.add(LibraryDao.DaoExtraFilter.IN_DEVICE);
        }
        if (showUnreadItemsOnly && mediaType != LibraryConstants.MediaType.UNSUPPORTED) {
            filterList.add(LibraryDao.DaoExtraFilter.SHOW_UNREAD);
        }
        if (!showSamples) {
            filterList.add(LibraryDao.DaoExtraFilter.HIDE_SAMPLE);
        }
        if (!showShelvesItem) {
            filterList.add(LibraryDao.DaoExtraFilter.HIDE_SHELVES_ITEM);
        }
        if (archivedOnly) {
            filterList.add(LibraryDao.DaoExtraFilter.ARCHIVED_ONLY);
        }

        return filterList;
    }

    private Cursor queryContent(LibraryDao libraryDao, LibraryConstants.MediaType type, LibraryConstants.SortType sort) {
        ArrayList<LibraryDao.DaoExtraFilter> filterList = generateExtraFilter();
        Cursor cursor;

        // With no filters, the DAO's two-argument query is used instead of passing an empty filter
        // array.
        if (filterList.size() > 0) {
            LibraryDao.DaoExtraFilter[] filterArray = new LibraryDao.DaoExtraFilter[filterList.size()];
            filterList.toArray(filterArray);
            cursor = libraryDao.query(type.getDaoMediaType(), sort.getDaoSortType(), filterArray);
        } else {
            cursor = libraryDao.query(type.getDaoMediaType(), sort.getDaoSortType());
        }

        return cursor;
    }

    public interface OnGetProductsListener {
        void onGetProducts(LibraryItemCursor cursor, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType, SortedProductCharMap map);
    }
}
