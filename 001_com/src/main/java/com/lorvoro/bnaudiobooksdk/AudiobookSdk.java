package com.lorvoro.bnaudiobooksdk;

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
}
