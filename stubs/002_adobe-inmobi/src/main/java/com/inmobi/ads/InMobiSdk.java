// Stand-in for the InMobi ad SDK: it is set up once with the app's context, then fires an ad's
// impression and click beacons, the tracking URLs that the ad server handed out with the ad.
package com.inmobi.ads;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class InMobiSdk {
    private static final String TAG = "InMobiSdk";
    private static Context sContext;

    private InMobiSdk() {}

    public static synchronized void init(Context context) {
        if (sContext == null && context != null) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static synchronized boolean isInitialized() {
        return sContext != null;
    }

    /**
     * Requests the beacon URL and returns its HTTP status, or -1 when the SDK is not set up or
     * the request fails.
     */
    public static int fireBeacon(String beaconUrl) {
        if (!isInitialized() || beaconUrl == null || beaconUrl.isEmpty()) {
            return -1;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(beaconUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (in != null) {
                    while (in.read() != -1) { }
                }
            }
            return status;
        } catch (IOException e) {
            Log.w(TAG, "beacon failed: " + beaconUrl, e);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
