/*
 * Maps each library screen choice to the LibraryDao filter, sort or media type it queries with,
 * plus the string and drawable resource ids the UI shows. MediaType is the hub: each constant
 * picks one SortTypeSet and one ViewTypeSet with a default from each, a title, empty-state
 * messages, a ProductMix and an optional store path. The set enums only hold arrays of SortType or
 * ViewType constants, so a category offers exactly the options listed in the set it picks.
 * StorageType reads its two root directories from PlatformIface once, when the enum class is first
 * initialized, and keeps them for the life of the process.
 */
package com.lorvoro.lib.library;

import com.bn.nook.platform.PlatformIface;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.productview.ProductView2.ProductMix;

import java.io.File;

/**
 * A collection of Enums used throughout the library package.
 *
 */
public interface LibraryConstants {

    static final boolean D_2 = D.D;

    /**
     * Each mode carries the string resource id for its empty-category message; the four content
     * browsing modes all share manage_content, so they cannot be told apart by that message.
     */
    static public enum RUNNING_MODE {
        //  Content Browsing Modes
        LIBRARY(R.string.manage_content),
        VIEW_STACK(R.string.manage_content), // viewing items once stack is selected
        CREATE_SHELF(R.string.manage_content),
        EDIT_SHELF(R.string.manage_content),
        
        //  Single File Commands
        ADD_TO_SHELF(R.string.add_shelf_title),
        REMOVE_FROM_DEVICE(R.string.remove_from_device),
        MOVE_TO_EXTERNAL(R.string.move_to_sd_card),
        MOVE_TO_INTERNAL(R.string.move_from_sd_card),

        // Bulk Manage Content 
        MANAGE_PROFILE_CONTENT(R.string.bulk_manage_profile),
        ARCHIVE_ITEMS(R.string.bulk_manage_archive_title), 
        DELETE_ITEMS(R.string.bulk_manage_delete_title),
        ;
        /**
         * Android string resource id from R.string, not display text; resolve it through a
         * Resources or Context lookup.
         */
        private final int mEmptyCategoryMessage;

        private RUNNING_MODE(int emptyCategoryMessage) {
            mEmptyCategoryMessage = emptyCategoryMessage;
        }

        public int getEmptyCategoryMessage() {
            return mEmptyCategoryMessage;
        }
    }
    
    /**
     * Pairs each location with the LibraryDao extra filter used to restrict a query to items on
     * the device or in the cloud.
     */
    public enum LocationType {
        DEVICE(LibraryDao.DaoExtraFilter.IN_DEVICE),
        CLOUD(LibraryDao.DaoExtraFilter.IN_CLOUD);
        private final LibraryDao.DaoExtraFilter mDaoExtra; 
        
        LocationType(LibraryDao.DaoExtraFilter daoExtra) {
            mDaoExtra = daoExtra;
        };
    }
    
    /**
     * The empty bodies {} on each constant make it an anonymous subclass, so getClass() on a
     * constant is not ViewType.class; use getDeclaringClass() when comparing enum types.
     */
    public enum ViewType {
        // layout types: 1 = grid, 5 = list, 3 = shelves
        GRID(true, 1, ProductView2.CoverSizeMode.LARGE) {},
        LARGE_GRID(true, 1, ProductView2.CoverSizeMode.LARGE) {},
        LIST(true, 5, ProductView2.CoverSizeMode.SMALL) {},
        DETAILED_LIST(true, 5, ProductView2.CoverSizeMode.SMALL) {},
        SHELVES(true, 3, ProductView2.CoverSizeMode.FIXED_HLIST_ITEM_COUNT) {},
        MOSAIC(true, 13, ProductView2.CoverSizeMode.LARGE) {},
        LIST_WITHOUT_COVER(true, 18, ProductView2.CoverSizeMode.SMALL) {},
        HORIZONTAL_LIST(true, 4, ProductView2.CoverSizeMode.LARGE) {};
        
        /**
         * True for all eight constants as declared, so it does not currently distinguish one view
         * type from another.
         */
        boolean mShowMediaGroupHeader;
        /**
         * Layout code passed to getLayoutType(); GRID and LARGE_GRID share 1 and LIST and
         * DETAILED_LIST share 5, so callers that switch on this value treat each pair alike.
         */
        int mLayoutType;
        ProductView2.CoverSizeMode mSize;

