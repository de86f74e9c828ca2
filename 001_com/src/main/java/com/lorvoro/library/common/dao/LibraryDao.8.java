package com.lorvoro.library.common.dao;
import android.text.TextUtils;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.LaunchUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data access object for querying library items.
 */
public class LibraryDao{
    
    private static final String TAG;

    /*
     * These are the possible sort orders for items. Some sort orders return a different order clause depending on
     * the DaoMediaType and on whether stacks are being sorted.
     */
    public enum DaoSortType {

        /**
         * For shelves, sorts by shelf id. For stacks, sorts by last accessed date. Otherwise sorts by the max of
         * date added and last accessed date, which has no effect unless there is a current profile.
         */
        MOST_RECENT(null) {
            // This constant is built with a null default order, so every case must be handled in
            // this override.
            @Override
            protected String[] getOrderInternal(DaoMediaType mediaType, ProfileInfo currProfile, boolean stackClause) {
                // For MY_SHELVES the stack flag is ignored.
                switch (mediaType) {
                    case MY_SHELVES:
                        return SORT_ORDER_SHELF_ITEMS_BY_MOST_RECENT;
                    default:
                        if (stackClause) {
                            return SORT_ORDER_ITEMS_BY_LAST_ACCESSED_DATE;
                        }
                        if (currProfile == null) {
                            Log.d(TAG,
                                    "Warning: Sorting by most recent has no effect unless there is a current profile!");
                            // Without a profile, no order clause is returned instead of a
                            // fallback, and the log line is the only sign of this.
                            return null;
                        }
                        return SORT_ORDER_ENTITLEMENT_ITEMS_BY_MAX_DATE_ADDED_LAST_ACCESSED;
                }
            }
        },
        /**
         * TITLE and TITLE_A_Z differ only in the order they use for stacks.
         */
        TITLE(SORT_ORDER_ITEMS_BY_TITLE) {
            @Override
            protected String[] getOrderInternal(DaoMediaType mediaType, ProfileInfo currProfile, boolean stackClause) {
                switch (mediaType) {
                    case MY_SHELVES:
                        return SORT_ORDER_ITEMS_BY_TITLE;
                    default:
                        if (stackClause) {
                            return SORT_STACK_ITEMS_BY_TITLE;
                        }
                        return SORT_ORDER_ITEMS_BY_TITLE;
                }
            }
        },
        TITLE_A_Z(SORT_ORDER_ITEMS_BY_TITLE) {
            @Override
            protected String[] getOrderInternal(DaoMediaType mediaType, ProfileInfo currProfile, boolean stackClause) {
                switch (mediaType) {
                    case MY_SHELVES:
                        return SORT_ORDER_ITEMS_BY_TITLE;
                    default:
                        if (stackClause) {
                            return SORT_STACK_ITEMS_BY_TITLE_A_Z;
                        }
                        return SORT_ORDER_ITEMS_BY_TITLE;
                }
            }
        },
        TITLE_Z_A(SORT_ORDER_ITEMS_BY_TITLE_Z_A) {
            @Override
            protected String[] getOrderInternal(DaoMediaType mediaType, ProfileInfo currProfile, boolean stackClause) {
                switch (mediaType) {
                    case MY_SHELVES:
                        return SORT_ORDER_ITEMS_BY_TITLE_Z_A;
                    default:
                        if (stackClause) {
                            return SORT_STACK_ITEMS_BY_TITLE_Z_A;
                        }
                        return SORT_ORDER_ITEMS_BY_TITLE_Z_A;
                }
            }
        },
        SHELF_NAME(SORT_ORDER_SHELF_ITEMS_BY_SHELF_NAME),
        SHELF_NAME_Z_A(SORT_ORDER_SHELF_ITEMS_BY_SHELF_NAME_Z_A),
        /**
         * On MY_SHELVES this returns the same shelf order as MOST_RECENT.
         */
        AUTHOR(SORT_ORDER_ITEMS_BY_AUTHOR) {
            @Override
            protected String[] getOrderInternal(DaoMediaType mediaType, ProfileInfo currProfile, boolean stackClause) {
                switch (mediaType) {
                    case MY_SHELVES:
                        return SORT_ORDER_SHELF_ITEMS_BY_MOST_RECENT;
                    default:
                        if (stackClause) {
                            return SORT_STACK_ITEMS_BY_AUTHOR;
                        }
                        return SORT_ORDER_ITEMS_BY_AUTHOR;
                }
            }
        },
        CATEGORY(SORT_ORDER_ITEMS_BY_CATEGORY),
        FILE_SIZE(SORT_ORDER_ITEMS_BY_FILE_SIZE),
        TIME_ADDED(SORT_ORDER_ENTITLEMENT_ITEMS_BY_TIME_ADDED),
        ACTIVE_SHELF_RECENT(SORT_ORDER_ACTIVE_SHELF_RECENT),
        ACTIVE_SHELF_MOST_RECENT_OR_NEW(SORT_ORDER_ENTITLEMENT_ITEMS_BY_MAX_DATE_ADDED_LAST_ACCESSED),
        DATE_PUBLISHED(SORT_ORDER_ITEMS_BY_DATE_PUBLISHED),
        DATE_PUBLISHED_OLDEST_NEWEST(SORT_ORDER_ITEMS_BY_DATE_PUBLISHED_OLDEST_NEWEST),
        RECENT_PURCHASED(SORT_ORDER_RECENT_PURCHASED),
        SERIES_FIRST_LAST(SORT_STACK_ITEMS_BY_SERIES_FIRST_LAST),
        SERIES_LAST_FIRST(SORT_STACK_ITEMS_BY_SERIES_LAST_FIRST),
        AUTHOR_A_Z(SORT_STACK_ITEMS_BY_AUTHOR_A_Z), AUTHOR_Z_A(SORT_STACK_ITEMS_BY_AUTHOR_Z_A);

