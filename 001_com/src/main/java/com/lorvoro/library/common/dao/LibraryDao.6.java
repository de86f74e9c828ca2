package com.lorvoro.library.common.dao;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profiles;
import com.bn.nook.util.CollectionUtils;
import com.bn.nook.util.FormatUtils;
import com.bn.nook.util.SystemUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore$Docs$ShelfItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * DAO class that exposes data access methods related to library items stored on
 * a Device.
 */
public class LibraryDao {
    private static final String TAG;

    private static Uri CONTENT_URI_SHELF_ALL;
    private static Uri CONTENT_URI_SHELF;
    private static Uri CONTENT_URI_SHELF_ITEM;
    private static Uri CONTENT_URI_SHELF_DISPLAY;
    private static Uri CONTENT_URI_PRODUCTS_VIDEO;

    private static Uri CONTENT_URI_ENTITLEMENT_PRODUCTS_VIDEO;

    private static final String[] SORT_ORDER_SHELF_HEADERS_BY_SHELF_NAME;

    private static final String[] SORT_ORDER_SHELF_HEADERS_BY_MOST_RECENT;

    private static final String[] PROJECTION_DEFAULT;

    private static final String[] PROJECTION_DEFAULT_WITH_ENTITLEMENTS;

    private static final String[] PROJECTION_SHELF_HEADERS;

    private static final String[] PROJECTION_DISTINCT_SHELF_HEADERS;

    private static final String[] PROJECTION_SHELF_ITEM_IDS;

    private final Context mAppContext;

    private volatile ProfileInfo mCurrentProfile = null;

    private boolean mRegisterListener = false;

    /** Methods that can be used to build complex where clauses **/
    private enum Clause {
        AND, OR;

        public String build(String... criteria) {
            if (criteria == null) {
                return null;
            }
            ArrayList<String> list = new ArrayList<String>(criteria.length);
            Collections.addAll(list, criteria);
            return build(list);
        }

