/*
 * Records sync and migration broadcasts for the bookmark and annotation store. A static flag,
 * shared by all instances, is raised when synced data includes annotations or bookmarks. It stays
 * raised until consumeDataSynced reads and clears it. Migration completions clear the store's
 * migrating state and report failures.
 */
package com.bn.nook.reader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bn.nook.cloud.iface.Log;

import app.lrp.AnnotationSet;

public class ReceiverForBookmarksAndAnnotations extends BroadcastReceiver {
    private static boolean dataSynced = false;
    private AnnotationSet bookmarkStore;

    public ReceiverForBookmarksAndAnnotations(AnnotationSet bookmarkStore) {
        this.bookmarkStore = bookmarkStore;
    }

    public static boolean isDataSynced() {
        return dataSynced;
    }

    /**
     * Read-and-clear: returns the flag's value and leaves it false, so a second call right after
     * returns false.
     */
    public static boolean consumeDataSynced() {
        boolean tmp = dataSynced;
        dataSynced = false;
        return tmp;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ReceiverForBookmarksAndAnnotations", "onReceive: " + intent.getAction());

        if ("com.bn.nook.intent.action.synced.data".equals(intent.getAction())) {
            if (intent.getBooleanExtra("com.bn.nook.intent.extra.synced.annotations", false)
                || intent.getBooleanExtra("com.bn.nook.intent.extra.synced.bookmarks", false)) {
                // The flag is set only here. A synced broadcast with neither extra leaves it as it
                // was.
                dataSynced = true;
            }
        } else if ("com.bn.nook.intent.action.migrate.bookmarks.complete".equals(intent.getAction())) {
            bookmarkStore.setMigratingBookmarks(false);
            // A missing success extra counts as failure. onMigrationFailed gets true for bookmarks
            // and false for annotations.
            if (!intent.getBooleanExtra("com.bn.intent.extra.migrate.bookmarks.success", false)) {
                bookmarkStore.onMigrationFailed(true);
            }
        } else if ("com.bn.nook.intent.action.migrate.annotations.complete".equals(intent.getAction())) {
            bookmarkStore.setMigratingAnnotations(false);
            if (!intent.getBooleanExtra("com.bn.intent.extra.migrate.annotations.success", false)) {
                bookmarkStore.onMigrationFailed(false);
            }
        }

    }

    /** Synced bookmarks or annotations came in that the open book hasn't taken yet. */
    public static boolean isDirty() {
        return isDataSynced();
    }

    /**
     * Like isDirty, this reports the flag without clearing it.
     */
    public static boolean hasPendingChanges() {
        return isDataSynced();
    }
}
