package com.lorvoro.library.common.dao;
import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bn.gpb.sync.SyncGPB;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.FormatUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.AndroidUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class LibraryDao {
    private static final String TAG;
    private static final List<String> EMPTY_CRITERIA;
    private volatile ProfileInfo mCurrentProfile = null;
    private boolean mRegisterListener = false;
    private final Context mAppContext;

    private static Uri CONTENT_URI_SHELF_ITEM;
    private static Uri CONTENT_URI_LIBRARY_ITEMS;

    private void throwIfProfileListening() {
    }

    public static void deleteShelfItemFromManageEntitle(Context context, Set<Long> currentProfilesIds, String lib_item_ids, boolean sync) {
        int count;

        // lib_item_ids is inserted as a single value compared with "=", so it must hold exactly
        // one id.
        String selection = "shelf_id IN (SELECT _id FROM shelf WHERE profileId IN(" +
                FormatUtils.toSqlEscapeCommaSeparatedStringFromLong(currentProfilesIds) + ")) AND library_item_id = " + lib_item_ids;

        count = context.getContentResolver().delete(CONTENT_URI_SHELF_ITEM, selection, null);
        Log.d(TAG, "deleteShelfItemFromManageEntitle " + count);
        // Empty-shelf cleanup and the sync broadcast run only when at least one row was deleted.
        if (count > 0) {
            removeEmptyShelf(context);
            if (sync) {
                syncShelves(context);
            }
        }
    }

    /**
     * This overload limits the delete to one profile's shelves and matches any of the given item
     * ids.
     */
    public static void deleteShelfItemFromManageEntitle(Context context, long profileId, Set<String> lib_item_ids, boolean sync) {
        int count;
        String selection = "shelf_id IN (SELECT _id FROM shelf WHERE profileId=" + profileId +
                ") AND library_item_id IN (" +
               FormatUtils.toSqlEscapeCommaSeparatedString(lib_item_ids) + ")";

        count = context.getContentResolver().delete(CONTENT_URI_SHELF_ITEM, selection, null);
        Log.d(TAG, "deleteShelfItemFromManageEntitle " + count);
        if (count > 0) {
            removeEmptyShelf(context);
            if (sync) {
                syncShelves(context);
            }
        }
    }

    /**
     * Deletes an item from a shelf.
     * @param sync set true if you want this change to get synced
     * @return whether a shelf item was actually deleted
     */
    public boolean deleteShelfItem(String shelfId, String libraryItemId, boolean sync) {
        Uri uri = CONTENT_URI_SHELF_ITEM;
        String selection = "shelf_id=? AND library_item_id=?";
        int rowsAffected = mAppContext.getContentResolver().delete(uri, selection, new String[]{ shelfId, libraryItemId });
        // Unlike the static delete methods, this syncs whenever asked, even if no row was deleted.
        if (sync) { syncShelves(); }
        return rowsAffected > 0;
    }

    public boolean deleteShelfItems(String shelfId, Set<String> libraryItemIds, boolean sync) {
        // An empty set returns false at once, with no query and no sync.
        if (libraryItemIds.size() == 0)
            return false;

        Uri uri = CONTENT_URI_SHELF_ITEM;
        String selection = "shelf_id=" + shelfId + " AND library_item_id IN (" + FormatUtils.toSqlEscapeCommaSeparatedString(libraryItemIds) + ")";
        int rowsAffected = mAppContext.getContentResolver().delete(uri, selection, null);
        if (sync) { syncShelves(); }
        return rowsAffected > 0;
    }



    /**
     * Sets the sync status of a shelf item to 1.
     * @param sync set true if you want this change to get synced
     * @return whether a shelf item was actually updated
     */
    public boolean updateDeletedShelfItem(String shelfId, String libraryItemId, boolean sync) {
        Uri uri = CONTENT_URI_SHELF_ITEM;
        // Here the item id is quoted in the SQL, while updateDeletedShelfItems inserts it
        // unquoted.
        String selection = "shelf_id=" + shelfId + " AND library_item_id='" + libraryItemId + "'";

        ContentValues values = new ContentValues();
        values.put("sync_status", Integer.valueOf(1));
        int rowsAffected = mAppContext.getContentResolver().update(uri, values, selection, null);
        if (sync) { syncShelves(); }
        return rowsAffected > 0;
    }

    public boolean updateDeletedShelfItems(String shelfId, Set<String> libraryItemIds, boolean sync) {
        if (libraryItemIds.size() == 0)
            return false;

        // One update runs per id, and the affected rows are summed, so the result is true if any
        // single id matched.
        int rowsAffected = 0;
        for (String libraryItemId : libraryItemIds) {
            Uri uri = CONTENT_URI_SHELF_ITEM;
            String selection = "shelf_id=" + shelfId + " AND library_item_id=" + libraryItemId;

            ContentValues values = new ContentValues();
            values.put("sync_status", Integer.valueOf(1));
            rowsAffected += mAppContext.getContentResolver().update(uri, values, selection, null);
        }

        if (sync) { syncShelves(); }
        return rowsAffected > 0;
    }


    /**
     * END SHELF OPERATIONS
     *
     */

    private static class ProfileInfo {
        final long id;
        final int type;
        public ProfileInfo(long id, int type) { this.id = id;this.type = type; }
        @Override public String toString() { return "ProfileInfo{id=" + id + ", type=" + type + "}"; }
    }

    private enum Clause {
        AND, OR;

        public String build(String... memento) {
            // A null varargs array gives null. Otherwise the values are copied into a new list, so
            // the removal below never touches the caller's array.
            if (null == memento) return null;
            final List<String> list = new ArrayList<String>(memento.length);
            Collections.addAll(list, memento);
            return build(list);
        }
        public String build(List<String> memento) {
            // This strips every entry equal to an element of EMPTY_CRITERIA from the caller's own
            // list, so a list passed in directly is changed by this call.
            memento.removeAll(EMPTY_CRITERIA);
            final int s = memento.size();
            // Returns null when no criteria remain, not an empty string.
            if (s == 0) return null;
            // A single criterion is returned as it is, without parentheses.
            if (s == 1) return memento.get(0);
            final String joiner = " " + name() + " ";

            // Two or more criteria are wrapped in one pair of parentheses, so the result can be
            // nested in another clause. For example, AND.build("a", "b", "c") gives "(a AND b AND
            // c)".
            final StringBuilder sb = new StringBuilder("(");
            for (int index = 0; index < s; index++) {
                sb.append(memento.get(index));
                if (index < s-1) {
                    sb.append(joiner);
                }
            }
            return sb.append(")").toString();
        }
    }


    /**
     * Selects visible apps whose installed version code is positive and differs from
     * appVersionCode, sorted by title.
     */
    public LibraryItemCursor queryAppUpdates() {
        // get (and cache) the current profile
        if (mRegisterListener && mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }
        // One read of the volatile field, so the URI, projection and query below all see the same
        // profile even if the field is reassigned meanwhile.
        ProfileInfo currentProfile = mCurrentProfile;
        final Uri contentUri = getProductsUri(currentProfile);
        final String[] PROJECTION_PRODUCT2 = getProductsProjection(currentProfile);
        final String sortOrder = getSortOrderString(SORT_ORDER_ITEMS_BY_TITLE);

        return queryRaw(
                contentUri,
                PROJECTION_PRODUCT2,
                Clause.AND.build(
                        DaoMediaType.APPS.getMediaTypeCriterion(),
                        "isHidden = 0 ",
                        "productSubTypeCode IS NOT 'B0'",
                        "appVersionCode!=installedVersionCode",
                        "installedVersionCode>0"
                ),
                sortOrder,
                currentProfile
        );
    }



    public int queryProviderChangeCount() {
        ContentResolver cr = mAppContext.getContentResolver();

        Cursor cursor = cr.query(PeldaVexStore.Docs.DatabaseChangeCount.getContentUri(), null,
                null, null, null);

        // Stays -1 when the cursor is null or has no rows, so callers can tell this apart from a
        // real count of 0.
        int result = -1;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }

        return result;
    }

    public void createDatabaseIndex() {
        ContentResolver contentResolver = mAppContext.getContentResolver();
        contentResolver.call(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, "genDbIndex", null, null);
    }



    private static final String[] SORT_ORDER_ITEMS_BY_TITLE;


    //  ACTIONS
    public void syncShelves() {
        syncShelves(mAppContext);
    }

    public static void syncShelves(Context context) {
        touchShelf(context);
        Log.d(TAG, "syncShelves: sending ACTION_BN_DO_SYNC" );
        // The list-category flag is set before the broadcast is sent.
        LocalyticsUtils.getInstance().syncData.listCategory = true;
        Intent intent = new Intent("com.bn.nook.intent.action.do.sync");
        // The category extra limits the requested sync to the LIST category.
        intent.putExtra("com.bn.intent.extra.do.sync.category", SyncGPB.SyncCategoryType.LIST.getNumber());
        AndroidUtils.sendBroadcastForO(context, intent);
    }
    //  ACTIONS

    public boolean isContentPurchased(String productId, String contributor) {
        ContentResolver contentResolver = mAppContext.getContentResolver();
        String[] retCols = {"ean", "title", "authors"};
        String where = "title=? AND authors=? AND isSample=0";
        String whereArgs[] = {productId, contributor};
        boolean purchased = false;
        Cursor cursor = contentResolver.query(CONTENT_URI_LIBRARY_ITEMS, retCols, where, whereArgs, null);
        // Stays -1 for a null cursor, so the else branch logs both for a null cursor and for an
        // empty result.
        int count = -1;

        if (cursor != null) {
            count = cursor.getCount();
        }

        if (count > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String pid = cursor.getString(cursor.getColumnIndex("ean"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String contributors = cursor.getString(cursor.getColumnIndex("authors"));
                // The query already filters on title and authors. This check repeats that match
                // and also skips rows whose ean is null.
                if (pid != null && title.equals(productId) && contributors.equals(contributor)) {
                    purchased = true;
                    break;
                }
                cursor.moveToNext();
            }
        } else
            Log.d(TAG, "No content found for given title and author");

        if (cursor != null) {
            cursor.close();
        }

        return purchased;
    }


    public static int getNumberOfShelves(ContentResolver contentResolver, long profileId) {
        // Only shelves that hold at least one shelf_item are counted, and sync_status values 3 and
        // 6 are excluded.
        String shelfQuery = "SELECT COUNT(DISTINCT(_id))" +
                " FROM shelf" +
                " WHERE shelf.profileId=" + profileId +
                " AND shelf.sync_status NOT IN (3,6)" +
                " AND shelf._id IN (SELECT DISTINCT(shelf_id) FROM shelf_item)";

        int count = 0;
        // The whole SQL statement is sent as one path segment of the raw-query URI.
        // Uri.Builder.appendPath encodes it, so spaces and commas survive.
        Cursor cursor = contentResolver.query(PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI.buildUpon().
                appendPath(shelfQuery).build(), null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }


    public static int getNumberOfPurchased(ContentResolver contentResolver, long profileId) {

        // "IS NOT 1" also matches rows where isSample is NULL, so those count as purchased.
        String purchasedQuery = "SELECT COUNT(DISTINCT(ean))" +
                " FROM entitlements" +
                " WHERE entitlements.profileId=" + profileId +
                " AND entitlements.isEntitled=1" +
                " AND ean IN (SELECT DISTINCT(ean) " +
                "FROM library_items_products_with_videos" +
                " WHERE isSample IS NOT 1" +
                        ")";

        int count = 0;

        Cursor cursor = contentResolver.query(PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI.buildUpon().
                appendPath(purchasedQuery).build(), null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }


    public static int[] getItemCountForFeedback(ContentResolver contentResolver) {
        int[] itemCounts = new int[2];
        Uri library_uri = PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI;

        final String QUERY_ENTITLMENT_COUNT_ONLY = "SELECT COUNT(DISTINCT(ean))" +
                " FROM entitlements" +
                " WHERE entitlements.isEntitled=1";

        final String QUERY_EAN_AND_DOWNLOAD_RESTRICTION_COUNT = "SELECT COUNT(DISTINCT(ean))" +
                " FROM library_items_products_with_videos" +
                " WHERE isHidden=0" +
                " AND downloadRestrictionCause IS NOT 7";

        final String QUERY_TOTAL_COUNT_FROM_ENTENTILTMENT_ONLY = "SELECT COUNT(DISTINCT(ean))" +
                " FROM entitlements";

        int entitledCount = getQueryResult(QUERY_ENTITLMENT_COUNT_ONLY, library_uri, contentResolver);
        int visibleCount = getQueryResult(QUERY_EAN_AND_DOWNLOAD_RESTRICTION_COUNT, library_uri, contentResolver);
        int totalCount = getQueryResult(QUERY_TOTAL_COUNT_FROM_ENTENTILTMENT_ONLY, library_uri, contentResolver);

        // Math.abs makes the order of subtraction irrelevant. For example, visibleCount 10 and
        // entitledCount 7 give 3, and visibleCount 10 and totalCount 12 give 2.
        itemCounts[0] = Math.abs(visibleCount - entitledCount);

        itemCounts[1] = Math.abs(visibleCount - totalCount);

        return itemCounts;
    }

    /**
     * Returns the first column of the first row, or 0 when the cursor is null or empty.
     */
    public static int getQueryResult(String query, Uri unirUri, ContentResolver contentResolver) {
        int count = 0;
        Cursor cursor = contentResolver.query(unirUri.buildUpon().
                appendPath(query).build(), null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }


    public static int getNumberOfUnarchivedPurchased(ContentResolver contentResolver, long profileId) {

        // Same count as getNumberOfPurchased, further narrowed to visible, non-subscription items
        // with locker_status 0 or 1 and downloadRestrictionCause not 7.
        String purchasedQuery = "SELECT COUNT(DISTINCT(ean))" +
                " FROM entitlements" +
                " WHERE entitlements.profileId=" + profileId +
                " AND entitlements.isEntitled=1" +
                " AND ean IN (SELECT DISTINCT(ean) " +
                "FROM library_items_products_with_videos" +
                " WHERE locker_status IN (0,1)" +
                " AND isHidden=0" +
                " AND isSubscription IS NOT 1" +
                " AND downloadRestrictionCause IS NOT 7" +
                ")";

        int count = 0;
        Cursor cursor = contentResolver.query(PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI.buildUpon().
                appendPath(purchasedQuery).build(), null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        return count;
    }


    public static int getNumberOfSideloadsInAll(ContentResolver contentResolver) {
        int count = 0;
        // Returns 0 before any query when the storage-permission check reports denied.
        if (SystemUtils.isMarshmallowAndPermissionDenied(NookApplication.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE))
            return 0;

        boolean pref_lib_enable_show_epub_downloads = PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext())
                .getBoolean("pref_lib_enable_show_epub_downloads", true);
        boolean pref_lib_enable_show_pdf_downloads = PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext())
                .getBoolean("pref_lib_enable_show_pdf_downloads", false);
        String typeStr = "";

        // Each disabled preference adds an exclusion. With the defaults (epub on, pdf off) this
        // gives " WHERE product_type IS NOT 4097". With both on, no WHERE is added and every row
        // is counted.
        if(!pref_lib_enable_show_epub_downloads){
            typeStr += "product_type IS NOT 4096";
        }
        if(!pref_lib_enable_show_pdf_downloads){
            // The AND is added only when an epub exclusion is already present, so the clause never
            // starts with AND.
            if(TextUtils.isEmpty(typeStr)) {
                typeStr += "product_type IS NOT 4097";
            }else{
                typeStr += " AND product_type IS NOT 4097";
            }
        }
        if(!TextUtils.isEmpty(typeStr)){
            typeStr= " WHERE " + typeStr;
        }

        String sideloadQuery = "SELECT COUNT(DISTINCT(ean))" +
                " FROM library_items_docs"+typeStr;


        Cursor cursor = contentResolver.query(PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI.buildUpon().
                appendPath(sideloadQuery).build(), null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        return count;
    }

    public static int getNumberOfSideloads(ContentResolver contentResolver) {
        int count = 0;
        if (SystemUtils.isMarshmallowAndPermissionDenied(NookApplication.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE))
            return 0;

        // These three types are always counted, and the preferences can only add to them. With the
        // defaults the list becomes "1500,1501,1800,4096".
        String typeStr = "1500,1501,1800";
        boolean pref_lib_enable_show_epub_downloads = PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext())
                .getBoolean("pref_lib_enable_show_epub_downloads", true);
        boolean pref_lib_enable_show_pdf_downloads = PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext())
                .getBoolean("pref_lib_enable_show_pdf_downloads", false);

        if(pref_lib_enable_show_epub_downloads){
            typeStr += ",4096";
        }
        if(pref_lib_enable_show_pdf_downloads){
            typeStr += ",4097";
        }

        String sideloadQuery = "SELECT COUNT(DISTINCT(ean))" +
                " FROM library_items_docs" +
                " WHERE product_type IN ("+typeStr +")";
        Cursor cursor = contentResolver.query(PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI.buildUpon().
                appendPath(sideloadQuery).build(), null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        return count;
    }


    public static int getNumberOfSamples(ContentResolver contentResolver, long profileId) {
        String sampleQuery = "SELECT COUNT(DISTINCT(ean))" +
                " FROM library_items" +
                " WHERE isSample=1" +
                " AND ean IN (SELECT DISTINCT(ean)" +
                " FROM entitlements" +
                " WHERE entitlements.profileId=" + profileId +
                " AND entitlements.isEntitled=1)";

        int count = 0;
        Cursor cursor = contentResolver.query(PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI.buildUpon().
                appendPath(sampleQuery).build(), null, sampleQuery, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        return count;
    }


    public static int getNumberOfUnEntitledCount(ContentResolver contentResolver, Set<Long> currentProfilesIds) {
        // Counts eans that have an isEntitled=0 row for the given profiles but no isEntitled=1 row
        // for any of them.
        String unEntitledQuery = "SELECT * FROM library_items AS l LEFT JOIN entitlements" +
                " AS e" + " ON l.ean=e.ean" +
                " WHERE e.ean NOT IN (SELECT ean FROM entitlements" +
                " WHERE isEntitled=1 AND profileId IN (" +
                FormatUtils.toSqlEscapeCommaSeparatedStringFromLong(currentProfilesIds) + "))" + " AND e.isEntitled=0" +
                " AND e.profileId IN (" + FormatUtils.toSqlEscapeCommaSeparatedStringFromLong(currentProfilesIds) + ")" +
                " GROUP BY e.ean HAVING COUNT(*) > 0";

        int count = 0;
        Cursor cursor = contentResolver.query(PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI.buildUpon().
                appendPath(unEntitledQuery).build(), null, unEntitledQuery, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The rows are grouped by ean, so the row count, not a column value, is the number
                // of such eans. An empty result leaves 0.
                count = cursor.getCount();
            }
            cursor.close();
        }

        return count;
    }

    public static Cursor querySideloadTable(ContentResolver contentResolver) {
        String sideloadQuery = "SELECT * FROM library_items_docs";
        return contentResolver.query(PeldaVexStore.Docs.LibraryItems.EXTERNAL_RAW_QUERY_URI.buildUpon().
                appendPath(sideloadQuery).build(), null, null, null, null);
    }

    /**
     * Always returns false, whatever dbName is.
     */
    private static boolean containsRowIdColumn(final String dbName) {
        return false;
    }

    public static String getShelfNameColumnName() {
        return "shelf_name";
    }
}
