package com.bn.nook.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;


/**
 * The current profile's reading statistics: the time spent reading and the last title read, kept
 * per profile in the "ProfileStats" preferences.
 */
public final class ProfileStats {
    private static long sStartTime = -1;

    private ProfileStats() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ProfileStats", Context.MODE_PRIVATE);
    }

    private static long profileId(Context context) {
        return Profile.getCurrentProfileInfo(context.getContentResolver()).getId();
    }

    /** Forgets a reading session that was not stopped. */
    public static void initStats() {
        sStartTime = -1;
    }

    public static void startStats(Context context, boolean reading) {
        if (reading) {
            sStartTime = System.currentTimeMillis();
        }
    }

    /** Adds the time since startStats to the profile's reading time. */
    public static void stopStats(Context context, boolean reading) {
        if (reading && sStartTime >= 0) {
            String key = "reading_time_" + profileId(context);
            SharedPreferences prefs = prefs(context);
            prefs.edit().putLong(key, prefs.getLong(key, 0L) + System.currentTimeMillis() - sStartTime).apply();
            sStartTime = -1;
        }
    }

    /** Adds a reading session of the EPUB reader: the time read (the state's minimum) and the words read (its maximum). */
    public static void submit(Context context, app.model.RangeState state) {
        String time = "reading_time_" + profileId(context);
        String words = "reading_words_" + profileId(context);
        SharedPreferences prefs = prefs(context);
        prefs.edit().putLong(time, prefs.getLong(time, 0L) + state.getMinValue())
                .putLong(words, prefs.getLong(words, 0L) + state.getMaxValue()).apply();
    }

    public static void updateStats(Context context, Product product) {
        if (product != null) {
            prefs(context).edit().putString("last_read_" + profileId(context), product.getEan()).apply();
        }
    }

    /** Counts the title among the profile's finished titles (marked read). */
    public static void recordRead(Context context, Product product) {
        recordFinished(context, product, true);
    }

    /** Takes the title out of the profile's finished titles (marked unread). */
    public static void recordUnread(Context context, Product product) {
        recordFinished(context, product, false);
    }

    private static void recordFinished(Context context, Product product, boolean finished) {
        if (context == null || product == null) {
            return;
        }
        String key = "finished_" + profileId(context);
        java.util.Set<String> eans = new java.util.HashSet<>(prefs(context).getStringSet(key, java.util.Collections.emptySet()));
        if (finished) {
            eans.add(product.getEan());
        } else {
            eans.remove(product.getEan());
        }
        prefs(context).edit().putStringSet(key, eans).apply();
    }

    /** Drops a reading session that an earlier reader left open. */
    public static void syncStats() {
        initStats();
    }

    /** Starts counting reading time while reading. */
    public static void updateStats(Context context, boolean reading) {
        startStats(context, reading);
    }

    public static void closeStats(Context context, boolean reading) {
        stopStats(context, reading);
    }
}
