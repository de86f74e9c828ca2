package com.bn.nook.util;

import android.content.Context;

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
}
