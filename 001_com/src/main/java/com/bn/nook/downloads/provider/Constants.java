package com.bn.nook.downloads.provider;

/**
 * The download statuses kept in the downloads table: 99 queued, 190 pending, 192 running, 193
 * paused by the owner, 194 waiting to retry, 195 waiting for a network, 196 waiting for Wi-Fi, 2xx
 * done, 4xx and 49x failed. The product types whose sizes the library is told come from the
 * admin constants.
 */
class Constants extends com.bn.nook.downloads.admin.Constants {
    /** The folder under external storage for downloads to destination 0. */
    static final String DEFAULT_DL_SUBDIR = "/download";

    static final int STATUS_QUEUED = 99;
    static final int STATUS_PENDING = 190;
    static final int STATUS_RUNNING = 192;

    static boolean isStatusSuccess(int status) {
        return status >= 200 && status < 300;
    }

    static boolean isStatusError(int status) {
        return status >= 400 && status < 600;
    }

    /** Done, with success or error: nothing more happens to the download by itself. */
    static boolean isStatusCompleted(int status) {
        return isStatusSuccess(status) || isStatusError(status);
    }

    /** Waiting for a retry or for a network, picked up again when conditions allow. */
    static boolean isStatusWaiting(int status) {
        return status >= 194 && status <= 196;
    }
}
