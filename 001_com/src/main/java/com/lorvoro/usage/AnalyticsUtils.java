/*
 * Builds attribute maps for shared analytics events and passes each one to the AnalyticsManager
 * singleton's reportEvent. Numeric product type codes become names through PRODUCT_TYPES before
 * they are sent. The background sync report drains the manager's syncedData under the manager's
 * own lock, then sends it.
 */
package com.lorvoro.usage;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics reports that several screens share: sharing, the wishlist, and the sync that ran
 * while the app was in the background
 */
public final class AnalyticsUtils {
    /**
     * Product type codes by index: 0 FILE, 1 BOOK, ..., 7 CATALOG
     */
    private static final String[] PRODUCT_TYPES = {"FILE", "BOOK", "MAGAZINE", "NEWSPAPER", "APP", "MOVIE", "TV", "CATALOG"};

    public enum ShareActionType {
        PDP, QUOTE, NEWQUOTE
    }

    public enum ShareScreenType {
        LIBRARY, PRODUCT_DETAIL, READER
    }

    private AnalyticsUtils() {
    }

    /**
     * An unknown code gives "NA"
     */
    public static String productTypeToString(int productType) {
        // For example, 2 gives "MAGAZINE", while 8 or -1 gives "NA".
        return productType >= 0 && productType < PRODUCT_TYPES.length ? PRODUCT_TYPES[productType] : "NA";
    }

    public static String getScreenOrientation(Activity activity) {
        // Any orientation other than landscape, including an undefined one, is reported as
        // "PORTRAIT".
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "PORTRAIT";
    }

    public static void reportShare(Context context, ShareActionType actionType, String ean, ShareScreenType screenType, String target) {
        // A HashMap accepts null values, so a null ean or target is passed on as given.
        Map<String, String> attributes = new HashMap<>();
        attributes.put("Action", actionType.name());
        attributes.put("EAN", ean);
        attributes.put("Screen", screenType.name());
        attributes.put("Target", target);
        AnalyticsManager.getInstance().reportEvent("Share", attributes);
    }

    public static void reportAddToWishlist(Context context, String ean, String title, int productType) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("Action", "ADD");
        attributes.put("EAN", ean);
        attributes.put("Title", title);
        // The type code is sent by name, so 1 is sent as "BOOK".
        attributes.put("Product Type", productTypeToString(productType));
        AnalyticsManager.getInstance().reportEvent("Wishlist", attributes);
    }

    /**
     * Reports the sync that finished while the app was in the background, once
     */
    public static void sendBackgroundSyncEvent() {
        AnalyticsManager manager = AnalyticsManager.getInstance();
        Map<String, String> attributes;
        // The emptiness check, the snapshot and the clear run under the manager's monitor. Two
        // concurrent callers therefore cannot both send the same sync data.
        synchronized (manager) {
            if (manager.syncedData.isEmpty()) {
                return;
            }
            // The attributes are taken before clear() so the data survives into the event.
            attributes = manager.syncedData.toAttributes();
            manager.syncedData.clear();
        }
        // The event is sent after the lock is released, so reporting does not hold the manager's
        // monitor.
        manager.reportEvent("Background Sync", attributes);
    }
}
