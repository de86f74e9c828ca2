/*
 * Holds the client content URI of the reader annotations provider, for use with a ContentResolver.
 */
package com.lorvoro.lib.nookinterfaces;

import android.net.Uri;

public final class AnnotationsProviderAPI {

    /**
     * Assigned in the static block, so it is ready once the class is loaded. Its value is the
     * annotations authority with the client path appended.
     */
    public static final Uri CONTENT_URI_CLIENT;

    static {
        Uri.parse("content://com.lorvoro.app.lib.providers.reader.annotations");
        CONTENT_URI_CLIENT = Uri.parse("content://com.lorvoro.app.lib.providers.reader.annotations/client");
        Uri.parse("content://com.lorvoro.app.lib.providers.reader.annotations/syncin");
        Uri.parse("content://com.lorvoro.app.lib.providers.reader.annotations/syncack");
        Uri.parse("content://com.lorvoro.app.lib.providers.reader.annotations/syncoutadds");
        Uri.parse("content://com.lorvoro.app.lib.providers.reader.annotations/syncoutupdates");
        Uri.parse("content://com.lorvoro.app.lib.providers.reader.annotations/syncoutdeletes");
    }
}
