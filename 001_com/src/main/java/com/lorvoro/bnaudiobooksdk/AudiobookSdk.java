package com.lorvoro.bnaudiobooksdk;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The audiobook SDK's entry points: the player's configuration for the kind of screen the device
 * has
 */
public final class AudiobookSdk {
    private AudiobookSdk() {
    }

    /**
     * How the player runs: on an e-paper screen or on an LCD one
     */
    public static final class PlayerConfig {
        private final boolean mEpdDevice;

        PlayerConfig(boolean epdDevice) {
            mEpdDevice = epdDevice;
        }

        public boolean isEpdDevice() {
            return mEpdDevice;
        }
    }

    public static PlayerConfig getPlayerConfig(boolean epdDevice) {
        return new PlayerConfig(epdDevice);
    }

    /** The eans of the audiobooks whose downloads the audiobook provider records, once each. */
    public static List<String> getDownloadKeys(Context context) {
        List<String> keys = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(PlayerLauncher.downloadInfoUri,
                new String[]{"ean"}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (!keys.contains(cursor.getString(0))) {
                    keys.add(cursor.getString(0));
                }
            }
        }
        return keys;
    }
}
