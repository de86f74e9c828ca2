/*
 * Content URIs for the reader bookmarks provider, each formed by appending one path segment to the
 * base string: client access, sync in, sync acknowledgement, outgoing adds, updates and deletes,
 * and duplicate rows.
 */
package com.bn.nook.db;

import android.net.Uri;

public final class Bookmarks {
    /**
     * Unlike the sibling classes, this base URI is public.
     */
    public static final Uri CONTENT_URI                       = Uri.parse("content://com.lorvoro.app.lib.providers.reader.bookmarks");
    public static final Uri CONTENT_URI_CLIENT                = Uri.parse(CONTENT_URI + "/client");
    public static final Uri CONTENT_URI_SYNC_IN               = Uri.parse(CONTENT_URI + "/syncin");
    public static final Uri CONTENT_URI_SYNC_ACK              = Uri.parse(CONTENT_URI + "/syncack");
    public static final Uri CONTENT_URI_SYNC_OUT_ADDS         = Uri.parse(CONTENT_URI + "/syncoutadds");
    private static final Uri CONTENT_URI_SYNC_OUT_UPDATES        = Uri.parse(CONTENT_URI + "/syncoutupdates");
    public static final Uri CONTENT_URI_SYNC_OUT_DELETES      = Uri.parse(CONTENT_URI + "/syncoutdeletes");
    public static final Uri CONTENT_URI_DUPLICATE_ROWS_WITH_SAME_LUID = Uri.parse(CONTENT_URI + "/duplicaterowswithsameid");
}
