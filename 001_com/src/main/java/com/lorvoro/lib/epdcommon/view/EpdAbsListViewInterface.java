/*
 * Declares two refresh hooks for list views: an item-count threshold and a full-refresh flag for
 * the next page change.
 */
package com.lorvoro.lib.epdcommon.view;

public interface EpdAbsListViewInterface {
    public void setAutoRefreshThreshold(int itemCount);
    public void setNeedFullRefreshInNextPagenation(boolean needFullRefresh);
}
