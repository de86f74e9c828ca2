/*
 * Persists and reads a title's last reading position for the current profile through a content
 * provider with two tables, a local one (CONTENT_URI_CLIENT_LOCAL) and a synced one
 * (CONTENT_URI_CLIENT), both keyed by ean and profileId. Reads go through load, which queries each
 * table on its own and wraps both results in LastReadingPointImpl, an object that serves both the
 * LastReadingPointStorage and ReadingStore interfaces. Writes from either interface funnel into
 * save, which updates the entitlement table, upserts the local row and broadcasts the position.
 * Only the static saveToSyncReadingPosition writes the synced table. Each public instance method
 * looks up the current profile id afresh on every call rather than caching it.
 */
package com.lorvoro.lib.nookcore.adapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Entitlements;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.lib.nookinterfaces.LastReadingPointProviderAPI;
import com.lorvoro.lib.nookinterfaces.LastReadingPointStorage;
import app.provider.ReadingStore;
import com.lorvoro.util.AndroidUtils;

public class LastReadingPointStorageImpl implements LastReadingPointStorage, ReadingStore {
    private static final String TAG = LastReadingPointStorageImpl.class.getSimpleName();

    /**
     * The system context for the current BN user.
     */
    private final Context mContext;

    /**
     * Constructor.
     */
    public LastReadingPointStorageImpl(Context context) {
        mContext = context;
    }

    /**
     * Reads the local and synced positions in two independent try blocks. A failure or missing row
     * on one side leaves that side null with time 0, and the other side is still read. ean is
     * matched in both tables, while localEan (a file path) only widens the local match. A null
     * localEan makes getLocalReadingPosition throw inside the first try; that is logged and leaves
     * the local side empty.
     */
    @Override
    public LastReadingPoint load(String ean, String localEan) {
        Cursor localCursor = null;
        long localLastReadingTime = 0;
        String localReadingPoint = null;

        Cursor syncedCursor = null;
        long syncedLastReadingTime = 0;
        String syncedReadingPoint = null;
        int syncedPageNumber = 0;

        try {
            localCursor = getLocalReadingPosition(mContext, ean, localEan);
            if ((localCursor != null) && (localCursor.getCount() > 0)) {
                localCursor.moveToFirst();
                if ((localCursor.getCount() > 1) && localCursor.getString(localCursor.getColumnIndex("ean")).startsWith("file://")) {
                    localCursor.moveToNext();
                }
                localReadingPoint = localCursor.getString(localCursor.getColumnIndex("offsetrmsdk"));
                localLastReadingTime = localCursor.getLong(localCursor.getColumnIndex("lastupdated"));
            }
        } catch (Exception e) {
            Log.e(TAG, "load", e);
        } finally {
            if (localCursor != null) {
                localCursor.close();
            }
        }

        try {
            // Only the synced row supplies a page number; no local page number is read.
            syncedCursor = getSyncedReadingPosition(mContext, ean);
            if ((syncedCursor != null) && (syncedCursor.getCount() > 0)) {
                syncedCursor.moveToFirst();
                syncedReadingPoint = syncedCursor.getString(syncedCursor.getColumnIndex("offsetrmsdk"));
                syncedLastReadingTime = syncedCursor.getLong(syncedCursor.getColumnIndex("lastupdated"));
                syncedPageNumber = syncedCursor.getInt(syncedCursor.getColumnIndex("pagenumber"));
            }
        } catch (Exception e) {
            Log.e(TAG, "load", e);
        } finally {
            if (syncedCursor != null) {
                syncedCursor.close();
            }
        }

        Log.d(TAG, "load: local = (" + localReadingPoint + ", " + localLastReadingTime + "), " + "synced = (" + syncedReadingPoint + ", " + syncedLastReadingTime + ")");
        // The page number comes from the synced row and stays 0 when there is none.
        return new LastReadingPointImpl(localReadingPoint, syncedReadingPoint, localLastReadingTime, syncedLastReadingTime, syncedPageNumber);
    }