        private final String[] mOrder;

        private DaoSortType(String[] orderClause) {
            mOrder = orderClause;
        }

        /**
         * Get the order clause to use for this sort type, in a specific media type.
         */
        final String[] getOrder(DaoMediaType mediaType, ProfileInfo currProfile) {
            // Passes false for the stack flag. Only constants that override getOrderInternal
            // return a different order for stacks.
            return getOrderInternal(mediaType, currProfile, false);
        }

        /**
         * Get the order clause for stacks only sort.
         */
        final String[] getStackOrder(DaoMediaType mediaType, ProfileInfo currProfile) {
            return getOrderInternal(mediaType, currProfile, true);
        }

        /**
         * The default ignores all arguments and returns the order given to the constructor, which
         * is the same for every media type and for stacks.
         */
        protected String[] getOrderInternal(DaoMediaType mediaType, ProfileInfo currProfile, boolean stackClause) {
           
    	    return mOrder;
        }
    }

    /**
     * Additional query-driven customization for library queries: extra selection criteria and extra columns,
     * plus hints about what the filter restricts.
     */
    public interface ExtraFilter {
        /**
         * @see DaoExtraFilter#RECENT_DRAWER
         * @see DaoExtraFilter#FIND_MOST_RECENTLY_ACCESSED_DATE
         */
        boolean filtersOnEntitlements();

        /**
         * @see DaoExtraFilter#NOT_SIDELOADED
         * @see DaoExtraFilter#IN_CLOUD
         * @see DaoExtraFilter#APP
         */
        boolean excludesSideloadedItems();

        /**
         * Retrieves any extra selection criteria that should be added to the where clause
         */
        String getSelectionCriteria();

        /**
         * Retrieves whatever extra columns should be included in the query results
         */
        String[] getExtraColumns();
    }

    /**
     * Whether a query includes stacks or not.
     */
    public enum DaoQueryType {
        WITH_STACKS, WITHOUT_STACKS;
    }


