/*
 * Each constant of this enum holds the fixed settings of one library section, all set through the
 * constructor and read back by plain getters. They give the DAO media type used to query items,
 * the sort and view shown first, a title resource, whether grouping is offered, an empty-list
 * message resource, the product mix for display and an optional store path. A few answers are
 * derived rather than stored: availability outside the US, persistability and the two grouping
 * checks, which ask the DAO media type. Display names are resolved from string resources on each
 * call, so they follow the current locale.
 */
package com.lorvoro.lib.library;

import android.content.Context;

import com.bn.nook.app.NookApplication;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.productview.ProductView2;

import com.lorvoro.app.lib.R;

/**
 * Library sections with their media type, default sort and view, title,
 * empty message, product mix and optional store link.
 */
public enum LibrarySection {
    /**
     * ALL, ARCHIVED and STACK_ITEM_SET pass -1 as the empty message instead of a string resource
     * id, so getEmptyDeviceMsg returns -1 for them.
     */
    ALL(LibraryDao.DaoMediaType.ALL,
            LibrarySortType.MOST_RECENT,
            LibraryViewType.GRID,
            R.string.all_title,
            false,
            -1,
            ProductView2.ProductMix.MIXED,
            null),
    BOOKS(LibraryDao.DaoMediaType.BOOKS,
            LibrarySortType.MOST_RECENT,
            LibraryViewType.GRID,
            R.string.books_title,
            true,
            R.string.empty_device_books,
            ProductView2.ProductMix.BOOKS_ONLY,
            "/store/books"),
    AUDIOBOOKS(LibraryDao.DaoMediaType.AUDIOBOOKS,
            LibrarySortType.MOST_RECENT,
            LibraryViewType.GRID,
            R.string.audiobooks_title,
            true,
            R.string.empty_device_audiobooks,
            ProductView2.ProductMix.AUDIOBOOKS_ONLY,
            "/store/audiobooks"),
    MAGAZINES(LibraryDao.DaoMediaType.MAGAZINES,
            LibrarySortType.MOST_RECENT,
            LibraryViewType.GRID,
            R.string.magazines_title,
            true,
            R.string.empty_device_magazines,
            ProductView2.ProductMix.MAGAZINES_ONLY,
            "/store/magazines"),
    /**
     * Comics query their own media type and store path but reuse the books-only product mix.
     */
    COMICS(LibraryDao.DaoMediaType.COMICS,
            LibrarySortType.MOST_RECENT,
            LibraryViewType.GRID,
            R.string.comics_title,
            true,
            R.string.empty_device_comics,
            ProductView2.ProductMix.BOOKS_ONLY,
            "/store/comics"),
    KIDS(LibraryDao.DaoMediaType.KIDS,
            LibrarySortType.MOST_RECENT,
            LibraryViewType.GRID,
            R.string.kids_title,
            true,
            R.string.empty_device_kids,
            ProductView2.ProductMix.MIXED,
            "/store/kids"),
    /**
     * Catalogs are the one section that isAvailableOutsideUS rejects, and they do not offer
     * grouping.
     */
    CATALOGS(LibraryDao.DaoMediaType.CATALOGS,
            LibrarySortType.MOST_RECENT,
            LibraryViewType.GRID,
            R.string.catalogs_title,
            false,
            R.string.empty_device_catalogs,
            ProductView2.ProductMix.CATALOGS_ONLY,
            "/store/catalogs"),
    NEWSPAPERS(LibraryDao.DaoMediaType.NEWSPAPERS,
            LibrarySortType.MOST_RECENT,
            LibraryViewType.GRID,
            R.string.newspapers_title,
            true,
            R.string.empty_device_newspapers,
            ProductView2.ProductMix.NEWSPAPERS_ONLY,
            "/store/newspapers"),
    MY_SHELVES(LibraryDao.DaoMediaType.MY_SHELVES,
            LibrarySortType.MOST_RECENT,
            LibraryViewType.GRID,
            R.string.my_shelves_title,
            false,
            R.string.empty_device_shelves,
            ProductView2.ProductMix.STACKS_ONLY,
            null),
    /**
     * The documents section queries the FILES media type rather than a type of the same name.
     */
    DOCS(LibraryDao.DaoMediaType.FILES,
            LibrarySortType.MOST_RECENT,
            LibraryViewType.GRID,
            R.string.docs_title,
            true,
            R.string.empty_device_files,
            ProductView2.ProductMix.DOCS_ONLY,
            null),
    /**
     * Search is the only section whose defaults are title sort and the detailed list; every other
     * section starts on most recent in a grid.
     */
    SEARCH(LibraryDao.DaoMediaType.ALL,
            LibrarySortType.TITLE,
            LibraryViewType.DETAILED_LIST,
            R.string.search_results_title,
            false,
            R.string.empty_search,
            ProductView2.ProductMix.MIXED,
            null),
    ARCHIVED(LibraryDao.DaoMediaType.ARCHIVED,
            LibrarySortType.MOST_RECENT,
            LibraryViewType.GRID,
            R.string.archived_title,
            true,
            -1,
            ProductView2.ProductMix.MIXED,
            null),
    /**
     * This section passes no DAO media type, so getDaoMediaType returns null for it and the
     * grouping checks below cannot be answered for it.
     */
    STACK_ITEM_SET(null,
            LibrarySortType.MOST_RECENT,
            LibraryViewType.GRID,
            R.string.books_title,
            false,
            -1,
            ProductView2.ProductMix.MIXED,
            null),
    SHELF_ITEM_SET(LibraryDao.DaoMediaType.SHELF_ITEM_SET,
            LibrarySortType.MOST_RECENT,
            LibraryViewType.GRID,
            R.string.books_title,
            false,
            R.string.empty_shelf_item,
            ProductView2.ProductMix.MIXED,
            null),
    UNSUPPORTED(LibraryDao.DaoMediaType.UNSUPPORTED,
            LibrarySortType.MOST_RECENT,
            LibraryViewType.GRID,
            R.string.everything_else_title,
            false,
            R.string.empty_device_unsupported,
            ProductView2.ProductMix.MIXED,
            null),
    /**
     * Quick reads share the magazines product mix and the same store path as MAGAZINES, but query
     * their own media type.
     */
    QUICKREADS(LibraryDao.DaoMediaType.QUICKREADS,
            LibrarySortType.MOST_RECENT,
            LibraryViewType.GRID,
            R.string.quickreads_title,
            true,
            R.string.empty_device_quickreads,
            ProductView2.ProductMix.MAGAZINES_ONLY,
            "/store/magazines");


