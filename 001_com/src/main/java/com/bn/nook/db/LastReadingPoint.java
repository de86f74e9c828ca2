/*
 * Content URIs for the last-reading-position provider, built by appending a path segment to one
 * base: client access, sync in, acknowledge and out endpoints, a new_book_ean endpoint and a
 * duplicate-row query.
 */
package com.bn.nook.db;

import android.net.Uri;

public final class LastReadingPoint {
    private static final Uri CONTENT_URI                   = Uri.parse("content://com.lorvoro.app.lib.providers.reader.lastreading");
    public static final Uri CONTENT_URI_CLIENT             = Uri.parse(CONTENT_URI + "/client");
    public static final Uri CONTENT_URI_SYNC_IN            = Uri.parse(CONTENT_URI + "/syncin");
    public static final Uri CONTENT_URI_SYNC_ACK           = Uri.parse(CONTENT_URI + "/syncack");
    private static final Uri CONTENT_URI_SYNC_OUT_ADDS     = Uri.parse(CONTENT_URI + "/syncoutadds");
    public static final Uri CONTENT_URI_SYNC_OUT_UPDATES   = Uri.parse(CONTENT_URI + "/syncoutupdates");
    private static final Uri CONTENT_URI_SYNC_OUT_DELETES  = Uri.parse(CONTENT_URI + "/syncoutdeletes");
    /**
     * This segment uses underscores, unlike the run-together lowercase of the other suffixes.
     */
    public static final Uri CONTENT_URI_NEW_BOOK_EAN       = Uri.parse(CONTENT_URI + "/new_book_ean");
    public static final Uri CONTENT_URI_DUPLICATE_ROWS_WITH_SAME_LUID = Uri.parse(CONTENT_URI + "/duplicaterowswithsameid");
}
