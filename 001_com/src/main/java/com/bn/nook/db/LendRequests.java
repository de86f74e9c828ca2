/*
 * Content URIs for the lend-request provider under the social authority; only the sync-in and
 * sync-acknowledgement endpoints are public, each formed as the base URI plus a path segment.
 */
package com.bn.nook.db;

import android.net.Uri;

public class LendRequests {

    private static final Uri CONTENT_URI           = Uri.parse("content://com.lorvoro.app.lib.providers.social.lendrequest");
    private static final Uri CONTENT_URI_CLIENT    = Uri.parse(CONTENT_URI + "/client");
    public static final Uri CONTENT_URI_SYNC_IN			= Uri.parse(CONTENT_URI + "/syncin");
    public static final Uri CONTENT_URI_SYNC_ACK		= Uri.parse(CONTENT_URI + "/syncack");
    private static final Uri CONTENT_URI_SYNC_OUT_UPDATES	= Uri.parse(CONTENT_URI + "/syncoutupdates"); 
    private static final Uri CONTENT_URI_SYNC_OUT_DELETES	= Uri.parse(CONTENT_URI + "/syncoutdeletes"); 
}
