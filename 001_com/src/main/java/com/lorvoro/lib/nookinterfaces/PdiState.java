/*
 * Lists the purchase, download and install stages in progress order.
 */
package com.lorvoro.lib.nookinterfaces;

public enum PdiState {
    STATE_UNKNOWN
    ,DELETED
    ,PURCHASE_REQUESTED
    ,PURCHASE_FAILED
    ,PURCHASE_SUCCEEDED
    ,DOWNLOAD_REQUESTED
    ,DOWNLOADING
    ,DOWNLOAD_PAUSE
    ,DOWNLOAD_FAILED
    ,DOWNLOAD_SUCCEEDED
    ,EXTRACTING
    ,APP_INSTALLING
    ,APP_INSTALL_FAILED
    ,APP_INSTALL_SUCCEEDED
    ;
    
    /**
     * Compares declaration order, so reordering the constants changes the results. Example:
     * DOWNLOAD_FAILED (8) is past PURCHASE_SUCCEEDED (4), so isPurchased is true, while
     * PURCHASE_FAILED (3) gives false.
     */
    public boolean hasPassedState(PdiState state) {
        if (this.ordinal() >= state.ordinal()) {
            return true;
        }
        return false;
    }
    
    public boolean isPurchased() {
        return hasPassedState(PURCHASE_SUCCEEDED);
    }
}