    /**
     * Both helper queries sort by lastupdated descending, so the first row is the profile's most
     * recently updated title. Returns null when the table has no row for the profile or the query
     * throws.
     */
    @Override
    public String getLastReadingEan(boolean isLocal) {
        Cursor cursor = null;
        String ean = null;
        try {

            if (isLocal)
                cursor = getLocalLastReadingProduct(mContext);
            else
                cursor = getSyncedLastReadingProduct(mContext);

            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                ean = cursor.getString(cursor.getColumnIndex("ean"));
            }
        } catch (Exception e) {
            Log.e(TAG, "getLastReadingEan ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ean;
    }

    /**
     * Every write from both interfaces ends here; saveReadingPosition does the work using the
     * instance context.
     */
    @Override
    public void save(String localEan, String readingPoint, int pageNumber, int bookDna, boolean isReadCompleted) {
        Log.d(TAG, "save: document = " + localEan + ", position = " + readingPoint + ", pageNumber = " + pageNumber + ", BookDNA = " + bookDna);
        saveReadingPosition(mContext, localEan, readingPoint, pageNumber, bookDna, isReadCompleted);
    }

    // The reader's store (app.provider.ReadingStore) over the same tables.

    /** Saves a position given as an offset, with its read mark. */
    @Override
    public void markPosition(String ean, long offset, boolean read, boolean hasMarkRead) {
        // The offset is stored as its decimal string, e.g. 1520 becomes "1520", with page number
        // and book DNA 0. The read mark is set only when both read and hasMarkRead are true.
        save(ean, String.valueOf(offset), 0, 0, read && hasMarkRead);
    }

    /**
     * hasMarkRead becomes the read-completed flag, and save stamps the current time itself.
     */
    @Override
    public void updatePosition(String ean, String location, int pageNumber, int bookDna, boolean hasMarkRead, int fileVersion, long time) {
        save(ean, location, pageNumber, bookDna, hasMarkRead);
    }

    @Override
    public void setPositionFlag(String ean, String location, int pageNumber, int bookDna, boolean hasMarkRead, int fileVersion, boolean pageListAvailable) {
        // Takes the same path as updatePosition.
        save(ean, location, pageNumber, bookDna, hasMarkRead);
    }

    @Override
    public void savePosition(String ean, String location, int pageNumber, int bookDna, boolean hasMarkRead, int fileVersion, long time) {
        // Takes the same path as updatePosition.
        save(ean, location, pageNumber, bookDna, hasMarkRead);
    }

    /** Forgets this profile's local position of a title. */
    @Override
    public void removePosition(String ean, String location, int pageNumber) {
        // Deletes only from the local table, matching ean and the current profile; the synced row
        // and the entitlement entry are left as they are.
        long profileId = Profile.getCurrentProfileInfo(mContext.getContentResolver()).getId();
        mContext.getContentResolver().delete(LastReadingPointProviderAPI.CONTENT_URI_CLIENT_LOCAL, "ean=? AND profileId=?",
                new String[]{ean, Long.toString(profileId)});
    }

    /** The local and synced positions of a title; the second string is the book's file path. */
    @Override
    public ReadingStore.ReadingPosition getPosition(String ean, String filePath) {
        return (LastReadingPointImpl) load(ean, filePath == null ? "" : filePath);
    }

    @Override
    public String getPositionKey(boolean local) {
        // true reads the local table; false reads the synced one.
        return getLastReadingEan(local);
    }

    private Cursor getLocalReadingPosition(Context context, String ean, String localEan) {
        long profileId = Profile.getCurrentProfileInfo(context.getContentResolver()).getId();

        Log.d(TAG, "getLocalReadingPosition ean = " + ean + "  for profile = " + profileId);
        Cursor cursor = null;

        if (!localEan.startsWith("file://")) {
            localEan = "file://" + localEan;
        }

        cursor = context.getContentResolver().query(LastReadingPointProviderAPI.CONTENT_URI_CLIENT_LOCAL, null, "(ean=? OR ean=?) AND profileId=?", new String[]{localEan, ean, Long.toString(profileId)}, null);

        return cursor;
    }

    /**
     * Returns the raw cursor for the caller to close; it matches ean and the current profile.
     */
    private Cursor getSyncedReadingPosition(Context context, String ean) {
        long profileId = Profile.getCurrentProfileInfo(context.getContentResolver()).getId();

        Log.d(TAG, "getSyncedReadingPosition ean = " + ean + " for profile = " + profileId);
        Cursor cursor = null;

        cursor = context.getContentResolver().query(LastReadingPointProviderAPI.CONTENT_URI_CLIENT, null, "ean=? AND profileId=?", new String[]{ean, Long.toString(profileId)}, null);

        return cursor;
    }

    /**
     * Returns the synced row's lastupdated, or 0 when there is no row. An Exception is logged and
     * keeps 0; any other Throwable also yields 0 instead of propagating.
     */
    private long getSyncedReadingTimeStamp(Context context, String ear) {
        Cursor cursor = null;
        long syncedReadingTimeStamp = 0;
        try {
            cursor = getSyncedReadingPosition(context, ear);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                syncedReadingTimeStamp = cursor.getLong(cursor.getColumnIndex("lastupdated"));
            }
        } catch (Exception e) {
            Log.e(TAG, "getSyncedReadingTimeStamp", e);
        } catch (Throwable e) {
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return syncedReadingTimeStamp;
    }

    /**
     * Not filtered by ean and sorted newest first; the caller closes the cursor.
     */
    private Cursor getLocalLastReadingProduct(Context context) {
        long profileId = Profile.getCurrentProfileInfo(context.getContentResolver()).getId();

        Cursor cursor = null;

        cursor = context.getContentResolver().query(LastReadingPointProviderAPI.CONTENT_URI_CLIENT_LOCAL, null, "profileId=?", new String[]{Long.toString(profileId)}, "lastupdated DESC");

        return cursor;
    }

    /**
     * Same query as getLocalLastReadingProduct, run over the synced table.
     */
    private Cursor getSyncedLastReadingProduct(Context context) {
        long profileId = Profile.getCurrentProfileInfo(context.getContentResolver()).getId();

        Cursor cursor = null;

        cursor = context.getContentResolver().query(LastReadingPointProviderAPI.CONTENT_URI_CLIENT, null, "profileId=?", new String[]{Long.toString(profileId)}, "lastupdated DESC");

        return cursor;
    }

    /**
     * Reads the synced time stamp before writing anything. One current time then goes to the
     * entitlement table and the broadcast, and to the local row only when a synced row exists.
     */
    private void saveReadingPosition(Context context, String ear, String readingPoint, int pageNumber, int bookDna, boolean isReadCompleted) {

        /**
         * Get sync time stamp
         */
        long syncedReadingTimeStamp = getSyncedReadingTimeStamp(mContext, ear);
        long timeStamp = System.currentTimeMillis();
        ContentResolver resolver = context.getContentResolver();
        // The entitlement entry is updated for any book DNA, before the local write and whatever
        // its outcome.
        Entitlements.updateEntitlementTable(resolver, Entitlements.IdType.EAN, ear, Profile.getCurrentProfileInfo(resolver).getId(), timeStamp, pageNumber, isReadCompleted);
        /**
         * Time stamp to be set as 1 while there is no synced time stamp yet
         */
        saveToLocalReadingPosition(context, ear, readingPoint, pageNumber, bookDna, (syncedReadingTimeStamp > 0) ? timeStamp : 1, isReadCompleted);

        // The broadcast goes out on every save, including book DNA 2 saves that skip the local
        // table.
        sendSyncBroadcast(context, ear, readingPoint, pageNumber, bookDna, timeStamp, isReadCompleted);
    }

    /**
     * Upserts one local row: a query first checks whether a row exists for ear and the profile,
     * then the code updates that row or inserts a new one. Does nothing when the context or the
     * resolver is null.
     */
    private void saveToLocalReadingPosition(Context context, String ear, String readingPoint, int pageNumber, int bookDna, long timeStamp, boolean isReadCompleted) {
        /**
         * Reading points with book DNA 2 are not saved to the local DB
         */
        if (context != null && bookDna != 2) {
            Cursor cursor = null;
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                long profileId = Profile.getCurrentProfileInfo(resolver).getId();
                try {
                    String selection = "ean=? AND profileId=?";
                    String selectionArgs[] = {ear, Long.toString(profileId)};
                    ContentValues values = new ContentValues();
                    cursor = resolver.query(LastReadingPointProviderAPI.CONTENT_URI_CLIENT_LOCAL, null, selection, selectionArgs, null);
                    values.put("offsetrmsdk", readingPoint);
                    values.put("pagenumber", pageNumber);
                    values.put("lastupdated", timeStamp);
                    values.put("bookdna", bookDna);
                    values.put("markAsRead", isReadCompleted);

                    // An update changes only the position columns; ean and profileId stay as they
                    // are, and every matching row is updated.
                    if ((cursor != null) && (cursor.getCount() != 0)) {
                        int effectedRows = resolver.update(LastReadingPointProviderAPI.CONTENT_URI_CLIENT_LOCAL, values, selection, selectionArgs);

                        Log.d(TAG, "saveToLocalReadingPosition: Update: " + values + ", effected rows = " + effectedRows);
                    } else {
                        // Only an insert needs the key columns. profileId is stored as a string
                        // here, the same form the selection args use.
                        values.put("ean", ear);
                        values.put("profileId", Long.toString(profileId));
                        resolver.insert(LastReadingPointProviderAPI.CONTENT_URI_CLIENT_LOCAL, values);
                        Log.d(TAG, "saveToLocalReadingPosition: Insert: " + values);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "saveToLocalReadingPosition", e);
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        }
    }

    /**
     * Sends the position and the current profile id as intent extras. Any Exception, including one
     * from the profile lookup, is logged and the broadcast is dropped.
     */
    private void sendSyncBroadcast(Context context, String ear, String readingPoint, int pageNumber, int bookDna, long timeStamp, boolean isReadCompleted) {
        try {
            long profileId = Profile.getCurrentProfileInfo(context.getContentResolver()).getId();

            Intent intent = new Intent("com.bn.nook.intent.action.do.set.readposition");
            intent.putExtra("com.bn.intent.extra.setreadposition.ean", ear);
            intent.putExtra("com.bn.intent.extra.setreadposition.bookdna", bookDna);
            intent.putExtra("com.bn.intent.extra.setreadposition.rmsdkoffset", readingPoint);
            intent.putExtra("com.bn.intent.extra.setreadposition.pagenumber", pageNumber);
            intent.putExtra("com.bn.intent.extra.setreadposition.timestamp", timeStamp);
            intent.putExtra("com.bn.intent.extra.setreadposition.profileid", profileId);
            intent.putExtra("com.bn.intent.extra.setreadposition.markasread", isReadCompleted);

            Log.d(TAG, "sendSyncBroadcast: ean = " + ear + " page = " + readingPoint);

            AndroidUtils.sendBroadcastForO(context, intent);

        } catch (Exception e) {
            Log.e(TAG, "sendSyncBroadcast", e);
        }
    }

    /**
     * Update entitlements last date accessed for lastreadingpoint EANs
     *
     * @param context system context for the current BN user
     */
    public static void updateEntitlementLastAccessDate(Context context) {
        Log.d(TAG, "updateEntitlementLastAccessDate");
        Cursor cursor = null;
        ContentResolver contentResolver = context.getContentResolver();
        try {
            // Walks every row of the synced table for all profiles, newest first. Each row's time,
            // page and read mark go into the entitlement table under that row's own profileId.
            if (contentResolver != null) {
                //If there are EANs in lastreadingpoint table then update their last date access time
                cursor = contentResolver.query(LastReadingPointProviderAPI.CONTENT_URI_CLIENT, null, null, null, "lastupdated DESC");
                if (cursor != null && cursor.getCount() > 0) {
                    Log.d(TAG, "Total Rows: " + cursor.getCount());
                    cursor.moveToFirst();
                    do {
                        String ean = cursor.getString(cursor.getColumnIndex("ean"));
                        long profileId = cursor.getLong(cursor.getColumnIndex("profileId"));
                        long timeStamp = cursor.getLong(cursor.getColumnIndex("lastupdated"));
                        int pageNumber = cursor.getInt(cursor.getColumnIndex("pagenumber"));
                        // markAsRead is stored as an integer, and only 1 counts as read.
                        boolean isReadCompleted = (cursor.getInt(cursor.getColumnIndex("markAsRead")) == 1);
                        // Rows with a zero or negative time are skipped.
                        if (timeStamp > 0) {
                            Entitlements.updateEntitlementTable(contentResolver, Entitlements.IdType.EAN, ean, profileId, timeStamp, pageNumber, isReadCompleted);
                        }
                    } while (cursor.moveToNext());
                } else {//If lastreadingpoint is empty
                    Log.d(TAG, "cursor count is zero");
                }
            }
            // The flag is set after the loop even when the resolver is null or the table is empty,
            // but not when an exception is thrown first. commit writes synchronously.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("update_last_date_accessed_v3", true).commit();
        } catch (Exception e) {
            Log.e(TAG, "Exception while querying lastreadingpoint:", e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Save reading point to sync reading position table for a given product
     */
    public static int saveToSyncReadingPosition(Context context, String ear, int bookDna, String readingPoint, int pageNumber, long timeStamp, long profileId, boolean isReadCompleted) {
        // Returns the number of rows written: the update count, 1 after a successful insert, or 0
        // for an empty ear or readingPoint, a failed insert or any exception.
        Log.d(TAG, "saveToSyncReadingPosition");
        int effectedRows = 0;
        if (!TextUtils.isEmpty(ear) && !TextUtils.isEmpty(readingPoint)) {
            try {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                generateContentValues(values, ear, bookDna, readingPoint, pageNumber, timeStamp, isReadCompleted);
                //Try update
                effectedRows = resolver.update(LastReadingPointProviderAPI.CONTENT_URI_CLIENT, values, "profileId= ? AND ean= ?", new String[]{String.valueOf(profileId), ear});

                if (effectedRows > 0) {
                    Log.d(TAG, "saveToSyncReadingPosition: Update last reading point for ean: " + ear);
                } else {
                    //Do insert if nothing updated
                    generateContentValues(values, ear, bookDna, readingPoint, pageNumber, timeStamp, isReadCompleted);
                    values.put("profileId", profileId);
                    Uri insertResultUri = resolver.insert(LastReadingPointProviderAPI.CONTENT_URI_CLIENT, values);
                    if (insertResultUri != null) {
                        effectedRows = 1;
                        Log.d(TAG, "saveToSyncReadingPosition: Insert last reading point for ean: " + ear);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to save last reading point for ean: " + ear, e);
            }
        }
        return effectedRows;
    }


    /**
     * Changes the sample EAN to synced EAN.
     */
    public static int updateFullEanForLocalReadingPosition(Context context, String sampleEan, String syncEan) {
        // Renames the local rows keyed by sampleEan to syncEan for every profile, since the
        // selection has no profileId. Returns the number of rows renamed, or 0 when either ean is
        // empty, the resolver is null or the update throws.
        int effectedRows = 0;
        if (!TextUtils.isEmpty(sampleEan) && !TextUtils.isEmpty(syncEan)) {
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                try {
                    String selection = "ean=?";
                    String selectionArgs[] = {sampleEan};

                    ContentValues values = new ContentValues();
                    values.put("ean", syncEan);

                    effectedRows = resolver.update(LastReadingPointProviderAPI.CONTENT_URI_CLIENT_LOCAL, values, selection, selectionArgs);
                } catch (Exception e) {
                    Log.e(TAG, "updateFullEanForLocalReadingPosition", e);
                }
            }
        }
        Log.d(TAG, "updateFullEanForLocalReadingPosition sampleEan = " + sampleEan + " fullEan = " + syncEan + " updated = " + effectedRows);
        return effectedRows;
    }

    /**
     * Get current reading page for a given EAN
     *
     * @param context Context
     */
    public static int getCurrentReadingPageNumber(Context context, String ean) {
        // Reads the page from the synced table only and returns 0 when there is no row or on
        // error. The profile lookup sits outside the try, so its failures propagate.
        long profileId = Profile.getCurrentProfileInfo(context.getContentResolver()).getId();
        int pageNumber = 0;
        Cursor cursor = null;
        Log.d(TAG, "getCurrentReadingPageNumber ean = " + ean + "  for profile = " + profileId);
        try {
            cursor = context.getContentResolver().query(LastReadingPointProviderAPI.CONTENT_URI_CLIENT, null, "ean=? AND profileId=?", new String[]{ean, Long.toString(profileId)}, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                pageNumber = cursor.getInt(cursor.getColumnIndex("pagenumber"));
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pageNumber;
    }

    /**
     * Immutable snapshot of one load result. The ReadingStore getters map onto the same five
     * fields, and offset and flags always read 0.
     */
    private class LastReadingPointImpl implements LastReadingPointStorage.LastReadingPoint, ReadingStore.ReadingPosition {
        private final String mLocalReadingPoint;
        private final String mSyncedReadingPoint;
        private final long mLocalReadingTime;
        private final long mSyncedReadingTime;
        private final int mSyncedPageNumber;

        public LastReadingPointImpl(String localReadingPoint, String syncedReadingPoint, long localReadingTime, long syncedReadingTime, int syncedPageNumber) {
            mLocalReadingPoint = localReadingPoint;
            mSyncedReadingPoint = syncedReadingPoint;
            mLocalReadingTime = localReadingTime;
            mSyncedReadingTime = syncedReadingTime;
            mSyncedPageNumber = syncedPageNumber;
        }

        // The reader's names of the same position: the key is the local point, the book id the
        // synced one. The tables keep no file version or device model.
        @Override public String getKey() { return mLocalReadingPoint; }
        @Override public String getBookId() { return mSyncedReadingPoint; }
        @Override public long getLocalUpdateTime() { return mLocalReadingTime; }
        @Override public long getSyncUpdateTime() { return mSyncedReadingTime; }
        /**
         * getTime is the local time and getUpdated the synced one, matching getLocalUpdateTime and
         * getSyncUpdateTime.
         */
        @Override public long getTime() { return mLocalReadingTime; }
        @Override public long getUpdated() { return mSyncedReadingTime; }
        @Override public int getPageNumber() { return mSyncedPageNumber; }
        @Override public int getPage() { return mSyncedPageNumber; }
        @Override public int getOffset() { return 0; }
        @Override public int getFileVersion() { return 0; }
        @Override public int getFlags() { return 0; }
        @Override public String getDeviceModel() { return null; }
        @Override public String getDevice() { return null; }

        @Override
        public String getLocalReadingPoint() {
            return mLocalReadingPoint;
        }

        @Override
        public String getSyncedReadingPoint() {
            return mSyncedReadingPoint;
        }

        @Override
        public long getLocalLastReadingTime() {
            return mLocalReadingTime;
        }

        @Override
        public long getSyncedLastReadingTime() {
            return mSyncedReadingTime;
        }

    }

    /**
     * Fills ean and the position columns; the caller adds profileId only for inserts. Putting the
     * same keys again overwrites them, so calling this twice on one ContentValues leaves one set
     * of values.
     */
    private static void generateContentValues(ContentValues values, String ear, int bookDna, String readingPoint, int pageNumber, long timestamp, boolean isReadCompleted) {
        values.put("ean", ear);
        values.put("offsetrmsdk", readingPoint);
        values.put("pagenumber", pageNumber);
        values.put("lastupdated", timestamp);
        values.put("bookdna", bookDna);
        values.put("markAsRead", isReadCompleted);
    }
}
