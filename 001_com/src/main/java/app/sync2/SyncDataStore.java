/*
 * Declares the contract of a sync data store together with the integer numbers of its sync
 * categories and two mutable value holders. Entitlement records travel into the store as plain
 * lists through applyPendingChanges, or as lists grouped under Long keys through
 * applyServerUpdates. The remaining methods expose connection and readiness state, the content
 * resolver, pending-action checks, per-category handlers, and record insert, count and delete
 * operations keyed by strings or long ids. DownloadRequest gathers a file key and its URL list,
 * and callers fill in the other details later through its setters.
 */
package app.sync2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.bn.gpb.GpbCommons;
import com.bn.nook.cloud.iface.CloudServiceHandler;
import com.bn.nook.cloud.iface.SyncAdapter;
import com.bn.gpb.sync.SyncGPB;
import com.google.protobuf.ByteString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface SyncDataStore {
    // Protobuf numbers of the sync categories
    int libraryObjectCategory = SyncGPB.SyncCategoryType.LIBRARYOBJECT.getNumber();
    /**
     * These interface fields are implicitly public static final, but a method call is not a
     * constant expression, so each value is read from the protobuf enum when the interface is
     * first initialized rather than being inlined into callers.
     */
    int annotationCategory = SyncGPB.SyncCategoryType.ANNOTATION.getNumber();
    int bookmarkCategory = SyncGPB.SyncCategoryType.BOOKMARK.getNumber();
    int readPositionCategory = SyncGPB.SyncCategoryType.READPOSITION.getNumber();
    int abcCategory = SyncGPB.SyncCategoryType.ABC.getNumber();
    int recommendFromFriendCategory = SyncGPB.SyncCategoryType.RECOMMENDFROMFRIEND.getNumber();
    int userProfilesCategory = SyncGPB.SyncCategoryType.USERPROFILES.getNumber();
    int entitlementCategory = SyncGPB.SyncCategoryType.ENTITLEMENT.getNumber();
    int videoLibraryCategory = SyncGPB.SyncCategoryType.VIDEOLIBRARY.getNumber();
    int deviceContentCategory = SyncGPB.SyncCategoryType.DEVICECONTENT.getNumber();

    void scheduleUpload(String key, long id, int type, boolean first, boolean second);

    void queueSyncItem(String key, long id, int type, boolean first, boolean second, boolean third);

    CloudServiceHandler getPendingRequest();

    void applyPendingChanges(ArrayList<EntitlementInfo> entitlements, boolean first, boolean second);

    /**
     * The map groups entitlement lists by a Long key, so a single call can carry updates for
     * several keys at once; it reports its outcome as a boolean.
     */
    boolean applyServerUpdates(HashMap<Long, ArrayList<EntitlementInfo>> entitlementsByProfile, boolean flag);

    long getLastSyncTime();

    long getPrimaryProfileId();

    boolean isNetworkAvailable();

    boolean isInitialized();

    Context getContext();

    boolean isSyncing();

    boolean isReady();

    ContentResolver getResolver();

    boolean hasPendingAction(String key, SyncGPB.SyncCategoryType categoryType, SyncGPB.SyncAction action);

    SyncAdapter getCategoryHandler(SyncGPB.SyncCategoryType categoryType);

    String getEncodedKey(String value);

    String getStoredValue(String key);

    String getSanitizedValue(String value);

    boolean hasEntry(long id);

    int countRecords(String key);

    void deleteRecord(long id);

    void recordSyncEvent(SyncGPB.SyncCategoryType categoryType, String first, String second, long id);

    boolean insertRecord(String key, long id, int type);

    int bulkInsert(ContentValues[] values);

    Map<Long, Boolean> getDeliveryStatus(long id);

    String buildKey(String key, long id);

    boolean isCategorySynced(int category);

    boolean isValidToken(String token);

    void markDeleted(long id);

    String buildRangeKey(long start, long end);

    /**
     * Serializable, so instances can be passed wherever Java serialization is used; every field is
     * public and mutable.
     */
    public static class EntitlementInfo implements Serializable {
        public long deliveryId;
        public String ean;
        public long lastAccessedSecs;
        public int productType;
        public long profileId;

        public EntitlementInfo(long deliveryId, String ean, long profileId, int productType, long lastAccessedSecs) {
            this.deliveryId = deliveryId;
            this.ean = ean;
            this.profileId = profileId;
            this.productType = productType;
            this.lastAccessedSecs = lastAccessedSecs;
        }

        /**
         * Sets lastAccessedSecs to 0, so the result equals a five-argument instance built with 0
         * as its last value.
         */
        public EntitlementInfo(long deliveryId, String ean, long profileId, int productType) {
            this.deliveryId = deliveryId;
            this.ean = ean;
            this.profileId = profileId;
            this.productType = productType;
            this.lastAccessedSecs = 0;
        }

        /**
         * Two instances are equal only when the class matches exactly and all five fields match,
         * with the ean strings compared by content.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            EntitlementInfo entitlementInfo = (EntitlementInfo) obj;
            if (this.deliveryId != entitlementInfo.deliveryId || this.productType != entitlementInfo.productType || this.profileId != entitlementInfo.profileId || !this.ean.equals(entitlementInfo.ean) || this.lastAccessedSecs != entitlementInfo.lastAccessedSecs) {
                return false;
            }
            return true;
        }

        /**
         * Mixes deliveryId, ean, profileId and productType with the usual multiply-by-31 chain,
         * folding each long to an int by XOR of its high and low halves; for example, ids 1 and 2,
         * ean hash h and type 3 give ((1*31+h)*31+2)*31+3. lastAccessedSecs is left out, which
         * keeps equal objects hashing alike, since equality also requires these four fields to
         * match.
         */
        public int hashCode() {
            long delivery = this.deliveryId;
            long profile = this.profileId;
            return ((((((int) (delivery ^ (delivery >>> 32))) * 31) + this.ean.hashCode()) * 31) + ((int) (profile ^ (profile >>> 32)))) * 31 + this.productType;
        }

        public String toString() {
            return "EntitlementInfo{m_deliveryId=" + this.deliveryId + ", m_ean='" + this.ean + '\'' + ", m_profileId=" + this.profileId + ", m_productType=" + this.productType + ", m_lastAccessedSecs=" + this.lastAccessedSecs + '}';
        }
    }

    /**
     * Only fileKey and urls are set at construction; checksum, title, version and path stay null,
     * and size, status and timestamp stay 0 until their setters are called.
     */
    public static class DownloadRequest {
        public ByteString checksum;
        public String fileKey;
        public int size;
        public int status;
        public String path;
        public long timestamp;
        public String title;
        public String version;
        public List<GpbCommons.DownloadURLV1> urls;

        /**
         * Keeps the caller's list reference, so later changes to that list show through urls.
         */
        public DownloadRequest(String fileKey, List<GpbCommons.DownloadURLV1> urls) {
            this.fileKey = fileKey;
            this.urls = urls;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setPath(String path) {
            this.path = path;
        }

        /**
         * Assigns four fields in one call, so they are set together rather than one at a time.
         */
        public void setDetails(ByteString checksum, String title, String version, int size) {
            this.checksum = checksum;
            this.title = title;
            this.version = version;
            this.size = size;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
