package com.bn.nook.util;

import android.content.Context;
import android.os.Bundle;

import com.bn.nook.model.profile.Profile;
import com.lorvoro.lib.nookcore.adapter.LastReadingPointStorageImpl;

/**
 * Helpers of moving a reader's marks to another version of a book's file.
 */
public final class MigrationUtil {
    private MigrationUtil() {
    }

    /** A network is there to download the book's other version. */
    public static boolean isNetworkReady(Context context) {
        return ConnectivityWatcher.isNetworkConnected(context);
    }

    /**
     * Keeps a reading position that another device saved for this book (the read position extras
     * of a cloud answer) as the current profile's synced position of the open file version.
     */
    public static void migrateEpub(Context context, Bundle extras, int fileVersion) {
        migrateEpub3(context, extras, Profile.getCurrentProfileInfo(context.getContentResolver()).getId(), fileVersion);
    }

    /** As migrateEpub, for the given profile. */
    public static void migrateEpub3(Context context, Bundle extras, long profileId, int fileVersion) {
        LastReadingPointStorageImpl.saveToSyncReadingPosition(context,
                extras.getString("com.bn.intent.extra.getreadposition.ean"), 0,
                extras.getString("com.bn.intent.extra.getreadposition.value"),
                extras.getInt("com.bn.intent.extra.getreadposition.page.number", 0),
                System.currentTimeMillis(), profileId, false);
    }
}