    public static class IsInShelfExtraFilter implements ExtraFilter {
        private final long profileId;

        public IsInShelfExtraFilter(long profileId) {
            this.profileId = profileId;
        }

        public String getSelectionCriteria(){
            // This filter only adds a column and removes no rows.
            return null;
        } 
        
        public String[] getExtraColumns(){
            // isInShelf is 1 when the item's ean appears on any shelf owned by profileId,
            // otherwise 0. The long id is inserted into the SQL as digits.
            return new String[]{ "(CASE WHEN ean IN (SELECT DISTINCT(shelf_item.library_item_id) "
                    + "FROM shelf_item WHERE shelf_item.shelf_id"
                    + " IN (SELECT DISTINCT(shelf._id) FROM shelf"
                    + " WHERE shelf.profileId=" + profileId + ")) THEN 1 ELSE 0 END) AS isInShelf" };
        }

        public boolean excludesSideloadedItems(){
            return false;
        }

        public boolean filtersOnEntitlements(){
            return false;
        }
    }
    
    /**
     * Predefined extra filters for library queries.
     */
    public enum DaoExtraFilter implements ExtraFilter {
        RECENT_DRAWER(SELECTION_CRITERIA_RECENT_DRAWER),
        ALL_PLUS_SHOP_AND_LIBRARY(SELECTION_CRITERIA_ALL_PLUS_SHOP_AND_LIBRARY),
        NOT_SIDELOADED("locker_status > 0"),
        /**
         * Every locker item passes. A sideloaded item (locker_status 0) passes only once it has
         * been opened, meaning last_accessed_date is non-zero.
         */
        OPENED_SIDELOADED("( (last_accessed_date!=0 AND locker_status = 0) OR locker_status > 0)"),
        /**
         * USER_REMOVABLE below is the narrower case: it needs a file path and also excludes
         * subtype B0, which this filter admits even without a path.
         */
        IN_DEVICE("(_data IS NOT NULL OR productSubTypeCode='B0')"),
        IN_DEVICE_OR_VIDEO(SELECTION_CRITERIA_IN_DEVICE_OR_VIDEO),
        IN_CLOUD("locker_status > 0"),
        /**
         * SQL "IS NOT" treats NULL as a comparable value, so rows with a NULL product_type are
         * kept. "!= 4" would drop them.
         */
        NOT_APP("l.product_type IS NOT 4"), // 4 = app item type
        APP("l.product_type=4"), // 4 = app item type
        NOOK_APP( "((l.product_type=4) AND  (productSubTypeCode IS NOT 'N5'))"),
        USER_GUIDE("(_data LIKE '%Quick_Start%' OR _data LIKE '%User_Guide%')"),
        CURRENT_READ_CONTENT(SELECTION_CRITERIA_CURRENT_READ_SUPPORTED_CONTENT),
        EXCLUDE_AUDIOBOOK("(l.ean IS NOT 2940147235485)"), // audiobook EAN
        /**
         * Two clauses are ANDed into one criterion: "(isHidden = 0  AND NOT (locker_status = 0 AND
         * assetID IS NOT NULL))".
         */
        VISIBLE_AND_UNSUPPORTED("isHidden = 0 ", "NOT (locker_status = 0 AND assetID IS NOT NULL)"),
        WITH_SUBSCRIPTION_PARENTS,
        SUGGESTION_PROJECTION,
        COUNT_QUERY,
        OUTER_PROFILE(),
        USER_REMOVABLE("_data IS NOT NULL AND productSubTypeCode IS NOT 'B0'"),
        FIND_MOST_RECENTLY_ACCESSED_DATE(),
        NOT_DELETED(SELECTION_CRITERIA_NOT_LOCKER_DELETED),
        NOT_LENDING_ITEM("lending_state=0"),
        NOT_PREORDER_ITEM("isComingSoon=0"),
        AUTO_DOWNLOAD_ITEM("isDownloadable=1 AND downloadRestrictionCause=0 AND "
                  + "isComingSoon=0 AND lending_state=0"),
        