    /**
     * Package-private and not final, so code in this package can read these fields directly as
     * well as through the getters.
     */
    LibraryDao.DaoMediaType mDaoMediaType;
    LibrarySortType mDefaultSortType;
    LibraryViewType mDefaultViewType;
    int             mTitleId;
    boolean         mSupportsGroups;
    /**
     * String resource id of the message shown when the section has no items, or -1 where no
     * message is given.
     */
    int             mEmptyDeviceMsg;
    ProductView2.ProductMix mProductMix;
    /**
     * Store path for the section's shop link; null for sections that have no store page, such as
     * ALL, MY_SHELVES, DOCS and SEARCH.
     */
    String          mShopGotoParamOrNull;

    /**
     * Copies each argument into its field without checks; null values are kept as given.
     */
    LibrarySection(LibraryDao.DaoMediaType daoMediaType,
                   LibrarySortType defaultSortType,
                   LibraryViewType defaultViewType,
                   int titleId,
                   boolean supportsGroups,
                   int emptyDeviceMsg,
                   ProductView2.ProductMix productMix,
                   String shopGotoParamOrNull) {
        mDaoMediaType = daoMediaType;
        mDefaultSortType = defaultSortType;
        mDefaultViewType = defaultViewType;
        mTitleId = titleId;
        mSupportsGroups = supportsGroups;
        mEmptyDeviceMsg = emptyDeviceMsg;
        mProductMix = productMix;
        mShopGotoParamOrNull = shopGotoParamOrNull;
    }

    public LibraryDao.DaoMediaType getDaoMediaType() {
        return mDaoMediaType;
    }

    public LibrarySortType getDefaultSortType() {
        return mDefaultSortType;
    }

      public LibraryViewType getDefaultViewType() {
        return mDefaultViewType;
    }

    public int getEmptyDeviceMsg() {
        return mEmptyDeviceMsg;
    }

    public ProductView2.ProductMix getProductMix() {
        return mProductMix;
    }

    public String getShopGotoParamOrNull() {
        return mShopGotoParamOrNull;
    }

    /**
     * CATALOGS is the only section that returns false; every other section is offered outside the
     * US.
     */
    public boolean isAvailableOutsideUS() {
        return this != CATALOGS;
    }

    /**
     * Reads the answer from the DAO media type, so the section needs a non-null media type here;
     * STACK_ITEM_SET has none.
     */
    public boolean isGroupedBySubscription() {
        return mDaoMediaType.isGroupedBySubscription();
    }

    /**
     * Same delegation and precondition as isGroupedBySubscription.
     */
    public boolean isGroupedByTitleInitials() {
        return mDaoMediaType.isGroupedByTitleInitials();
    }

    /**
     * Only the two item-set sections, SHELF_ITEM_SET and STACK_ITEM_SET, return false; all other
     * sections may be stored.
     */
    public boolean isPersistable() {
        return this != SHELF_ITEM_SET && this != STACK_ITEM_SET;
    }

    public boolean supportsGroups() {
        return mSupportsGroups;
    }

    /**
     * Resolves the title through the application context on each call, so the text follows the
     * current locale; name() still gives the constant's identifier.
     */
    @Override
    public String toString() {
        return NookApplication.getContext().getString(mTitleId);
    }

    /**
     * Same lookup as toString, but uses the caller's context and its resource configuration
     * instead of the application's.
     */
    public String toStringWithContext(Context context) {
        return context.getString(mTitleId);
    }

}
