package com.adobe.mobile_playpanel.adclients.inmobi;

import android.content.Context;
import android.net.Uri;

import com.adobe.mobile_playpanel.util.PanelLog;
import com.inmobi.ads.InMobiSdk;

import java.util.ArrayDeque;
import java.util.Map;

/**
 * Wrapper of the InMobi SDK: sets it up once and sends the impression and click beacons of
 * InMobi ads through it. A beacon that cannot be sent waits in the queue and goes out, in order,
 * before the next one.
 */
public final class NativeAdQueue {
    private static final String TAG = "NativeAdQueue";
    private static final NativeAdQueue sQueue = new NativeAdQueue();
    private final ArrayDeque<String> mPending = new ArrayDeque<String>();

    private NativeAdQueue() {}

    public static NativeAdQueue sharedQueue() {
        return sQueue;
    }

    public void initialize(Context context) {
        InMobiSdk.init(context);
    }

    /** Sends the ad's impression beacon, with any extra parameters added to its query. */
    public static void recordImpression(String impressionTrackUrl, String js, Map<String, String> extraParams) {
        sQueue.send(withParams(impressionTrackUrl, extraParams));
    }

    /** Sends the ad's click beacon, with any extra parameters added to its query. */
    public static void recordClick(String clickTrackUrl, String js, Map<String, String> extraParams) {
        sQueue.send(withParams(clickTrackUrl, extraParams));
    }

    private static String withParams(String url, Map<String, String> extraParams) {
        if (url == null || extraParams == null || extraParams.isEmpty()) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : extraParams.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    private synchronized void send(String beaconUrl) {
        if (beaconUrl == null || beaconUrl.isEmpty()) {
            return;
        }
        mPending.addLast(beaconUrl);
        while (!mPending.isEmpty()) {
            int status = InMobiSdk.fireBeacon(mPending.peekFirst());
            if (status < 0) {
                PanelLog.e(TAG, "beacon kept for later: " + mPending.peekFirst());
                return;
            }
            mPending.removeFirst();
        }
    }
}