        ViewType(boolean showMediaGroupHeader, int layoutType, ProductView2.CoverSizeMode size) {
            mShowMediaGroupHeader = showMediaGroupHeader;
            mLayoutType = layoutType;
            mSize = size;
        }
        public int getLayoutType() { return mLayoutType; }
        public ProductView2.CoverSizeMode getSize() { return mSize; }
    }

    /**
     * Groups the view types a category may offer; the varargs order is kept in the array, e.g.
     * MEDIA_ALL_VIEWS yields GRID, SHELVES, DETAILED_LIST, LIST in that order.
     */
    public enum ViewTypeSet {
        MEDIA_ALL_VIEWS(ViewType.GRID, ViewType.SHELVES, ViewType.DETAILED_LIST, ViewType.LIST),
        MEDIA_WITHOUT_SHELVES(ViewType.GRID,  ViewType.DETAILED_LIST, ViewType.LIST),
        MEDIA_SHELVES_ONLY(ViewType.SHELVES),
        MEDIA_SHELVES_AND_GRID(ViewType.SHELVES, ViewType.GRID),
        MEDIA_WITHOUT_LIST(ViewType.GRID, ViewType.SHELVES, ViewType.DETAILED_LIST);

        ViewType[] mViewTypes;    
        
        ViewTypeSet(ViewType...viewTypes) {
            mViewTypes = viewTypes;
        }
    }

    /**
     * Couples a DAO sort with the string resource id of its menu label; like ViewType, each
     * constant is an anonymous subclass because of its {} body.
     */
    public enum SortType {
        MOST_RECENT(LibraryDao.DaoSortType.MOST_RECENT, R.string.sort_by_most_recent) {},
        TITLE(LibraryDao.DaoSortType.TITLE, R.string.sort_by_title) {},
        SHELF_NAME(LibraryDao.DaoSortType.SHELF_NAME, R.string.sort_by_shelf_name) {},
        AUTHOR(LibraryDao.DaoSortType.AUTHOR, R.string.sort_by_author) {},
        CATEGORY(LibraryDao.DaoSortType.CATEGORY, R.string.sort_by_category) {},
        /**
         * FILE_NAME and FILE_TYPE are the only constants with no DAO sort, so getDaoSortType()
         * returns null for them.
         */
        FILE_NAME(null, R.string.sort_by_name) {},
        FILE_TYPE(null, R.string.sort_by_type) {},
        FILE_SIZE(LibraryDao.DaoSortType.FILE_SIZE, R.string.sort_by_size) {},
        TITLE_A_Z(LibraryDao.DaoSortType.TITLE_A_Z, R.string.sort_by_title_a_z) {},
        TITLE_Z_A(LibraryDao.DaoSortType.TITLE_Z_A, R.string.sort_by_title_z_a) {},
        AUTHOR_A_Z(LibraryDao.DaoSortType.AUTHOR_A_Z, R.string.sort_by_author_a_z) {},
        AUTHOR_Z_A(LibraryDao.DaoSortType.AUTHOR_Z_A, R.string.sort_by_author_z_a) {},
        SHELF_NAME_Z_A(LibraryDao.DaoSortType.SHELF_NAME_Z_A, R.string.sort_by_shelf_name_z_a) {},
        /**
         * The label pair reads newest-to-oldest but maps to plain DATE_PUBLISHED, while
         * OLDEST_NEWEST uses the separate DATE_PUBLISHED_OLDEST_NEWEST value.
         */
        NEWEST_OLDEST(LibraryDao.DaoSortType.DATE_PUBLISHED, R.string.sort_by_publication_date_newest_oldest) {},
        OLDEST_NEWEST(LibraryDao.DaoSortType.DATE_PUBLISHED_OLDEST_NEWEST, R.string.sort_by_publication_date_oldest_newest) {},
        SERIES_FIRST_LAST(LibraryDao.DaoSortType.SERIES_FIRST_LAST, R.string.sort_by_series_first_last) {},
        SERIES_LAST_FIRST(LibraryDao.DaoSortType.SERIES_LAST_FIRST, R.string.sort_by_series_last_first) {},
        ;
        
        LibraryDao.DaoSortType mDaoSortType;
        int mStringId;

        SortType (LibraryDao.DaoSortType daoSortType, int stringId) {
            mDaoSortType = daoSortType;
            mStringId = stringId;
        }
        /**
         * Callers must handle a null result for FILE_NAME and FILE_TYPE before passing it on to
         * the DAO.
         */
        public LibraryDao.DaoSortType getDaoSortType() { return mDaoSortType; }
    };
    
