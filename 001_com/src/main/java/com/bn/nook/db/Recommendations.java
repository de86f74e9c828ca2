/*
 * Content URIs for the recommendation provider under the social authority, each formed as base
 * plus a path segment; the client, sync-in, sync-acknowledgement and outgoing-delete endpoints are
 * public.
 */
package com.bn.nook.db;

import android.net.Uri;

public class Recommendations {
    private static final Uri CONTENT_URI            = Uri.parse("content://com.lorvoro.app.lib.providers.social.recommend");
    public static final Uri CONTENT_URI_CLIENT      = Uri.parse(CONTENT_URI + "/client");
    public static final Uri CONTENT_URI_SYNC_IN			= Uri.parse(CONTENT_URI + "/syncin");
    public static final Uri CONTENT_URI_SYNC_ACK		= Uri.parse(CONTENT_URI + "/syncack");
    private static final Uri CONTENT_URI_SYNC_OUT_UPDATES	= Uri.parse(CONTENT_URI + "/syncoutupdates"); 
    public static final Uri CONTENT_URI_SYNC_OUT_DELETES	= Uri.parse(CONTENT_URI + "/syncoutdeletes"); 
}
