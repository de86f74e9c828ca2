package com.lorvoro.library.common.dao;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.text.TextUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.StackCursor;
import com.bn.nook.util.CollectionUtils;
import com.bn.nook.util.FormatUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.lib.core.R;
import com.lorvoro.util.AndroidUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LibraryDao {
    private static final String TAG;
    private static final String[] ENTITLEMENTS_COLUMNS;
    private static final String[] SEARCH_COLUMNS;

    private volatile ProfileInfo mCurrentProfile = null;
    private boolean mRegisterListener = false;
    private final Context mAppContext;

    private enum Clause {
        AND, OR;

        /**
         * Builds a composite string criteria using the specified sub clauses. Results in a string
         * like (<clause1> AND <clause4>) or (<clause1> OR <clause2> OR <clause2>):
         *
         * @param clauses one or more sub clauses.
         *
         * @return A composite clause.
         */
        public String build(String... clauses) {
            // A null array yields null rather than an empty clause. The copy into an ArrayList is
            // needed because the list overload calls removeAll, which a fixed-size list from
            // Arrays.asList cannot support.
            if (clauses == null) {
                return null;
            } else {
                List<String> criteria = new ArrayList<>(clauses.length);
                Collections.addAll(criteria, clauses);
                return build(criteria);
            }
        }

        /**
         * Builds a composite string criteria using the specified sub clauses. Results in a string
         * like (<clause1> AND <clause4>) or (<clause1> OR <clause2> OR <clause2>):
         *
         * @param clauses one or more sub clauses.
         *
         * The clauses list may be modified to support certain edge cases.
         */
        public String build(List<String> clauses) {
            // This mutates the caller's list. Empty entries are dropped before counting, so they
            // never leave a dangling separator.
            clauses.removeAll(EMPTY_CRITERIA);
            int numCriteria = clauses.size();
            String clausesString;
            // No criteria gives null, so callers can skip the WHERE part. A single criterion is
            // returned without parentheses.
            if (numCriteria == 0) {
                clausesString = null;
            } else if (numCriteria == 1) {
                clausesString = clauses.get(0);
            } else {
                // The separator comes from the enum name. For example, AND over ["a=1", "b=2",
                // "c=3"] gives "(a=1 AND b=2 AND c=3)".
                String separator = " " + name() + " ";
                StringBuilder builder = new StringBuilder("(");
                for (int i = 0; i < numCriteria; i++) {
                    builder.append(clauses.get(i));
                    if (i < numCriteria - 1) {
                        builder.append(separator);
                    }
                }
                builder.append(")");
                clausesString = builder.toString();
            }
            return clausesString;
        }
    }

    /**
     * Immutable pair, so a reader of the volatile mCurrentProfile field always sees a matching id
     * and type.
     */
    private static class ProfileInfo {
        final long id;
        final int type;

        public ProfileInfo(long id, int type) {
            this.id = id;
            this.type = type;
        }

        @Override
        public String toString() {
            return "ProfileInfo{id=" + id + ", type=" + type + "}";
        }
    }

    public static class CustomExtraFilter implements ExtraFilter {
        private final String mSelectionCriteria;
        private final String[] mExtraColumns;

        public CustomExtraFilter(String selectionCriteria, String... extraColumns) {
            this.mSelectionCriteria = selectionCriteria;
            this.mExtraColumns = extraColumns;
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

    public interface ExtraFilter {
        boolean excludesSideloadedItems();

        boolean filtersOnEntitlements();

        String[] getExtraColumns();

        String getSelectionCriteria();
    }

    public enum DaoQueryType {
        WITH_STACKS,
        WITHOUT_STACKS
    }

    /**
     * Runs in two phases. Phase 1 collects the entitled shelf item ids of every shelf of the
     * profile into comma separated batches. Phase 2 runs one shelf query per batch and merges the
     * cursors in batch order.
     */
    private LibraryItemCursor queryHugeShelfStackItems(DaoMediaType contentType, DaoSortType sortType,
            ProfileInfo profileInfo, ExtraFilter... extraFilters) {
        long startTime = System.currentTimeMillis();
        String[] shelfProjection = {"_id"};
        String shelfSelection = "profileId=" + profileInfo.id;
        Cursor shelfCursor = mAppContext.getContentResolver()
                .query(PeldaVexStore.Docs.Shelf.EXTERNAL_CONTENT_URI_CLIENT, shelfProjection, shelfSelection, null,
                        null, null);
        if (shelfCursor != null) {
            if (shelfCursor.getCount() > 0 && shelfCursor.moveToFirst()) {
                Log.d(TAG, "Found " + shelfCursor.getCount() + " shelves");
                Uri rawQueryUri = PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI;
                Uri rawQueryNoCacheUri = PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_NOCACHE_URI;
                ContentResolver cr = mAppContext.getContentResolver();
                // Comma separated shelf item ids, split into batches of shelves
                List<String> shelfItemIdBatches = new ArrayList<>();
                StringBuilder idsBuilder = new StringBuilder();
                do {
                    int shelfId = shelfCursor.getInt(0);
                    // Only items the profile is entitled to are kept, newest first.
                    String shelfItemsQuery = String.format("SELECT si.%s FROM %s as si LEFT JOIN %s as e ON si.%s = e.%s  WHERE %s = %d AND e.%s ="
                            + profileInfo.id + " AND e.%s=1 ORDER BY %s DESC", "_id", "shelf_item", "entitlements",
                            "library_item_id", "ean", "shelf_id", Integer.valueOf(shelfId), "profileId", "isEntitled",
                            "shelf_item_date_modified");
                    Cursor shelfItemCursor = cr.query(rawQueryNoCacheUri.buildUpon().appendPath(shelfItemsQuery).build(),
                            null, null, null, null);
                    if (shelfItemCursor != null) {
                        if (shelfItemCursor.getCount() > 0 && shelfItemCursor.moveToFirst()) {
                            do {
                                // Every id is followed by a comma. The trailing comma is cut off
                                // when a batch is closed.
                                idsBuilder.append(shelfItemCursor.getInt(0));
                                idsBuilder.append(",");
                            } while (shelfItemCursor.moveToNext());
                        }
                        shelfItemCursor.close();
                    }
                    // A batch is closed after the shelf at positions 300, 600 and so on. The first
                    // batch therefore spans shelves 0 to 300 (301 shelves), and later batches span
                    // 300 shelves each.
                    if (shelfCursor.getPosition() > 0 && shelfCursor.getPosition() % 300 == 0) {
                        String ids = idsBuilder.toString();
                        shelfItemIdBatches.add(ids.substring(0, ids.length() - 1));
                        idsBuilder = new StringBuilder();
                    }
                } while (shelfCursor.moveToNext());
                // Ids left over after the last full batch form the final batch.
                String remainingIds = idsBuilder.toString();
                if (!TextUtils.isEmpty(remainingIds)) {
                    shelfItemIdBatches.add(remainingIds.substring(0, remainingIds.length() - 1));
                }
                shelfCursor.close();
                Log.d(TAG, "Shelf phase 1 query spent:" + (System.currentTimeMillis() - startTime));
                long phase2StartTime = System.currentTimeMillis();
                List<String> columnList = buildRawQueryColumns(contentType.getDefaultProjections(), false);
                ArrayList<String> selectionCriteria = new ArrayList<>();
                for (ExtraFilter filter : extraFilters) {
                    if (filter != null) {
                        String fs = filter.getSelectionCriteria();
                        if (!TextUtils.isEmpty(fs)) {
                            selectionCriteria.add(fs);
                        }
                        // Extra columns of every non-null filter are appended to the projection,
                        // even when that filter has no criteria.
                        Collections.addAll(columnList, filter.getExtraColumns());
                    }
                }
                String columns = FormatUtils.toCommaSeparatedString(columnList);
                String whereClause = Clause.AND.build(selectionCriteria);
                Cursor[] cursors = new Cursor[shelfItemIdBatches.size()];
                for (int i = 0; i < shelfItemIdBatches.size(); i++) {
                    // The shelf table is the left side of the join, so shelves get a row even when
                    // none of their items fall in this batch. "IS NOT 1" keeps such rows, because
                    // their isHidden is NULL.
                    String shelfQuery = String.format("SELECT %s FROM (SELECT s.%s, s.%s, s.%s as %s, si.%s, si.%s, l.*  FROM %s AS s LEFT JOIN ( SELECT * FROM %s WHERE %s IN ("
                            + shelfItemIdBatches.get(i)
                            + ") AND %s NOT IN (%s, %s)) AS si ON si.%s = s.%s  LEFT JOIN %s AS l ON si.%s = l.%s ) WHERE %s = "
                            + profileInfo.id + " AND %s IS NOT 1", columns, "shelf_name", "profileId", "_id", "shelf_id",
                            "library_item_id", "shelf_item_date_modified", "shelf", "shelf_item", "_id", "sync_status",
                            Integer.valueOf(3), Integer.valueOf(6), "shelf_id", "_id", "library_items",
                            "library_item_id", "ean", "profileId", "isHidden");
                    StringBuilder queryBuilder = new StringBuilder(shelfQuery);
                    if (whereClause != null) {
                        queryBuilder.append(" AND ");
                        queryBuilder.append(whereClause);
                    }
                    if (getShelfCriteriaForSideloaded() != null) {
                        queryBuilder.append(" AND ");
                        queryBuilder.append(getShelfCriteriaForSideloaded());
                    }
                    // Each batch is sorted on its own. The merged cursor keeps batch order, so the
                    // sort holds only within each batch.
                    StringBuilder orderedQuery = queryBuilder.append(" ORDER BY ").append(getShelfSortOrder(sortType));
                    cursors[i] = cr.query(rawQueryUri.buildUpon().appendPath(orderedQuery.toString()).build(), null,
                            null, null, null);
                }
                Log.d(TAG, "Shelf phase 2 query spent:" + (System.currentTimeMillis() - phase2StartTime));
                // No batch means no shelf had any matching item, and the caller receives null.
                if (cursors.length == 0) {
                    return null;
                }
                Cursor resultCursor;
                if (cursors.length > 1) {
                    resultCursor = new MergeCursor(cursors);
                } else {
                    resultCursor = cursors[0];
                }
                return new LibraryItemCursor(resultCursor, resultCursor.getColumnNames());
            }
            // Reached when the profile has no shelves. The cursor is closed here because the
            // branch above returns before this line.
            shelfCursor.close();
        }
        return null;
    }

    /**
     * For example, SHELF_NAME gives "shelf_name ASC, shelf_item_date_modified DESC". Any other
     * type sorts by modification date only.
     */
    public String getShelfSortOrder(DaoSortType sortType) {
        //Make the passed preference sort order
        StringBuilder sb = new StringBuilder();
        switch (sortType) {
            case SHELF_NAME:
                sb.append("shelf_name" + " ASC, ");
                break;

            case SHELF_NAME_Z_A:
                sb.append("shelf_name" + " DESC, ");
                break;

            default:
                break;
        }

        // default.
        sb.append("shelf_item_date_modified" + " DESC");

        return sb.toString();
    }

    public LibraryItemCursor mergeDummyCursorWithShelfCursor(Cursor cursor, long profileId) {
        // The cursor must be on a row for getType to report column types below.
        cursor.moveToFirst();
        // With no shelves, the cursor is only wrapped and no placeholder row is added.
        if (cursor.getCount() == 0) {
            Log.d(TAG, "Cursor count is zero");
            return new LibraryItemCursor(cursor, cursor.getColumnNames());
        }
        String coverImage = AndroidUtils.getAndroidDrawableScheme() + "bn_content_default_create_shelf";
        String[] columnNames = cursor.getColumnNames();
        MatrixCursor dummyCursor = new MatrixCursor(columnNames);
        // A placeholder "create shelf" row shown ahead of the real shelves
        List<Object> row = new ArrayList<>();
        // One value is added per column, in column order, so the row lines up with the shared
        // column names of the MergeCursor.
        for (int i = 0; i < columnNames.length; i++) {
            String columnName = columnNames[i];
            if (columnName.equals("_id")) {
                row.add(Integer.valueOf(65535));
            } else if (columnName.equals("category")) {
                row.add(Integer.valueOf(6));
            } else if (columnName.equals("shelf_name")) {
                row.add("New Shelf");
            } else if (columnName.equals("shelf_item_date_modified")) {
                row.add(Long.valueOf(System.currentTimeMillis()));
            } else if (columnName.equals("profileId")) {
                row.add(Long.valueOf(profileId));
            } else if (columnName.equals("cover_image")) {
                row.add(coverImage);
            } else if (columnName.equals("local_cover_image")) {
                row.add(coverImage);
            } else if (columnName.equals("thumb_image")) {
                row.add(coverImage);
            } else {
                // Other columns copy the type of the first real row: numbers become 0, and
                // strings, blobs and nulls become null.
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                    case Cursor.FIELD_TYPE_FLOAT:
                        row.add(Integer.valueOf(0));
                        break;
                    case Cursor.FIELD_TYPE_NULL:
                    case Cursor.FIELD_TYPE_STRING:
                    case Cursor.FIELD_TYPE_BLOB:
                        row.add(null);
                        break;
                    default:
                        break;
                }
            }
        }
        dummyCursor.addRow(row.toArray(new Object[row.size()]));
        // The placeholder comes first, ahead of every real row.
        Cursor mergedCursor = new MergeCursor(new Cursor[]{dummyCursor, cursor});
        return new LibraryItemCursor(mergedCursor, mergedCursor.getColumnNames());
    }

    public LibraryItemCursor queryStackItemSet(DaoMediaType contentType, String stackSelector, DaoSortType sortType,
            DaoExtraFilter... extraFilters) {
        // The sort type also serves as the stack type, so only an AUTHOR sort takes the author
        // branch, and with null author names.
        return queryStackItemSet(contentType, sortType, stackSelector, sortType, 0, null, null, extraFilters);
    }

    public LibraryItemCursor queryStackItemSet(DaoMediaType contentType, String stackSelector, DaoSortType sortType,
            int limit, DaoExtraFilter... extraFilters) {
        return queryStackItemSet(contentType, sortType, stackSelector, sortType, limit, null, null, extraFilters);
    }

    private LibraryItemCursor queryStackItemSet(DaoMediaType contentType, DaoSortType stackType, String stackSelector,
            DaoSortType sortType, String authorFirstName, String authorLastName, DaoExtraFilter... extraFilters) {
        return queryStackItemSet(contentType, stackType, stackSelector, sortType, 0, authorFirstName, authorLastName,
                extraFilters);
    }

    private LibraryItemCursor queryStackItemSet(DaoMediaType contentType, DaoSortType stackType, String stackSelector,
            DaoSortType sortType, int limit, String authorFirstName, String authorLastName,
            DaoExtraFilter... extraFilters) {
        // The profile is created lazily when the listener flag is set. The volatile field is then
        // read once, so the whole query uses one profile.
        if (mRegisterListener && this.mCurrentProfile == null) {
            this.mCurrentProfile = createProfileInfo();
        }
        ProfileInfo profileInfo = this.mCurrentProfile;
        String table = getTableQueryStackItemSet(profileInfo);
        String[] projections = contentType.getDefaultProjections();
        // Entitlement columns exist only when the table joins entitlements, which happens only
        // with a profile.
        if (profileInfo != null) {
            projections = CollectionUtils.arrayConcat(projections, ENTITLEMENTS_COLUMNS);
        }
        // An empty selector is handled the same way as null.
        if ("".equals(stackSelector)) {
            stackSelector = null;
        }
        String escapedSelector = DatabaseUtils.sqlEscapeString(stackSelector);
        String selectQuery;
        switch (stackType) {
            // getAuthorQuery always returns a clause, so this case always breaks here and the
            // fall-through is never taken.
            case AUTHOR: {
                String authorQuery = getAuthorQuery(authorFirstName, authorLastName);
                if (authorQuery != null) {
                    selectQuery = getSelectQuery(escapedSelector, authorQuery, extraFilters);
                    break;
                }
            }
            // fall through
            default:
                selectQuery = "(subscription_ean=" + escapedSelector + " OR seasonEAN=" + escapedSelector
                        + " OR seriesId=" + escapedSelector + " OR publisher=" + escapedSelector + ")";
                break;
        }
        if (stackSelector == null) {
            throw new NullPointerException("Stack selector is null");
        }
        ArrayList<String> selectionCriteria = new ArrayList<>();
        // The content type's own criteria come first, then the stack selector, then each non-null
        // extra filter. All of them are ANDed together.
        selectionCriteria.addAll(contentType.getSelectionCriteriaList(profileInfo));
        selectionCriteria.add(selectQuery);
        for (DaoExtraFilter filter : extraFilters) {
            if (filter != null) {
                selectionCriteria.add(filter.getSelectionCriteria());
            }
        }
        String whereClause = Clause.AND.build(selectionCriteria);
        String sortOrder = getSortOrderString(sortType.getStackOrder(contentType, profileInfo));
        return queryRaw(table, FormatUtils.toCommaSeparatedString(projections), whereClause, sortOrder, limit);
    }

    /**
     * Builds a derived table that unions the product and sideload tables, each aliased l. Without
     * a profile, it is just "(SELECT * FROM <product> AS l UNION SELECT * FROM <sideload> AS l)".
     * UNION also removes duplicate rows.
     */
    private String getTableQueryStackItemSet(ProfileInfo profileInfo) {
        boolean hasProfile = (profileInfo != null);

        DaoQueryTable[] queryTables = {DaoQueryTable.PRODUCT_WITH_VIDEO, DaoQueryTable.SIDELOAD_WITH_VIDEO};

        StringBuilder builder = new StringBuilder();
        builder.append("(");

        for (int i = 0, n = queryTables.length; i < n; i++) {
            if (i > 0) {
                builder.append(" UNION ");
            }

            String productTable = queryTables[i].getTable();
            boolean isSideload = queryTables[i].isSideload();

            builder.append("SELECT * FROM ");
            builder.append(productTable);
            builder.append(" AS ");
            builder.append("l");

            if (hasProfile) {
                // Product rows need a matching entitlement, so they use an inner join. Sideloaded
                // rows are kept even without one, so they use a left join.
                if (isSideload) {
                    builder.append(" LEFT JOIN ");
                } else {
                    builder.append(" JOIN ");
                }
                builder.append( buildEntitlementsTableReference(false, isSideload) )
                        .append( " AS " )
                        .append( "e" )
                        .append( " ON " )
                        .append( buildProfileSelectionCriteria("e", profileInfo.id) )
                        .append( " AND " )
                        .append( "isEntitled=1" )
                        .append( " AND " );

                // Sideloaded items are matched by file path, product items by ean.
                if ( isSideload ) {
                    builder.append("_data=sideload_path");
                } else {
                    builder.append( "l.ean=e.ean" );
                }

                //In case of sideloaded table, there could be more than one ean associated with same sideload item, so we do group by ean to get one entry per sideload item
                if(isSideload){
                    builder.append(" GROUP BY "+"l"+"."+"ean");
                }
            }
        }

        builder.append(")");
        return builder.toString();
    }

    private String getSelectQuery(String escapedSelector, String authorQuery, DaoExtraFilter... extraFilters) {
        // The archive setting decides whether author stacking applies when the archived-only
        // filter is present. Otherwise the library setting decides.
        boolean authorStackEnabled = Arrays.asList(extraFilters).contains(DaoExtraFilter.ARCHIVED_ONLY)
                ? SystemUtils.isArchiveAuthorStackEnabled(mAppContext) : SystemUtils.isAuthorStackEnabled(mAppContext);
        // With author stacking off, series members count only when they share the author, and
        // publisher matching is dropped.
        if (!authorStackEnabled) {
            return "(subscription_ean=" + escapedSelector + " OR seasonEAN=" + escapedSelector + " OR (seriesId="
                    + escapedSelector + " AND " + authorQuery + "))";
        }
        return "(subscription_ean=" + escapedSelector + " OR seasonEAN=" + escapedSelector + " OR seriesId="
                + escapedSelector + " OR publisher=" + escapedSelector
                + " OR ((product_type=1 OR product_type = 1500 OR product_type = 1800 OR product_type = 4096) AND "
                + authorQuery + "))";
    }

    /**
     * A missing name becomes IS NULL rather than "= NULL", which SQL never treats as true. Items
     * without that name part still match.
     */
    private String getAuthorQuery(String firstName, String lastName) {
        if (firstName != null && lastName != null) {
            return "mainAuthorFirstName=" + DatabaseUtils.sqlEscapeString(firstName) + " AND mainAuthorLastName="
                    + DatabaseUtils.sqlEscapeString(lastName);
        }
        if (firstName != null) {
            return "mainAuthorFirstName=" + DatabaseUtils.sqlEscapeString(firstName)
                    + " AND mainAuthorLastName IS NULL ";
        }
        if (lastName != null) {
            return "mainAuthorFirstName IS NULL  AND mainAuthorLastName=" + DatabaseUtils.sqlEscapeString(lastName);
        }
        return "mainAuthorFirstName IS NULL  AND mainAuthorLastName IS NULL";
    }

    public LibraryItemCursor querySubStackItemSet(DaoMediaType contentType, DaoSortType stackType,
            String stackSelector, DaoSortType sortType, String authorFirstName, String authorLastName,
            DaoExtraFilter... extraFilters) {
        LibraryItemCursor cursor = queryStackItemSet(contentType, stackType, stackSelector, sortType, authorFirstName,
                authorLastName, extraFilters);
        boolean archivedOnly = Arrays.asList(extraFilters).contains(DaoExtraFilter.ARCHIVED_ONLY);
        boolean stackEnabled = archivedOnly ? SystemUtils.isArchiveStackEnabled(mAppContext)
                : SystemUtils.isLibraryStackEnabled(mAppContext);
        boolean authorStacking = (archivedOnly ? SystemUtils.isArchiveAuthorStackEnabled(mAppContext)
                : SystemUtils.isAuthorStackEnabled(mAppContext)) && stackType == DaoSortType.AUTHOR;
        // Author items are regrouped into stacks only when both settings are on and the stack type
        // is AUTHOR. A result of one row or fewer falls back to the flat cursor.
        if (stackEnabled && authorStacking) {
            Cursor stackCursor = StackCursor.create(cursor, contentType.getStackType(),
                    contentType.getStackNullHandling(), sortType, false, contentType.getStackSelectors());
            if (stackCursor.getCount() > 1) {
                return new LibraryItemCursor(stackCursor, stackCursor.getColumnNames());
            }
        }
        return cursor;
    }

    public LibraryItemCursor querySubStackItemSet(DaoMediaType contentType, String stackSelector,
            DaoSortType sortType, String authorFirstName, String authorLastName, DaoExtraFilter... extraFilters) {
        // Uses the sort type as the stack type, unlike the overload above, which takes the stack
        // type separately.
        return queryStackItemSet(contentType, sortType, stackSelector, sortType, authorFirstName, authorLastName,
                extraFilters);
    }

    public LibraryItemCursor search(DaoMediaType contentType, DaoSortType sortType, DaoQueryType queryType,
            String searchText, DaoExtraFilter... extraFilters) {
        return search(contentType, sortType, queryType, searchText, 0, extraFilters);
    }

    public LibraryItemCursor search(DaoMediaType contentType, DaoSortType sortType, DaoQueryType queryType,
            String searchText, int limit, DaoExtraFilter... extraFilters) {
        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }
        // The search filter is placed first, ahead of the caller's filters.
        return queryRaw(contentType, sortType, queryType, limit, mCurrentProfile,
                concatExtraFilter(buildSearchExtra(searchText, getUpdatedSearchColumns(mAppContext)), extraFilters));
    }

    public static CustomExtraFilter buildSearchExtra(String searchText) {
        // Null search text is searched as an empty string.
        String text = searchText == null ? "" : searchText;
        return new CustomExtraFilter(buildSearchCriteria(text,
                "IFNULL(title,'')||' '|| IFNULL(authors,'')||' '|| IFNULL(subscriptionTitle,'')||' '|| IFNULL(seasonTitle,'')"),
                SEARCH_COLUMNS);
    }

    public static CustomExtraFilter buildSearchExtra(String searchText, String[] extraColumns) {
        String text = searchText == null ? "" : searchText;
        return new CustomExtraFilter(buildSearchCriteria(text,
                "IFNULL(title,'')||' '|| IFNULL(authors,'')||' '|| IFNULL(subscriptionTitle,'')||' '|| IFNULL(seasonTitle,'')"),
                extraColumns);
    }

    public String[] getUpdatedSearchColumns(Context context) {
        // Second suggestion line: publisher, TV season/episode label or authors depending on the product
        String subtitle = "( CASE WHEN publisher IS NOT NULL AND product_type = 5 THEN publisher WHEN seasonSeqNo IS NOT NULL AND episodeSeqNO IS NOT NULL AND product_type = 6 AND isSeason =  0  THEN \""
                + context.getString(R.string.tv_season) + " \" || seasonSeqNo || \" "
                + context.getString(R.string.tv_episode)
                + "\" || episodeSeqNO WHEN seasonSeqNo IS NOT NULL AND product_type = 6 AND isSeason =  1  THEN \""
                + context.getString(R.string.tv_season) + " \" || seasonSeqNo ELSE authors END )";
        // The aliases are the Android search suggestion column names. The "match" column repeats
        // the text that the search criteria compare against.
        return new String[]{"_id AS suggest_intent_data", "local_thumb_image AS suggest_icon_1",
                "title AS suggest_text_1", subtitle + " AS suggest_text_2", "_id AS suggest_shortcut_id", "mime_type",
                "_data AS suggest_intent_extra_data",
                "IFNULL(title,'')||' '|| IFNULL(authors,'')||' '|| IFNULL(subscriptionTitle,'')||' '|| IFNULL(seasonTitle,'') AS match"};
    }

    private static ExtraFilter[] concatExtraFilter(ExtraFilter filter, ExtraFilter... extraFilters) {
        // The given filter ends up at index 0, before the others.
        return CollectionUtils.arrayConcat(new ExtraFilter[]{filter}, extraFilters);
    }

    public LibraryItemCursor queryLibraryItem(String ean) {
        return queryLibraryItem(ean, null);
    }
}