        SDCARD_MOVABLE(
                "(" + 
                "format_code NOT IN ('D8', 'DX', 'EF', 'EG', 'EE', 'K6', 'K7', 'K8', 'EY', 'EK', 'KB', 'RW', 'RZ', 'QY', 'Q2', 'Q4', 'Q6', 'Q8', 'QX', 'OY')" + 
                " AND " + "isSample=0" + 
                " AND " + "l.product_type IS NOT 4" + 
                ")"), // 4 = app item type
        ADOPTIVE_SDCARD_MOVABLE(
                "(" + 
                "launcher_type NOT IN ('ofip', 'afs', 'bnwws', 'folio')" +
                " AND " + "isSample=0" +
                " AND " + "l.product_type IS NOT 4" + 
                ")"), // 4 = app item type
                                
        FILE_IN_SDCARD,
        STACKS_ONLY,
        ARCHIVED_ONLY(LibraryDao.SELECTION_CRITERIA_ARCHIVED),

        /**
         * Returns the full column set for the query.
         */
        FULL_COLUMN,
        /**
         * Don't group the results.
         */
        NO_GROUP_BY,
        
        /**
         * Hides samples, except sideloaded items.
         */
        HIDE_SAMPLE("(isSample = 0 OR locker_status = 0)"),
        
        DUMMY_SHELF,
        
        HIDE_SHELVES_ITEM,
        /**
         * The "page_count IS NULL" branch is needed because "page_count != pagenumber" is NULL,
         * not true, when page_count is NULL, and such rows would otherwise be excluded.
         */
        SHOW_UNREAD("(markasread = 0 AND (page_count IS NULL OR page_count != pagenumber))");
        
        private static final String[] EMPTY_COLUMNS = new String[0];
        private final String mSelectionCriteria;

        /**
         * With no arguments the varargs array is empty, not null, so build returns null. Constants
         * such as WITH_SUBSCRIPTION_PARENTS, COUNT_QUERY or FULL_COLUMN therefore add no selection
         * of their own.
         */
        private DaoExtraFilter(String... clauses) {
            // null and empty clauses are dropped
            mSelectionCriteria = Clause.AND.build(clauses);
        }

        @Override
        public String getSelectionCriteria() {
            return mSelectionCriteria;
        }

        @Override
        public String[] getExtraColumns() {
            return EMPTY_COLUMNS;
        }

        @Override
        public final boolean excludesSideloadedItems() {
            // Only these three constants report excluding sideloaded items. A new constant that
            // filters on locker_status > 0 must be added here too. The method is final, so
            // constants cannot override it.
            switch(this) {
            case NOT_SIDELOADED:
            case IN_CLOUD:
            case APP:
                return true;
            default:
                return false;
            }
        }

        @Override
        public final boolean filtersOnEntitlements() {
            // Only these two constants report filtering on entitlements. Any new constant with
            // that behavior must be listed here.
            switch(this) {
            case RECENT_DRAWER:
            case FIND_MOST_RECENTLY_ACCESSED_DATE:
                return true;
            default:
                return false;
            }
        }

    }

    private static final String SELECTION_CRITERIA_NOT_LOCKER_DELETED;

    private static final String SELECTION_CRITERIA_IN_DEVICE_OR_VIDEO;
    private static final String SELECTION_CRITERIA_ALL_PLUS_SHOP_AND_LIBRARY;

    private static final String SELECTION_CRITERIA_RECENT_DRAWER;

    private static final String SELECTION_CRITERIA_ARCHIVED;

    private static final String SELECTION_CRITERIA_SHOWED_ON_HOME;
    
    private static final String SELECTION_CRITERIA_CURRENT_READ_SUPPORTED_CONTENT;

