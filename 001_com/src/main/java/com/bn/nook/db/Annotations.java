/*
 * Content URIs for the reader annotations provider. Each appends one path segment such as /client
 * or /syncin to the base URI, selecting client access, incoming sync, acknowledgement, outgoing
 * add, update and delete sets, or the duplicate-row query.
 */
package com.bn.nook.db;

import android.net.Uri;

public final class Annotations {
    private static final Uri CONTENT_URI                           = Uri.parse("content://com.lorvoro.app.lib.providers.reader.annotations");
    public static final Uri CONTENT_URI_CLIENT                     = Uri.parse(CONTENT_URI + "/client");
    public static final Uri CONTENT_URI_SYNC_IN                    = Uri.parse(CONTENT_URI + "/syncin");
    public static final Uri CONTENT_URI_SYNC_ACK                   = Uri.parse(CONTENT_URI + "/syncack");
    public static final Uri CONTENT_URI_SYNC_OUT_ADDS              = Uri.parse(CONTENT_URI + "/syncoutadds");
    public static final Uri CONTENT_URI_SYNC_OUT_UPDATES           = Uri.parse(CONTENT_URI + "/syncoutupdates");
    public static final Uri CONTENT_URI_SYNC_OUT_DELETES           = Uri.parse(CONTENT_URI + "/syncoutdeletes");
    /**
     * The path segment is "duplicaterowswithsameid", which does not follow the field name.
     */
    public static final Uri CONTENT_URI_DUPLICATE_ROWS_WITH_SAME_LUID = Uri.parse(CONTENT_URI + "/duplicaterowswithsameid");
}
