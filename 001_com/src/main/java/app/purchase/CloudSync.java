/*
 * Declares the bookmark operations that sync work on a book's EAN. The static factory picks the
 * implementation from the cloud service, so callers depend only on this abstract type.
 */
package app.purchase;

import com.bn.cloud.CloudRequestService;
import com.bn.cloud.CloudUtils;
import com.bn.nook.cloud.service.CloudService;

public abstract class CloudSync
{
    public abstract void addBookmark(String ean, String startAbs, String profileId);

    public abstract void syncBookmarks(String ean);

    public abstract void deleteBookmark(String ean);

    public abstract void sync();

    public abstract void addBookmarkDetail(String ean, long[] startpoint, int page, float position,
                                           String startAbs, int errorReportMetadata, boolean errorReportUserAgent);

    /**
     * Returns LocalCloudSync when CloudUtils.useLocalSync says so for this service; otherwise it
     * returns PurchaseManager, which is the only one that also receives the request service.
     */
    public static CloudSync create(CloudService m_subscribe, CloudRequestService cloudRequestService)
    {
        if (CloudUtils.useLocalSync(m_subscribe)) return new LocalCloudSync(m_subscribe);
        else return new PurchaseManager(m_subscribe, cloudRequestService);
    }
}