    // add or remove sort types to override the default selection
    public enum SortTypeSet {
        /**
         * Each set is an ordered subset of SortType; RECENT_TITLE_AUTHOR, for example, yields
         * MOST_RECENT, TITLE, AUTHOR.
         */
        RECENT_TITLE_AUTHOR(SortType.MOST_RECENT, SortType.TITLE, SortType.AUTHOR),
        RECENT_TITLE(SortType.MOST_RECENT, SortType.TITLE),
        RECENT_SHELFNAME(SortType.MOST_RECENT, SortType.SHELF_NAME),
        RECENT_TITLE_CATEGORIES(SortType.MOST_RECENT, SortType.TITLE, SortType.CATEGORY);

        SortType[] mSortTypes;
        SortTypeSet(SortType...sortTypes) {
            mSortTypes = sortTypes;
        }
    }
    
    /**
     * One constant per library category, passing fifteen constructor arguments in a fixed
     * positional order; -1 in the two message slots stands for no resource, and null marks an
     * absent DAO type, subtype list or store path.
     */
    public enum MediaType {
        /**
         * ALL has -1 for both empty messages, so a screen showing it has no device or cloud
         * empty-state text to resolve.
         */
        ALL(LibraryDao.DaoMediaType.ALL, SortTypeSet.RECENT_TITLE_AUTHOR, SortType.MOST_RECENT, ViewTypeSet.MEDIA_ALL_VIEWS, 
                ViewType.GRID, R.string.all_title, 0, false, -1, -1, R.drawable.bn_ic_empty_mediatype, null, false, ProductMix.MIXED, null) {},
        BOOKS(LibraryDao.DaoMediaType.BOOKS, SortTypeSet.RECENT_TITLE_AUTHOR, SortType.MOST_RECENT, ViewTypeSet.MEDIA_ALL_VIEWS, 
                ViewType.GRID, R.string.books_title, 1, true, R.string.empty_device_books, R.string.empty_cloud_books,
                R.drawable.bn_ic_empty_mediatype, null, false, ProductMix.BOOKS_ONLY, "/store/books") {},
        MAGAZINES(LibraryDao.DaoMediaType.MAGAZINES, SortTypeSet.RECENT_TITLE, SortType.MOST_RECENT, ViewTypeSet.MEDIA_ALL_VIEWS, 
                ViewType.GRID, R.string.magazines_title, 2, true, R.string.empty_device_magazines, R.string.empty_cloud_magazines, 
                R.drawable.bn_ic_empty_mediatype, null, false, ProductMix.MAGAZINES_ONLY, "/store/magazines") {},
        COMICS(LibraryDao.DaoMediaType.COMICS, SortTypeSet.RECENT_TITLE_AUTHOR, SortType.MOST_RECENT, ViewTypeSet.MEDIA_ALL_VIEWS, 
                ViewType.GRID, R.string.comics_title, 1, true, R.string.empty_device_comics, R.string.empty_cloud_comics,
                R.drawable.bn_ic_empty_mediatype, null, false, ProductMix.BOOKS_ONLY, "/store/comics") {},
        MOVIES(LibraryDao.DaoMediaType.MOVIES, SortTypeSet.RECENT_TITLE, SortType.MOST_RECENT, ViewTypeSet.MEDIA_ALL_VIEWS, 
                ViewType.GRID, R.string.movies_title, 5, false, R.string.empty_device_movies, R.string.empty_cloud_movies, 
                R.drawable.bn_ic_empty_mediatype, null, false, ProductMix.VIDEOS_ONLY, null) {},
        TV_SHOWS(LibraryDao.DaoMediaType.TVSHOWS, SortTypeSet.RECENT_TITLE, SortType.MOST_RECENT, ViewTypeSet.MEDIA_ALL_VIEWS, 
                ViewType.GRID, R.string.tv_shows_title, 6, false, R.string.empty_device_tv_shows, R.string.empty_cloud_tv_shows, R.drawable.bn_ic_empty_mediatype,
                null, false, ProductMix.VIDEOS_ONLY, null) {},
        VIDEOS(LibraryDao.DaoMediaType.VIDEOS, SortTypeSet.RECENT_TITLE, SortType.MOST_RECENT, ViewTypeSet.MEDIA_ALL_VIEWS, 
                ViewType.GRID, R.string.videos_title, 0, false, R.string.empty_device_videos, R.string.empty_cloud_videos,
                R.drawable.bn_ic_empty_mediatype, null, false, ProductMix.VIDEOS_ONLY, "/store/video") {},
        KIDS(LibraryDao.DaoMediaType.KIDS, SortTypeSet.RECENT_TITLE_AUTHOR, SortType.MOST_RECENT, ViewTypeSet.MEDIA_ALL_VIEWS, 
                ViewType.GRID, R.string.kids_title, 0, true, R.string.empty_device_kids, R.string.empty_cloud_kids, 
                R.drawable.bn_ic_empty_mediatype, null, false, ProductMix.MIXED, "/store/kids") {},
        CATALOGS(LibraryDao.DaoMediaType.CATALOGS, SortTypeSet.RECENT_TITLE, SortType.MOST_RECENT, ViewTypeSet.MEDIA_ALL_VIEWS, 
                ViewType.GRID, R.string.catalogs_title, 7, false, R.string.empty_device_catalogs, R.string.empty_cloud_catalogs, 
                R.drawable.bn_ic_empty_mediatype, null, false, ProductMix.CATALOGS_ONLY, "/store/catalogs") {},  
        NEWSPAPERS(LibraryDao.DaoMediaType.NEWSPAPERS, SortTypeSet.RECENT_TITLE, SortType.MOST_RECENT, ViewTypeSet.MEDIA_ALL_VIEWS, 
                ViewType.GRID, R.string.newspapers_title, 3, true, R.string.empty_device_newspapers, R.string.empty_cloud_newspapers, 
                R.drawable.bn_ic_empty_mediatype, null, false, ProductMix.NEWSPAPERS_ONLY, "/store/newspapers") {},  
        /**
         * The only category whose default sort is TITLE while offering the RECENT_SHELFNAME set,
         * and it pairs the shelves-and-grid view set with a GRID default.
         */
        MY_SHELVES(LibraryDao.DaoMediaType.MY_SHELVES, SortTypeSet.RECENT_SHELFNAME, 
                    SortType.TITLE, ViewTypeSet.MEDIA_SHELVES_AND_GRID, ViewType.GRID, R.string.my_shelves_title, 
                    0, false, R.string.empty_device_shelves, R.string.empty_cloud_shelves, 
                    R.drawable.bn_ic_empty_mediatype, null, true, ProductMix.STACKS_ONLY, null) {},
        DOCS(LibraryDao.DaoMediaType.FILES, SortTypeSet.RECENT_TITLE, SortType.MOST_RECENT, ViewTypeSet.MEDIA_ALL_VIEWS, ViewType.GRID, 
                R.string.docs_title, 1500, true, R.string.empty_device_files, R.string.empty_cloud_files, 
                R.drawable.bn_ic_empty_mediatype, null, false, ProductMix.DOCS_ONLY, null) {},
        /**
         * Queries the same DaoMediaType.ALL as ALL but opens in DETAILED_LIST sorted by TITLE, and
         * uses empty_search for both the device and cloud messages.
         */
        SEARCH(LibraryDao.DaoMediaType.ALL, SortTypeSet.RECENT_TITLE, SortType.TITLE, ViewTypeSet.MEDIA_WITHOUT_SHELVES, 
                ViewType.DETAILED_LIST, R.string.search_results_title, 0, false, R.string.empty_search, R.string.empty_search,
                R.drawable.bn_ic_empty_mediatype, null, true, ProductMix.MIXED, null) {},
        APPS(LibraryDao.DaoMediaType.APPS, SortTypeSet.RECENT_TITLE_CATEGORIES, SortType.TITLE, ViewTypeSet.MEDIA_WITHOUT_LIST, 
                ViewType.GRID, R.string.apps_title, 4, true, -1, R.string.empty_cloud_apps,
                R.drawable.bn_ic_empty_mediatype, null, false, ProductMix.APPS_ONLY, "/store/apps") {},
        NOOK_APPS(LibraryDao.DaoMediaType.NOOK_APPS, SortTypeSet.RECENT_TITLE_CATEGORIES, SortType.TITLE, ViewTypeSet.MEDIA_WITHOUT_LIST, 
                ViewType.GRID, R.string.apps_title, 4, true, -1, R.string.empty_cloud_apps,
                R.drawable.bn_ic_empty_mediatype, null, false, ProductMix.APPS_ONLY, null) {},
        /**
         * NEWSSTAND passes MAGAZINES and NEWSPAPERS as subtypes; those constants must stay
         * declared above it, because Java rejects a forward reference to a later enum constant in
         * a constructor argument.
         */
        NEWSSTAND(LibraryDao.DaoMediaType.NEWSSTAND, SortTypeSet.RECENT_TITLE, SortType.MOST_RECENT, ViewTypeSet.MEDIA_WITHOUT_SHELVES, 
                ViewType.GRID, R.string.newsstand_title, 0, false, -1, -1, R.drawable.bn_ic_empty_mediatype, 
                new MediaType[]{MAGAZINES, NEWSPAPERS}, false, ProductMix.MIXED, null) {},
        ARCHIVED(LibraryDao.DaoMediaType.ARCHIVED, SortTypeSet.RECENT_TITLE_AUTHOR, SortType.MOST_RECENT, ViewTypeSet.MEDIA_ALL_VIEWS, ViewType.GRID,
                R.string.archived_title, 0, true, -1, R.string.empty_cloud_archived, R.drawable.bn_ic_empty_mediatype, null, 
                false, ProductMix.MIXED, null) {},
        /**
         * STACK_ITEM_SET has a null DAO media type, so getDaoMediaType() returns null for it and
         * it cannot be used to build a DAO query directly.
         */
        STACK_ITEM_SET(null, SortTypeSet.RECENT_TITLE, SortType.MOST_RECENT, ViewTypeSet.MEDIA_WITHOUT_SHELVES, 
                ViewType.GRID, R.string.books_title, 0, false, -1, -1, R.drawable.bn_ic_empty_mediatype, null, false, ProductMix.MIXED, null) {},
        SHELF_ITEM_SET(LibraryDao.DaoMediaType.SHELF_ITEM_SET, SortTypeSet.RECENT_TITLE_AUTHOR, SortType.MOST_RECENT, ViewTypeSet.MEDIA_WITHOUT_SHELVES, 
                ViewType.GRID, R.string.books_title, 0, false, R.string.empty_shelf_item,R.string.empty_shelf_item, R.drawable.bn_ic_empty_mediatype, null, true, ProductMix.MIXED, null) {},
        UNSUPPORTED(LibraryDao.DaoMediaType.UNSUPPORTED, SortTypeSet.RECENT_TITLE_AUTHOR, SortType.MOST_RECENT, ViewTypeSet.MEDIA_WITHOUT_SHELVES, 
                ViewType.GRID, R.string.everything_else_title, 0, false, -1, -1, R.drawable.bn_ic_empty_mediatype, null, false, ProductMix.MIXED, null) {},
        QUICKREADS(LibraryDao.DaoMediaType.QUICKREADS, SortTypeSet.RECENT_TITLE, SortType.MOST_RECENT, ViewTypeSet.MEDIA_ALL_VIEWS, 
                ViewType.GRID, R.string.quickreads_title, 2, true, R.string.empty_device_quickreads, R.string.empty_cloud_quickreads, 
                R.drawable.bn_ic_empty_mediatype, null, false, ProductMix.MAGAZINES_ONLY, "/store/magazines") {},
        /**
         * NONE shares DaoMediaType.UNSUPPORTED with UNSUPPORTED but differs in its title and its
         * PICTURES_ONLY product mix.
         */
        NONE(LibraryDao.DaoMediaType.UNSUPPORTED, SortTypeSet.RECENT_TITLE_AUTHOR, SortType.MOST_RECENT, ViewTypeSet.MEDIA_WITHOUT_SHELVES,
                ViewType.GRID, R.string.from_sdcard_title, 0, false, -1, -1, R.drawable.bn_ic_empty_mediatype, null, false, ProductMix.PICTURES_ONLY, null) {},
                ;
        LibraryDao.DaoMediaType mDaoMediaType;
        SortTypeSet mSortTypeSet;
        SortType mDefaultSortType;
        ViewTypeSet mViewTypeSet;
        ViewType mDefaultViewType;
        int mTitleId;
        /**
         * Raw int passed per category; DOCS uses 1500, and APPS and NOOK_APPS share 4.
         */
        int mProductType;
        boolean mSupportsGroups;
        /**
         * Holds -1 where no message applies, e.g. APPS and NOOK_APPS have no device message, so
         * check for -1 before looking the id up.
         */
        int mEmptyDeviceMsg;
        int mEmptyCloudMsg;
        int mEmptyImage;
        /**
         * Non-null only for NEWSSTAND; every other constant passes null.
         */
        MediaType[] mSubtypes;
        /**
         * True only for MY_SHELVES, SEARCH and SHELF_ITEM_SET.
         */
        boolean mLocationAgnostic;
        ProductMix mProductMix;
        /**
         * Store path such as "/store/books", or null where the category has no store page, as for
         * MOVIES, DOCS and MY_SHELVES.
         */
        String mShopGotoParamOrNull;
        
