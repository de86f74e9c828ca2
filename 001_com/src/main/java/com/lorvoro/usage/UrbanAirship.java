/*
 * Sends purchase and product-page custom events to Urban Airship analytics. Each method returns
 * early unless feature 41 is enabled. Each maps revision 1 to a book event and 2 to a magazine
 * event, and drops any other revision without sending anything.
 */
package com.lorvoro.usage;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.Analytics;
import com.urbanairship.analytics.CustomEvent;

public class UrbanAirship {
    private static String TAG = UrbanAirship.class.getName();

    /**
     * The price becomes the event value, so a book bought at 4.99 is sent as purchase-book with
     * value 4.99.
     */
    public static void reportPurchase(int revision, float price) {
        if (!NookApplication.hasFeature(41)) {
            return;
        }

        String eventName = "";
        switch (revision) {
            case 1:
                eventName = "purchase-book";
                break;
            case 2:
                eventName = "purchase-magazine";
                break;
            default:
                return;
        }
        CustomEvent.Builder builder = new CustomEvent.Builder(eventName);
        builder.setEventValue(price);
        Analytics analytics = UAirship.shared().getAnalytics();
        CustomEvent event = builder.create();
        analytics.addEvent(event);
        Log.d(TAG, "Event: " + eventName + ", Price: " + price);
    }

    public static void reportPDP(int revision) {
        if (!NookApplication.hasFeature(41)) {
            return;
        }

        String eventName = "";
        switch (revision) {
            case 1:
                eventName = "pdp-book";
                break;
            case 2:
                eventName = "pdp-magazine";
                break;
            default:
                return;
        }
        CustomEvent.Builder builder = new CustomEvent.Builder(eventName);
        // Product-page views carry no amount, so the value is fixed at 0.
        builder.setEventValue(0);
        Analytics analytics = UAirship.shared().getAnalytics();
        CustomEvent event = builder.create();
        analytics.addEvent(event);
        Log.d(TAG, "Event: " + eventName);
    }
}
