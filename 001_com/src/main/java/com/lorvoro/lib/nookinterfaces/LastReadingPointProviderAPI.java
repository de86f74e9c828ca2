/*
 * Collects the content URIs used for reading positions: the lastreading provider's client URI,
 * local client URIs for the reader and DRP authorities, and a new_book_ean URI.
 */
package com.lorvoro.lib.nookinterfaces;

import android.net.Uri;

public interface LastReadingPointProviderAPI {
    /**
     * Computed by initContentUriClient; its value is the lastreading authority with the client
     * path.
     */
    final Uri CONTENT_URI_CLIENT = initContentUriClient();
    final Uri CONTENT_URI_CLIENT_LOCAL = Uri.parse("content://com.lorvoro.app.lib.providers.reader.local/client");
    final Uri CONTENT_URI_CLIENT_LOCAL_DRP = Uri.parse("content://com.lorvoro.app.lib.providers.drp.local/client");
    /**
     * Although built by a helper among the lastreading URIs, this points at the reader.local
     * authority, the same one as CONTENT_URI_CLIENT_LOCAL, with the new_book_ean path.
     */
    final Uri CONTENT_URI_NEW_BOOK_EAN = initContentUriNewBookEan() ;

    static Uri initContentUriClient() {
        final Uri CONTENT_URI = Uri.parse("content://com.lorvoro.app.lib.providers.reader.lastreading");
        return Uri.parse("content://com.lorvoro.app.lib.providers.reader.lastreading/client");
    }

    static Uri initContentUriNewBookEan() {
        final Uri SYNC_URI_SYNCIN = Uri.parse("content://com.lorvoro.app.lib.providers.reader.lastreading/syncin");
        final Uri SYNC_URI_SYNCACK = Uri.parse("content://com.lorvoro.app.lib.providers.reader.lastreading/syncack");
        final Uri SYNC_URI_SYNCOUTADD = Uri.parse("content://com.lorvoro.app.lib.providers.reader.lastreading/syncoutadds");
        final Uri SYNC_URI_SYNCOUTUPDATE = Uri.parse("content://com.lorvoro.app.lib.providers.reader.lastreading/syncoutupdates");
        final Uri SYNC_URI_SYNCOUTDELTE = Uri.parse("content://com.lorvoro.app.lib.providers.reader.lastreading/syncoutdeletes");
        return Uri.parse("content://com.lorvoro.app.lib.providers.reader.local/new_book_ean");
    }
}
