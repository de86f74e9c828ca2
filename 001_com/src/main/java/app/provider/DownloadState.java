/*
 * Download and purchase states whose helpers compare declaration order through ordinals, so
 * reordering or inserting a constant changes every result.
 */
package app.provider;

public enum DownloadState {
    STATE_UNKNOWN,
    DELETED,
    PURCHASE_REQUESTED,
    PURCHASE_FAILED,
    PURCHASE_SUCCEEDED,
    DOWNLOAD_REQUESTED,
    DOWNLOADING,
    DOWNLOAD_PAUSE,
    DOWNLOAD_FAILED,
    DOWNLOAD_SUCCEEDED,
    EXTRACTING,
    APP_INSTALLING,
    APP_INSTALL_FAILED,
    APP_INSTALL_SUCCEEDED,
    DOWNLOAD_CANCELLED,
    DOWNLOAD_PART_COMPLETED,
    CANCEL_SUBSCRIPTION_REQUESTED,
    CANCEL_SUBSCRIPTION_SUCCEEDED,
    CANCEL_SUBSCRIPTION_FAILED;

    /**
     * Keeps the later of two states; DOWNLOADING (6) and PURCHASE_SUCCEEDED (4) give DOWNLOADING.
     */
    public static DownloadState getFurtherState(DownloadState d1, DownloadState d2) {
        int m = Math.max(d1.ordinal(), d2.ordinal());
        return DownloadState.values()[m];
    }

    public boolean hasPassedState(DownloadState state) {
        return ordinal() >= state.ordinal();
    }

    /**
     * Also true for every later constant, such as DOWNLOAD_FAILED.
     */
    public boolean isPurchased() {
        return hasPassedState(PURCHASE_SUCCEEDED);
    }
}
