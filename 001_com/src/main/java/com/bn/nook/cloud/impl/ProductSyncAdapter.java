/*
 * Keeps the local product table of the content provider in step with the server's library category
 * of the cloud sync. Incoming adds, updates, conflicts and deletes arrive as SyncItems whose
 * payload is a LibraryV2 protobuf. getItemValues turns each item into ContentValues through
 * getLibraryItemValues and getLibraryStateValues, and as a side effect collects video rows and
 * pending entitlements in instance fields. The process methods then write the values through the
 * provider's SYNC_IN uri and afterwards flush the collected video and entitlement data. Outgoing
 * updates and deletes are read back from the SYNC_OUT uris and packed into SyncItem builders, and
 * acks are written through the SYNC_ACK uri. The static helpers trigger automatic downloads,
 * remove expired video rentals and detect misclassified products; they read static fields that
 * only the constructor sets, so an adapter must be built before they are called.
 */
package com.bn.nook.cloud.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.gpb.sync.SyncGPB;
import com.bn.gpb.sync.v2.SyncUpgradeGPB;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.CloudServiceHandler;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncAdapter;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.product.SmartProductCursor;
import com.bn.nook.model.profile.Entitlements;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.Profiles;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.DeviceUtils;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.encore.D;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.usage.LocalyticsUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProductSyncAdapter extends SyncAdapter {
    private static final String TAG = ProductSyncAdapter.class.getSimpleName();

    /**
     * Static fields are overwritten by every constructor call, so the most recently built adapter
     * wins; triggerSyncedDownloads uses s_syncManager and removeExpiredVideos uses
     * s_cloudServiceandler without any instance of their own.
     */
    private static SyncManagerIface s_syncManager;
    private static CloudServiceHandler s_cloudServiceandler;
    private long m_primaryProfileId = 0;
    /**
     * Static and replaced by each constructor; triggerSyncedDownloads, which is static, uses it to
     * clear the persisted initial-sync flag.
     */
    private static Prefs m_prefs;
    /**
     * Starts true in each process. On its first batch processIncomingAdds replaces it with the
     * stored preference. In the shown code it only ever goes from true to false: at the end of an
     * adds run with no continuation, or after triggerSyncedDownloads. While it is true, added
     * products are not marked new and the auto-archive step is skipped.
     */
    private static boolean m_isInitialSync = true;
    /**
     * Filled by saveNonSyncedColumns with one entry per product ean; a new map replaces the old
     * one on each call.
     */
    private HashMap<String, NonSyncedColumnValues> m_savedColumnValues = null;
    /**
     * Pending entitlements per delivery id for the current adds batch. processIncomingAdds
     * recreates the map at the start of each batch, getItemValues and
     * transferParentSubEntitlements fill it, and it is passed to
     * createEntitlementRelatedSyncRecords only after product rows were inserted.
     */
    private HashMap<Long, ArrayList<SyncManagerIface.EntitlementInfo>> m_deliveryIdEntitlementInfoListMap = null;
    /**
     * The EntitlementInfo recorded in getItemValues for each subscription issue, keyed by the
     * issue's delivery id. transferParentSubEntitlements uses it as the template for entitlements
     * copied from the parent subscription.
     */
    private HashMap<Long, SyncManagerIface.EntitlementInfo> m_issueDeliveryIdEntitlementInfoMap = null;
    /**
     * Maps an issue's delivery id to its parent subscription's delivery id and is created lazily
     * in getItemValues. A non-null map makes processIncomingAdds run
     * transferParentSubEntitlements. This map and the one above are set back to null only after
     * the entitlement records are created.
     */
    private HashMap<Long, Long> m_issueSubDeliverIdMap = null;
    /**
     * Video info rows that getLibraryItemValues collects during a batch. The field is reset at the
     * start of each adds and updates batch and written afterwards by insertVideoInfo or
     * updateVideoInfo.
     */
    private ArrayList<ContentValues> m_videoValues = null;

    /**
     * Stores the initial-sync flag as an int in its own private preferences file, where 1 means
     * the initial sync is still pending. A missing value reads as 1, so a fresh install or cleared
     * app data starts with an initial sync.
     */
    private final class Prefs {
        private Context m_context;

        Prefs (Context context) {
            m_context = context;
        }

        boolean getInitialSync() {
            return get(m_context).getInt("initialSync", 1) == 1;
        }

        void clearIntialSync() {
            update(0);
        }

        /**
         * commit() writes synchronously, so once clearIntialSync returns the value 0 is already
         * stored before any later sync reads it back through getInitialSync.
         */
        private void update(int v) {
            get(m_context).edit().putInt("initialSync", v).commit();
        }

        private SharedPreferences get(Context context) {
            return context.getSharedPreferences("ProductSyncAdapterPrefs", Context.MODE_PRIVATE);
        }
    }

    /**
     * Moves a corporate suffix from the last name into a combined last name, so that a publisher
     * listed as author sorts as one name. Only last names equal to inc, inc., llc or llc.
     * (case-insensitive) are changed, and only when a first name exists. Example: first "Acme,"
     * and last "Inc." become first "" and last "Acme Inc."; the trailing comma is dropped before
     * joining with a space. A null cvs or a missing last name leaves everything unchanged.
     */
    public static void fixNameForPublisher(ContentValues cvs) {
        if (cvs == null) {
            return;
        }

        String lastName = cvs.getAsString("mainAuthorLastName");
        if (lastName == null) {
            return;
        }

        if (lastName.equalsIgnoreCase("inc") ||
            lastName.equalsIgnoreCase("inc.") ||
            lastName.equalsIgnoreCase("llc") ||
            lastName.equalsIgnoreCase("llc.")) {

            String firstName = cvs.getAsString("mainAuthorFirstName");
            if (firstName != null) {
                cvs.put("mainAuthorFirstName", "");
                if (firstName.endsWith(",")) {
                    firstName = firstName.substring(0, firstName.length() - 1);
                }
                firstName = firstName + " " + lastName;
                cvs.put("mainAuthorLastName", firstName);
            }
        }
    }

    /**
     * Registers this adapter for the LIBRARYOBJECT category and copies the sync manager, its cloud
     * service handler and a new Prefs into static fields for the static helpers.
     */
    public ProductSyncAdapter(SyncManagerIface syncManager) {
        super(SyncGPB.SyncCategoryType.LIBRARYOBJECT, syncManager);
        s_syncManager = syncManager;
        s_cloudServiceandler = getCloudServiceHandler();

        Context ctx = syncManager.getContext();
        m_prefs = new Prefs(ctx);
    }

    /**
     * Converts a batch of added items and drops the skipped ones. It bulk-inserts the rest and
     * falls back to one insert per row when the count differs. If anything was inserted, it then
     * creates entitlement records, inserts video info and marks the category synced. It returns
     * false only when the resolver or sync manager is missing. Otherwise it returns true even when
     * rows fail, because each failure is reported by luid through reportLuidProcessingError.
     */
    @Override
    protected boolean processIncomingAdds(java.util.List<SyncGPB.SyncItem> items, boolean continuationRequired) {
        if (D.D) {
            Log.d(TAG, items.size() + " added items to process...continuationRequired = " + continuationRequired);
        }

        SyncManagerIface smIface = getSyncManager();
        ContentResolver cr = getContentResolver();
        if (cr == null || smIface == null) {
            Log.d(TAG, "processIncomingAdds:  CR = " + cr + " syncManager = " + smIface + " - ABORTING !!!!!!!!!!!!!!!");
            return false;
        }

        // The primary profile id is fetched for each batch (a data wipe and another account's
        // sign-in change it) and used both for the auto-archive query and as the fallback
        // entitlement profile in getItemValues.
        m_primaryProfileId = smIface.getPrimaryProfileId();

        // When the download manager is not used, downloads for items with a known download url are
        // prepared directly further down.
        boolean useDm = smIface.useDownloadManager();
        boolean triggeredDownloading = false;
        // One slot per incoming item. Skipped or failed items leave a null slot and are counted in
        // skipped, and the nulls are squeezed out before inserting.
        ContentValues[] valuesArray = new ContentValues[items.size()];

        // The preference is read only while the static flag is still true; once false in this
        // process it is not read again.
        if (m_isInitialSync) {
            m_isInitialSync  = m_prefs.getInitialSync();
            if (D.D) {
                Log.d(TAG, "Initial sync value is = " + m_isInitialSync);
            }
        }

        // A new map for each batch, so entitlements from an earlier batch are not sent again. The
        // issue maps are not reset here.
        m_deliveryIdEntitlementInfoListMap = new HashMap<Long, ArrayList<SyncManagerIface.EntitlementInfo>>();
        m_videoValues = null;

        // Always 0 on this path. It is passed to every EntitlementInfo queued for the batch.
        long lastAccessedSecs = 0;
        if (D.D) {
            Log.d(TAG, "setting lastAccessedSecs = " + lastAccessedSecs);
        }

        int index = 0;
        int skipped = 0;
        for (SyncGPB.SyncItem si : items) {
            String luid = si.getLuid();
            if (D.D) {
                Log.d(TAG, "adding item with luid: " + luid);
            }

            // Returns null on a parse failure or when the Library or state section is missing;
            // that case goes to the else branch and is reported as an ADD error. Entitlements and
            // video rows are queued inside the call.
            ContentValues values = getItemValues(si, true, lastAccessedSecs);
            if (values != null) {
                setCategoryHintValue(values);

                /**
                 * If this is not the initial sync and if autoarchive is turned on and if the item is part of a subscription then remove
                 * the product at position 1 of the subscription's items from the device
                 */

                if (!m_isInitialSync) {
                    // This runs before the batch is inserted, so the query sees only subscription
                    // items already stored. Example: two stored issues with the same
                    // subscription_ean give a count of 2, and the row at position 1 of the
                    // DATE_PUBLISHED ordering is removed from the device before the new issue is
                    // inserted. Skip items carry no subscription_ean and never reach the query.
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // auto_archive counts as on when the preference was never set.
                    boolean archive = pref.getBoolean("auto_archive", true);
                    String subscriptionEan = values.getAsString("subscription_ean");
                    String title = values.getAsString("title");
                    if (D.D) {
                        Log.d(TAG, "auto archive: subscriptionEan is " + subscriptionEan + ", archive is "
                                + archive + ", title is " + title);
                    }
                    if (archive && !TextUtils.isEmpty(subscriptionEan)) {

                        LibraryDao libraryDao = null;
                        LibraryItemCursor cursor = null;
                        try {
                            libraryDao = new LibraryDao(getContext(), false);
                            libraryDao.setCurrentProfile(m_primaryProfileId, 0);
                            cursor = libraryDao.query(LibraryDao.DaoMediaType.ALL,
                                LibraryDao.DaoSortType.DATE_PUBLISHED,
                                LibraryDao.DaoQueryType.WITHOUT_STACKS,
                                LibraryDao.DaoExtraFilter.OUTER_PROFILE,
                                      LibraryDao.buildSelectionExtra(SmartProductCursor.Column.subscription_ean.name(), subscriptionEan));
                            libraryDao.release();
                            if (D.D) {
                                Log.d(TAG, "auto archive: subscriptionEan is " + subscriptionEan + " count is " + cursor.getCount());
                            }
                            // At least two rows are needed. Position 1 is the second row, so the
                            // first row in that ordering stays on the device.
                            if (cursor.getCount() > 1) {
                                Product product = Products.newLockerProductFromCursorAtPosition(cursor, 1);
                                if (D.D) {
                                    Log.d(TAG, "auto archive: product is " + product + ", cursor is " + cursor);
                                }
                                if (product.isValid()) {
                                    Products.removeFromDevice(getContext(), product);
                                }
                            }
                        } catch(Throwable t) {
                            // Any failure in the query or the removal is only logged; the incoming
                            // item is still processed and inserted.
                            Log.d(TAG, "auto archive query threw exception: " + t);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                    }
                }
                // ean is always present. getLibraryItemValues sets it, getItemValues falls back to
                // the state's ean, and skip items carry the literal "skip".
                String ean = values.getAsString("ean");
                if (ean.equals("skip")) {
                    ++skipped;
                    valuesArray[index++] = null;
                    if (D.D) {
                        Log.d(TAG, "processIncomingAdds: skipped item");
                    }
                    continue;
                }

                valuesArray[index++] = values;

                // product_type and format_code are set for every add. Adds without Library data
                // return null from getItemValues, and getLibraryItemValues stores -1 for a missing
                // format code, which getAsString reads back as "-1".
                int productType = values.getAsInteger("product_type");
                String formatCode = values.getAsString("format_code");
                // Feature 45 gates the forced non-compatible marking. Features 46, 47 and 49 each
                // add one product group, and any match sets isDownloadable to 0 and
                // downloadRestrictionCause to 7 before the row is inserted. processUpgradeData
                // applies the same rules to rows already stored.
                if (NookApplication.hasFeature(45) ) {
                    boolean needDownloadRestriction = false;

                    if (NookApplication.hasFeature(46)) {
                        if (productType == 4) {
                            Log.d(TAG, "Force setting APP product's DOWNLOAD_RESTRICTION_CAUSE to 7 (Non-compatiable)");
                            needDownloadRestriction = true;
                        }
                    }

                    if (NookApplication.hasFeature(47)) {
                        if (productType == 7) {
                            Log.d(TAG, "Force setting CATELOG product's DOWNLOAD_RESTRICTION_CAUSE to 7 (Non-compatiable)");
                            needDownloadRestriction = true;
                        }
                    }

                    if (NookApplication.hasFeature(49)) {
                        if (productType == 1 && (formatCode.equals("KA") || formatCode.equals("KB"))) {
                            Log.d(TAG, "Force setting COMIC product's DOWNLOAD_RESTRICTION_CAUSE CODE to 7 (Non-compatiable)");
                            needDownloadRestriction = true;
                        }
                    }

                    if (needDownloadRestriction) {
                        values.put("isDownloadable", 0);
                        values.put("downloadRestrictionCause", 7);
                    }
                }

                // Direct download preparation needs the download manager off and a download url
                // that the sync manager already knows for this ean. The row is already in
                // valuesArray, so the continue below still inserts a non-downloadable item; it
                // only skips the download info update.
                if (!useDm && s_syncManager.knownDownloadUrl(ean)) {
                    if (!values.getAsBoolean("isDownloadable")) {
                        if (D.D) {
                            Log.d(TAG, "item is not downloadable: ean = " + ean);
                        }

                        // The download info is reset with delivery id 0 and product type 0 only if
                        // no direct download was prepared earlier in this batch, and never for
                        // subscription items.
                        if (!triggeredDownloading && !Boolean.TRUE.equals(values.getAsBoolean("isSubscription"))) {
                            if (D.D) {
                                Log.d(TAG, "item is not downloadable: ean = " + ean);
                            }

                            long deliveryId = 0;
                            smIface.updateDownloadInfo(ean, deliveryId, 0);
                        }
                        continue;
                    }

                    // Launcher type and analytics come from the sync manager's download info for
                    // this ean and are stored on the row. The first downloadable item sets
                    // triggeredDownloading, which stops later non-downloadable items from
                    // resetting the download info.
                    values.put("launcher_type", smIface.getDownloadInfoMediaType(ean));
                    values.put("analytics", smIface.getDownloadInfoAnalytics(ean));
                    long deliveryId = values.getAsLong("locker_delivery_id");
                    if (D.D) {
                        Log.d(TAG, "updating download info so download can be done directly for purchased product: ean = " + ean + " deliveryId = " + deliveryId);
                    }
                    smIface.updateDownloadInfo(ean, deliveryId, productType);
                    triggeredDownloading = true;
                }
            } else {
                ++skipped;
                valuesArray[index++] = null;

                Log.d(TAG, "Getting content values from ADDED syncItem failed!");
                reportLuidProcessingError(luid, SyncGPB.SyncAction.ADD);
            }
        }

        int inserted = 0;
        // Each path of the loop fills exactly one slot, so index equals items.size() here and
        // index - skipped is the number of real rows. Example: three items with the middle one
        // skipped give index 3, skipped 1 and a compacted array of two.
        if ((index - skipped) > 0) {
            if (skipped > 0) {
                if (D.D) {
                    Log.d(TAG, "processIncomingAdds: skipped count = " + skipped);
                }
                ContentValues[] realValuesArray = new ContentValues[index - skipped];
                int realIndex = 0;
                for (index = 0; index < valuesArray.length; ++index) {
                    if (valuesArray[index] != null) {
                        realValuesArray[realIndex++] = valuesArray[index];
                    }
                }
                valuesArray = realValuesArray;
            }
            try {
                // bulkInsert returns the number of rows stored. An exception counts as 0, which
                // sends every row through the per-row fallback below.
                inserted = cr.bulkInsert(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN, valuesArray);
            }
            catch (Throwable t) {
                Log.d(TAG, "processIncomingAdds: bulk insert threw !!!!!!!!!!!!!!!", t);
                inserted = 0;
            }

            // On any mismatch, all rows are inserted again one at a time and inserted is counted
            // again. A null uri or an exception reports that row's luid as an ADD error.
            if (valuesArray.length != inserted) {
                Log.d(TAG, "processIncomingAdds:  bulk insert returned value different from count=" +
                       valuesArray.length + " inserted = " + inserted + " !!!!!!!!!!!!!!!");

                if (D.D) {
                    Log.d(TAG, "processIncomingAdds: going to try and add one at a time since bulk insert failed");
                }
                inserted = 0;
                for (int i = 0; i < valuesArray.length; ++i) {
                    Uri insertedUri = null;
                    try {
                        insertedUri = cr.insert(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN, valuesArray[i]);
                    }
                    catch (Throwable t) {
                        Log.d(TAG, "processIncomingAdds: insert threw !!!!!!!!!!!!!!!", t);
                        insertedUri = null;
                    }
                    if (insertedUri == null) {
                        ContentValues cvs = valuesArray[i];
                        String ean  = cvs.getAsString("ean");
                        String luid = cvs.getAsString("luid");
                        Log.d(TAG, "processIncomingAdds:  insert returned null uri for ean=" + ean + " luid = " + luid + " !!!!!!!!!!!!!!!");
                        reportLuidProcessingError(luid, SyncGPB.SyncAction.ADD);
                    }
                    else {
                        ++inserted;
                    }
                }
            }

            // Entitlements, video info and the synced mark are written only when at least one
            // product row was stored.
            if (inserted > 0) {
                // add entitlements for values we successfully inserted
                if (m_issueSubDeliverIdMap != null) {
                    // Runs before the records are created, so the issue entitlements taken from
                    // their parent subscriptions go into the same map and are created in the same
                    // call.
                    transferParentSubEntitlements();
                }
                if (m_deliveryIdEntitlementInfoListMap != null &&  m_deliveryIdEntitlementInfoListMap.size() > 0) {

                    // The first row of the compacted array decides video mode for the whole batch.
                    // Example: product_type 5 or 6 on that row passes true even when later rows
                    // are books.
                    ContentValues cv = valuesArray[0];
                    boolean isVideoSync = false;
                    int prodType = cv.getAsInteger("product_type");
                    if (prodType == 5 || prodType == 6) {
                        isVideoSync = true;
                    }
                    if (D.D) {
                        Log.d(TAG, "processIncomingAdds: videosSynced = " + isVideoSync);
                    }
                    getSyncManager().createEntitlementRelatedSyncRecords(m_deliveryIdEntitlementInfoListMap, isVideoSync);
                    // The maps are cleared only on this path. When the entitlement map is empty,
                    // the issue maps stay set into the next batch.
                    m_deliveryIdEntitlementInfoListMap = null;
                    m_issueSubDeliverIdMap = null;
                    m_issueDeliveryIdEntitlementInfoMap = null;
                }
                insertVideoInfo();
                if (D.D) {
                    Log.d(TAG, "processIncomingAdds: inserted = " + inserted + " so setting category synced");
                }
                getSyncManager().setCategorySynced(SyncGPB.SyncCategoryType.LIBRARYOBJECT.getNumber());
            }
        }

        // Initial-sync state ends with the last batch of a run (no continuation), both in memory
        // and in preferences. From then on, added items count as new and auto-archive applies.
        if (!continuationRequired) {
            if (m_isInitialSync) {
                if (D.D) {
                    Log.d(TAG, "Clearing Initial Sync state.");
                }
                m_isInitialSync = false;
                m_prefs.clearIntialSync();
            }
        }

        return true;
    }

    /**
     * For each queued issue, builds the issue's entitlement list from two sources: profiles the
     * stored entitlements grant to the parent subscription but not to the issue, and entitlements
     * queued for the subscription in this batch. Each copy takes the issue's delivery id, ean,
     * product type and timestamp from the EntitlementInfo recorded in getItemValues, and only the
     * profile id from its source. When neither source gives anything, the recorded EntitlementInfo
     * becomes the issue's only entitlement. The caller checks that m_issueSubDeliverIdMap is not
     * null; getItemValues creates it together with m_issueDeliveryIdEntitlementInfoMap.
     */
    private void transferParentSubEntitlements() {

        if (D.D) {
            Log.d(TAG, "transferParentSubEntitlements called: m_issueSubDeliverIdMap size = " + m_issueSubDeliverIdMap.size());
        }

        Long subDeliveryId;
        Long issueDeliverId;
        ArrayList<SyncManagerIface.EntitlementInfo> issueEntitlements = null;

        for (Iterator<Long> it = m_issueSubDeliverIdMap.keySet().iterator(); it.hasNext();) {
            issueDeliverId = it.next();
            if (D.D) {
                Log.d(TAG, "transferParentSubEntitlements: got issue delivery id = " + issueDeliverId);
            }
            subDeliveryId = m_issueSubDeliverIdMap.get(issueDeliverId);

            // see if there were entitlements already for the sub item that we can transfer
            Map<Long, Boolean> existingSubMap = getSyncManager().getEntitlements(subDeliveryId);
            if (existingSubMap != null) {
                if (D.D) {
                    Log.d(TAG, "transferParentSubEntitlements: got existing sub entitlements = " + existingSubMap.size() + " for sub deliveryId = " + subDeliveryId);
                }
                // see if there is an entitlement for this issue from the parent sub with the same profileId....if not create one
                Map<Long, Boolean> existingIssueMap = getSyncManager().getEntitlements(issueDeliverId);
                Set<Long> profiles = existingSubMap.keySet();
                if (D.D) {
                    Log.d(TAG, "transferParentSubEntitlements: profileId set for subDeliveryId = " + subDeliveryId + " is of size = " + profiles.size());
                }
                for (Long profileId : profiles) {
                    Boolean isEntitled = existingSubMap.get(profileId);
                    // Only profiles mapped to true are copied; a profile stored with false is
                    // passed over.
                    if (isEntitled) {
                        // A profile the issue already has any stored entry for, entitled or not,
                        // is not copied again.
                        if (existingIssueMap == null || !existingIssueMap.containsKey(profileId)) {
                            if (issueEntitlements == null) {
                                issueEntitlements = new ArrayList<SyncManagerIface.EntitlementInfo>();
                            }
                            SyncManagerIface.EntitlementInfo ei = m_issueDeliveryIdEntitlementInfoMap.get(issueDeliverId);
                            if (D.D) {
                                Log.d(TAG, "transferParentSubEntitlements: transferring entitlement for issueDeliveryId = " + issueDeliverId + " from sub for profileId = " + profileId);
                            }
                            SyncManagerIface.EntitlementInfo issueEi = new SyncManagerIface.EntitlementInfo(issueDeliverId.longValue(), ei.m_ean, profileId.longValue(), ei.m_productType, ei.m_lastAccessedSecs);
                            issueEntitlements.add(issueEi);
                        }

                    }

                }
            }
            // Next we need to walk through the m_deliveryIdEntitlementInfoListMap and see if there is an entitlement request
            // for this sub item...if so create an entitlement for the issue
            ArrayList<SyncManagerIface.EntitlementInfo> subItemEntitlements =  m_deliveryIdEntitlementInfoListMap.get(subDeliveryId);

            // Example: subscription 200 is queued for profile 7 in this batch and issue 300 maps
            // to 200, so issue 300 gets an entitlement for profile 7 with its own delivery id and
            // ean.
            if (subItemEntitlements != null) {
                for (SyncManagerIface.EntitlementInfo subEi : subItemEntitlements) {

                    if (issueEntitlements == null) {
                        issueEntitlements = new ArrayList<SyncManagerIface.EntitlementInfo>();
                    }
                    SyncManagerIface.EntitlementInfo ei = m_issueDeliveryIdEntitlementInfoMap.get(issueDeliverId);
                    if (D.D) {
                        Log.d(TAG, "transferParentSubEntitlements: transferring new entitlement for issueDeliveryId = " + issueDeliverId + " from sub for profileId = " + subEi.m_profileId);
                    }
                    SyncManagerIface.EntitlementInfo issueEi = new SyncManagerIface.EntitlementInfo(issueDeliverId.longValue(), ei.m_ean, subEi.m_profileId, ei.m_productType, ei.m_lastAccessedSecs);
                    issueEntitlements.add(issueEi);

                }
            }

            if (issueEntitlements != null) {
                if (D.D) {
                    Log.d(TAG, "transferParentSubEntitlements: transferring entitlements for issueDeliveryId = " + issueDeliverId + " of size = " + issueEntitlements.size());
                }
                // Replaces any list already stored under this issue's delivery id.
                m_deliveryIdEntitlementInfoListMap.put(issueDeliverId, issueEntitlements);
            }
            // If we don't have entitlement for this issue, go ahead and add it now that we have delivery id. This item was created
            // during getItems processing
            if (!m_deliveryIdEntitlementInfoListMap.containsKey(issueDeliverId)) {
                SyncManagerIface.EntitlementInfo ei = m_issueDeliveryIdEntitlementInfoMap.get(issueDeliverId);
                if (ei != null) {
                    if (D.D) {
                        Log.d(TAG, "transferParentSubEntitlements: setting entitlement created during getItems for issueDeliveryId = " + issueDeliverId);
                    }
                    ArrayList<SyncManagerIface.EntitlementInfo> list = new ArrayList<SyncManagerIface.EntitlementInfo>();
                    list.add(ei);
                    m_deliveryIdEntitlementInfoListMap.put(issueDeliverId, list);
                } else {
                    Log.d(TAG, "transferParentSubEntitlements: no entitlement info found for issueDeliveryId = " + issueDeliverId + " !!!!!!!!!!!!!!");
                }
            }
            // Reset so that one issue's list does not carry over into the next issue.
            issueEntitlements = null;
        }

    }

    /**
     * Applies updated items by ean through the SYNC_IN uri and inserts the row instead when no row
     * was updated. For rows that were updated, direct downloads are prepared when allowed.
     * getItemValues runs with isAdd false, so no entitlements are queued and fields missing from
     * the item are left out of the values. It returns false only when no content resolver is
     * available.
     */
    @Override
    protected boolean processIncomingUpdates(java.util.List<SyncGPB.SyncItem> items, boolean continuationRequired) {
        if (D.D) {
            Log.d(TAG, items.size() + " updated items to process");
        }

        ContentResolver cr = getContentResolver();
        if (cr == null) {
            Log.d(TAG, "processIncomingUpdates:  CR is null - ABORTING !!!!!!!!!!!!!!!");
            return false;
        }

        m_videoValues = null;
        // triggerDownloads and useDownloadManager together decide whether the direct download step
        // below runs.
        boolean autoDownload = s_syncManager.triggerDownloads();
        boolean useDm = s_syncManager.useDownloadManager();

        int updated = 0;
        for (SyncGPB.SyncItem si : items) {
            String luid = si.getLuid();
            if (D.D) {
                Log.d(TAG, "processIncomingUpdates: updating item with luid: " + luid);
            }

            ContentValues values = getItemValues(si, false, 0);
            if (values == null) {
                Log.d(TAG, "Getting content values from UPDATED syncItem failed !!!!!!!!!!!");
                reportLuidProcessingError(luid, SyncGPB.SyncAction.UPDATE);
                continue;
            }

            String ean = values.getAsString("ean");

            if (ean.equals("skip")) {
                if (D.D) {
                    Log.d(TAG, "processIncomingUpdates: skipped item");
                }
                continue;
            }

            long updatedCount = 0;

            try {
                // Rows are matched by ean rather than luid. Columns absent from values keep their
                // stored contents.
                updatedCount = cr.update(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN, values, "ean=?", new String[]{ ean });
            }
            catch (Throwable t) {
                Log.d(TAG, "processIncomingUpdates: update of EAN = " + ean + " threw !!!!!!!!!!! ", t);
                updatedCount = 0;
            }

            // Zero rows or an exception falls back to inserting the same partial values. A failed
            // insert reports the luid under ADD, not UPDATE, and the insert path never prepares
            // download info.
            if (updatedCount <= 0) {
                if (D.D) {
                    Log.d(TAG, "Update of product failed !!!!!!!!!!!");
                }

                if (D.D) {
                    Log.d(TAG, "processIncomingUpdates: going to try and add item since update failed");
                }
                Uri insertedUri = null;
                try {
                    insertedUri = cr.insert(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN, values);
                }
                catch (Throwable t) {
                    Log.d(TAG, "processIncomingUpdates: update of EAN = " + ean + " threw !!!!!!!!!!! ", t);
                    insertedUri = null;
                }
                if (insertedUri == null) {
                    reportLuidProcessingError(luid, SyncGPB.SyncAction.ADD);
                }
                else {
                    ++updated;
                    if (D.D) {
                        Log.d(TAG, "processIncomingUpdates: item inserted after update failed: luid = " + luid);
                    }
                }
            }
            else {
                ++updated;
                if (autoDownload && !useDm && s_syncManager.knownDownloadUrl(ean)) {
                    if (D.D) {
                        Log.d(TAG, "processIncomingUpdates: can trigger downloads directly...");
                    }
                    boolean isDownloadable  = values.getAsBoolean("isDownloadable");
                    long deliveryId  = values.getAsLong("locker_delivery_id");
                    // The item must be downloadable and have a positive delivery id.
                    // locker_delivery_id is always set because getLibraryStateValues stores the
                    // state's delivery id.
                    if (isDownloadable && deliveryId > 0) {

                        // product_type is read from the stored row, with 1 used when the query
                        // finds no row.
                        int prodType = 1;
                        Cursor c = null;
                        try {
                            c = cr.query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN, new String[] { "product_type" }, "ean=?", new String[] { ean }, null);
                            if (c != null) {
                                if (c.getCount() > 0 && c.moveToFirst()) {
                                    prodType = c.getInt(c.getColumnIndex("product_type"));
                                    if (D.D) {
                                        Log.d(TAG, "processIncomingUpdates: productType value from cursor = " + prodType);
                                    }
                                }
                                // The cursor is closed and set to null inside the try, so the
                                // finally block, which still covers exceptions, does not close it
                                // a second time.
                                c.close();
                                c = null;
                            }
                        }
                        finally {
                            if (c != null) {
                                c.close();
                            }
                        }

                        if (D.D) {
                            Log.d(TAG, "processIncomingUpdates: updating download info: ean = " + ean + " deliveryId = " + deliveryId + " prod type = " + prodType );
                        }
                        s_syncManager.updateDownloadInfo(ean, deliveryId, prodType);
                    }
                    else {
                        if (D.D) {
                            Log.d(TAG, "processIncomingUpdates: Not updating download info - downloadable " + isDownloadable + " or invalid deliveryId: " + deliveryId);
                        }
                    }
                }
            }

        }
        // updateVideoInfo runs only when at least one row changed, and writes the video rows
        // collected from this batch.
        if (updated > 0) {
            updateVideoInfo();
            if (D.D) {
                Log.d(TAG, "processIncomingUpdates: updated = " + updated + " so setting category synced");
            }
            getSyncManager().setCategorySynced(SyncGPB.SyncCategoryType.LIBRARYOBJECT.getNumber());
        }
        return true;
    }

    /**
     * Looks up each deleted item by luid to get its ean, file path, package name and product type.
     * It then deletes the row, deletes the item's files and removes the item from shelves. Items
     * with no local row are logged and passed over. Returns false only when the resolver, sync
     * manager or context is missing.
     */
    @Override
    protected boolean processIncomingDeletes(java.util.List<SyncGPB.SyncItem> items, boolean continuationRequired) {
        if (D.D) {
            Log.d(TAG, items.size() + " deleted items to process");
        }

        SyncManagerIface syncManager = getSyncManager();
        ContentResolver cr = getContentResolver();
        Context ctx = getContext();
        if (cr == null  || syncManager == null || ctx == null) {
            Log.d(TAG, "processIncomingDeletes:  CR = " + cr + " syncManager = " + syncManager + " context = " + ctx + " - ABORTING !!!!!!!!!!!!!!!");
            return false;
        }

        int deleted = 0;
        for (SyncGPB.SyncItem si : items) {
            if (D.D) {
                Log.d(TAG, "deleting item with luid: " + si.getLuid());
            }

            Cursor cursor = null;

            cursor = cr.query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN,
                               new String[] { "ean", "_data", "cover_image", "thumb_image", "product_type", "packageName" },
                               "luid=?",
                               new String[] { si.getLuid() },
                               null);

            String ean = null;
            String data = null;
            String packageName  = null;
            // -1 remains when no row is found, but deleteItemFiles is then never reached because
            // ean stays null.
            int productType = -1;

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    ean = cursor.getString(cursor.getColumnIndex("ean"));
                    data = cursor.getString(cursor.getColumnIndex("_data"));
                    packageName = cursor.getString(cursor.getColumnIndex("packageName"));
                    productType = cursor.getInt(cursor.getColumnIndex("product_type"));
                }
            }
            else {
                if (D.D) {
                    Log.d(TAG, "Could not find deleted item with luid = " + si.getLuid() + ". Continuing processing of sync items.");
                }
            }

            // Files and shelf entries are removed even when the row delete reports zero rows,
            // because they depend only on the lookup above.
            if (ean != null) {
                long numDeleted = cr.delete(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN, "luid=?", new String[] { si.getLuid() });
                if (numDeleted <= 0) {
                    Log.d(TAG, "CP could not find item to delete !!!!!!!!!!!!!!!!!");
                }
                else {
                    ++deleted;
                }
                if (D.D) {
                    Log.d(TAG, "CP deleted row, now deleting files for this product with ean = " + ean);
                }
                syncManager.getCloudServiceHandler().deleteItemFiles(ctx, productType, ean, data, packageName);

                LibraryDao ldao = new LibraryDao(ctx, false);
                ldao.deleteProductFromShelves(ean);
                ldao.release();
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        if (deleted > 0) {
            if (D.D) {
                Log.d(TAG, "processIncomingDeletes: deleted = " + deleted + " so setting category synced");
            }
            getSyncManager().setCategorySynced(SyncGPB.SyncCategoryType.LIBRARYOBJECT.getNumber());
        }
        return true;
    }

    /**
     * Conflicting items go through the same path as incoming updates, so the server's values
     * overwrite the local row.
     */
    @Override
    protected boolean processIncomingConflicts(java.util.List<SyncGPB.SyncItem> items, boolean continuationRequired) {
        return processIncomingUpdates(items, continuationRequired);
    }

    /**
     * For each acknowledged luid, writes the luid through the SYNC_ACK uri, then reads the row
     * back and deletes its files when locker_status is no longer ACTIVE. Returns how many luids
     * the ack update matched at least one row for; failures are logged and not counted.
     */
    @Override
    protected int processSuccessAcks(java.util.List<String> luids) {
        if (D.D) {
            Log.d(TAG, luids.size() + " processSuccessAcks() #####");
        }

        ContentResolver cr = getContentResolver();
        Context ctx = getContext();

        int processed = 0;
        for (String luid : luids) {

            ContentValues values = new ContentValues();
            values.put("luid", luid);
            int updated = 0;
            try {
                updated = cr.update(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_ACK, values, "luid=?", new String[]{ luid });
            }
            catch (Throwable t) {
                Log.d(TAG, "processSuccessAcks: throwable thrown !!!!!!!!!!!!!!! ", t);
                updated = 0;
            }
            if (updated <= 0) {
                Log.d(TAG, "processSuccessAcks:  update failed for luid = " + luid + " !!!!!!!!!!!!!!!");
            }
            else {
                Cursor cursor = cr.query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN,
                                         new String[] { "ean", "_data", "cover_image", "product_type", "packageName", "locker_status" },
                                         "luid=?",
                                         new String[] { luid },
                                         null);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        String ean = cursor.getString(cursor.getColumnIndex("ean"));
                        String data = cursor.getString(cursor.getColumnIndex("_data"));
                        String packageName = cursor.getString(cursor.getColumnIndex("packageName"));
                        int productType = cursor.getInt(cursor.getColumnIndex("product_type"));
                        int status = cursor.getInt(cursor.getColumnIndex("locker_status"));
                        // DisplaytStatus.valueOf maps the stored number back to the enum. Any
                        // status other than ACTIVE deletes the item's files, while the row itself
                        // stays.
                        if (! SyncGPB.DisplaytStatus.valueOf(status).equals(SyncGPB.DisplaytStatus.ACTIVE)) {
                            // Delete the files of items that are no longer active
                            s_cloudServiceandler.deleteItemFiles(ctx, productType, ean, data, packageName);
                        }
                    }
                }
                else {
                    if (D.D) {
                        Log.d(TAG, "Could not find updated item with luid = " + luid + ". Continuing processing of acks.");
                    }
                }
                ++processed;
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return processed;
    }

    /**
     * Deletes through the SYNC_ACK uri by luid for each acknowledged outgoing delete. A count of
     * zero is only logged.
     */
    @Override
    public void processDeleteAcks(java.util.List<String> luids) {
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            Log.d(TAG, "processDeleteAcks:  CR is null - ABORTING !!!!!!!!!!!!!!!");
            return;
        }

        if (D.D) {
            Log.d(TAG, "processDeleteAcks: acks size = " + luids.size());
        }

        for (String luid : luids) {
            long updated = cr.delete(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_ACK, "luid=?", new String[]{ luid });
            if (updated <= 0) {
                Log.d(TAG, "processDeleteAcks:  delete failed for luid = " + luid + " !!!!!!!!!!!!!!!");
            }
        }
    }

    /**
     * Conflict acks are handled exactly like success acks, including the file cleanup for inactive
     * items.
     */
    @Override
    public void processConflictAcks(java.util.List<String> luids) {
        processSuccessAcks(luids);
    }

    /**
     * The null return is what the sync framework receives for this category's outgoing adds.
     */
    @Override
    public java.util.List<SyncGPB.SyncItem.Builder> gatherOutgoingAdds() {
        return null; // will never need to send

    }

    /**
     * Reads locally changed rows from the SYNC_OUT_UPDATES uri, leaving out productSubTypeCode B0.
     * Each row is sent as a LibraryV2 that holds only the item state: ean, status and delivery id,
     * plus the installed version code for product_type 4 when it is nonzero. Returns null rather
     * than an empty list when the query fails or finds nothing.
     */
    @Override
    public java.util.List<SyncGPB.SyncItem.Builder> gatherOutgoingUpdates() {

        ContentResolver cr = getContentResolver();
        if (cr == null) {
            Log.d(TAG, "gatherOutgoingUpdates:  CR is null - ABORTING !!!!!!!!!!!!!!!");
            return null;
        }

        if (D.D) {
            Log.d(TAG, "gatherOutgoingUpdates called");
        }

        String[] PROJECTION = new String[] {
                "ean",
                "locker_delivery_id",
                "locker_status",
                "luid",
                "installedVersionCode",
                "product_type"
        };

        // A query exception is logged and treated the same as an empty result.
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_OUT_UPDATES,
                                                PROJECTION,
                                                "productSubTypeCode NOT IN ('B0')",
                                                null,
                                                null);
        }
        catch (Exception e) {
            Log.d(TAG, "## gatherOutgoingUpdates() failed", e);
            cursor = null;
        }

        if (cursor == null || cursor.getCount() == 0) {
            if (D.D) {
                Log.d(TAG, "gatherOutgoingUpdates: no items.");
            }
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        // Tracking
        LocalyticsUtils.getInstance().syncData.libraryCount += cursor.getCount();

        // The row count has already been added to the library count in LocalyticsUtils' sync data
        // before the list is built.
        java.util.List<SyncGPB.SyncItem.Builder> list = new ArrayList<SyncGPB.SyncItem.Builder>(cursor.getCount());

        int eanIndex = cursor.getColumnIndex("ean");
        int ldiIndex = cursor.getColumnIndex("locker_delivery_id");
        int lsIndex = cursor.getColumnIndex("locker_status");
        int luidIndex = cursor.getColumnIndex("luid");
        int vCodeIndex = cursor.getColumnIndex("installedVersionCode");
        int ptypeIndex = cursor.getColumnIndex("product_type");

        if (cursor.moveToFirst()) {
            do {
                if (D.D) {
                    Log.d(TAG, "gatherOutgoingUpdates: adding item for ean = " + cursor.getString(eanIndex));
                }
                com.bn.gpb.sync.v2.SyncGPB.LibraryV2.Builder LibraryV2Builder = com.bn.gpb.sync.v2.SyncGPB.LibraryV2.newBuilder();
                com.bn.gpb.sync.v2.SyncGPB.LibraryItemStateV2.Builder stateBuilder = com.bn.gpb.sync.v2.SyncGPB.LibraryItemStateV2.newBuilder();
                stateBuilder.setEan(cursor.getString(eanIndex));
                stateBuilder.setStatus(SyncGPB.DisplaytStatus.valueOf(cursor.getInt(lsIndex)));
                stateBuilder.setDeliveryId(cursor.getLong(ldiIndex));
                int ptype = cursor.getInt(ptypeIndex);
                // Example: a product_type 4 row with installedVersionCode 12 sends version code
                // 12; a value of 0 or any other product type sends none.
                if (ptype == 4) {
                    int vCode = cursor.getInt(vCodeIndex);
                    if (vCode != 0) {
                        if (D.D) {
                            Log.d(TAG, "gatherOutgoingUpdates: sending app column value for version code = " + vCode);
                        }
                        stateBuilder.setVersionCode(vCode);
                    }
                }
                LibraryV2Builder.setState(stateBuilder);
                String luid = cursor.getString(luidIndex);
                SyncGPB.SyncItem.Builder syncItemBuilder = SyncGPB.SyncItem.newBuilder();
                syncItemBuilder.setLuid(luid);
                syncItemBuilder.setData(LibraryV2Builder.build().toByteString());
                list.add(syncItemBuilder);
            }
            while (cursor.moveToNext());
        }

        cursor.close();

        if (D.D) {
            Log.d(TAG, "gatherOutgoingUpdates: items size = " + list.size());
        }
        return list;
    }

    /**
     * Non-video deletes only. Rows with product_type 5 or 6 are gathered by
     * gatherOutgoingVideoDeletes instead.
     */
    @Override
    public java.util.List<SyncGPB.SyncItem.Builder> gatherOutgoingDeletes() {
        return gatherOutgoingDeletes("product_type NOT IN (5, 6)");
    }

    public java.util.List<SyncGPB.SyncItem.Builder> gatherOutgoingVideoDeletes() {
        return gatherOutgoingDeletes("product_type=5 OR product_type=6");
    }

    /**
     * Returns one SyncItem builder per row of the SYNC_OUT_DELETES uri that matches the selection,
     * carrying only the luid, which is column 0 and the only column projected. Returns null for a
     * missing resolver, a failed query or no rows.
     */
    private java.util.List<SyncGPB.SyncItem.Builder> gatherOutgoingDeletes(String selection) {

        ContentResolver cr = getContentResolver();
        if (cr == null) {
            Log.d(TAG, "gatherOutgoingDeletes:  CR is null - ABORTING !!!!!!!!!!!!!!!");
            return null;
        }

        if (D.D) {
            Log.d(TAG, "gatherOutgoingDeletes called: selection = " + selection);
        }

        Cursor cursor = null;
        try {
            cursor = cr.query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_OUT_DELETES,
                               new String[] { "luid" },
                               selection,
                               null,
                               null);
        }
        catch (Throwable t) {
            Log.d(TAG, "gatherOutgoingDeletes: query Exception!!!!!!!!!!!!!!!!", t);
            cursor = null;
        }

        // A null cursor returns null without touching the usage count.
        if (cursor == null) {
            return null;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            if (D.D) {
                Log.d(TAG, "gatherOutgoingDeletes - no items to be deleted");
            }
            return null;
        }

        // Tracking
        LocalyticsUtils.getInstance().syncData.libraryCount += cursor.getCount();

        java.util.List<SyncGPB.SyncItem.Builder> list = new ArrayList<SyncGPB.SyncItem.Builder>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                SyncGPB.SyncItem.Builder builder = SyncGPB.SyncItem.newBuilder();
                builder.setLuid(cursor.getString(0));
                list.add(builder);
            }
            while (cursor.moveToNext());
        }

        cursor.close();

        if (D.D) {
            Log.d(TAG, "gatherOutgoingDeletes: items size = " + list.size());
        }
        return list;
    }

    /**
     * Calls saveNonSyncedColumns before deleting, then deletes every product row except those with
     * productSubTypeCode B0, the same rows gatherOutgoingUpdates leaves out.
     */
    @Override
    public void removeAllLocalData() {
        ContentResolver cr = getContentResolver();
        if (cr == null) {
            Log.d(TAG, "removeAllLocalData:  CR is null - ABORTING !!!!!!!!!!!!!!!");
            return;
        }

        saveNonSyncedColumns();

        long numDeleted = cr.delete(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN, "productSubTypeCode NOT IN ('B0')", null);

        if (D.D) {
            Log.d(TAG, "deleted total records: " + numDeleted);
        }
    }

    /**
     * Starts automatic downloads in two passes: first recent periodical issues chosen by the
     * magazine and newspaper preferences, then at most five books. Each candidate must be active
     * and downloadable, have _data NULL, isSample 0 and, for periodicals, lending_state 0. A
     * download starts only when isEntitledAutoDownloadBlocking allows it for the current profile.
     * Afterwards the initial-sync state is cleared. Uses the static s_syncManager and m_prefs that
     * the constructor sets.
     */
    public static void triggerSyncedDownloads(Context context, boolean isInitialSync) {

        Profile.ProfileInfo info = Profile.getCurrentProfileInfo(context.getContentResolver());
        // now is in seconds (milliseconds divided by 1000), the same scale as date_published,
        // which getLibraryItemValues stores divided by 1000.
        long now = (System.currentTimeMillis() / 1000);
        Log.d(TAG, "triggerSyncedDownloads called, isChild: " + info.isChild() + ", timestamp: " + now);

        ContentResolver cr = context.getContentResolver();

        String[] projection = new String[] { "ean", "locker_delivery_id", "product_type", "_size" };
        // 86400 * 2 = 172800 seconds, so lastYear is two days before now, and the periodical query
        // takes issues published in that window up to now.
        long lastYear = now - 86400 * 2;

        // Auto download periodicals (newspapers and magazines), according to the settings.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both preferences count as on when never set. With both off the list is empty and the
        // clause reads product_type IN ().
        List<Integer> productTypes = new LinkedList<Integer>();
        if (prefs.getBoolean("auto_download_magazines", true)) {
            productTypes.add(2);
        }
        if (prefs.getBoolean("auto_download_newspapers", true)) {
            productTypes.add(3);
        }
        String where = "_data is NULL AND product_type IN (" +
                TextUtils.join(",", productTypes) + ") AND locker_status=" +
                SyncGPB.DisplaytStatus.ACTIVE.getNumber() + " AND isDownloadable" +
                "=1 AND date_published>=" + String.valueOf(lastYear) + " AND " +
                "date_published<=" + String.valueOf(now) + " AND lending_state" +
                "=0 AND isSample=0";
        String sortOrder = null;
        // In appliance mode " GROUP BY subscription_ean" is appended to the selection, so the
        // provider groups issues by subscription, ordered by date_published DESC.
        if (EpdUtils.isApplianceMode()) {
            where += " GROUP BY subscription_ean";
            sortOrder = "date_published DESC";
        }
        Cursor c1 = null;
        try {
            c1 = cr.query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN, projection, where, null, sortOrder);
            if (c1 != null) {
                Log.d(TAG, "query auto download issues count: " + c1.getCount());
                if (c1.moveToFirst()) {
                    // quota starts as the available space at the main file path and goes down by
                    // each download started in this pass.
                    long quota = DeviceUtils.getAvailableSpace(NookApplication.getMainFilePath());
                    boolean isLast;
                    do {
                        String ean = c1.getString(c1.getColumnIndex("ean"));
                        long deliveryId = c1.getLong(c1.getColumnIndex("locker_delivery_id"));
                        int productType = c1.getInt(c1.getColumnIndex("product_type"));
                        int sizeInK = c1.getInt(c1.getColumnIndex("_size"));
                        // On the initial sync, or when quota is 0, every candidate qualifies
                        // whatever its size. Otherwise the size must be strictly below what
                        // remains. Example: quota 900 with sizes 400 then 500; the first starts
                        // and leaves 500, and the second is passed over because 500 is not below
                        // 500.
                        if (isInitialSync || quota == 0 || sizeInK < quota) {
                            // For children without entitlement, leave the autodownload field empty
                            if (Entitlements.isEntitledAutoDownloadBlocking(cr, info.getId(), ean)) {
                                // quota goes down only when the download actually starts, so
                                // entries refused by the entitlement check do not use it up.
                                s_syncManager.doDownload(ean, deliveryId, productType, false, false);
                                quota -= sizeInK;
                                if (D.D) {
                                    Log.d(TAG, "triggering auto download of ean = " + ean);
                                }
                            }
                        }
                        isLast = c1.moveToNext();
                    }
                    while (isLast);
                }
            }
            else {
                if (D.D) {
                    Log.d(TAG, "query for items to download returned null cursor");
                }
            }
        }
        catch (Throwable t) {
            Log.d(TAG, "triggerSyncedDownloads: query for figuring out downloads failed !!!!!!!!!" + t);
        }
        finally {
            if (c1 != null) {
                c1.close();
                c1 = null;
            }
        }


        where = "_data is NULL AND product_type=1 AND isDownloadable=1 AND format_code !='RU' AND "
                + "locker_status=" + SyncGPB.DisplaytStatus.ACTIVE.getNumber() + " AND isSample=0";

        // Books are product_type 1 without format_code RU. After the first sync, only rows with
        // isNew set are taken; getLibraryItemValues sets isNew for adds after the initial sync.
        if (!isInitialSync) {
            if (D.D) {
                Log.d(TAG, "not initial sync - so going to look for new items only");
            }
            where += " AND isNew=1";
        }
        // " LIMIT 5" is appended to the sort order, so at most the five most recently added books
        // are considered per call.
        sortOrder = "date_added DESC LIMIT " + String.valueOf(5);

        Cursor c = null;
        try {
            c = cr.query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN, projection, where, null, sortOrder);
            if (c != null) {
                Log.d(TAG, "query auto download books count: " + c.getCount());
                if (c.moveToFirst()) {
                    boolean isLast;
                    do {
                        String ean = c.getString(c.getColumnIndex("ean"));
                        long deliveryId = c.getLong(c.getColumnIndex("locker_delivery_id"));
                        int productType = c.getInt(c.getColumnIndex("product_type"));
                        // For children without entitlement, leave the autodownload field empty
                        if (Entitlements.isEntitledAutoDownloadBlocking(cr, info.getId(), ean)) {
                            s_syncManager.doDownload(ean, deliveryId, productType, false, false);
                            if (D.D) {
                                Log.d(TAG, "triggering auto download of book ean = " + ean);
                            }
                        }
                        isLast = c.moveToNext();
                    }
                    while (isLast);
                }
            }
            else {
                if (D.D) {
                    Log.d(TAG, "query for books to download returned null cursor");
                }
            }
        }
        catch (Throwable t) {
            Log.d(TAG, "triggerSyncedDownloads: query for figuring out downloads of books failed !!!!!!!!!" + t);
        }
        finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }

        // Clears the same static flag and preference as the end of processIncomingAdds, so an
        // initial sync also ends here when the adds path has not yet cleared it.
        if (m_isInitialSync) {
            if (D.D) {
                Log.d(TAG, "Clearing Initial Sync state after triggering downloads");
            }
            m_isInitialSync = false;
            m_prefs.clearIntialSync();
        }
    }

    /**
     * see if there are any non-apps in the DB that carry the purchased app product code 'NE'
     */
    public static boolean checkAppsMisrepresentedInDB(Context context) {
        // Returns true as soon as the query finds at least one matching row; callers can use that
        // to request a new sync.
        if (D.D) {
            Log.d(TAG, "checkAppsMisrepresentedInDB called");
        }

        ContentResolver cr = context.getContentResolver();

        // Stays false when the query throws or finds nothing, so a failure never asks for a new
        // sync.
        boolean needToReSync = false;

        String[] projection = new String[] { "ean" };

        Cursor c = null;
        try {
            String where =  "product_type IN (1, 2, 3) AND "
                            + "product_code= 'NE'";
            c = cr.query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN, projection, where, null, null);
            if (c != null && c.getCount() > 0) {
                if (D.D) {
                    Log.d(TAG, "found " + c.getCount() + " non-apps in DB with purchase code = NE" );
                }
                needToReSync = true;
            }
            else {
                if (D.D) {
                    Log.d(TAG, "query for non apps with purchased app product code returned null cursor or 0 items");
                }
            }
        }
        catch (Throwable t) {
            Log.d(TAG, "checkAppsMisrepresentedInDB: query for figuring out misrepresented apps failed !!!!!!!!!" + t);
        }
        finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        return needToReSync;

    }

    /**
     * For each upgrade detail, maps its key/value pairs onto product columns and updates the row
     * with that luid, reporting an UPDATE error when no row changed. After all details, the
     * feature-gated non-compatible marking used for adds is applied in bulk to every stored row of
     * the matching product groups.
     */
    public void processUpgradeData(java.util.List<SyncUpgradeGPB.UpgradeDetail> items) {
        if (D.D) {
            Log.d(TAG, "processUpgradeData called: items size = " + items.size());
        }
        ContentResolver cr = getContentResolver();
        for (SyncUpgradeGPB.UpgradeDetail ud : items) {
            String luid = ud.getLuid();
            java.util.List<SyncUpgradeGPB.Pair> dataPairs = ud.getDataList();
            ContentValues cv = new ContentValues();
            if (D.D) {
                Log.d(TAG, "processUpgradeData: got data with size = " + dataPairs.size() + " luid = " + luid);
            }

            for (SyncUpgradeGPB.Pair p : dataPairs) {
                // Pairs without a value are skipped, so a missing value never clears a stored
                // column.
                if (!p.hasValue()) {
                    continue;
                }
                switch (p.getKey()) {
                    case SMALLIMAGEURL:
                        cv.put("thumb_image", p.getValue());
                        break;
                    case LARGEIMAGEURL:
                        cv.put("cover_image", p.getValue());
                        break;
                    case CATEGORY:
                        cv.put("category", p.getValue());
                        break;
                    case PRIMARYCONTRIBUTORFIRSTNAME:
                        cv.put("mainAuthorFirstName", p.getValue());
                        break;
                    case PRIMARYCONTRIBUTORLASTNAME:
                        cv.put("mainAuthorLastName", p.getValue());
                        break;
                    case ISDOWNLOADABLE:
                        // Boolean.parseBoolean gives true only for "true" in any letter case; any
                        // other text stores false.
                        cv.put("isDownloadable", Boolean.parseBoolean(p.getValue()));
                        break;
                    case DOWNLOADRESTRICTIONCAUSE:
                        // Integer.parseInt runs outside the try block below, so a non-numeric
                        // value throws NumberFormatException out of processUpgradeData and the
                        // remaining details are not applied.
                        cv.put("downloadRestrictionCause", Integer.parseInt(p.getValue()));
                        break;
                    case SUBSCRIPTIONTITLE:
                        cv.put("subscriptionTitle", p.getValue());
                        break;
                    case SERIESTITLE:
                        cv.put("seriesTitle", p.getValue());
                        break;
                    case SERIESID:
                        cv.put("seriesId", p.getValue());
                        break;
                    case SERIESNUMBER:
                        cv.put("seriesNumber", p.getValue());
                        break;
                    case LENDPARTYTYPE:
                        cv.put("lenderPartyType", Integer.parseInt(p.getValue()));
                        break;
                    case PAGECOUNT:
                        // A page count of "0" is not written, so it cannot replace a stored count.
                        if (!p.getValue().equals("0")) {
                            cv.put("page_count", p.getValue());
                        }
                        break;
                }

           }
            // Example: pairs giving first name "Acme," and last name "LLC" become first "" and
            // last "Acme LLC". When only a last name was sent, nothing changes.
            fixNameForPublisher(cv);
            long updatedCount  = 0;
            try {
                // Rows are matched by luid here, unlike processIncomingUpdates, which matches by
                // ean.
                updatedCount = cr.update(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN, cv, "luid=?", new String[] { luid });
            }
            catch (Throwable t) {
                Log.d(TAG, "processUpgradeData: update failed for LUID = " + luid + " !!!!!!!!! ", t);
            }
            // updatedCount stays 0 when the update throws, so an exception is also reported as an
            // UPDATE error.
            if (updatedCount <= 0) {
                Log.d(TAG, "processUpgradeData: unable to update item with luid = " + luid + " !!!!!!!!!!!!!!!");
                reportLuidProcessingError(luid, SyncGPB.SyncAction.UPDATE);
            }
        }

        // Force downloadRestrictionCause 7 (non-compatible) on APP, CATELOG and COMIC products when the matching features are set
        try {
            // These updates match every stored row of the type, not only the rows in this upgrade.
            // Any failure in them is only logged.
            if (NookApplication.hasFeature(45)) {
                ContentValues values = new ContentValues();
                values.put("downloadRestrictionCause", 7);
                values.put("isDownloadable", 0);

                if (NookApplication.hasFeature(46)) {
                	int update = cr.update(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN, values, "product_type=?",
                			new String[] {Integer.toString(4)});

                    Log.d(TAG, "Workaround to overwrite APP downloadRestriction value, updated count:" + update);
                }

                if (NookApplication.hasFeature(47)) {
                	int update = cr.update(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN, values, "product_type=?",
                			new String[] {Integer.toString(7)});

                    Log.d(TAG, "Workaround to overwrite CATELOG downloadRestriction value, updated count:" + update);
                }

                if (NookApplication.hasFeature(49)) {
                    int update = cr.update(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN, values, "product_type=? AND format_code"
                            + " IN ('KB','KA')", new String[] { Integer.toString(1) });
                    Log.d(TAG, "Workaround to overwrite COMIC downloadRestriction value, updated count:" + update);
                }

            }
        }catch (Throwable t) {
            Log.d(TAG, "Workaround to update APP downloadRestriction failed");
        }

    }

    /**
     * Only the profile's video playback rows are removed; product rows are not touched here.
     */
    @Override
    public void deleteProfileData(long profileId) {
        ContentResolver cr = getContentResolver();
        int deleted = cr.delete(PeldaVexStore.Docs.VideoPlayback.EXTERNAL_CONTENT_URI, "profileId=?", new String[] { String.valueOf(profileId) });
        if (D.D) {
            Log.d(TAG, "deleteProfileData: deleted = " + deleted);
        }
    }

    /**
     * Writes the collected video rows after the product rows: a bulk insert first, then one insert
     * per row when the count differs. Failures are reported by ean under the VIDEOLIBRARY
     * category. When anything was inserted, playback rows with the same ean get fullfillment_ean
     * set to the video's fulfillmentEAN; videos without one are skipped.
     */
    private void insertVideoInfo() {
        ContentResolver cr = getContentResolver();
        // Video info is reached through this literal content uri instead of a PeldaVexStore
        // constant; updateVideoInfo, fixVideoRentalFirstPlayTime and removeExpiredVideos repeat
        // the same uri.
        Uri videoInfoUri = Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/nookvideos");
        if (m_videoValues != null && m_videoValues.size() > 0) {
            if (D.D) {
                Log.d(TAG, "insertVideoInfo: videoValues size = " + m_videoValues.size());
            }
            ContentValues[] videoValuesArray = new ContentValues[m_videoValues.size()];
            int index = 0;
            for (ContentValues cv : m_videoValues) {
                videoValuesArray[index] = m_videoValues.get(index);
                ++index;
            }

            Log.d(TAG, "insertVideoInfo: trying bulkinsert into videoinfo table using uri = " + videoInfoUri);
            int inserted;
            try {
                inserted = cr.bulkInsert(videoInfoUri, videoValuesArray);
            }
            catch (Throwable t) {
                Log.d(TAG, "insertVideoInfo:  bulk insert threw !!!!!!!!!!!!!!!!! t = ", t);
                inserted = 0;
            }

            Log.d(TAG, "insertVideoInfo:  bulk insert into videoinfo table returned = " + inserted );

            // index equals m_videoValues.size() after the copy loop, so any difference from
            // inserted means at least one row was not stored.
            if (index != inserted) {
                Log.d(TAG, "insertVideoInfo:  bulk insert returned value different from video values count=" +
                        index + " inserted = " + inserted + " !!!!!!!!!!!!!!!");

                if (D.D) {
                    Log.d(TAG, "insertVideoInfo: going to try and add one at a time since bulk insert failed");
                }
                inserted = 0;
                for (int i=0; i < index; ++i) {
                    Uri insertedUri;
                    try {
                        insertedUri = cr.insert(videoInfoUri, videoValuesArray[i]);
                    }
                    catch (Throwable t) {
                        Log.d(TAG, "insertVideoInfo:  insert threw !!!!!!!!!!!!!!!! ", t);
                        insertedUri = null;
                    }
                    if (insertedUri == null) {
                        ContentValues cvs = videoValuesArray[i];
                        String ean  = cvs.getAsString("ean");
                        Log.d(TAG, "insertVideoInfo:  insert returned null uri for ean=" + ean + " !!!!!!!!!!!!!!!");
                        getSyncManager().reportLuidProcessingError(ean, SyncGPB.SyncCategoryType.VIDEOLIBRARY, SyncGPB.SyncAction.ADD);
                    }
                    else {
                        ++inserted;
                    }
                }
            }
            // The playback update loop covers all rows of videoValuesArray, including rows whose
            // insert failed.
            if (inserted > 0) {
                // update the fulfillment ean stored in existing video position rows of the inserted videos
                if (D.D) {
                    Log.d(TAG, "insertVideoInfo: going to update fulfillment ean columns in video position table");
                }
                String[] projection = new String[] { "_id" };
                for (ContentValues cv: videoValuesArray) {
                    String ean = cv.getAsString("ean");
                    String fulfillmentEan = cv.getAsString("fulfillmentEAN");
                    if (fulfillmentEan != null) {
                        // Only the _id column is read; the query just tests whether playback rows
                        // for this ean exist before they are updated.
                        Cursor c = cr.query(PeldaVexStore.Docs.VideoPlayback.EXTERNAL_CONTENT_URI, projection, "ean=?", new String[]{ ean }, null);
                        if (c != null) {
                            if (c.moveToFirst()) {
                                ContentValues vpValues = new ContentValues(1);
                                vpValues.put("fullfillment_ean", fulfillmentEan);
                                do {
                                    if (D.D) {
                                        Log.d(TAG, "insertVideoInfo: trying to update rows with ean = " + ean + " with fulfillmentEAN = " + fulfillmentEan);
                                    }
                                    int updated = cr.update(PeldaVexStore.Docs.VideoPlayback.EXTERNAL_CONTENT_URI, vpValues, "ean=?", new String[]{ ean });
                                    if (D.D) {
                                        Log.d(TAG, "insertVideoInfo: updated rows = " + updated + " with fulfillmentEAN = " + fulfillmentEan);
                                    }
                                }
                                while (c.moveToNext());
                            } else {
                                if (D.D) {
                                    Log.d(TAG, "insertVideoInfo: no rows found in video position table for ean = " + ean + " !!!!!!!!!!!!!!");
                                }
                            }
                            c.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * For each collected video row, updates by ean and, when nothing was updated, inserts the row.
     * A failed insert is reported by ean under VIDEOLIBRARY with the UPDATE action.
     */
    private void updateVideoInfo() {
        ContentResolver cr = getContentResolver();
        Uri videoInfoUri = Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/nookvideos");
        if (m_videoValues != null && m_videoValues.size() > 0) {
            int numVideos = m_videoValues.size();
            if (D.D) {
                Log.d(TAG, "updateVideoInfo: videoValues numVideos = " + numVideos);
            }

            for (ContentValues cv : m_videoValues) {
                // Null entries are passed over.
                if (cv != null) {
                    String ean = cv.getAsString("ean");
                    long updated = 0;
                    try {
                        updated = cr.update(videoInfoUri, cv, "ean=?", new String[]{ ean });
                    }
                    catch (Throwable t) {
                        Log.d(TAG, "updateVideoInfo:  updated of video failed for ean=" + ean + " !!!!!!!!!!!!!!!");
                        updated = 0;
                    }

                    if (updated <= 0) {
                        if (D.D) {
                            Log.d(TAG, "updateVideoInfo: going to try and add insert since update failed");
                        }
                        Uri insertedUri;
                        try {
                            insertedUri = cr.insert(videoInfoUri, cv);
                        }
                        catch (Throwable t) {
                            Log.d(TAG, "updateVideoInfo: insert failed for ean=" + ean + " !!!!!!!!!!!!!!! ", t);
                            insertedUri = null;
                        }
                        if (insertedUri == null) {
                            Log.d(TAG, "processIncomingAdds:  insert of video returned null uri for ean=" + ean + " !!!!!!!!!!!!!!!");
                            getSyncManager().reportLuidProcessingError(ean, SyncGPB.SyncCategoryType.VIDEOLIBRARY, SyncGPB.SyncAction.UPDATE);
                        }
                    }
                    else {
                        if (D.D) {
                            Log.d(TAG, "updateVideoInfo:updated video values for ean = " + ean);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when an add lacks Library data or any item lacks a state. For excluded items it
     * returns the values with ean "skip" and no state values. A parse failure returns null. For
     * adds it also queues entitlements as a side effect.
     */
    private ContentValues getItemValues(SyncGPB.SyncItem item, boolean isAdd, long lastAccessedSecs)
    {
        // The same ContentValues is passed to getLibraryItemValues and then to
        // getLibraryStateValues, so state values written second replace library values with the
        // same key.
        ContentValues ret = new ContentValues();

        if (D.D) {
            Log.d(TAG, "getItemValues called: adding = " + isAdd);
        }
        try {
            com.bn.gpb.sync.v2.SyncGPB.LibraryV2 libItemV2 = com.bn.gpb.sync.v2.SyncGPB.LibraryV2.parseFrom(item.getData());
            String libItemEan = null;
            if (libItemV2.hasLibrary()) {
                if (D.D) {
                    Log.d(TAG, "getItemValues: syncItem has Library...extracting it's properties");
                }
                libItemEan = getLibraryItemValues(item, libItemV2.getLibrary(), ret, isAdd);
            } else {
                if (D.D) {
                    Log.d(TAG, "getItemValues: syncItem does not have Library");
                }
                // Updates may arrive with state only; in that case the ean comes from the state
                // below.
                if (isAdd) {
                    if (D.D) {
                        Log.d(TAG, "getItemValues: Cannot add without library data. Aborting !!!!!!!!!!!!!!!");
                    }
                    return null;
                }
            }

            if (libItemEan != null && libItemEan.equals("skip")) {
                if (D.D) {
                    Log.d(TAG, "getItemValues: aborting processing because it's a skip item");
                }
                return ret;
            }

            // The state section is required for every item, add or update, except for skip items,
            // which return before this point.
            if (libItemV2.hasState()) {
                if (D.D) {
                    Log.d(TAG, "getItemValues: syncItem has Library State...extracting it's properties");
                }
                String libStateEan = getLibraryStateValues(libItemV2.getState(), ret, isAdd);
                // The library ean, which may be a sample ean, wins; the state's ean is used only
                // when there was no library data.
                if (libItemEan == null) {
                    if (D.D) {
                        Log.d(TAG, "getItemValues: ean is null, so getting libStateEan = " + libStateEan);
                    }
                    ret.put("ean", libStateEan);
                }

                if (isAdd) {

                    // Always present here, because getLibraryStateValues stores the state's
                    // delivery id and replaces the library value or the -1 set for a missing one.
                    long deliveryId = ret.getAsLong("locker_delivery_id");

                    // see if we already have an entitlement for this item for ADDS only
                    Map<Long, Boolean> profileEntitlementMap = getSyncManager().getEntitlements(deliveryId);
                    if (profileEntitlementMap == null) {
                        if (D.D) {
                            Log.d(TAG, "getItemValues: profileIdEntitlementMap is null for deliveryId = " + deliveryId);
                        }
                    }

                    long entitlementProfileId = 0;

                    // The item's default profile id is used when present; otherwise the primary
                    // profile id fetched at the start of processIncomingAdds.
                    if (libItemV2.hasDefaultProfileId()) {
                        entitlementProfileId = libItemV2.getDefaultProfileId();
                        if (D.D) {
                            Log.d(TAG, "getItemValues: lib item has default profileId = " + entitlementProfileId);
                        }
                    } else {
                        entitlementProfileId = m_primaryProfileId;
                        if (D.D) {
                            Log.d(TAG, "getItemValues: lib item has no default profileId so entitlement for primary will have to be created");
                        }
                    }

                    // containsKey is used, so a profile stored with false also counts as an
                    // existing entitlement and nothing is queued for it.
                    boolean entitlementExists = false;
                    if (profileEntitlementMap != null) {
                        if (profileEntitlementMap.containsKey(entitlementProfileId)) {
                            entitlementExists = true;
                            if (D.D) {
                                Log.d(TAG, "getItemValues: entitlements already exist for deliveryId = " + deliveryId);
                            }
                        }
                    }

                    // Example: delivery id 500 with default profile 3 and no stored entry for
                    // profile 3 queues one EntitlementInfo for profile 3 under 500; if profile 3
                    // already has an entry, nothing is queued.
                    if (!entitlementExists) {
                        int productType = ret.getAsInteger("product_type");
                        String ean = ret.getAsString("ean");
                        boolean needEntitlementForParentSub = false;
                        if (productType == 3 || productType == 2 || productType == 7) {
                            // an issue of a subscription gets its entitlements transferred from the subscription item later
                            if (!libItemV2.getLibrary().getIsSubscription() && libItemV2.getLibrary().hasSubscriptionId()) {
                                long subscriptionDeliveryId = Long.valueOf(libItemV2.getLibrary().getSubscriptionId());
                                if (m_issueSubDeliverIdMap == null) {
                                    m_issueSubDeliverIdMap = new HashMap<Long, Long>();
                                }
                                if (m_issueDeliveryIdEntitlementInfoMap == null) {
                                    m_issueDeliveryIdEntitlementInfoMap = new HashMap<Long, SyncManagerIface.EntitlementInfo>();
                                }
                                if (D.D) {
                                    Log.d(TAG, "getItemValues: adding issue deliveryId to m_issueSubDeliverIdMap to transfer entitlements after sub item is processed for ean = " + ean + " deliveryId = " + deliveryId + " subItemDeliveryId = " + subscriptionDeliveryId);
                                }
                                // Example: issue delivery id 300 with subscription id 200 records
                                // 300 -> 200 plus an EntitlementInfo template for 300; the issue
                                // gets no entry in m_deliveryIdEntitlementInfoListMap until
                                // transferParentSubEntitlements runs.
                                m_issueSubDeliverIdMap.put(deliveryId, subscriptionDeliveryId);
                                m_issueDeliveryIdEntitlementInfoMap.put(deliveryId, new SyncManagerIface.EntitlementInfo(deliveryId, ean, entitlementProfileId, productType, lastAccessedSecs));
                                needEntitlementForParentSub = true;
                            }
                        }
                        // Everything that is not a subscription issue is queued directly,
                        // replacing any list already queued under the same delivery id in this
                        // batch.
                        if (!needEntitlementForParentSub) {
                            ArrayList<SyncManagerIface.EntitlementInfo> infoList = new ArrayList<SyncManagerIface.EntitlementInfo>();
                            if (D.D) {
                                Log.d(TAG, "getItemValues: creating entitlement for delivery id = " + deliveryId + " to profileId = " + entitlementProfileId);
                            }
                            infoList.add(new SyncManagerIface.EntitlementInfo(deliveryId, ean, entitlementProfileId, productType, lastAccessedSecs));
                            m_deliveryIdEntitlementInfoListMap.put(deliveryId, infoList);
                        }
                    }
                }
            }
            else {
                Log.d(TAG, "getItemValues: syncItem does not have required Library state. Invalid item - Aborting !!!!!!!!!!!");
                return null;
            }
        } catch (InvalidProtocolBufferException e) {
            Log.d(TAG, "getItemValues: UNABLE TO PARSE libraryItemV2 !!!!!!!!!!!!!!!!!!!!!!!!!!!!", e);
            return null;
        }
        return ret;
    }

    /**
     * Packs library grouping flags into category_hint as bits computed from product_type,
     * productSubTypeCode, format_code and category. Only values that hold both product_type and
     * productSubTypeCode get a hint, so skip items and updates without those keys are left
     * unchanged.
     */
    private void setCategoryHintValue(ContentValues cv) {

        // product_type 0 leaves hintValue at 0, and 0 is still stored.
        if (cv.containsKey("product_type") && cv.containsKey("productSubTypeCode")) {

            int productType = cv.containsKey("product_type") ? cv.getAsInteger("product_type") : 0;
            String productSubTypeCode = cv.getAsString("productSubTypeCode");
            String format_code = cv.getAsString("format_code");
            String category = cv.getAsString("category");
            int hintValue = 0;

            if (productType != 0 ) {

                // Bit 0x1: product_type 1 unless the subtype is a comics subtype and the format a
                // comics format, or product_type 4 with subtype N2.
                if ((productType == 1 &&
                   (productSubTypeCode == null || !Arrays.asList(Product.COMICS_PRODUCT_SUBTYPE_CODES).contains(productSubTypeCode) || format_code==null ||
                 !Arrays.asList(Product.COMICS_FORMAT_CODES).contains(format_code))) ||
                   (productType == 4 && productSubTypeCode.equals("N2"))) {
                    hintValue |= 0x1;
                }

                // Bit 0x2: the 0x1 case for product_type 1 when the format is not a kids format,
                // or product_type 4 with N2. Example: product_type 4, subtype N2 and a category
                // without "game" give 0x1 | 0x2 | 0x20 = 0x23 (35).
                if ((productType == 1 &&
                  (productSubTypeCode == null || !Arrays.asList(Product.COMICS_PRODUCT_SUBTYPE_CODES).contains(productSubTypeCode) || format_code==null ||
                  !Arrays.asList(Product.COMICS_FORMAT_CODES).contains(format_code))) && (format_code==null ||
                  !Arrays.asList(Product.KIDS_FORMAT_CODES).contains(format_code)) ||
                  (productType == 4 && productSubTypeCode.equals("N2"))) {
                    hintValue |= 0x2;
                }

                // Bit 0x4 covers the rest of product_type 1: a comics subtype and a comics format,
                // both non-empty.
                if (productType == 1 && !TextUtils.isEmpty(productSubTypeCode) &&
                        Arrays.asList(Product.COMICS_PRODUCT_SUBTYPE_CODES).contains(productSubTypeCode)
                        && !TextUtils.isEmpty(format_code) && Arrays.asList(Product.COMICS_FORMAT_CODES).contains(format_code)) {
                    hintValue |= 0x4;
                }

                // Bit 0x8 for product_type 3 or product_type 4 with subtype N4; bit 0x10 below for
                // product_type 2 or product_type 4 with N3.
                if (productType == 3 ||
                   (productType == 4 && productSubTypeCode != null && productSubTypeCode.equals("N4") )) {
                    hintValue |= 0x8;
                }

                if (productType == 2 ||
                  (productType == 4 && productSubTypeCode != null && productSubTypeCode.equals("N3") )) {
                    hintValue |= 0x10;
                }

                // Bit 0x20 is set for every product_type 4 except subtype N5, including a null
                // subtype.
                if ((productType == 4 && (productSubTypeCode == null ||
                        !productSubTypeCode.equals("N5")))) {
                    hintValue |= 0x20;
                }

                // Bit 0x40 for any product type with a kids format. Example: product_type 1 with a
                // non-comics subtype and a kids format gives 0x1 | 0x40 = 0x41 (65), because the
                // kids format blocks 0x2.
                if (format_code != null && Arrays.asList(Product.KIDS_FORMAT_CODES).contains(format_code)) {
                    hintValue |= 0x40;
                }

                // Bit 0x80 for product_type 4 whose category contains "game" in any letter case.
                if ((productType == 4) && (category != null) && (category.toLowerCase().contains("game")) ) {
                    hintValue |= 0x80;
                }

            }

            cv.put("category_hint", hintValue);
        }
    }

    /**
     * Copies the library product fields into ret and returns the ean it stored: the sample ean for
     * samples, or "skip" for the dictionary ean. For adds, missing fields get fallback values (-1,
     * 0, "Unknown" or " ") so the inserted row has a value in each of these columns; for updates
     * they are left out, so the stored values stay. Side effects: a purchased product is removed
     * from the current profile's wish list, and a video row is queued in m_videoValues.
     */
    private String getLibraryItemValues(SyncGPB.SyncItem item, com.bn.gpb.sync.v2.SyncGPB.LibraryItemV2 libItem, ContentValues ret, boolean isAdd) {

        ProductInfo.LibraryProductV2 libProduct = libItem.getItem();

        // The product's own ean is checked before the sample substitution below.
        String ean = libProduct.getEan();

        // The dictionary ean is skipped
        if (ean.equals("9780877797753"))  {
            if (D.D) {
                Log.d(TAG, "getLibraryItemValues: skipping dictionary ean" + ean);
            }
            // Only ean is set, so callers find "skip" and count the item as skipped instead of
            // writing it.
            ret.put("ean", "skip");
            return "skip";
        }

        int productType = libProduct.getProductTypeValue();
        // Example: a sample entry stores isSample 1, keeps the product's ean in productEAN and
        // uses the sample ean as the row's ean; a non-sample stores the same ean in both.
        boolean isSample =  (libItem.hasIsSampleEan() && libItem.getIsSampleEan());
        if (isSample) {
            ret.put("isSample", 1);
            ret.put("productEAN", ean);
            ean = libProduct.getSampleEan();
        }
        else {
            ret.put("productEAN", ean);
        }

        ret.put("luid", item.getLuid());
        ret.put("ean", ean);
        // date_added is divided by 1000 before storing; for example 1500000000000 becomes
        // 1500000000.
        ret.put("date_added", libItem.getDateAdded() / 1000);
        ret.put("product_type", productType);

        if (D.D) {
            Log.d(TAG, "getLibraryItemValues: (constrained column) LUID = " + item.getLuid());
            Log.d(TAG, "getLibraryItemValues: (constrained column) EAN = " + ean);
            Log.d(TAG, "getLibraryItemValues: (constrained column) DATE_ADDED = " + libItem.getDateAdded() / 1000);
            Log.d(TAG, "getLibraryItemValues: (constrained column) PRODUCT_TYPE = " + productType);
        }

        if (libItem.hasDeliveryId()) {
            ret.put("locker_delivery_id", libItem.getDeliveryId());
            if (D.D) {
                Log.d(TAG, "getLibraryItemValues: (constrained column) LOCKER_DELIVERY_ID " + libItem.getDeliveryId());
            }
        } else if (isAdd) {
            // An add without a delivery id gets -1 here, but getLibraryStateValues later
            // overwrites locker_delivery_id with the state's value.
            ret.put("locker_delivery_id", -1L);
            Log.d(TAG, "getLibraryItemValues: (constrained column) LOCKER_DELIVERY_ID is missing!");
        }

        if (libProduct.hasProductCode() && libProduct.getProductCode() != null) {
            ret.put("product_code", libProduct.getProductCode());
            if (D.D) {
                Log.d(TAG, "getLibraryItemValues: (constrained column) PRODUCT_CODE " + libProduct.getProductCode());
            }
        } else if (isAdd) {
            ret.put("product_code", -1);
            Log.d(TAG, "getLibraryItemValues: (constrained column) PRODUCT_CODE is missing!");
        }

        // A crash-tracking userflow wraps the format code check. It is marked failed only when an
        // add has no format code, and it is ended either way.
        CrashTracker.beginUserflow(CrashTracker.USER_FLOW.PRODUCT_HAS_FORMAT_CODE.toString());
        if (libProduct.hasFormatCode()) {
            ret.put("format_code", libProduct.getFormatCode());
            if (D.D) {
                Log.d(TAG, "getLibraryItemValues: (constrained column) FORMAT_CODE = " + libProduct.getFormatCode());
            }
        } else if (isAdd) {
            CrashTracker.failUserflow(CrashTracker.USER_FLOW.PRODUCT_HAS_FORMAT_CODE.toString());
            // -1 is stored as an integer; getAsString reads it back as "-1", so the comic format
            // checks in processIncomingAdds get a non-null string.
            ret.put("format_code", -1);
            Log.d(TAG, "getLibraryItemValues: (constrained column) FORMAT_CODE is missing!");
        }
        CrashTracker.endUserflow(CrashTracker.USER_FLOW.PRODUCT_HAS_FORMAT_CODE.toString());

        // Only the first title is stored; an add without titles gets "Unknown".
        if (libProduct.getTitlesCount() == 0) {
            if (isAdd) {
                ret.put("title", "Unknown");
                Log.d(TAG, "getLibraryItemValues: (constrained column) TITLE is missing!");
            }
        } else {
            ret.put("title", libProduct.getTitles(0));
            if (D.D) {
                Log.d(TAG, "getLibraryItemValues: (constrained column) TITLE = " + libProduct.getTitles(0));
            }
        }

        // Author names are filled in first so fixNameForPublisher can fold a trailing Inc or LLC
        // into the last name.
        CloudUtils.getAuthorValues(libProduct, ret);
        fixNameForPublisher(ret);

        if (libProduct.hasPublisher()) {
            ret.put("publisher", libProduct.getPublisher());
            if (D.D) {
                Log.d(TAG, "getLibraryItemValues: (constrained column) PUBLISHER = " + libProduct.getPublisher());
            }
        } else if (isAdd) {
            ret.put("publisher", "Unknown");
            Log.d(TAG, "getLibraryItemValues: (constrained column) PUBLISHER is missing!");
        }

        if (libProduct.hasPublishedDate()) {
            ret.put("date_published", libProduct.getPublishedDate() / 1000);
            if (D.D) {
                Log.d(TAG, "getLibraryItemValues: (constrained column) DATE_PUBLISHED = " + libProduct.getPublishedDate() / 1000);
            }
        } else if (isAdd) {
            ret.put("date_published", -1);
            Log.d(TAG, "getLibraryItemValues: (constrained column) DATE_PUBLISHED is missing!");
        }

        // ACTIVE is a default only; getLibraryStateValues runs afterwards and writes the state's
        // status, or ACTIVE when it has none.
        ret.put("locker_status", SyncGPB.DisplaytStatus.ACTIVE.getNumber());

        if (libItem.hasIsSubscription()) {
            ret.put("isSubscription", libItem.getIsSubscription());
        }

        if (libItem.hasSubscriptionEAN()) {
            ret.put("subscription_ean", libItem.getSubscriptionEAN());
        }

        libItem.hasSubscriptionId();

        if (libProduct.hasSubscriptionTitle()) {
            ret.put("subscriptionTitle", libProduct.getSubscriptionTitle());
        }

        if (libProduct.hasDeliveryFrequency()) {
            ret.put("DeliveryFrequency", libProduct.getDeliveryFrequency());
        }
        if (D.D) {
            if (!libProduct.hasDeliveryFrequency()) {
                Log.d(TAG, "No delivery frequency for the locker item. Will not be able to calculate the discount");
            }
        }

        if (D.D) {
            Log.d(TAG, "getLibraryItemValues: hasFileSize? " + libProduct.hasFileSize());
        }
        if (libProduct.hasFileSize()) {
            if (D.D) {
                Log.d(TAG, "getLibraryItemValues: _size = " + libProduct.getFileSize());
            }
            ret.put("_size", libProduct.hasFileSize() ? libProduct.getFileSize() : -1);
        } else if (isAdd) {
            ret.put("_size", -1);
        }

        if (libProduct.hasPageCount()) {
            ret.put("page_count", libProduct.getPageCount());
        }
        else if (isAdd) {
            ret.put("page_count", 0);
        }
        if (libProduct.hasSeriesTitle()) {
            // A trailing "Series", with any leading whitespace and in any letter case, is removed;
            // e.g. "Moon Tales series" becomes "Moon Tales".
            ret.put("seriesTitle", libProduct.getSeriesTitle().replaceAll("(?i)\\s*Series$", ""));
        }
        if (libProduct.hasSeriesId()) {
            ret.put("seriesId", libProduct.getSeriesId());
        }
        if (libProduct.hasSeriesNumber()) {
            ret.put("seriesNumber", libProduct.getSeriesNumber());
        }
        if (libProduct.hasCategory()) {
            ret.put("category", libProduct.getCategory());
            Log.d(TAG, "getLibraryItemValues: (constrained column) CATEGORY = " + libProduct.getCategory());
        } else if (isAdd) {
            ret.put("category", " ");
        }
        if (libProduct.hasRatingCount()) {
            ret.put("rating_count", libProduct.getRatingCount());
        }
        else if (isAdd) {
            ret.put("rating_count", -1);
        }
        if (libProduct.hasAvgRating()) {
            ret.put("rating", libProduct.getAvgRating());
        }
        else if (isAdd) {
            ret.put("rating", 0.0);
        }
        if (libProduct.hasShortSynopsis()) {
            ret.put("short_synopsis", libProduct.getShortSynopsis());
        }
        else if (isAdd) {
            ret.put("short_synopsis", " ");
        }
        if (libProduct.hasSoldBy()) {
            ret.put("soldBy", libProduct.getSoldBy());
        }

        // Adds after the initial sync are new and everything else gets isNew 0, so an update also
        // clears the flag; triggerSyncedDownloads reads isNew to choose books after the first
        // sync.
        boolean isNew = isProductNew(isAdd);
        if (isNew) {
            ret.put("isNew", 1);
        } else {
            ret.put("isNew", 0);
        }

        if (libProduct.hasIsbn()) {
            ret.put("isbn", libProduct.getIsbn());
        }

        if (libProduct.hasDateOfCurrentIssue()) {
            ret.put("date_current_issue", libProduct.getDateOfCurrentIssue());
        }

        if (libProduct.hasProductSubTypeCode()) {
            ret.put("productSubTypeCode", libProduct.getProductSubTypeCode());
        }

        // fulfilment_ean is the purchased ean.
        if (libItem.hasPurchasedEan()) {

            String purchasedEan = libItem.getPurchasedEan();
            if (D.D) {
                Log.d(TAG, "Product has purchasedEan: " + purchasedEan);
            }
            ret.put("fulfilment_ean", purchasedEan);

            // A product with a purchased ean is removed from the current profile's wish list
            Profile.ProfileInfo info = Profile.getCurrentProfileInfo(getContext().getContentResolver());
            // The wish list row is matched by the current profile and the row's ean, which for a
            // sample is the sample ean.
            int num = getContentResolver().delete(Profiles.CONTENT_URI_WISHLIST, "profileId=? AND ean=?", new String[]{String.valueOf(info.getId()), ean});
            if (D.D) {
                Log.d(TAG, "Removing from wish list deleted = " + num);
            }
        } else {
            Log.d(TAG, "Product does not have purchasedEan");
        }

        // Image urls and the extra values are written straight into ret by CloudUtils and the
        // cloud service handler.
        CloudUtils.getImageURLs(libProduct.getImage(), ret);
        s_cloudServiceandler.getExtrasInfoValues(libProduct, ret);

        if (libProduct.hasKidsFriendly()) {
            int appropriateStartAge = libProduct.getKidsFriendly().getAppropriateStartAge();
            int appropriateEndAge = libProduct.getKidsFriendly().getAppropriateEndAge();
            if (D.D) {
                Log.d(TAG, "has kid friendly info: startAge = " + appropriateStartAge + " endAge = " + appropriateEndAge);
            }
            ret.put("ageRangeMin", appropriateStartAge);
            ret.put("ageRangeMax", appropriateEndAge);
        }
        else {
            Log.d(TAG, "kid friendly info is not present");
        }

        // Video values are not written with the product row; they wait in m_videoValues until the
        // product rows are stored.
        if (libProduct.hasLibraryVideo()) {
            if (D.D) {
                Log.d(TAG, "getting Video info");
            }

            // video values are collected in m_videoValues and inserted into the video info table
            // after the locker items have been inserted

            String fulfillmentEan = null;
            // The main ean becomes the video row's fulfillmentEAN; without it the row has no
            // fulfillment ean and insertVideoInfo skips the playback update for it.
            if (libProduct.hasMainEan()) {
                fulfillmentEan = libProduct.getMainEan();
                if (D.D) {
                    Log.d(TAG, "product main ean = " + libProduct.getMainEan());
                }
            }
            else {
                Log.d(TAG, "Unexpected: hasMainEan returned false!");
            }

            com.bn.gpb.sync.v2.SyncGPB.VideoLibraryV1 videoLibrary = null;
            if (libItem.hasVideoLibrary()) {
                Log.d(TAG, "libItem has Video Library");
                videoLibrary = libItem.getVideoLibrary();
            }
            // videoLibrary stays null when the item has no video library section, and
            // getVideoValues then stores no rights or rental fields.
            ContentValues videoCVs = getVideoValues(libProduct.getLibraryVideo(), videoLibrary, ean, fulfillmentEan);

            videoCVs.put("contributor", libProduct.getContributorsList().toString());

            if (m_videoValues == null) {
                m_videoValues = new ArrayList<ContentValues>();
            }
            m_videoValues.add(videoCVs);
        }
        return ean;
    }

    /**
     * Builds one video info row keyed by ean, adding the fulfillment ean when given. Each present
     * field of the product's video info is copied, and when videoLibrary is given, its rights and
     * rental data too. Rental dates missing from a given videoLibrary are stored as 0, which
     * removeExpiredVideos reads as no expiration date.
     */
    private ContentValues getVideoValues(ProductInfo.LibraryVideoInfoV1 libraryVideo, com.bn.gpb.sync.v2.SyncGPB.VideoLibraryV1 videoLibrary, String ean, String fulfillmentEan) {
        if (D.D) {
            Log.d(TAG, "getVideoValues called for ean = " + ean + " baseEan = " + fulfillmentEan);
        }
        ContentValues cv = new ContentValues();

        cv.put("ean", ean);
        if (fulfillmentEan != null) {
            cv.put("fulfillmentEAN", fulfillmentEan);
        }

        if (libraryVideo.hasSeasonEan()) {
            if (D.D) {
                Log.d(TAG, "SeasonEan = " + libraryVideo.getSeasonEan());
            }
            cv.put("seasonEAN", libraryVideo.getSeasonEan());
        }
        if (libraryVideo.hasIsSeason()) {
            if (D.D) {
                Log.d(TAG, "isSeason = " + libraryVideo.getIsSeason());
            }
            cv.put("isSeason", libraryVideo.getIsSeason());
        }
        if (libraryVideo.hasNumberOfEpisodes()) {
            if (D.D) {
                Log.d(TAG, "numberOfEpisodes = " + libraryVideo.getNumberOfEpisodes());
            }
            cv.put("numberOfEpisodes", libraryVideo.getNumberOfEpisodes());
        }
        if (libraryVideo.hasSeasonTitle()) {
            if (D.D) {
                Log.d(TAG, "seasonTitle = " + libraryVideo.getSeasonTitle());
            }
            cv.put("seasonTitle", libraryVideo.getSeasonTitle());
        }
        if (libraryVideo.hasSeasonSeqNo()) {
            if (D.D) {
                Log.d(TAG, "seasonSeqNo = " + libraryVideo.getSeasonSeqNo());
            }
            cv.put("seasonSeqNo", libraryVideo.getSeasonSeqNo());
        }
        if (libraryVideo.hasEpisodeSeqNo()) {
            if (D.D) {
                Log.d(TAG, "episodeSeqNO = " + libraryVideo.getEpisodeSeqNo());
            }
            cv.put("episodeSeqNO", libraryVideo.getEpisodeSeqNo());
        }
        if (libraryVideo.hasIsUV()) {
            if (D.D) {
                Log.d(TAG, "isUV = " + libraryVideo.getIsUV());
            }
            cv.put("isUV", libraryVideo.getIsUV());
        }
        if (libraryVideo.hasRuntime()) {
            if (D.D) {
                Log.d(TAG, "runtime = " + libraryVideo.getRuntime());
            }
            cv.put("duration", libraryVideo.getRuntime());
        }
        // Ignoring audioCapability and closedCaption count
        if (D.D) {
            Log.d(TAG, "Ignored - audioCapability = " + libraryVideo.getAudioCapability());
        }
        if (D.D) {
            Log.d(TAG, "Ignored - closedCaptioned count = " + libraryVideo.getClosedCaptionCount());
        }
        if (libraryVideo.hasAssetID()) {
            if (D.D) {
                Log.d(TAG, "assetID = " + libraryVideo.getAssetID());
            }
            cv.put("assetID", libraryVideo.getAssetID());
        }
        if (libraryVideo.hasTitleID()) {
            if (D.D) {
                Log.d(TAG, "titleID = " + libraryVideo.getTitleID());
            }
            cv.put("titleID", libraryVideo.getTitleID());
        }
        if (libraryVideo.hasLicensor()) {
            if (D.D) {
                Log.d(TAG, "licensor = " +libraryVideo.getLicensor());
            }
            cv.put("licensor", libraryVideo.getLicensor());
        }

        if (libraryVideo.getRatingInfoCount() > 0) {
            if (D.D) {
                Log.d(TAG, "ratingInfoCount = " + libraryVideo.getRatingInfoCount());
            }
            ProductInfo.RatingInfo ratingInfo = libraryVideo.getRatingInfo(0); // only the first rating info is used
            if (ratingInfo.hasRating()) {
                if (D.D) {
                    Log.d(TAG, "videorating = " + ratingInfo.getRating());
                }
                cv.put("videorating", ratingInfo.getRating());
            }
            if (ratingInfo.hasRatingType()) {
                if (D.D) {
                    Log.d(TAG, "ratingType = " + ratingInfo.getRatingType());
                }
                cv.put("ratingType", ratingInfo.getRatingType());
            }
        }
        if (libraryVideo.hasCcAvailable()) {
            if (D.D) {
                Log.d(TAG, "ccAvailable = " + libraryVideo.getCcAvailable());
            }
            cv.put("isCCAvailable", libraryVideo.getCcAvailable());
        }

        if (videoLibrary != null) {
            if (videoLibrary.hasRightID()) {
                if (D.D) {
                    Log.d(TAG, "rightID = " + videoLibrary.getRightID());
                }
                cv.put("rightID", videoLibrary.getRightID());
            }
            if (videoLibrary.hasResolutionType()) {
                String resolutionType = videoLibrary.getResolutionType();
                if (D.D) {
                    Log.d(TAG, "resolution type = " + resolutionType);
                }
                int resolutionTypeValue = 0;

                // Resolution is stored as text. Example: "HD" becomes "2", "sd" becomes "1", and
                // any other value such as "4K" is stored unchanged.
                if (resolutionType.equalsIgnoreCase("HD")) {
                    resolutionTypeValue = 2;
                }
                else if (resolutionType.equalsIgnoreCase("SD")) {
                    resolutionTypeValue = 1;
                }
                else {
                    if (D.D) {
                        Log.d(TAG, "resolution type from GPB is neither HD nor SD so storing value from GPB: " + resolutionType);
                    }
                    cv.put("resolution", resolutionType);
                }

                if (resolutionTypeValue != 0) {
                    if (D.D) {
                        Log.d(TAG, "storing resolution type = " + resolutionTypeValue);
                    }
                    cv.put("resolution", String.valueOf(resolutionTypeValue));
                }
            }
            if (videoLibrary.hasRightType()) {
                if (D.D) {
                    Log.d(TAG, "rightType = " + videoLibrary.getRightType());
                }
                cv.put("rightType", videoLibrary.getRightType());
            }
            if (videoLibrary.hasRentalStartDate()) {
                if (D.D) {
                    Log.d(TAG, "effectiveDate = " + videoLibrary.getRentalStartDate());
                }
                cv.put("effectiveDate", videoLibrary.getRentalStartDate());

                // Called here, before insertVideoInfo or updateVideoInfo write the new row, so
                // fixVideoRentalFirstPlayTime still sees the previously stored effectiveDate.
                fixVideoRentalFirstPlayTime(ean, videoLibrary.getRentalStartDate());
            }
            else {
                // Without a rental start date, effectiveDate is 0 and firstPlayTime is not
                // checked.
                cv.put("effectiveDate", 0);
            }
            if (videoLibrary.hasRentalExpirationDate()) {
                if (D.D) {
                    Log.d(TAG, "purchaseExpDate = " + videoLibrary.getRentalExpirationDate());
                }
                cv.put("purchaseExpDate", videoLibrary.getRentalExpirationDate());
            }
            else {
                cv.put("purchaseExpDate", 0);
            }
            if (videoLibrary.hasRentalOfferExpireDate()) {
                if (D.D) {
                    Log.d(TAG, "calculatedExpDate = " + videoLibrary.getRentalOfferExpireDate());
                }
                cv.put("calculatedExpDate", videoLibrary.getRentalOfferExpireDate());
            }
            else {
                cv.put("calculatedExpDate", 0);
            }
            if (videoLibrary.hasRentalDays()) {
                if (D.D) {
                    Log.d(TAG, "rentalDays = " + videoLibrary.getRentalDays());
                }
                cv.put("rental_days", videoLibrary.getRentalDays());
            }
        }
        return cv;
    }

    /**
     * Copies the locker state into ret and returns the state's ean. It always writes
     * isDownloadable, locker_status, locker_delivery_id and lending_state, and because it runs
     * after getLibraryItemValues these values replace any library values with the same key. An
     * updated item that is no longer downloadable has its files deleted here, while the values are
     * still being built and before the row update is tried.
     */
    private String getLibraryStateValues(com.bn.gpb.sync.v2.SyncGPB.LibraryItemStateV2 stateV2, ContentValues ret, boolean isAdd) {
        Context ctx = getContext();

        String ean = stateV2.getEan();
        // A missing flag counts as not downloadable.
        boolean isDownloadable = stateV2.hasIsDownloadable() && stateV2.getIsDownloadable();

        if (D.D) {
            Log.d(TAG, "getItemValues: called for ean = " + ean + " downloadable: " + isDownloadable);
        }

        // getItemValues always passes a non-null ret; a new object created here would not reach
        // the caller.
        if (ret == null) {
            ret = new ContentValues();
        }

        if (stateV2.hasLendable()) {
            ret.put("lendable", stateV2.getLendable());
        }

        if (stateV2.hasIsComingSoon()) {
            ret.put("isComingSoon", stateV2.getIsComingSoon());
        }
        ret.put("isDownloadable", isDownloadable);

        // Now that we have saved the isDownloadable flag, delete the item contents of an updated item if locker says
        // it's not downloadable.
        if (!isDownloadable) {
            // Only updates delete files; a new item has none yet.
            if (!isAdd) {
                if (D.D) {
                    Log.d(TAG, "getLibraryStateValues: item is not downloadable. So calling to delete it's files. " + ean);
                }
                s_cloudServiceandler.deleteItemFiles(ctx, -1, ean, null, null); // productType -1 is an invalid value
            }
        } else {
            // A downloadable item is no longer a preorder.
            if (D.D) {
                Log.d(TAG, "getLibraryStateValues: forcing preorder to false, as item is downloadable " + ean);
            }
            // This replaces the isComingSoon value copied above, so a downloadable item is stored
            // with isComingSoon false even when the state says true.
            ret.put("isComingSoon", false);
        }

        if (stateV2.hasDownloadRestrictionCause()) {
            if (D.D) {
                Log.d(TAG, "getLibraryStateValues: getDownloadRestrictionCause " + stateV2.getDownloadRestrictionCause() + "  ean " + ean);
            }
            ret.put("downloadRestrictionCause", stateV2.getDownloadRestrictionCause());
        }

        // A missing status is stored as ACTIVE.
        if (stateV2.hasStatus()) {
            SyncGPB.DisplaytStatus status = stateV2.getStatus();
            if (D.D) {
                Log.d(TAG, "getItemValues: (constrained column) LOCKER_STATUS = " + status);
            }
            ret.put("locker_status", status.getNumber());
        } else {
            if (D.D) {
                Log.d(TAG, "getItemValues: (constrained column) LOCKER_STATUS is missing - setting to ACTIVE!");
            }
            ret.put("locker_status", SyncGPB.DisplaytStatus.ACTIVE.getNumber());
        }

        if (stateV2.hasTrialExpirationDate()) {
            ret.put("trialExpirationDate", stateV2.getTrialExpirationDate());
        }

        if (D.D) {
            Log.d(TAG, "getItemValues: (constrained column) LOCKER_DELIVERY_ID = " + stateV2.getDeliveryId());
        }
        // Written unconditionally, so for adds the state's delivery id is the one getItemValues
        // uses for entitlements.
        ret.put("locker_delivery_id", stateV2.getDeliveryId());

        // NONE is used when the state has no lend status, so lending_state is always written.
        SyncGPB.LendStatus lendStatus = SyncGPB.LendStatus.NONE;

        if (stateV2.hasLendStatus()) {
            lendStatus = stateV2.getLendStatus();
            ret.put("lending_state", lendStatus.getNumber());
        } else {
            ret.put("lending_state", lendStatus.getNumber());
        }

        if (stateV2.hasPurchaseStatus()) {
            if (D.D) {
                Log.d(TAG, "getItemValues: (constrained column) PURCHASE_STATUS = " + stateV2.getPurchaseStatus().getNumber());
            }
            ret.put("purchase_status", stateV2.getPurchaseStatus().getNumber());
        } else {
            if (D.D) {
                Log.d(TAG, "getItemValues: (constrained column) PURCHASE_STATUS is missing!");
            }
        }

        if (stateV2.hasInfo() && stateV2.getInfo() != null) {
            if (stateV2.getInfo().hasType()) {
                ret.put("lenderPartyType", stateV2.getInfo().getType().getNumber());
            }
            if (stateV2.getInfo().hasLendId()) {
                ret.put("lend_id", stateV2.getInfo().getLendId());
            }
            if (stateV2.getInfo().hasMessage()) {
                ret.put("lend_message", stateV2.getInfo().getMessage());
            }
            if (stateV2.getInfo().hasStarted()) {
                ret.put("lend_starts", stateV2.getInfo().getStarted());
            }
            // For PENDINGBORROW and BORROWED the info user is stored as lender; for PENDINGLEND,
            // LENT and LENDERHOLD as lendee. The two pending statuses store expires as
            // lend_offer_expires, the others as lend_ends.
            if (lendStatus == SyncGPB.LendStatus.PENDINGBORROW) {
                if (stateV2.getInfo().hasUser()) {
                    ret.put("lender", stateV2.getInfo().getUser());
                }
                if (stateV2.getInfo().hasExpires()) {
                    ret.put("lend_offer_expires", stateV2.getInfo().getExpires());
                }
            }
            else if (lendStatus == SyncGPB.LendStatus.BORROWED){
                if (stateV2.getInfo().hasUser()) {
                    ret.put("lender", stateV2.getInfo().getUser());
                }
                if (stateV2.getInfo().hasExpires()) {
                    ret.put("lend_ends", stateV2.getInfo().getExpires());
                }
            }
            else if (lendStatus == SyncGPB.LendStatus.PENDINGLEND){
                if (stateV2.getInfo().hasUser()) {
                    ret.put("lendee", stateV2.getInfo().getUser());
                }
                if (stateV2.getInfo().hasExpires()) {
                    ret.put("lend_offer_expires", stateV2.getInfo().getExpires());
                }
            }
            else if (lendStatus == SyncGPB.LendStatus.LENT || lendStatus == SyncGPB.LendStatus.LENDERHOLD){
                if (stateV2.getInfo().hasUser()) {
                    ret.put("lendee", stateV2.getInfo().getUser());
                }
                if (stateV2.getInfo().hasExpires()) {
                    ret.put("lend_ends", stateV2.getInfo().getExpires());
                }
            }
            // The version code is read only when the state also has info; gatherOutgoingUpdates
            // sends installedVersionCode back for product_type 4.
            if (stateV2.hasVersionCode()) {
                if (D.D) {
                    Log.d(TAG, "getLibraryStateValues: versionCode = " + stateV2.getVersionCode());
                }
                ret.put("installedVersionCode", stateV2.getVersionCode());
            }
        }
        return ean;
    }

    /**
     * if an item is added and this is the first sync, then the item is not new
     * @param isAdd false if the item is being updated
     */
    private boolean isProductNew(boolean isAdd) {
        return  isAdd && !m_isInitialSync;
    }

    private class NonSyncedColumnValues {

    }

    /**
     * Called by removeAllLocalData before the product rows are deleted. It builds a new
     * m_savedColumnValues with one entry per ean from every product row, replacing any earlier
     * map. Query failures are logged and leave the map empty or partly filled.
     */
    void saveNonSyncedColumns() {
        Log.d(TAG, "saveNonSyncedColumns: called");
        m_savedColumnValues = new HashMap<String, NonSyncedColumnValues>();
        ContentResolver cr = getContentResolver();

        String[] projection = new String[] { "ean", "_data", "local_thumb_image", "local_cover_image", "packageName", "className",
                                             "installedVersionString", "installedVersionCode", "isNew" };
        Cursor c = null;
        try {
            c = cr.query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN, projection, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String ean = c.getString(0);
                        if (D.D) {
                            Log.d(TAG, "saving columns for ean = " + ean );
                        }
                        NonSyncedColumnValues cv = new NonSyncedColumnValues();
                        c.getString(1);
                        c.getString(2);
                        c.getString(3);
                        c.getString(4);
                        c.getString(5);
                        c.getString(6);
                        c.getString(7);
                        c.getInt(8);
                        m_savedColumnValues.put(ean, cv);
                    }
                    while (c.moveToNext());
                }
                else {
                    Log.d(TAG, "query for items to save returned 0 items");
                }
            }
            else {
                Log.d(TAG, "query for items to save returned null cursor");
            }
        }
        catch (Throwable t) {
            Log.d(TAG, "saveNonSyncedColumns: query for items to save failed!" + t);
        }
        finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
    }

    /**
     * Compares the stored effectiveDate of the video with the incoming rental start and resets
     * firstPlayTime to 0 for that ean when they differ. Example: stored 1000 and incoming 2000
     * resets it; equal values keep it. When no row is stored yet, nothing changes. If reading the
     * value throws, effectiveDate stays 0, so any nonzero start causes the reset.
     */
    private void fixVideoRentalFirstPlayTime(String ean, long rentalStartDate) {
        if (D.D) {
            Log.d(TAG, "fixVideoRentalFirstPlayTime called: ean = " + ean);
        }
        ContentResolver cr = getContentResolver();
        Uri videoInfoUri = Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/nookvideos");

        // Matches by ean, the same key insertVideoInfo and updateVideoInfo use for video rows.
        Cursor c = cr.query(videoInfoUri, new String[] { "effectiveDate" }, "ean=?", new String[] { ean }, null);
        if (c != null) {
            if (D.D) {
                Log.d(TAG, "fixVideoRentalFirstPlayTime: cursor count for ean = " + c.getCount());
            }
            if (c.moveToFirst()) {
                long effectiveDate = 0;
                try {
                     effectiveDate = c.getLong(0);
                    if (D.D) {
                        Log.d(TAG, "fixVideoRentalFirstPlayTime: got effectiveDate for video with ean = " + ean + " and effectiveDate = " + effectiveDate);
                    }
                }
                catch (Throwable t) {
                    Log.d(TAG, "fixVideoRentalFirstPlayTime: effectiveDate get threw exception", t);
                }
                // The update covers every video row with this ean, not only the first one read.
                if (effectiveDate != rentalStartDate ) {
                    if (D.D) {
                        Log.d(TAG, "fixVideoRentalFirstPlayTime: resetting firstPlayTime for ean = " + ean);
                    }
                    try {
                        ContentValues cv = new ContentValues(1);
                        cv.put("firstPlayTime", 0);
                        int updated = cr.update(videoInfoUri, cv, "ean=?", new String[] { ean });
                        if (D.D) {
                            Log.d(TAG, "fixVideoRentalFirstPlayTime: update returned value = " + updated);
                        }
                    }
                    catch (Throwable t) {
                        Log.d(TAG, "fixVideoRentalFirstPlayTime: caught throwable trying to update firstPlayTime");
                    }
                }
            }
            c.close();
        }
    }


    /**
     * Checks every video info row whose rightType is "Rental" and deletes the product with
     * doDeleteProduct when it has expired, either by its stored dates or by the product's own
     * rental info. Uses the static s_cloudServiceandler set by the constructor.
     */
    public static void removeExpiredVideos(Context ctx) {
        if (D.D) {
            Log.d(TAG, "removeExpiredVideos called");
        }

        Uri videoInfoUri = Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/nookvideos");
        String query = "rightType=?";
        String[] projection =  new String[] { "ean", "purchaseExpDate", "calculatedExpDate" };

        // "Rental" is matched exactly, in the form getVideoValues stores rightType from the
        // server.
        Cursor c = ctx.getContentResolver().query(videoInfoUri, projection, query, new String[] { "Rental" }, null );

        if (c != null) {
            if (D.D) {
                Log.d(TAG, "removeExpiredVideos: cursor count for rented movies = " + c.getCount());
            }

            if (c.moveToFirst()) {
                long expirationSecs;
                long calculatedExpirationSecs;
                do {
                    String ean = null;
                    expirationSecs = 0;
                    calculatedExpirationSecs = 0;

                    try {
                        ean = c.getString(0);
                        expirationSecs = c.getLong(1);
                        calculatedExpirationSecs = c.getLong(2);
                        if (D.D) {
                            Log.d(TAG, "removeExpiredVideos: got rented movie with ean = " + ean + " and expirationSecs = 0");
                        }
                    }
                    catch (Throwable t) {
                        Log.d(TAG, "removeExpiredVideos: expirationVal get threw exception", t);
                    }

                    // The earlier nonzero date wins. Example: purchaseExpDate 2000 and
                    // calculatedExpDate 1500 use 1500; calculatedExpDate 0 uses purchaseExpDate;
                    // calculatedExpDate 1500 with purchaseExpDate 0 also uses 0, because 1500 is
                    // not below 0.
                    if (calculatedExpirationSecs != 0 && calculatedExpirationSecs < expirationSecs) {
                        if (D.D) {
                            Log.d(TAG, "removeExpiredVideos: calculatedExpirationSecs will be used to determine if video is expired value = " + calculatedExpirationSecs);
                        }
                        expirationSecs = calculatedExpirationSecs;
                    }
                    else {
                        if (D.D) {
                            Log.d(TAG, "removeExpiredVideos: purchaseExpirationSecs will be used to determine if video is expired value = " + expirationSecs);
                        }
                    }

                    // A null ean or a chosen date of 0 is only logged, and the row is left alone.
                    if (ean != null && expirationSecs != 0) {
                        long currentTimeSecs = System.currentTimeMillis();
                        Date currentDate = new Date(currentTimeSecs);
                        if (D.D) {
                            Log.d(TAG, "removeExpiredVideos: current date = " + currentDate.toString());
                            Log.d(TAG, "removeExpiredVideos: expiration value = " + (new Date(expirationSecs).toString()));
                        }
                        // The chosen value is compared directly with System.currentTimeMillis(); a
                        // value at or below it counts as expired.
                        if (expirationSecs <= currentTimeSecs) {
                            if (D.D) {
                                Log.d(TAG, "removeExpiredVideos: rented video has expired...will delete content & item from Locker");
                            }
                            s_cloudServiceandler.doDeleteProduct(ctx, ean, false);

                        }
                        else {
                            long remaining = expirationSecs - currentTimeSecs;
                            if (D.D) {
                                Log.d(TAG, "removeExpiredVideos: rented video has time remaining = " + remaining);
                            }
                            // also check the rental info of the product for this ean
                            Product product = Products.newLockerProductFromEanBlocking(ctx, ean);
                            // A row not yet expired by its dates is checked again through the
                            // locker product's rental info. A null product throws inside this try
                            // and is only logged.
                            try {
                                if (product.getVideoRentalInfo().isExpired()) {
                                    if (D.D) {
                                        Log.d(TAG, "removeExpiredVideos: rented video has expired as per videoRentalInfo...so deleting it");
                                    }
                                    s_cloudServiceandler.doDeleteProduct(ctx, ean, false);
                                }
                            }
                            catch (Throwable t) {
                                Log.d(TAG, "removeExpiredVideos: throwable caught during checking for getVideoRentalInfo().isExpired", t);
                            }
                            // The product is closed after the check whether or not it was deleted.
                            if (product != null) {
                                product.close();
                            }
                        }
                    }
                    else {
                        Log.d(TAG, "removeExpiredVideos: rented movie does not have purchaseExpDate value for ean = " + ean + " !!!!!!!!!!!!!!!!!!!!");
                    }
                }
                while (c.moveToNext());
            }
            c.close();
        }
    }

    @Override
    protected Uri getSyncAckUri() {
        return null;
    }
}