    /**
     * MOST_RECENT only checks whether this object is present and does not read its fields.
     */
    private static class ProfileInfo {
        final long id;
        final int type;

        public ProfileInfo(long profileId, int profileType) {
            id = profileId;
            type = profileType;
        }

        @Override
        public String toString() {
            return "ProfileInfo{" +
                    "id=" + id +
                    ", type=" + type +
                    '}';
        }
    }

    /**
     * Joins SQL criteria with AND or OR.
     */
    private enum Clause {
        AND, OR;

        /**
         * Returns null when elements is null.
         * 
         * @see #build(List)
         */
        public String build(String... elements) {
            if (elements == null)
                return null;
            // Copies the varargs into a fresh ArrayList because build(List) removes entries in
            // place. The caller's array is never changed, and removal never runs on a fixed-size
            // list.
            List<String> list = new ArrayList<String>(elements.length);
            Collections.addAll(list, elements);
            return build(list);
        }

        /**
         * <p><em>PRECONDITION:</em> elements != null (do not pass in a null pointer to "elements")</p>
         * 
         * @see #build(String...)
         */
        public String build(List<String> elements) {
            // drop empty criteria
            elements.removeAll(EMPTY_CRITERIA);
            // The list passed in is modified: empty criteria are removed from it before counting,
            // so the caller sees the shorter list afterwards.
            final int count = elements.size();
            // No surviving criteria gives null rather than "()", so a filter built from no clauses
            // adds nothing to the where clause.
            if (count == 0)
                return null;
            else if (count == 1)
                return elements.get(0);
            // With AND and ["a=1", "b=2", "c=3"] the result is "(a=1 AND b=2 AND c=3)". The outer
            // parentheses keep the group intact when it is combined with other criteria. A single
            // criterion is returned as is, without parentheses.
            final String clause = " " + this.name() + " ";
            final StringBuilder builder = new StringBuilder("(");
            for (int index = 0; index < count; index++) {
                builder.append(elements.get(index));
                if (index < count - 1)
                    builder.append(clause);
            }
            builder.append(")");
            return builder.toString();
        }
    }

    /**
     * Filters items by whether their file is on the external SD card
     */
    public enum FilePathExtraFilter implements ExtraFilter {
        IN_SDACARD(true), IN_LOCAL_STORAGE(false);
        private static final String[] EMPTY_COLUMNS = new String[0];
        /**
         * The initial false is always overwritten by the constructor.
         */
        private boolean fileInSdcardFilter = false;

        private FilePathExtraFilter(boolean fileInSdcard) {
            fileInSdcardFilter = fileInSdcard;
        }

        @Override
        public String getSelectionCriteria() {
            // The path is looked up on every call, so the criteria follow the current SD card
            // state. When there is no card path, both constants return null and restrict nothing.
            String sdcardpath = LaunchUtils.getExternalSDCardPath(NookApplication.getContext());
            if(TextUtils.isEmpty(sdcardpath))
                return null;
                        
            // With a card path of "/x", IN_SDACARD gives "_data LIKE '/x%'", a prefix match on the
            // file path. IN_LOCAL_STORAGE gives the NOT LIKE form.
            return fileInSdcardFilter?"_data LIKE '"+sdcardpath+"%'":"_data NOT LIKE '"+sdcardpath+"%'";
        }

        @Override
        public String[] getExtraColumns() {
            return FilePathExtraFilter.EMPTY_COLUMNS;
        }

        @Override
        public boolean excludesSideloadedItems() {
            return false;
        }

        @Override
        public boolean filtersOnEntitlements() {
            return false;
        }
    }

    /**
     * Filter for selecting home shelf items
     */
    public enum HomeItemsExtraFilter implements ExtraFilter {
        WITH_HOME_ITEMS, IS_SHOW_ON_HOME(SELECTION_CRITERIA_SHOWED_ON_HOME),
        IS_HIDE_ON_HOME("(isHideOnHome IS 1 )")
        ;
        /**
         * Every constant, including WITH_HOME_ITEMS, which has no criteria, adds the isHideOnHome
         * column. The same array instance is handed to every caller.
         */
        private final String[] mExtraColumns = new String[]{"isHideOnHome"};
        private final String mSelectionCriteria;

