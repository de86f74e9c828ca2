/*
 * Holds the content URIs of the profile provider's tables and sync endpoints, along with column
 * projections for reading profile rows. CONTENT_URI and CONTENT_URI_PROFILE_INFO parse the same
 * string.
 */
package com.bn.nook.model.profile;

import android.net.Uri;

public class Profiles {
    final public static Uri CONTENT_URI = Uri.parse("content://com.lorvoro.app.lib.providers.profiles/profile_info");

    /**
     * This and the four sync URIs below each extend the profile_info path with one extra segment.
     */
    final public static Uri CONTENT_URI_CLIENT = Uri.parse("content://com.lorvoro.app.lib.providers.profiles/profile_info/client");

    final public static Uri CONTENT_URI_SYNC_IN = Uri.parse("content://com.lorvoro.app.lib.providers.profiles/profile_info/syncin");

    final public static Uri CONTENT_URI_SYNC_ACK = Uri.parse("content://com.lorvoro.app.lib.providers.profiles/profile_info/syncack");
    
    final public static Uri CONTENT_URI_SYNC_OUT_UPDATES = Uri.parse("content://com.lorvoro.app.lib.providers.profiles/profile_info/syncoutupdates");

	final public static Uri CONTENT_URI_SYNC_OUT_DELETES = Uri.parse("content://com.lorvoro.app.lib.providers.profiles/profile_info/syncoutdeletes");

    final public static Uri CONTENT_URI_PROFILE_INFO = Uri.parse("content://com.lorvoro.app.lib.providers.profiles/profile_info");
    final public static Uri CONTENT_URI_PREFS = Uri.parse("content://com.lorvoro.app.lib.providers.profiles/profile_prefs");
    final public static Uri CONTENT_URI_PERMISSIONS = Uri.parse("content://com.lorvoro.app.lib.providers.profiles/profile_permissions");
    final public static Uri CONTENT_URI_INTERESTS = Uri.parse("content://com.lorvoro.app.lib.providers.profiles/profile_interests");
    final public static Uri CONTENT_URI_WISHLIST = Uri.parse("content://com.lorvoro.app.lib.providers.profiles/profile_wishlist");

    /**
     * The array order fixes the cursor column indexes when this projection is used, for example
     * _id at 0 and profileId at 1.
     */
    public static final String[]        DEFAULT_PROFILE_PROJECTION = new String[] {
            "_id",
            "profileId",
            "firstName",
            "type",
            "gender",
            "birthDate",
            "avatarLocalUrl",
            "userid",
            "luid"
    };

    /**
     * Holds a single column, which also appears in DEFAULT_PROFILE_PROJECTION.
     */
    public static final String[] PROFILE_INFO_UNSYNCED_COLUMNS = new String[] {
    	"avatarLocalUrl"
    };

}
