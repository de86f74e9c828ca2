package com.lorvoro.library.common.dao;
import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.util.FormatUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.encore.D;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore$Docs$LibraryItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LibraryDao {

    private final static String TAG;

    public interface ExtraFilter {
        /**
         * The selection criteria needed to achieve this filter
         *
         * @return A simple SQL selection string
         */
        String getSelectionCriteria();

        /**
         * These extra columns are added to the projection of the query.
         *
         * @return An array of columns
         */
        String[] getExtraColumns();

        /**
         * @return true if this extra filter removes sideloaded items from the results
         */
        boolean excludesSideloadedItems();

        /**
         * @return true if this extra filter requires entitlement (don't call with null profiles)
         */
        boolean filtersOnEntitlements();
    }

    public static class CustomExtraFilter implements ExtraFilter {

        private final String[] mExtraColumns;
        private final String mSelectionCriteria;

        public CustomExtraFilter(String selectionCriteria, String... extraColumns) {
            mSelectionCriteria = selectionCriteria;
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

    private static final boolean TRACE;

    private static final String SELECTION_CRITERIA_LOCKER_ACTIVE;
    private static final String SELECTION_CRITERIA_LOCKER_ACTIVE_OR_SIDELOADED;

    private boolean mRegisterListener = false;

    // create profile info when need!
    private volatile ProfileInfo mCurrentProfile = null;
    private final Context mAppContext;

    private enum Clause {
        AND, OR;

        public String build(String... criteria) {
            if (criteria == null) return null;

            List<String> list = new ArrayList<String>(criteria.length);
            Collections.addAll(list, criteria);

            return build(list);
        }

        public String build(List<String> selectionCriteriaList) {
            selectionCriteriaList.removeAll(EMPTY_CRITERIA);
            int size = selectionCriteriaList.size();
            if (size == 0) return null;
            if (size == 1) return selectionCriteriaList.get(0);

            String merge = " " + this.name() + " ";
            StringBuilder builder = new StringBuilder("(");
            for (int i = 0; i < size; i++) {
                builder.append(selectionCriteriaList.get(i));
                if (i < size - 1) builder.append(merge);
            }

            return builder.append(")").toString();
        }
    }

    public enum DaoQueryType {
        WITH_STACKS, WITHOUT_STACKS;
    }

    private static class ProfileInfo {
        final long id;
        final int type;

        public ProfileInfo(final long id, final int type) {
            this.id = id;
            this.type = type;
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
     * Builds the full library SQL. The inner part is a UNION of one SELECT per media table, each
     * aliased "l" and, when a profile is given, joined to entitlements as "e". The outer SELECT
     * applies projection, EAN or stack selection, sort order and limit. A non-null profileInfo is
     * what turns on the entitlement join.
     */
    private String getRawQueryString(DaoMediaType criterion, DaoSortType sortType, DaoQueryType queryType, int limit, ProfileInfo profileInfo, List<String> eansList, ExtraFilter... extraFilter) {
        final boolean isEntitlementNeeded = profileInfo != null;
        final boolean isShelf = criterion == DaoMediaType.SHELF_ITEM_SET;

        boolean sideloadedItemsExcluded = false;
        boolean archivedOnly = false;
        boolean notDeleted = false;
        boolean isQueryParentItem = false;
        boolean useLeftJoin = false;
        boolean hasMostRecentAccessedDate = false;
        boolean stacksOnly = false;
        boolean noGroupBy = false;
        List<String> extraColumns = new ArrayList<String>();

        // Build Selection Criteria from given Extra Filter
        List<String> selectionCriteriaList = new ArrayList<String>();

        String selectionCriteria;
        for (ExtraFilter filter : extraFilter) {
            if (filter == null) continue;

            // Filters that only set a flag end with continue, so they add no selection or columns.
            // STACKS_ONLY, NO_GROUP_BY, ARCHIVED_ONLY and NOT_DELETED fall through, so their own
            // criteria and columns are still added.
            if (filter == DaoExtraFilter.IN_DEVICE) {
                // Do not add IN_DEVICE filter for "My Shelves" dao media type
                if (criterion == DaoMediaType.MY_SHELVES) continue;
            } else if (filter == DaoExtraFilter.WITH_SUBSCRIPTION_PARENTS) {
                isQueryParentItem = true;
                continue;
            } else if (filter == DaoExtraFilter.OUTER_PROFILE) {
                useLeftJoin = true;
                continue;
            } else if (filter == DaoExtraFilter.FIND_MOST_RECENTLY_ACCESSED_DATE) {
                useLeftJoin = true;
                hasMostRecentAccessedDate = true;
                continue;
            } else if (filter == DaoExtraFilter.HIDE_SHELVES_ITEM) {
                selectionCriteria = getShelfFilterCriteriaByProfile(profileInfo);
                if (!TextUtils.isEmpty(selectionCriteria)) {
                    selectionCriteriaList.add(selectionCriteria);
                }

                continue;
            }
            else if (filter == DaoExtraFilter.STACKS_ONLY) {
                stacksOnly = true;
            }
            else if (filter == DaoExtraFilter.NO_GROUP_BY) {
                noGroupBy = true;
            }
            else if (filter == DaoExtraFilter.ARCHIVED_ONLY) {
                archivedOnly = true;
            }
            else if (filter == DaoExtraFilter.NOT_DELETED) {
                notDeleted = true;
            }

            if (filter.excludesSideloadedItems()) {
                sideloadedItemsExcluded = true;
            }

            // A filter that reads "e" columns cannot work without the join, so it is rejected
            // rather than producing invalid SQL.
            if (filter.filtersOnEntitlements() && !isEntitlementNeeded) {
                throw new RuntimeException("Entitlement filters only work when profile is set!");
            }

            selectionCriteria = filter.getSelectionCriteria();
            selectionCriteriaList.add(selectionCriteria);

            Collections.addAll(extraColumns, filter.getExtraColumns());
        }

        DaoQueryTable[] mediaCriteria = null;
        // Archived items are read from PRODUCT_FULL alone, whatever tables the media type would
        // normally use.
        if (archivedOnly) {
            mediaCriteria = new DaoQueryTable[]{DaoQueryTable.PRODUCT_FULL};
        } else {
            mediaCriteria = criterion.getTables(sideloadedItemsExcluded);
        }

        String projection = null;
        // Projection precedence: FULL_COLUMN, then COUNT_QUERY, then default columns. With
        // SUGGESTION_PROJECTION the default columns go after the filter columns; otherwise they go
        // first.
        if (Arrays.asList(extraFilter).contains(DaoExtraFilter.FULL_COLUMN)) {
            extraColumns.addAll(extraColumns.size(), buildRawQueryColumns(DaoQueryTable.PRODUCT_WITH_APPS.getProjections(), isEntitlementNeeded));
            projection = FormatUtils.toCommaSeparatedString(extraColumns);
        } else if (Arrays.asList(extraFilter).contains(DaoExtraFilter.COUNT_QUERY)) {
            projection = "count(*) AS count";
        } else {
            if (Arrays.asList(extraFilter).contains(DaoExtraFilter.SUGGESTION_PROJECTION)) {
                extraColumns.addAll(extraColumns.size(), buildRawQueryColumns(criterion.getDefaultProjections(), isEntitlementNeeded));
            } else {
                extraColumns.addAll(0, buildRawQueryColumns(criterion.getDefaultProjections(), isEntitlementNeeded));
            }
            projection = FormatUtils.toCommaSeparatedString(extraColumns);
        }

        // Media-type criteria are inserted at the front, so they precede the filter criteria in
        // the AND clause.
        if (isQueryParentItem) {
            selectionCriteriaList.addAll(0, criterion.getSelectionCriteriaListWithSubscriptionParents());
        } else {
            selectionCriteriaList.addAll(0, criterion.getSelectionCriteriaList(profileInfo));
        }

        // List.remove(Object) drops only the first matching entry, so the locker-active
        // restriction is lifted for archived or not-deleted queries.
        if (archivedOnly || notDeleted) {
            selectionCriteriaList.remove(SELECTION_CRITERIA_LOCKER_ACTIVE_OR_SIDELOADED);
            selectionCriteriaList.remove(SELECTION_CRITERIA_LOCKER_ACTIVE);
        }

        // When sideloaded items are excluded and no table is left to query,
        // return nothing
        if (sideloadedItemsExcluded && mediaCriteria.length == 0) {
            Log.d(TAG, "Query of media type " + criterion + " returning nothing because given profile " +
                    "doesn't have access to sideloaded content");

            mediaCriteria = criterion.getTables(false);
            selectionCriteriaList.add(0, "0");
        }

        String mediaTableName;
        String entitlementId;

        if (profileInfo != null
                && (criterion == DaoMediaType.MY_SHELVES || criterion == DaoMediaType.SHELF_ITEM_SET)) {
            selectionCriteriaList.add(buildProfileSelectionCriteria("l", profileInfo.id));

            // Profiles other than children join the entitlements with a left join
            if (!ProfileUtils.isChild(profileInfo.type)) {
                useLeftJoin = true;
            }
        }

        StringBuilder criteriaBuilder = new StringBuilder("(");

        // Every UNION member gets the same join and WHERE. UNION also removes duplicate rows
        // across tables.
        for (int i = 0, len = mediaCriteria.length; i < len; ++i) {
            if (i > 0) {
                criteriaBuilder.append(" UNION ");
            }

            mediaTableName = mediaCriteria[i].getTable();
            boolean isMediaTableLocal = mediaCriteria[i].isSideload();

            criteriaBuilder.append("SELECT * FROM ").append(mediaTableName).append(" AS ").append("l");

            if (isEntitlementNeeded) {
                if (useLeftJoin) {
                    criteriaBuilder.append(" LEFT JOIN ");
                } else {
                    criteriaBuilder.append(" JOIN ");
                }

                entitlementId = buildEntitlementsTableReference(hasMostRecentAccessedDate, isMediaTableLocal);

                criteriaBuilder.append(entitlementId).append(" AS ").append("e");
                criteriaBuilder.append(" ON ");
                // With FIND_MOST_RECENTLY_ACCESSED_DATE the ON clause carries no profile
                // restriction.
                if (!hasMostRecentAccessedDate) {
                    criteriaBuilder.append(buildProfileSelectionCriteria("e", profileInfo.id));
                    criteriaBuilder.append(" AND ");
                }
                // Entitle only: isEntitled=1
                criteriaBuilder.append("isEntitled").append("=1");
                criteriaBuilder.append(" AND ");
                // Sideloaded rows are matched to entitlements by file path, store rows by EAN.
                if (isMediaTableLocal) {
                    criteriaBuilder.append("_data").append("=").append("sideload_path");
                } else {
                    criteriaBuilder.append("l.ean").append("=").append("e.ean");
                }
            }

            // Recomputed on each pass but yields the same string every time. It also strips
            // EMPTY_CRITERIA entries from the list.
            selectionCriteria = Clause.AND.build(selectionCriteriaList);
            if (selectionCriteria != null) {
                criteriaBuilder.append(" WHERE ").append(selectionCriteria);
            }

            // continue only skips the GROUP BY; the next table is still joined with UNION.
            if (isMediaTableLocal || isShelf) {
                if (noGroupBy) {
                    continue;
                }
                criteriaBuilder.append(" GROUP BY ").append("l").append(".").append("ean");
            }
        }
        criteriaBuilder.append(")");

        String sortOrder = sortType == null ? null : getSortOrderString(sortType.getOrder(criterion, profileInfo));
        String selection = null;
        // An explicit EAN list takes precedence over STACKS_ONLY; the two are never combined.
        if (eansList != null) {
            selection = "ean IN (" + FormatUtils.toSqlEscapeCommaSeparatedString(eansList) + ")";
        }
        else if (stacksOnly) {
            selection = buildStackOnlySelectionCriteria(criteriaBuilder.toString());
        }

        // Title and author sorts are rewritten only for stacked queries.
        if (sortType == DaoSortType.TITLE || sortType == DaoSortType.AUTHOR) {
            if (queryType == DaoQueryType.WITH_STACKS)
                sortOrder = getModifiedSortOrder(sortOrder, criteriaBuilder.toString(), sortType);
        }

        return getRawQueryString(criteriaBuilder.toString(), projection, selection, sortOrder, limit);
    }

    /**
     * limit <= 0 means no LIMIT. Example: projection null, no selection, sort "title", limit 20
     * gives "SELECT * FROM (...) AS l ORDER BY title LIMIT 20".
     */
    private String getRawQueryString(String tableName, String projection, String selection, String sortOrder, int limit) {
        return "SELECT " + (projection == null ? "*" : projection)
                + " FROM " + tableName + " AS l"
                + (selection == null ? "" : " WHERE " + selection)
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder)
                + (limit > 0 ? " LIMIT " + limit : "");
    }

    /**
     * Returns null when the resolver returns null. Timing and row-count logging only happens when
     * D.D is set; startTime is reused to hold the elapsed time.
     */
    private LibraryItemCursor queryContentProvider(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // the selection clause is the equivalent of the WHERE clause
        // (minus the WHERE keyword), so null means no filter
        if (TRACE && projection != null && selection != null) { // only log selection strings with more than a null selection
            Log.d(TAG, "Querying with Uri: " + uri
                    + " Projection: " + Arrays.toString(projection)
                    + " Selection: " + selection
                    + " SelectionArgs: " + Arrays.toString(selectionArgs)
                    + " SortOrder: " + sortOrder);
        }
        long startTime = SystemClock.uptimeMillis();
        Cursor cursor = mAppContext.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

        if (D.D) {
            startTime = SystemClock.uptimeMillis() - startTime;
            int numResults = (cursor != null) ? cursor.getCount() : -1;
            Log.d(TAG, "Query took " + startTime + " millis. Returned " + numResults + " rows.");
            if (TRACE && cursor != null) {
                Log.d(TAG, "ResultSet column names: " + Arrays.toString(cursor.getColumnNames()));
            }
        }

        return cursor == null ? null : new LibraryItemCursor(cursor, cursor.getColumnNames());
    }

    // ------------------------------------------------------------------------------------
    // query builds an sql query from the given media and sort types.
    // An optional list of extra filters adds further criteria to the sql query,
    // effectively filtering out some results.
    // ------------------------------------------------------------------------------------

    public LibraryItemCursor query(DaoMediaType criterion, DaoSortType sortType,
                                   ExtraFilter... extraFilter) {
        // A limit of 0 means unlimited.
        return query(criterion, sortType, 0, extraFilter);
    }

    public LibraryItemCursor query(DaoMediaType criterion, DaoSortType sortType,
                                   int limit, ExtraFilter... extraFilter) {
        // Stacked or unstacked is decided by the media type for this sort.
        return query(criterion, sortType,
                criterion.hasQueryWithStacks(sortType) ? DaoQueryType.WITH_STACKS : DaoQueryType.WITHOUT_STACKS,
                limit, extraFilter);
    }
    public LibraryItemCursor query(DaoMediaType criterion, DaoSortType sortType, DaoQueryType queryType,
                                   ExtraFilter... extraFilter) {
        return query(criterion, sortType, queryType, 0, extraFilter);
    }

    public LibraryItemCursor query(DaoMediaType criterion, DaoSortType sortType, DaoQueryType queryType,
                                   int limit, ExtraFilter... extraFilter) {
        return query(criterion, sortType, queryType, limit, null, extraFilter);
    }

    public LibraryItemCursor query(DaoMediaType criterion, DaoSortType sortType, DaoQueryType queryType,
                                   int limit, ArrayList<String> eans, ExtraFilter... extraFilter) {
        // The profile is created lazily on first use, and only when mRegisterListener is set.
        // Otherwise mCurrentProfile is passed as is, and null means no entitlement join.
        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }

        return queryRaw(criterion, sortType, queryType, limit, mCurrentProfile, eans, extraFilter);
    }

    public String getRawQueryString(DaoMediaType criterion, DaoSortType sortType, DaoQueryType queryType,
                                    int limit, ExtraFilter... extraFilter) {
        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }

        return getRawQueryString(criterion, sortType, queryType, limit, mCurrentProfile, null, extraFilter);
    }

    public List<LibraryItemCursor> queryMediaTypes(DaoMediaType[] mediaTypes, DaoSortType sortType, DaoQueryType queryType,
                                                   ExtraFilter... extraFilters) {
        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }

        // One snapshot of the profile is used, so every sub-query sees the same profile.
        ProfileInfo profileInfo = mCurrentProfile;
        // Query the combinable media types at once using ALL
        ExtraFilter[] mediaTypeFilter = concatExtraFilter(new CustomExtraFilter(null, buildMediaTypesColumn(mediaTypes)), extraFilters);
        LibraryItemCursor cursor = queryRaw(DaoMediaType.ALL, sortType, queryType, 0, profileInfo, mediaTypeFilter);
        LibraryCursorHelper helper = new LibraryCursorHelper();
        List<LibraryItemCursor> list = helper.createMediaTypeGroups(cursor, mediaTypes);

        // Types that cannot share the ALL query are queried on their own and replace the slot at
        // the same index. This relies on the helper's list following the order of mediaTypes.
        int idx = 0;
        for (DaoMediaType mediaType : mediaTypes) {
            if (!mediaType.canQueryWithOtherTypes()) {
                LibraryItemCursor cursorMedia = queryRaw(mediaType, sortType, queryType, 0, profileInfo, extraFilters);
                list.set(idx, cursorMedia);
            }
            idx++;
        }

        return list;
    }
    /**
     * Example: two combinable types labelled 'a' and 'b' give "CASE WHEN <a criterion> THEN 'a'
     * ELSE '' END || CASE WHEN <b criterion> THEN 'b' ELSE '' END AS mediaTypes". At least one
     * combinable type is required; with none, the builder is empty and delete throws
     * StringIndexOutOfBoundsException.
     */
    private static String buildMediaTypesColumn(DaoMediaType[] mediaTypes) {
        StringBuilder sb = new StringBuilder();
        for (DaoMediaType type : mediaTypes) {
            if (type.canQueryWithOtherTypes()) {
                sb.append("CASE WHEN ").append(type.getMediaTypeCriterion()).append(" THEN '")
                        .append(type.getTypeLabel()).append("' ELSE '' END || ");
            }
        }

        // drop the trailing " || "
        sb.delete(sb.length() - 4, sb.length()).append(" AS ").append("mediaTypes");
        return sb.toString();
    }
    /**
     * Counts shelf items across all shelves of the profile; profileInfo must be non-null. Returns
     * 0 when the cursor is null or empty. The SQL travels as a path segment of the raw query URI.
     */
    private int queryShelfItemsCount(ProfileInfo profileInfo) {
        String sql = "SELECT count(*) from shelf_item WHERE shelf_id IN (SELECT _id FROM shelf WHERE profileId="
                + profileInfo.id + ")";

        Uri queryUri = PeldaVexStore$Docs$LibraryItems.EXTERNAL_RAW_QUERY_URI.buildUpon().appendPath(sql).build();
        Cursor cursor = mAppContext.getContentResolver().query(queryUri, null, null, null, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }

            cursor.close();
        }
        return count;
    }

    /**
     * Newest-modified items come first. The WHERE on e.profileId and e.isEntitled drops items
     * without a matching entitlement row, despite the LEFT JOIN. The caller owns and must close
     * the returned cursor.
     */
    public Cursor queryShelfItems(int shelf_id, long profile_id, int limit) {
        Uri shelfItemsUri = PeldaVexStore$Docs$LibraryItems.EXTERNAL_RAW_QUERY_URI;
        String rawQuery = String.format("SELECT si.%s FROM %s as si LEFT JOIN %s as e ON si.%s = e.%s " +
                " WHERE %s = %d AND e.%s =" + profile_id + " AND e.%s=1 ORDER BY %s DESC",
                "_id", "shelf_item", "entitlements", "library_item_id", "ean",
                "shelf_id", shelf_id, "profileId", "isEntitled", "shelf_item_date_modified");
        if (limit > 0) {
            rawQuery += " LIMIT " + limit;
        }
        shelfItemsUri = shelfItemsUri.buildUpon().appendPath(rawQuery).build();
        return mAppContext.getContentResolver().query(shelfItemsUri, null, null, null, null);
    }
    /**
     * Returns null for a null profile or id 0, so no criterion is added. Otherwise it excludes
     * every EAN on any shelf of this profile. It refers to alias "e", so it needs the entitlement
     * join.
     */
    private String getShelfFilterCriteriaByProfile(ProfileInfo profileInfo) {
        String result = null;

        if (profileInfo != null && profileInfo.id != 0) {
            result = String.format("e.%s NOT IN (SELECT DISTINCT(%s.%s) FROM %s WHERE %s.%s IN (SELECT DISTINCT(%s.%s) FROM %s WHERE %s.%s=" + profileInfo.id + "))",
                    "ean", "shelf_item", "library_item_id", "shelf_item",
                    "shelf_item", "shelf_id", "shelf", "_id", "shelf",
                    "shelf", "profileId");
        }

        return result;
    }

    private String getShelfCriteriaForSideloaded() {
        String result = null;

        // Without storage permission, the listed product types are always excluded.
        if (SystemUtils.isMarshmallowAndPermissionDenied(NookApplication.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            result = "product_type NOT IN (1500,1501,1800,4096,4097)";
        } else {
            boolean ePubFilterValue = PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext())
                    .getBoolean("pref_lib_enable_show_epub_downloads", true);
            boolean pdfFilterValue = PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext())
                    .getBoolean("pref_lib_enable_show_pdf_downloads", false);

            // 4096 is excluded when the ePub preference is off, 4097 when the PDF preference is
            // off. With both on, the result is null and nothing is filtered.
            if (!ePubFilterValue && !pdfFilterValue) {
                result = "(product_type IS NOT 4096 AND product_type IS NOT 4097)";
            } else if (ePubFilterValue && !pdfFilterValue) {
                result = "product_type IS NOT 4097";
            } else if (!ePubFilterValue && pdfFilterValue) {
                result = "product_type IS NOT 4096";
            }
        }

        return result;
    }

    /**
     * profileInfo must be non-null. Profiles with 3000 or more shelf items take the separate
     * large-set path. DUMMY_SHELF rows are merged into the result afterwards.
     */
    private LibraryItemCursor queryShelfStackItems(DaoMediaType criterion, DaoSortType sortType,
                                                        ProfileInfo profileInfo, ExtraFilter... extraFilter) {
        LibraryItemCursor libCursor = null;

        int cnt = queryShelfItemsCount(profileInfo);
        if (cnt < 3000) {
            libCursor = querySimpleShelfStackItems(criterion, sortType, profileInfo, extraFilter);
        } else {
            libCursor = queryHugeShelfStackItems(criterion, sortType, profileInfo, extraFilter);
        }

        for (ExtraFilter ef : extraFilter) {
            if (ef == DaoExtraFilter.DUMMY_SHELF) {
                libCursor = mergeDummyCursorWithShelfCursor(libCursor, profileInfo.id);
            }
        }

        return libCursor;
    }

    /**
     * Entitlement columns are left out of the projection, since entitlements are only LEFT JOINed
     * here for the profile.
     */
    private LibraryItemCursor querySimpleShelfStackItems(DaoMediaType criterion, DaoSortType sortType,
                                                         ProfileInfo profileInfo, ExtraFilter... extraFilter) {
        List<String> projections = buildRawQueryColumns(criterion.getDefaultProjections(), false);

        // Build Selection Criteria from given Extra Filter
        List<String> selectionCriteriaList = new ArrayList<String>();

        String criteria;
        for (ExtraFilter filter : extraFilter) {
            if (filter == null) continue;
            criteria = filter.getSelectionCriteria();

            // Unlike the main builder, empty criteria are skipped here.
            if (!TextUtils.isEmpty(criteria)) {
                selectionCriteriaList.add(criteria);
            }

            Collections.addAll(projections, filter.getExtraColumns());
        }

        String projection = FormatUtils.toCommaSeparatedString(projections);
        criteria = Clause.AND.build(selectionCriteriaList);
        // Shelves and shelf items whose sync_status is 3 or 6 are dropped in the inner query. The
        // outer WHERE keeps only this profile's rows. "IS NOT 1" also keeps rows where isHidden is
        // NULL.
        String queryString = String.format("SELECT %s FROM "
                        + "(SELECT s.%s, s.%s, s.%s AS %s, si.%s, si.%s, l.* "
                        + " FROM shelf AS s LEFT JOIN shelf_item AS si ON si.%s = s.%s "
                        + " LEFT JOIN library_items AS l ON si.%s = l.%s "
                        + " LEFT JOIN entitlements AS e ON l.%s = e.%s AND e.%s="
                        + profileInfo.id +
                        " WHERE s.%s NOT IN (%s, %s) AND si.%s NOT IN (%s, %s))"
                        + " WHERE %s = " + profileInfo.id + " AND %s IS NOT 1",
                projection,
                "shelf_name", "profileId", "_id", "shelf_id",
                "library_item_id", "shelf_item_date_modified",
                "shelf_id", "_id",
                "library_item_id", "ean",
                "ean", "ean", "profileId",
                "sync_status", Integer.valueOf(3), Integer.valueOf(6),
                "sync_status", Integer.valueOf(3), Integer.valueOf(6),
                "profileId", "isHidden"
        );

        // Filter criteria, then the sideload criterion, are ANDed onto the outer WHERE; ORDER BY
        // must come last.
        StringBuilder shelfItemQuerySQL = new StringBuilder(queryString);
        if (criteria != null) {
            shelfItemQuerySQL.append(" AND ");
            shelfItemQuerySQL.append(criteria);
        }

        String shelfCriteria = getShelfCriteriaForSideloaded();
        if (shelfCriteria != null) {
            shelfItemQuerySQL.append(" AND ");
            shelfItemQuerySQL.append(shelfCriteria);
        }

        shelfItemQuerySQL.append(" ORDER BY ").append(getShelfSortOrder(sortType));

        Uri shelfItemsUri = PeldaVexStore$Docs$LibraryItems.EXTERNAL_RAW_QUERY_URI;
        shelfItemsUri = shelfItemsUri.buildUpon().appendPath(shelfItemQuerySQL.toString()).build();

        return queryContentProvider(shelfItemsUri, null, null, null, null);
    }
}
