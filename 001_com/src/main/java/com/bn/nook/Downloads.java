package com.bn.nook;

import android.net.Uri;

/**
 * The contract of the download provider: the addresses of its tables of downloads and of the
 * downloads that the user started (whether each may use the cellular network).
 */
public final class Downloads {
    public static final String AUTHORITY = "com.bn.nook.downloads";

    private Downloads() {
    }

    public static final class Impl {
        /** The calling application's own downloads. */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/my_downloads");

        /** Every download, whichever application started it. */
        public static final Uri ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/all_downloads");

        /** One row per ean whose download the user started, with "allow_using_cell_net". */
        public static final Uri USER_TRIGGER_INFO_URI = Uri.parse("content://" + AUTHORITY + "/user_trigger_info");

        private Impl() {
        }
    }
}