        /**
         * Stores each argument unchanged; no validation is done, so nulls and -1 sentinels pass
         * straight through to the getters.
         */
        MediaType(LibraryDao.DaoMediaType daoMediaType, SortTypeSet sortTypeSet, SortType defaultSortType, 
                ViewTypeSet viewTypeSet, ViewType defaultViewType, int titleId, int productType, boolean supportsGroups,
                int emptyDeviceMsg, int emptyCloudMsg, int emptyImage, MediaType[] subtypes, boolean isLocationAgnostic, ProductMix productMix,
                String shopGotoParamOrNull) {
            mDaoMediaType = daoMediaType;
            mSortTypeSet = sortTypeSet;
            mDefaultSortType = defaultSortType;
            mViewTypeSet = viewTypeSet;
            mDefaultViewType = defaultViewType;
            mTitleId = titleId;
            mProductType = productType;
            mSupportsGroups = supportsGroups;
            mEmptyDeviceMsg = emptyDeviceMsg;
            mEmptyCloudMsg = emptyCloudMsg;
            mEmptyImage = emptyImage;
            mSubtypes = subtypes;
            mLocationAgnostic = isLocationAgnostic;
            mProductMix = productMix;
            mShopGotoParamOrNull = shopGotoParamOrNull;
        }
        
