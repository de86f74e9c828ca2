package com.bn.nook.cloud;

import android.content.Context;
import android.content.Intent;

import app.sync2.SyncDataStore;
import config.SyncAction;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.RegistrationStatus;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ConfigFlags;
import com.lorvoro.util.AndroidUtils;

/**
 * The app's requests to the cloud service: each is a broadcast that the cloud service's receiver
 * (CloudServiceReceiver) turns into work for the service. Category -1 means every sync category.
 */
public final class CloudHandler {
    private static final String TAG = "CloudHandler";

    private CloudHandler() {
    }

    /**
     * Asks for a sync of one category, or of all with -1
     */
    public static void requestSync(Context context, int category) {
        Log.d(TAG, "requestSync: category " + category);
        Intent intent = new Intent(SyncAction.DO_SYNC);
        intent.putExtra("com.bn.intent.extra.do.sync.category", category);
        AndroidUtils.sendBroadcastForO(context, intent);
    }

    public static void requestSyncAllCategories(Context context, int category) {
        requestSync(context, category);
    }

    /** A sync of every category that the user asked for. */
    public static void triggerUserInitiatedSync(Context context) {
        requestSync(context, -1);
    }

    public static void sendSyncRequest(Context context, int category) {
        requestSync(context, category);
    }

    /**
     * A sync that the user asked for: of every category, or of the library while the account's first
     * sync is still pending
     */
    public static void sendUserSyncRequest(Context context, boolean initialSyncPending) {
        Intent intent = new Intent(SyncAction.DO_SYNC);
        intent.putExtra("com.bn.intent.extra.do.sync.category", initialSyncPending ? SyncDataStore.libraryObjectCategory : -1);
        intent.putExtra("com.bn.intent.extra.do.sync.user.initiated", true);
        AndroidUtils.sendBroadcastForO(context, intent);
    }

    public static void syncLibrary(Context context) {
        requestSync(context, SyncDataStore.libraryObjectCategory);
    }

    /**
     * Asks the cloud for a title's sample, for the given profiles
     */
    public static void purchaseSamples(Context context, String ean, long[] profileIds) {
        Intent intent = new Intent("com.bn.nook.intent.action.do.purchase");
        intent.putExtra("com.bn.intent.extra.do.purchase.ean", ean);
        intent.putExtra("com.bn.intent.extra.do.purchase.profileId.list", profileIds);
        AndroidUtils.sendBroadcastForO(context, intent);
    }

    /**
     * Sends a profile's reading position of a title
     */
    public static void updateReadingPosition(Context context, String ean, long profileId, String offset, int pageNumber, int flags, boolean markAsRead, long timestamp, int bookDna) {
        Intent intent = new Intent("com.bn.nook.intent.action.do.set.readposition");
        intent.putExtra("com.bn.intent.extra.setreadposition.ean", ean);
        intent.putExtra("com.bn.intent.extra.setreadposition.bookdna", bookDna);
        intent.putExtra("com.bn.intent.extra.setreadposition.rmsdkoffset", offset);
        intent.putExtra("com.bn.intent.extra.setreadposition.pagenumber", pageNumber);
        intent.putExtra("com.bn.intent.extra.setreadposition.flags", flags);
        intent.putExtra("com.bn.intent.extra.setreadposition.markasread", markAsRead);
        intent.putExtra("com.bn.intent.extra.setreadposition.timestamp", timestamp);
        intent.putExtra("com.bn.intent.extra.setreadposition.profileid", profileId);
        AndroidUtils.sendBroadcastForO(context, intent);
    }

    /**
     * Asks the cloud for the reading position of a title kept by the account's other devices; the
     * answer comes back as the read position broadcast
     */
    public static void requestReadPosition(Context context, String ean) {
        Intent intent = new Intent("com.bn.nook.intent.action.do.get.readposition");
        intent.putExtra("com.bn.intent.extra.getreadposition.ean", ean);
        AndroidUtils.sendBroadcastForO(context, intent);
    }

    /**
     * Tells the cloud layer the page count that the reader counted for a title's file version
     */
    public static void updatePageCount(Context context, String ean, int pageCount, int fileVersion) {
        Intent intent = new Intent("com.bn.nook.intent.action.do.set.pagecount");
        intent.putExtra("com.bn.intent.extra.setpagecount.ean", ean);
        intent.putExtra("com.bn.intent.extra.setpagecount.pagecount", pageCount);
        intent.putExtra("com.bn.intent.extra.setpagecount.fileversion", fileVersion);
        AndroidUtils.sendBroadcastForO(context, intent);
    }

    /**
     * Checks with the account layer that the device is still registered, and registers it again
     * when the check answers that it is not
     */
    public static void startAuthentication(Context context) {
        AuthenticationManager manager = AuthenticationManager.getAuthenticationManager(context);
        RegistrationStatus status = manager.getDeviceRegistrationStatus();
        Log.d(TAG, "startAuthentication: ok " + status.isOK() + ", registered " + status.isRegistered());
        if (status.isOK() && !status.isRegistered()) {
            manager.registerDevice(result -> Log.d(TAG, "startAuthentication: device registration " + result));
        }
    }

    /**
     * A device that was already set up syncs its account on start
     */
    public static void initProvisionedDevice(Context context) {
        requestSync(context, -1);
    }

    /**
     * A provisioned device asks the cloud service for the account's data
     */
    public static void fetchPurchaseAllowedType(Context context) {
        if (ConfigFlags.isDeviceProvisioned(context)) {
            requestSync(context, -1);
        }
    }

    /**
     * The start-up data of a provisioned device is the account's library and profiles; an
     * e-paper device also asks for the account's content keys
     */
    public static void fetchStartupData(Context context, boolean isEpdDevice) {
        if (!ConfigFlags.isDeviceProvisioned(context)) {
            return;
        }
        requestSync(context, -1);
        if (isEpdDevice) {
            AndroidUtils.sendBroadcastForO(context, new Intent("com.bn.nook.intent.action.fetch.cchash"));
        }
    }

    /**
     * Asks the cloud service to send the device's location again, once the user allowed it to be
     * read for reading in store
     */
    public static void refreshCloudLocation(Context context) {
        AndroidUtils.sendBroadcastForO(context, new Intent("com.bn.nook.intent.action.refresh.location"));
    }

    /**
     * Asks the cloud service for a store title's read-in-store copy for the seconds it may be read,
     * in the store's current session; the cloud service (InStoreManager) fetches it from the
     * environment that the server settings name and ignores a request made outside a session
     */
    public static void requestLockerItem(Context context, String ean, long readSeconds, String environment) {
        Log.d(TAG, "requestLockerItem: " + ean + " for " + readSeconds + " s, environment " + environment);
        Intent intent = new Intent("com.bn.nook.intent.action.instore.read");
        intent.putExtra("com.bn.intent.extra.instore.read.ean", ean);
        intent.putExtra("com.bn.intent.extra.instore.read.seconds", readSeconds);
        intent.putExtra("com.bn.intent.extra.instore.session.id", com.bn.nook.util.InStoreUtils.getInStoreSessionId());
        AndroidUtils.sendBroadcastForO(context, intent);
    }

    /**
     * Opens the management of the account's subscription (its credit plan) on the web, where it
     * is changed or cancelled.
     */
    public static void openManageSubscription(Context context, String subscriptionEan) {
        Log.d(TAG, "openManageSubscription: " + subscriptionEan);
        com.bn.nook.util.LaunchUtils.launchAudiobookSubscriptionBrowser(context, false);
    }
}
