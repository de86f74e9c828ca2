package com.lorvoro.bnaudiobooksdk;

/**
 * The audiobook SDK's settings, one per process; the download queue takes them as its
 * configuration
 */
public final class AudiobookSdkConfig {
    private static final AudiobookSdkConfig INSTANCE = new AudiobookSdkConfig();

    private volatile boolean moveInProgress;

    private AudiobookSdkConfig() {
    }

    public static AudiobookSdkConfig getInstance() {
        return INSTANCE;
    }

    public static AudiobookSdkConfig getDownloadConfig() {
        return INSTANCE;
    }

    /**
     * Whether audiobooks play and download through the SDK's engine: always, since NookApplication
     * hands the download queue this configuration at start.
     */
    public boolean isSdkEnabled() {
        return true;
    }

    /** Whether an audiobook's move between the device's storage and the SD card runs now. */
    public boolean isMoveInProgress() {
        return moveInProgress;
    }

    public void setMoveInProgress(boolean moveInProgress) {
        this.moveInProgress = moveInProgress;
    }
}