        private HomeItemsExtraFilter(String... clauses) {
            // null and empty clauses are dropped
            mSelectionCriteria = Clause.AND.build(clauses);
        }

        @Override
        public String getSelectionCriteria() {
            return mSelectionCriteria;
        }

        @Override
        public String[] getExtraColumns() {
            return mExtraColumns;
        }

        @Override
        public boolean excludesSideloadedItems() {
            return false;
        }

        @Override
        public boolean filtersOnEntitlements() {
            return false;
        }
    }
    
    /**
     * A very custom filter, allows each part to be customized generically
     */
    public static class CustomExtraFilter implements ExtraFilter {
        private final String mSelectionCriteria;
        private final String[] mExtraColumns;

        public CustomExtraFilter(final String selectionCriteria, final String... extraColumns) {
            mSelectionCriteria = selectionCriteria;
            // Both values are stored exactly as given. The selection may be null, and with no
            // extra columns the array is empty.
            mExtraColumns = extraColumns;
        }
        
        @Override
        public String getSelectionCriteria() {
            return mSelectionCriteria;
        }
        
        @Override
        public String[] getExtraColumns() {
            return mExtraColumns;
        }
        
        @Override
        public boolean excludesSideloadedItems() {
            return false;
        }
        
        @Override
        public boolean filtersOnEntitlements() {
            return false;
        }
    }


    // ORDER BY clauses for the sort types
    private static final String[] SORT_ORDER_RECENT_PURCHASED;

  	private static final String[] SORT_ORDER_ENTITLEMENT_ITEMS_BY_MAX_DATE_ADDED_LAST_ACCESSED;

    private static final String[] SORT_ORDER_ACTIVE_SHELF_RECENT;

    private static final String[] SORT_ORDER_ITEMS_BY_TITLE;

    private static final String[] SORT_ORDER_ITEMS_BY_TITLE_Z_A;

    private static final String[] SORT_ORDER_ITEMS_BY_AUTHOR;

    private static final String[] SORT_ORDER_ITEMS_BY_CATEGORY;

    private static final String[] SORT_ORDER_ITEMS_BY_LAST_ACCESSED_DATE;

    private static final String[] SORT_ORDER_ITEMS_BY_DATE_PUBLISHED;

    private static final String[] SORT_ORDER_ITEMS_BY_DATE_PUBLISHED_OLDEST_NEWEST;

    private static final String[] SORT_STACK_ITEMS_BY_AUTHOR;

    private static final String[] SORT_STACK_ITEMS_BY_TITLE;

    private static final String[] SORT_STACK_ITEMS_BY_TITLE_A_Z;

    private static final String[] SORT_STACK_ITEMS_BY_TITLE_Z_A;

    private static final String[] SORT_STACK_ITEMS_BY_AUTHOR_A_Z;

    private static final String[] SORT_STACK_ITEMS_BY_AUTHOR_Z_A;

    private static final String[] SORT_ORDER_ITEMS_BY_FILE_SIZE;

    private static final String[] SORT_STACK_ITEMS_BY_SERIES_FIRST_LAST;

    private static final String[] SORT_STACK_ITEMS_BY_SERIES_LAST_FIRST;

    private static final String[] SORT_ORDER_ENTITLEMENT_ITEMS_BY_TIME_ADDED;

    private static final String[] SORT_ORDER_SHELF_ITEMS_BY_SHELF_NAME;
    
    private static final String[] SORT_ORDER_SHELF_ITEMS_BY_SHELF_NAME_Z_A;

    private static final String[] SORT_ORDER_SHELF_ITEMS_BY_MOST_RECENT;
}