        public String build(List<String> criteria) {
            // This removes the empty criteria from the caller's list in place. The list must
            // therefore be modifiable, which is why the varargs overload copies into an ArrayList
            // first.
            criteria.removeAll(EMPTY_CRITERIA);
            final int count = criteria.size();
            // No criteria left gives null, not "()". One criterion is returned without
            // parentheses. Two or more are joined and wrapped, e.g. OR on ["a=1", "b=2"] gives
            // "(a=1 OR b=2)".
            if (count == 0) {
                return null;
            } else if (count == 1) {
                return criteria.get(0);
            }

            final String opName = " " + name() + " ";
            StringBuilder sb = new StringBuilder("(");
            for (int index = 0; index < count; index++) {
                sb.append(criteria.get(index));

                if (index < count - 1) {
                    sb.append(opName);
                }
            }
            sb.append(")");

            return sb.toString();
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

    public LibraryItemCursor queryLibraryItem(String id, ExtraFilter filter) {
        final String itemId;
        final DaoMediaType type;
        // For a content URI, the first path segment picks the table and the last segment is the
        // id. For example, a path of docs/42 gives DOCS with id "42". A URI with no path segments
        // fails on get(0).
        if (id.startsWith("content")) {
            final Uri uri = Uri.parse(id);
            final String root = uri.getPathSegments().get(0);
            itemId = uri.getLastPathSegment();
            if (root.equals("products")) {
                type = DaoMediaType.PRODUCTS;
            } else if (root.equals("docs")) {
                type = DaoMediaType.DOCS;
            } else if (root.equals("files")) {
                type = DaoMediaType.FILES;
            } else {
                throw new RuntimeException("Unsupported uri: " + id);
            }
        } else {
            // numeric ids are treated as products
            type = id.matches("^[0-9]+$") ? DaoMediaType.PRODUCTS : DaoMediaType.DOCS;
            itemId = id;
        }

        // The id may be either a row id or an EAN, so both columns are matched and joined with OR.
        return queryLibraryItems(type, null, filter,
                buildOrExtra(buildSelectionExtra("row_id", itemId), buildSelectionExtra("ean", itemId)),
                DaoExtraFilter.OUTER_PROFILE);
    }

    public LibraryItemCursor queryLibraryItemByEan(String ean, ExtraFilter filter) {
        final DaoMediaType type;
        if (ean.startsWith("content")) {
            final String root = Uri.parse(ean).getPathSegments().get(0);
            if (root.equals("products")) {
                type = DaoMediaType.PRODUCTS;
            } else if (root.equals("docs")) {
                type = DaoMediaType.DOCS;
            } else if (root.equals("files")) {
                type = DaoMediaType.FILES;
            } else {
                throw new RuntimeException("Unsupported uri: " + ean);
            }
        } else if (ean.matches("^[0-9]+$")) {
            type = DaoMediaType.PRODUCTS;
        } else {
            type = DaoMediaType.DOCS;
        }

        // Products keep their EAN in productEAN, and the other types use ean. Unlike
        // queryLibraryItem, the value is matched exactly as passed, even when it is a full content
        // URI.
        final String column = type == DaoMediaType.PRODUCTS ? "productEAN" : "ean";
        return queryLibraryItems(type, null, filter, buildSelectionExtra(column, ean),
                DaoExtraFilter.OUTER_PROFILE);
    }

    public LibraryItemCursor queryLibraryItemByFilePath(String filePath) {
        return queryLibraryItems(DaoMediaType.EVERYTHING, null, buildSelectionExtra("_data", filePath),
                DaoExtraFilter.OUTER_PROFILE);
    }

    public static CustomExtraFilter buildSelectionExtra(String column, String... values) {
        // Columns are prefixed with the "l." alias. The values are escaped by FormatUtils rather
        // than bound as arguments, so they can be inlined into larger clauses.
        final String selection = "l." + column + " IN ("
                + FormatUtils.toSqlEscapeCommaSeparatedString(Arrays.asList(values)) + ")";
        return new CustomExtraFilter(selection);
    }

    public static CustomExtraFilter buildOrExtra(CustomExtraFilter... filters) {
        // Each selection is wrapped in OR. Extra columns from every filter are concatenated,
        // starting from null.
        ArrayList<String> criteria = new ArrayList<String>(filters.length);
        String[] extraColumns = null;
        for (ExtraFilter filter : filters) {
            criteria.add(filter.getSelectionCriteria());
            extraColumns = CollectionUtils.arrayConcat(extraColumns, filter.getExtraColumns());
        }
        return new CustomExtraFilter(Clause.OR.build(criteria), extraColumns);
    }

    public LibraryItemCursor queryLibraryItems(DaoMediaType type, DaoSortType sortType, ExtraFilter... filters) {
        // The profile is created lazily, then read once into a local, so a concurrent change to
        // the volatile field cannot split one query between two profiles. It stays null when no
        // listener is registered.
        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }
        final ProfileInfo profile = mCurrentProfile;
        return queryRaw(type, sortType, DaoQueryType.WITHOUT_STACKS, 0, profile, filters);
    }

    private static Uri getProductsUri(ProfileInfo profile) {
        // The URI and the projection both switch on whether a profile exists, so they always pair
        // up. The entitlement projection only suits the entitlement URI.
        if (profile != null) {
            return CONTENT_URI_ENTITLEMENT_PRODUCTS_VIDEO;
        }
        return CONTENT_URI_PRODUCTS_VIDEO;
    }

    private static String[] getProductsProjection(ProfileInfo profile) {
        if (profile == null) {
            return PROJECTION_DEFAULT;
        }
        return PROJECTION_DEFAULT_WITH_ENTITLEMENTS;
    }

    private static boolean hasIsEntitledColumn(Uri uri) {
        return uri.equals(CONTENT_URI_ENTITLEMENT_PRODUCTS_VIDEO);
    }

    private static String[] getSortOrderForShelfHeaders(DaoSortType sortType) {
        // TITLE sorts shelves by name. Any other type throws, and a null sortType fails in the
        // switch.
        switch (sortType) {
            case TITLE:
            case SHELF_NAME:
                return SORT_ORDER_SHELF_HEADERS_BY_SHELF_NAME;
            case MOST_RECENT:
                return SORT_ORDER_SHELF_HEADERS_BY_MOST_RECENT;
            default:
                throw new IllegalArgumentException("Unsupported shelves sort type: " + sortType);
        }
    }

    public String insertShelf(String name, boolean doSync) {
        // A current profile is needed here because its id is stored on the new shelf.
        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }
        final ProfileInfo profile = mCurrentProfile;

        final Uri uri = CONTENT_URI_SHELF;

