/*
 * Reads and writes per-profile entitlement rows through a content provider, where each row ties a
 * profile id to an ean or a sideload path and carries flags such as isEntitled and isSideLoaded.
 * Queries either count matching rows through one shared count(*) helper or collect profile ids.
 * Updates build ContentValues and hand them to one dispatcher, which picks the row filter from the
 * id type and, for sideload paths, inserts a row when none matched. Removal sets isEntitled to 0
 * and keeps the rows, then clears the item from shelves, while bulk helpers copy sideloaded
 * documents into entitlement rows in batches and cloud-side additions go to CloudUtils.
 */
package com.bn.nook.model.profile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.model.sideloaded.SideLoadingUtils;
import com.bn.nook.util.FormatUtils;
import com.lorvoro.library.common.dao.LibraryDao;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Entitlements {
    private static final String TAG = Entitlements.class.getSimpleName();
    /**
     * Computed once at class load from the client entitlement URI; most methods here call
     * getEntitlementsClientUri() directly, which returns the same value.
     */
    public static final Uri CONTENT_URI = getEntitlementsClientUri();
    /**
     * Chooses which column updateEntitlementValues matches the id against: ean for EAN,
     * sideload_path for SIDELOAD_PATH.
     */
    public enum IdType {
        EAN,
        SIDELOAD_PATH}

    private static Uri getEntitlementsClientUri() {
        return PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_CLIENT;
    }

    private static Uri getEntitlementProductUri() {
        return PeldaVexStore.Docs.EntitlementsProducts.EXTERNAL_CONTENT_URI;
    }

    /**
     * True when the profile has at least one row for this ean with isEntitled=1. The profile id is
     * concatenated into the selection while the ean is bound as an argument, and String.valueOf
     * turns a null ean into the text "null". The provider query runs synchronously on the calling
     * thread.
     */
    public static boolean isEntitledBlocking(ContentResolver cr, long profileId, String ean) {
        String selection = "profileId=" + String.valueOf(profileId) +
                " AND ean=? AND isEntitled=1";
        return queryCount(cr, getEntitlementsClientUri(), selection, new String[]{String.valueOf(ean)}, null) > 0;
    }

    /**
     * Same test as isEntitledBlocking, but rows flagged skipAutoDownload are left out; in SQL, "IS
     * NOT 1" keeps rows whose flag is NULL or 0, whereas "!= 1" would also drop the NULL ones.
     */
    public static boolean isEntitledAutoDownloadBlocking(ContentResolver cr, long profileId, String ean) {
        String selection = "profileId=" + String.valueOf(profileId) +
                " AND ean=? AND "  +
                "isEntitled=1 AND skipAutoDownload IS NOT 1";
        return queryCount(cr, getEntitlementsClientUri(), selection, new String[]{String.valueOf(ean)}, null) > 0;
    }
    /**
     * Counts entitled non-subscription rows in the entitlement-products view, where a NULL
     * isSubscription counts as non-subscription. With a null profile id there is no profile
     * filter, so the count covers all profiles.
     */
    public static int queryEntitlementProductCount(ContentResolver cr, String currentProfileId) {
        String currentSeletion =
                "isEntitled=1 AND isSubscription IS NOT 1";

        if(currentProfileId!=null) {
            String selection = "profileId=?" + " AND "+ currentSeletion;
            return queryCount(cr, getEntitlementProductUri(), selection, new String[]{currentProfileId}, null);
        } else {
            return queryCount(cr, getEntitlementProductUri(), currentSeletion, null , null);
        }

    }
    /**
     * Counts one profile's entitled sideloaded rows; unlike queryEntitlementProductCount there is
     * no branch for a null profile id.
     */
    public static int queryEntitlementSideloadedCount(ContentResolver cr, String currentProfileId) {
        String selection = "profileId=?" + " AND " + "isEntitled=1" +" AND " + "isSideLoaded=1";
        return queryCount(cr, getEntitlementsClientUri(), selection, new String[]{currentProfileId}, null);

    }
    /**
     * Projects count(*) so the provider returns a single row whose first column is the count. A
     * null cursor and a cursor with no rows both yield 0, and the sort order is passed through
     * unchanged.
     */
    private static int queryCount(ContentResolver cr, Uri uri, String selection, String[] selectionArgs, String profileSortOrder) {
        Cursor cur = cr.query(uri, new String[] {"count(*) AS count"}, selection, selectionArgs,profileSortOrder);
        if (cur != null) {
            int n = 0;
            if (cur.moveToFirst()) {
                n = cur.getInt(0);
            }
            cur.close();
            return n;
        }
        return 0;
    }
    /**
     * Returns the id of each profile holding an entitled row for the ean, in cursor order. The
     * list is empty when nothing matches or the query returns null, and a profile with two such
     * rows appears twice.
     */
    public static List<Long> queryEntitlements(ContentResolver cr, String ean) {
        String selection = "ean=? AND " +
                "isEntitled=1";
        Cursor cur = cr.query(getEntitlementsClientUri(), null, selection, new String[]{String.valueOf(ean)}, null);
        ArrayList<Long> profileIds = new ArrayList<Long>();
        if (cur != null) {
            // Looked up once before the loop, and each row's profile id is read through this
            // index.
            int profileIdColumn = cur.getColumnIndex("profileId");
            Log.d(TAG, "Query entitlements for ean: " + ean + ", number: " + cur.getCount());
            if (cur.moveToFirst()) {
                do {
                    long profileId = cur.getLong(profileIdColumn);
                    profileIds.add(profileId);
                }
                while (cur.moveToNext());
            }
            cur.close();
        }
        return profileIds;
    }
    /**
     * Mutates the caller's ContentValues: profileId and isEntitled stay set afterwards, and
     * sideload_path is removed after each insert so the next path takes its place. The set only
     * feeds the log line; the loop walks the array itself, so a path given twice is inserted
     * twice.
     */
    private static void insertSideloadEntitlements(ContentResolver cr, ContentValues values, long profileId, String... sideloads) {
        HashSet<String> sideloadsSet = new HashSet<String>();
        Collections.addAll(sideloadsSet, sideloads);
        Log.d(TAG, "Entitling for profile=" + profileId + ", items=" + sideloadsSet);
        Uri uri = getEntitlementsClientUri();
        values.put("profileId", profileId);
        values.put("isEntitled", 1);
        for (String sideload : sideloads) {
            values.put("sideload_path", sideload);
            cr.insert(uri, values);
            values.remove("sideload_path");
        }
    }

    /**
     * Resolves the current profile and stamps last_accessed_date. A null or empty id does nothing,
     * and any exception from the profile lookup or the update is printed and swallowed.
     */
    public static void updateLastAccessedDate(ContentResolver cr, IdType idType, String id) {

        if (!TextUtils.isEmpty(id)) {
            try {
                Profile.ProfileInfo info = Profile.getCurrentProfileInfo(cr);
                updateLastAccessedDate(cr, idType, id, info.getId());
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same flow as updateLastAccessedDate, except the row also receives the ean and
     * isSideLoaded=1.
     */
    public static void updateLastAccessedDateSideLoaded(ContentResolver cr, IdType idType, String id, String ean) {

        if (!TextUtils.isEmpty(id)) {
            try {
                Profile.ProfileInfo info = Profile.getCurrentProfileInfo(cr);
                updateLastAccessedDateSideLoaded(cr, idType, id, info.getId(), ean);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }


	  /**
	   * Writes reading state to one row, or to every entitled row of the profile when both id and
	   * idType are null. ts is in milliseconds and is stored in seconds, so 5000 ms becomes 5.
	   */
	  public static void updateEntitlementTable(ContentResolver cr, IdType idType,
												String id, long profileId, long ts,
												int pageNumber, boolean hasAccessed) {
		  ContentValues values = new ContentValues();
		  values.put("last_accessed_date", Long.valueOf(ts / 1000L));
		  values.put("pagenumber", Integer.valueOf(pageNumber));
		  values.put("markasread", Boolean.valueOf(hasAccessed));
		  updateEntitlementValues(cr, idType, id, profileId, values);
	  }


    public static void updateLastAccessedDate(ContentResolver cr, IdType idType, String id, long profileId) {
        ContentValues values = new ContentValues();
        // Epoch seconds, the same unit this class uses for time_added.
        values.put("last_accessed_date", Long.valueOf(System.currentTimeMillis() / 1000L));
        updateEntitlementValues(cr, idType, id, profileId, values);
    }

    /**
     * The ean and isSideLoaded flag travel with the timestamp, so if the path-based update matches
     * nothing, the fallback row inserted by updateEntitlementValues carries them as well.
     */
    public static void updateLastAccessedDateSideLoaded(ContentResolver cr, IdType idType, String id, long profileId, String ean) {
        ContentValues values = new ContentValues();
        values.put("last_accessed_date", Long.valueOf(System.currentTimeMillis() / 1000L));
        values.put("ean", ean);
        values.put("isSideLoaded", 1);
        updateEntitlementValues(cr, idType, id, profileId, values);
    }


    /**
     * Returns the provider's count of updated rows. A fallback insert is not counted, so the
     * SIDELOAD_PATH case can return 0 and still have created a row.
     */
    private static int updateEntitlementValues(ContentResolver cr, IdType idType, String id, long profileId, ContentValues values) {
        Uri uri = getEntitlementsClientUri();
        int updated = 0;
        if ((id==null)&&(idType==null)) {
            String selection = "profileId=?" +
                    " AND " + "isEntitled=1";
            String[] selectionArgs = new String[]{String.valueOf(profileId)};
            updated = cr.update(uri, values, selection, selectionArgs);
        } else {
            // The order matches the two placeholders of the sideload selection: profile id first,
            // then path.
            String[] whereArgs = new String[]{String.valueOf(profileId), id};
            switch (idType) {
                case EAN:
                    // Here the profile id is inlined and only the ean is bound.
                    String where = "profileId=" + String.valueOf(profileId)
                            + " AND " + "ean=?"
                            + " AND " + "isEntitled=1";
                    updated = cr.update(uri, values, where, new String[]{String.valueOf(id)});
                    // A miss is only logged; no row is ever created for an ean.
                    if (updated == 0) {
                        Log.w(TAG, "!!! updateLastAccessedDate(): bad state: profile had no entitlement to EAN=" + id + " !!!");
                    }
                    break;
                case SIDELOAD_PATH:
                    String selection = "profileId=?" +
                            " AND " + "isEntitled=1" +
                            " AND " + "sideload_path=?";
                    // If nothing matches, the insert below reuses these same values, so the new
                    // row gets the caller's columns plus profileId, isEntitled=1 and the path.
                    updated = cr.update(uri, values, selection, whereArgs);

                    if (updated == 0) {
                        // record is missing, insert it here
                        Entitlements.insertSideloadEntitlements(cr, values, profileId, id);
                    }
                    break;
            }
        }
        return updated;
    }


    /**
     * Marks the ean as not entitled for each listed profile by setting isEntitled to 0, keeping
     * the rows. A null or empty ean returns at once, and "deleted" is really the number of rows
     * updated.
     */
    public static void deleteEntitlements(Context context, Set<Long> profiles, String ean) {
        if (TextUtils.isEmpty(ean)) {
            return;
        }

        ContentResolver cr = context.getContentResolver();
        Uri uri = getEntitlementsClientUri();

        // FormatUtils turns the profile ids into a comma-separated list for IN, and the ean is
        // bound as the only argument.
        String selection = "profileId IN ("
                + FormatUtils.toSqlEscapeCommaSeparatedStringFromLong(profiles)
                + ") AND " + "ean = ?";
        ContentValues values = new ContentValues();
        values.put("isEntitled", Integer.valueOf(0));
        int deleted = cr.update(uri, values, selection, new String[]{ean});
        
		if (deleted > 0)
		{
			// If at least one profile had the item deleted, also delete it from those profiles' shelves
			LibraryDao.deleteShelfItemFromManageEntitle(context, profiles, ean, true);
		}

        Log.d(TAG, "Deleted entitlements for profile=" + profiles + ", deleted=" + deleted + ", ean=" + ean + " contentUri " + uri);
    }
    
    /**
     * Counterpart of the other deleteEntitlements, for many eans in one profile. eans must not be
     * null, because size() is called first, and an empty set returns before any query. Nothing is
     * bound; both the ids and the eans are written into the selection text.
     */
    public static void deleteEntitlements(Context context, long profileId, Set<String> eans) {
    	if (eans.size() == 0) {
    		return;
    	}
    	
        ContentResolver cr = context.getContentResolver();
        Uri uri = getEntitlementsClientUri();

        String selection = "profileId=" + profileId + " AND "
        			+ "ean IN (" + FormatUtils.toSqlEscapeCommaSeparatedString(eans) + ")";
        ContentValues values = new ContentValues();
        values.put("isEntitled", Integer.valueOf(0));

        // Counts rows whose isEntitled was set to 0; no rows are removed.
        int deleted = cr.update(uri, values, selection, null);
        
        if (deleted > 0)
		{
			// If one or more item got deleted from entitlements, also delete it for this profile from the shelves
			LibraryDao.deleteShelfItemFromManageEntitle(context, profileId, eans, true);
		}
        
        Log.d(TAG, "Deleted entitlements for profile=" + profileId + ", deleted=" + deleted + ", eans=" + eans + " contentUri " + uri);
    }
    /**
     * The row of a sideloaded document's entitlement for one profile; timeAdded is in seconds.
     */
    public static ContentValues createEntitlementValues(String ean, long timeAdded, long profileId, boolean isEntitled, int productType) {
        // Only builds the values; the caller does the insert. isSideLoaded is always 1, and the
        // boolean is stored as 1 or 0.
        ContentValues values = new ContentValues();
        values.put("ean", ean);
        values.put("time_added", timeAdded);
        values.put("profileId", profileId);
        values.put("isEntitled", isEntitled ? 1 : 0);
        values.put("product_type", productType);
        values.put("isSideLoaded", 1);
        return values;
    }

    /**
     * For each profile, sets isEntitled on that profile's row for bookEan, and inserts a new
     * sideloaded row when none matched. isEntitled is written exactly as given.
     */
    public static void updateSideLoadedEntitlements(Context context, Set<Long> profiles, String bookEan, int isEntitled) {
        if (TextUtils.isEmpty(bookEan)) {
            return;
        }

        ContentResolver cr = context.getContentResolver();
        Uri contentUri = Entitlements.CONTENT_URI;
        ContentValues contentValues = new ContentValues();

        String currentProfileId = null;
        String selection = null;
        int currentStatus = 0;

        //get sideloaded path
        String selectionClause = "ean=?";
        // The document path is looked up once by ean, and the first matching row wins. If no
        // document matches, sidePath stays null and inserted rows carry a null path.
        Cursor c = context.getContentResolver().query(
                SideLoadingUtils.PELDAVEX_DOCS_CONTENT_URI,
                new String[]{"_data"}, selectionClause, new String[]{bookEan},
                "");
        String sidePath = null;
        if (c != null) {
            if(c.moveToFirst()) {
                sidePath = c.getString(c.getColumnIndex("_data"));
            }
            c.close();
        }

        for (long profileId : profiles) {
            currentProfileId = String.valueOf(profileId);
            selection = "profileId=" + currentProfileId
                    + " AND " + "ean=?";

            // contentValues is shared across loop passes, so clear() keeps the previous profile's
            // insert columns out of this update.
            contentValues.clear();
            contentValues.put("isEntitled", isEntitled);
            currentStatus = cr.update(contentUri, contentValues, selection, new String[]{bookEan});
            // Zero rows updated means the profile has no row for this ean, so a full row is built,
            // with time_added in seconds.
            if (currentStatus == 0) {
                contentValues.put("isSideLoaded", 1);
                contentValues.put("ean", bookEan);
                contentValues.put("sideload_path", sidePath);
                contentValues.put("time_added", System.currentTimeMillis() / 1000);
                contentValues.put("profileId", profileId);
                contentValues.put("isEntitled", isEntitled);
                cr.insert(contentUri, contentValues);
            }

        }
    }
    /**
     * Passes one ean for one profile to CloudUtils.addEntitlements with both flags false. It
     * returns false only for an empty ean, and true otherwise whatever the call does.
     */
    public static boolean insertEntitlements(Context context, String ean, long profileId)
    {
        if(TextUtils.isEmpty(ean))
            return false;

        CloudUtils.addEntitlements(context, ean, profileId, false, false);

        return true;

    }
    /**
     * Copies the set into a list for CloudUtils.addEntitlements with both flags false. An empty
     * set returns false, and a null set throws on size().
     */
    public static boolean insertEntitlements(Context context, Set<SyncManagerIface.EntitlementInfo> entitlements) {
		if (entitlements.size() == 0) {
			return false;
		}

		ArrayList<SyncManagerIface.EntitlementInfo> listEnt = new ArrayList<SyncManagerIface.EntitlementInfo>(entitlements);
		CloudUtils.addEntitlements(context, listEnt, false, false);

		return true;
	}
    /**
     * Copies the set into a list and passes it to CloudUtils.addEntitlements with both flags
     * false; an empty set returns false without calling it.
     */
    public static boolean insertEntitlementsAsNew(Context context, Set<SyncManagerIface.EntitlementInfo> entitlements) {
        if (entitlements.size() == 0) {
            return false;
        }

        ArrayList<SyncManagerIface.EntitlementInfo> listEnt = new ArrayList<SyncManagerIface.EntitlementInfo>(entitlements);
        CloudUtils.addEntitlements(context, listEnt, false, false);

        return true;
    }
    /**
     * Passes the flag through unchanged to the ContentResolver overload.
     */
    public static int insertSideloadedEntitlementsForProfile(Context context, boolean check, Long... profileIds) {
        return insertSideloadedEntitlementsForProfile(context.getContentResolver(), check, profileIds);
    }

    /**
     * Calls the flag overload with true.
     */
    public static int insertSideloadedEntitlementsForProfile(ContentResolver contentResolver, Long... profileIds) {
        return insertSideloadedEntitlementsForProfile(contentResolver, true, profileIds);
    }
    /**
     * Reads ean and _data from every media row and queues one sideloaded entitlement per (profile,
     * ean) pair for the given profiles, all sharing a single time_added in seconds. Returns the
     * sum of the counts reported by bulkInsert, or 0 when the media query returns null. The
     * duplicate check covers only pairs queued during this call.
     */
    public static int insertSideloadedEntitlementsForProfile(ContentResolver contentResolver, boolean onlyLatestSideloaded, Long... profileIds) {
        final String[] projEan = { "ean", "_data" };
        long secsSinceEpoch = 0;
        Uri destUri = PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_CLIENT;
        Cursor cursor = contentResolver.query(PeldaVexStore.Docs.Media.EXTERNAL_CONTENT_URI, projEan, null, null, null);
        if (null == cursor) {
            return 0;
        }

        List<ContentValues> values = new ArrayList<ContentValues>();
        secsSinceEpoch = (System.currentTimeMillis() / 1000L);
        int insertCount = 0;
        final List<Pair<Long, String>> entitlementInfo = new ArrayList<Pair<Long, String>>();
        if (cursor.moveToFirst()) {
            do {
                for (long profileId : profileIds) {
                    // entitlementInfo is a list, so contains() scans every earlier pair, and Pair
                    // equality compares both members.
                    if (!entitlementInfo.contains(new Pair<Long, String>(profileId, cursor.getString(0)))) {
                        ContentValues contentValues;
                        contentValues = new ContentValues();
                        contentValues.put("isSideLoaded", 1);
                        contentValues.put("ean", cursor.getString(0));
                        contentValues.put("sideload_path", cursor.getString(1));
                        contentValues.put("time_added", secsSinceEpoch);
                        contentValues.put("profileId", profileId);
                        // The flag argument becomes the isEntitled value of every queued row.
                        contentValues.put("isEntitled", onlyLatestSideloaded);
                        values.add(contentValues);
                        entitlementInfo.add(new Pair<Long, String>(profileId, cursor.getString(0)));

                        // Each bulkInsert carries at most 250 rows. For example, 2 profiles and
                        // 300 documents give 600 rows, sent as two batches of 250 here and 100 in
                        // the final flush.
                        if (values.size() >= 250) {
                            final ContentValues contentValuesArray[] = values.toArray(new ContentValues[0]);
                            insertCount += contentResolver.bulkInsert(destUri, contentValuesArray);
                            values.clear();
                        }
                    }
                    else {
                        // duplicate entry for profile id skip
                        Log.i(TAG, "duplicate skip " + cursor.getString(0));
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Sends whatever is still queued, after the cursor is closed.
        if (values.size() > 0) {
            final ContentValues contentValuesArray[] = values.toArray(new ContentValues[0]);
            insertCount += contentResolver.bulkInsert(destUri, contentValuesArray);
        }

        Log.d(TAG, "insertSideloadedEntitlementsForProfile: result count = " + insertCount + ", for profile count = " + profileIds.length);
        return insertCount;
    }

    /**
     * Sets isEntitled to removeOtherSideloaded on the listed profiles' sideloaded rows whose path
     * does not contain the main file path, and returns the provider's update count. The path sits
     * between LIKE wildcards, so any path containing it as a substring is skipped, and a % or _
     * inside it also acts as a wildcard.
     */
    public static int updateSideloadedEntitlementsForProfile(Context context, boolean removeOtherSideloaded, List<Long> ids) {
        int updateCount = 0;
        String profileStr = FormatUtils.toSqlEscapeCommaSeparatedStringFromLong(ids);
        String mainFilePath = NookApplication.getMainFilePath();

        ContentValues values = new ContentValues();
        values.put("isEntitled", removeOtherSideloaded);

        String selection = "profileId IN (" + profileStr + ")" +
                " AND " + "isSideLoaded IS 1" +
                " AND " + "sideload_path NOT LIKE " + "'%" + mainFilePath + "%'";

        updateCount = context.getContentResolver().update(
                Entitlements.CONTENT_URI,
                values,
                selection,
                null
        );

        Log.d(TAG, "updateSideloadedEntitlementsForProfile: result count = " + updateCount + ", for profile " + profileStr);
        return updateCount;
    }

}