        public int getTitleId() { return mTitleId; }
        public SortType getDefaultSortType() { return mDefaultSortType; }
        public ViewType getDefaultViewType() { return mDefaultViewType; }
        public ProductMix getProductMix() { return mProductMix; }
        
        /**
         * Both return the raw id, including the -1 sentinel described on the field.
         */
        public int getEmptyDeviceMsg() { return mEmptyDeviceMsg; }
        public int getEmptyCloudMsg() { return mEmptyCloudMsg; }
        
        /**
         * Only the two transient item-set categories are excluded, so every other MediaType, NONE
         * included, reports true.
         */
        public boolean isPersistable() {
            return this != SHELF_ITEM_SET && this != STACK_ITEM_SET;
        }
        
        /**
         * CATALOGS is the single exception; every other constant returns true.
         */
        public boolean isAvailableOutsideUS() {
            return this != CATALOGS;
        }
        
        /**
         * True for exactly MY_SHELVES and DOCS, independent of mLocationAgnostic, which is true
         * for MY_SHELVES but false for DOCS.
         */
        public boolean isDeviceOnly() {
            return this == MY_SHELVES || this == DOCS;
        }
        public LibraryDao.DaoMediaType getDaoMediaType() {
            return mDaoMediaType;
        }
        /**
         * Returns the field itself rather than a copy, so a caller changing the array changes it
         * for every later caller; null for every constant except NEWSSTAND.
         */
        public MediaType[] getSubtypes() {
            return mSubtypes;
        }
        public String getShopGotoParamOrNull() {
            return mShopGotoParamOrNull;
        }
        
    };

    public enum CategoryState {
        DEFAULT,
        AUTO_EXPANDED,
        AUTO_COLLAPSED,
        USER_EXPANDED,
        USER_COLLAPSED,
    }
    
    /**
     * The root directories are fetched once during enum class initialization, so a storage change
     * after that point is not reflected in getRoot().
     */
    public enum StorageType {
        BUILTIN(PlatformIface.getBuiltinUserStorageDirectory()){},
        REMOVABLE(PlatformIface.getRemovableUserStorageDirectory()){};
        
        /**
         * Holds the File returned by PlatformIface when the class was initialized; nothing here
         * checks it for null or existence.
         */
        private final File root;
        StorageType(final File root) {
            this.root=root;
        }
        
        public File getRoot() {
            return root;
        }
    };        
}