        // Positions are read across all shelves, not just this profile's. The new shelf goes after
        // the highest one found. For example, positions 3 and 5 give 6, and no shelves at all
        // gives 2. The read and the insert are separate calls.
        final Cursor cursor = mAppContext.getContentResolver().query(CONTENT_URI_SHELF_ALL,
                new String[] { "shelf_position" }, null, null, null);

        int orderPosition = 1;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int cur = cursor.getInt(0);
                if (cur > orderPosition) {
                    orderPosition = cur;
                }
            }
            cursor.close();
        }
        orderPosition++;
        final ContentValues values = new ContentValues();
        values.put("shelf_name", name);
        values.put("shelf_position", orderPosition);
        values.put("profileId", profile.id);

        final Uri result = mAppContext.getContentResolver().insert(uri, values);

        Log.d(TAG, "Inserted shelf Uri " + result);

        if (doSync) {
            syncShelves();
        }

        // A failed insert returns null; otherwise the new row id is returned as text.
        return result != null ? String.valueOf(ContentUris.parseId(result)) : null;
    }

    public boolean deleteShelf(String shelfId) {
        final Uri uri = CONTENT_URI_SHELF;

        // The shelf row is deleted first and then its items. The result reflects only whether a
        // shelf row was removed.
        final int shelfCount = mAppContext.getContentResolver().delete(uri, "_id=?",
                new String[] { shelfId });

        final Uri shelfItemuri = CONTENT_URI_SHELF_ITEM;
        final int shelfItemCount = mAppContext.getContentResolver().delete(shelfItemuri,
                "shelf_id=?", new String[] { shelfId });
        Log.d(TAG, "deleteShelf id: " + shelfId + ", size: " + shelfCount + ", items: "
                + shelfItemCount);

        syncShelves();

        return shelfCount > 0;
    }

    public boolean renameShelf(String shelfId, String newName) {
        final Uri uri = CONTENT_URI_SHELF;

        final ContentValues values = new ContentValues();
        values.put("shelf_name", newName);

        final int shelfCount = mAppContext.getContentResolver().update(uri, values,
                "_id=?", new String[] { shelfId });

        syncShelves();

        return shelfCount > 0;
    }

    public static boolean touchShelf(Context context) {
        final ContentValues values = new ContentValues();
        final Uri uri = CONTENT_URI_SHELF;
        // synced shelves that hold items which are not synced
        final String where = "sync_status=0 AND _id IN (SELECT shelf_id FROM shelf_item"
                + " WHERE sync_status NOT IN (0) GROUP BY shelf_id)";
        final int result = context.getContentResolver().update(uri, values, where, null);
        Log.d(TAG, "touchShelf " + result);
        return result > 0;
    }

    public static boolean deleteSideloadShelfItem(Context context) {
        final Uri uri = CONTENT_URI_SHELF_ITEM;
        // Item ids longer than 13 characters that match no doc ean are removed. Empty shelves are
        // pruned and a sync runs only when something was deleted.
        final String where = "LENGTH(library_item_id)>13 AND library_item_id NOT IN"
                + " (SELECT ean FROM library_items_docs)";
        // delete sideloaded ShelfItem
        int result = context.getContentResolver().delete(uri, where, null);
        if (result > 0) {
            removeEmptyShelf(context);
            syncShelves(context);
        }
        Log.d(TAG, "deleteSideloadShelfItem " + result);
        return result > 0;
    }

    public static void manageShelfInfo(Context context) {
        // The order matters. Shelves of profiles that no longer exist go first, then unentitled
        // items, then shelves left empty, then items whose shelf is gone. Using |= still runs
        // every step after one returns true.
        boolean needSynced = removeNotLinkedShelf(context);
        needSynced |= removeUnassignedShelfItem(context);
        needSynced |= removeEmptyShelf(context);
        needSynced |= removeNotLinkedShelfItem(context);

        if (needSynced) {
            syncShelves(context);
        }
    }

    private static boolean removeNotLinkedShelf(Context context) {
        ArrayList<String> profileIds = new ArrayList<String>();
        final Cursor cursor = context.getContentResolver().query(
                Profiles.CONTENT_URI_CLIENT, new String[] { "profileId" }, null,
                null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int idxProfileId = cursor.getColumnIndex("profileId");
                do {
                    profileIds.add(cursor.getString(idxProfileId));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // Every profile id on the client is listed, and shelves owned by any other profile are
        // deleted.
        final String profileIdsString = FormatUtils.toSqlEscapeCommaSeparatedString(profileIds);

        final Uri uri = CONTENT_URI_SHELF;
        final String where = "profileId NOT IN (" + profileIdsString + ")";
        final int result = context.getContentResolver().delete(uri, where, null);
        Log.d(TAG, "removeNotLinkedShelf " + result);
        return result > 0;
    }

    private static boolean removeEmptyShelf(Context context) {
        final Uri uri = CONTENT_URI_SHELF;
        // Items with sync_status 3 or 6 do not count, so a shelf holding only such items is
        // deleted as empty.
        final String where = "_id NOT IN (SELECT shelf_id FROM shelf_item WHERE sync_status NOT IN (3,6))";
        final int result = context.getContentResolver().delete(uri, where, null);
        Log.d(TAG, "removeEmptyShelf " + result);
        return result > 0;
    }

    private static boolean removeNotLinkedShelfItem(Context context) {
        final Uri uri = CONTENT_URI_SHELF_ITEM;
        // This deletes items whose shelf row is missing or has sync_status 3 or 6.
        final String where = "shelf_id NOT IN (SELECT _id FROM shelf WHERE sync_status NOT IN (3,6))";
        final int result = context.getContentResolver().delete(uri, where, null);
        Log.d(TAG, "removeNotLinkedShelfItem " + result);
        return result > 0;
    }

    private static boolean removeUnassignedShelfItem(Context context) {
        final Uri uri = CONTENT_URI_SHELF_ITEM;

        // The LEFT JOIN leaves e.isEntitled NULL when no entitlement row matches the item and the
        // shelf's profile. "IS NOT 1" matches that NULL as well, while "!= 1" would not. Only
        // 13-character item ids are checked.
        final String where = "_id IN (SELECT si._id FROM shelf AS s LEFT JOIN shelf_item AS si ON si.shelf_id=s._id "
                + "LEFT JOIN entitlements AS e ON si.library_item_id=e.ean AND e.profileId=s.profileId "
                + "WHERE LENGTH(si.library_item_id)=13 AND e.isEntitled IS NOT 1)";
        final int result = context.getContentResolver().delete(uri, where, null);
        Log.d(TAG, "removeUnassignedShelfItem " + result);
        return result > 0;
    }

    public String getShelfName(String shelfId) {
        final Uri uri = CONTENT_URI_SHELF;
        final String[] projection = { "shelf_name" };

        final String selection = "_id=?";
        final String[] selectionArgs = { shelfId };

        final Cursor cursor = mAppContext.getContentResolver().query(uri, projection, selection,
                selectionArgs, null);

        // The result is null when no shelf has this id, and "" when the shelf exists but its name
        // is NULL.
        String shelfName = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                shelfName = cursor.getString(0);
                if (shelfName == null) {
                    shelfName = "";
                }
            }
            cursor.close();
        }

        return shelfName;
    }

    public String getShelfId(String shelfName) {
        final Uri uri = CONTENT_URI_SHELF;
        final String[] projection = { "_id" };

        final String selection = "shelf_name=?";
        final String[] selectionArgs = { shelfName };

        final Cursor cursor = mAppContext.getContentResolver().query(uri, projection, selection,
                selectionArgs, null);

        // With duplicate names, the first row returned wins. The result is null when no shelf
        // matches, and "" for a NULL id.
        String shelfId = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                shelfId = cursor.getString(0);
                if (shelfId == null) {
                    shelfId = "";
                }
            }
            cursor.close();
        }

        return shelfId;
    }

    public LibraryItemCursor queryShelfHeaders(DaoSortType sortType) {
        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }
        final ProfileInfo profile = mCurrentProfile;

        // Fetch shelves in the order specified
        final Uri uri = CONTENT_URI_SHELF;
        final String[] projection = PROJECTION_SHELF_HEADERS;
        final String selection = "sync_status NOT IN (3,6)";
        final String sortOrder = getSortOrderString(getSortOrderForShelfHeaders(sortType));

        final LibraryItemCursor cursor = queryRaw(uri, projection, selection, sortOrder, profile);

        return cursor;
    }

    // returns a list of shelves with just ones this item is on. does NOT return those this isn't on.
    public LibraryItemCursor queryShelfHeaders(DaoSortType sortType, String ean) {
        // Without an ean, this falls back to listing all shelves.
        if (ean == null) {
            return queryShelfHeaders(sortType);
        }

        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }
        final ProfileInfo profile = mCurrentProfile;

        // Fetch shelves in the order specified
        final Uri uri = CONTENT_URI_SHELF_DISPLAY;
        final String[] projection = PROJECTION_DISTINCT_SHELF_HEADERS;
        // The ean is escaped inline because queryRaw takes no selection arguments.
        final String selection = "sync_status NOT IN (3,6) AND library_item_id="
                + DatabaseUtils.sqlEscapeString(ean);
        final String sortOrder = getSortOrderString(getSortOrderForShelfHeaders(sortType));

        final LibraryItemCursor cursor = queryRaw(uri, projection, selection, sortOrder, profile);

        return cursor;
    }

    public LibraryItemCursor queryShelvableItems(DaoSortType sortType) {
        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }
        final ProfileInfo profile = mCurrentProfile;
        final LibraryItemCursor libraryItemCursor = queryRaw(DaoMediaType.ALL, sortType,
                DaoQueryType.WITHOUT_STACKS, 0, profile);
        return libraryItemCursor;
    }

    /**
     * Queries the library item ids on a shelf.
     */
    public LibraryItemCursor queryShelfItemIds(String shelfId) {
        final Uri uri = CONTENT_URI_SHELF_ITEM;
        final String[] projection = PROJECTION_SHELF_ITEM_IDS;
        final String selection = "shelf_id=?";
        final String[] selectionArgs = { shelfId };
        final String sortOrder = "library_item_id ASC";

        return queryContentProvider(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Queries the library item ids deleted from a shelf.
     */
    public LibraryItemCursor queryDeletedShelfItemIds(String shelfId) {
        final Uri uri = PeldaVexStore$Docs$ShelfItem.EXTERNAL_CONTENT_URI_SYNC_OUT_DELETES;
        final String[] projection = PROJECTION_SHELF_ITEM_IDS;
        final String selection = "shelf_id=?";
        final String[] selectionArgs = { shelfId };
        final String sortOrder = "library_item_id ASC";

        return queryContentProvider(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Query for items within a Shelf[Stack]
     */
    public LibraryItemCursor queryShelfStackItems(DaoMediaType type, DaoSortType sortType,
            String shelfId, String stackId) {
        Log.d(TAG, "Querying items within shelf stack " + shelfId);

        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }
        final ProfileInfo profile = mCurrentProfile;

        ExtraFilter stackFilter = new CustomExtraFilter("shelf_id=" + DatabaseUtils.sqlEscapeString(shelfId));

        ExtraFilter shelfItemFilter = new CustomExtraFilter("item_sync_status NOT IN (3,6)");
        if (stackId != null) {
            // A blank stack id is treated the same as no stack id. It is trimmed first, so
            // whitespace-only counts as blank.
            stackId = stackId.trim();
        }
        stackId = DatabaseUtils.sqlEscapeString("".equals(stackId) ? null : stackId);

        // A stack can be a subscription, a season or a series, so the one id is tested against all
        // three columns.
        ExtraFilter stackIdFilter = new CustomExtraFilter(
                "(subscription_ean=" + stackId + " OR seasonEAN=" + stackId + " OR seriesId=" + stackId + ")");

        ExtraFilter whereClause = DaoExtraFilter.NOT_DELETED;

        final ExtraFilter[] filters = { stackFilter, shelfItemFilter, stackIdFilter, whereClause };

        final LibraryItemCursor libraryItemCursor = queryRaw(type, sortType,
                DaoQueryType.WITHOUT_STACKS, 0, profile, filters); // querying a stack never has stacks

        return libraryItemCursor;
    }

    /**
     * Query for items with a Shelf
     *
     * Context will be called on to check if shelf stacks are enabled.
     */
    public LibraryItemCursor queryShelfItems(String shelfId, DaoSortType sortType) {
        Log.d(TAG, "Querying items within shelf " + shelfId);
        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }
        final ProfileInfo profile = mCurrentProfile;

        ExtraFilter stackFilter = new CustomExtraFilter("shelf_id=" + DatabaseUtils.sqlEscapeString(shelfId));
        ExtraFilter shelfItemFilter = new CustomExtraFilter("item_sync_status NOT IN (3,6)");
        ExtraFilter whereClause = DaoExtraFilter.NOT_DELETED;
        final ExtraFilter[] filters = { stackFilter, shelfItemFilter, whereClause };

        // Stack mode is read from the system setting on every call, not cached.
        final DaoQueryType queryType = SystemUtils.isShelfStackEnabled(mAppContext) ? DaoQueryType.WITH_STACKS
                : DaoQueryType.WITHOUT_STACKS;
        final LibraryItemCursor libraryItemCursor = queryRaw(DaoMediaType.SHELF_ITEM_SET, sortType,
                queryType, 0, profile, filters);

        return libraryItemCursor;
    }

    /**
     * Insert a shelfItems into a shelf.
     *
     * @return true if the item was inserted
     */
    public boolean insertShelfItem(String shelfId, String libraryItemId, boolean doSync) {
        final Uri uri = CONTENT_URI_SHELF_ITEM;

        final ContentValues values = new ContentValues();
        values.put("shelf_id", shelfId);
        values.put("library_item_id", libraryItemId);

        final Uri result = mAppContext.getContentResolver().insert(uri, values);

        if (doSync) {
            syncShelves();
        }

        return result != null;
    }

    /**
     * Insert a list of shelfItems into a shelf.
     *
     * @return true if there are items insert in this shelf, false in case of an error
     */
    public boolean insertShelfItem(String shelfId, Set<String> libraryItemIds, boolean doSync) {
        // An empty set returns false without touching the provider or syncing.
        if (libraryItemIds.size() == 0) {
            return false;
        }

        final Uri uri = CONTENT_URI_SHELF_ITEM;

        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        for (String libraryItemId : libraryItemIds) {
            final ContentValues value = new ContentValues();
            value.put("shelf_id", shelfId);
            value.put("library_item_id", libraryItemId);
            values.add(value);
        }
        ContentValues[] arrayValues = values.toArray(new ContentValues[values.size()]);
        // All items go to the provider in a single bulkInsert. The result is true if at least one
        // row was inserted.
        final int result = mAppContext.getContentResolver().bulkInsert(uri, arrayValues);

        if (doSync) {
            syncShelves();
        }

        return result > 0;
    }

    public void deleteProductFromShelves(String productEanId) {
        final Uri uri = CONTENT_URI_SHELF_ITEM;

        final String selection = "library_item_id=?";
        final String[] selectionArgs = { productEanId };

        final int size = mAppContext.getContentResolver().delete(uri, selection, selectionArgs);
        // Empty shelves are pruned and a sync runs only when an item was actually removed.
        if (size > 0) {
            removeEmptyShelf(mAppContext);
            syncShelves();
        }
    }

    public void removeDeletedProductsFromShelves() {
        final Uri uri = CONTENT_URI_SHELF_ITEM;

        // This removes shelf items whose id no longer appears in library_items. Cleanup and sync
        // follow only on deletion.
        final String whereClause = "library_item_id NOT IN (SELECT ean FROM library_items)";
        final int size = mAppContext.getContentResolver().delete(uri, whereClause, null);
        if (size > 0) {
            removeEmptyShelf(mAppContext);
            syncShelves();
        }
    }

    /** Current Profile **/
    private static class ProfileInfo {
        final long id;
        final int type;

        public ProfileInfo(long id, int type) {
            this.id = id;
            this.type = type;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("ProfileInfo{");
            sb.append("id=").append(id);
            sb.append(", type=").append(type);
            sb.append('}');
            return sb.toString();
        }
    }

    /** Custom implementation of the ExtraFilter **/
    public static class CustomExtraFilter implements ExtraFilter {

        private final String mSelectionCriteria;
        private final String[] mExtraColumns;

        /**
         * With no extra columns passed, mExtraColumns is an empty array. It is null only when null
         * is passed explicitly.
         */
        public CustomExtraFilter(final String selectionCriteria, String... extraColumns) {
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

        /**
         * Custom filters never exclude sideloaded items or filter on entitlements.
         */
        @Override
        public boolean excludesSideloadedItems() {
            return false;
        }

        @Override
        public boolean filtersOnEntitlements() {
            return false;
        }
    }

}
