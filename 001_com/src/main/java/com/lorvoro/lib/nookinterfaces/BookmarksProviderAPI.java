/*
 * Exposes the client content URI of the reader bookmarks provider as an interface constant.
 */
package com.lorvoro.lib.nookinterfaces;

import android.net.Uri;

public interface BookmarksProviderAPI {
    /**
     * Interface fields are implicitly public static final. This one is computed by the static
     * helper when the interface is initialized, and its value is the bookmarks authority with the
     * client path.
     */
    final Uri CONTENT_URI_CLIENT = initContentUriClient();
    /**
     * Always true, because initSyncUris returns true unconditionally.
     */
    final boolean SYNC_URIS_INITIALIZED = initSyncUris();

    static Uri initContentUriClient() {
        @SuppressWarnings("unused")
        final Uri CONTENT_URI = Uri.parse("content://com.lorvoro.app.lib.providers.reader.bookmarks");
        return Uri.parse("content://com.lorvoro.app.lib.providers.reader.bookmarks/client");
    }

    static boolean initSyncUris() {
        @SuppressWarnings("unused")
        final Uri SYNC_URI_SYNCIN = Uri.parse("content://com.lorvoro.app.lib.providers.reader.bookmarks/syncin");
        @SuppressWarnings("unused")
        final Uri SYNC_URI_SYNCACK = Uri.parse("content://com.lorvoro.app.lib.providers.reader.bookmarks/syncack");
        @SuppressWarnings("unused")
        final Uri SYNC_URI_SYNCOUT_ADD = Uri.parse("content://com.lorvoro.app.lib.providers.reader.bookmarks/syncoutdeletes");
        @SuppressWarnings("unused")
        final Uri SYNC_URI_SYNCOUT_UPDATE = Uri.parse("content://com.lorvoro.app.lib.providers.reader.bookmarks/syncoutupdates");
        @SuppressWarnings("unused")
        final Uri SYNC_URI_SYNCOUT_DELTE = Uri.parse("content://com.lorvoro.app.lib.providers.reader.bookmarks/syncoutdeletes");
        return true;
    }
}
