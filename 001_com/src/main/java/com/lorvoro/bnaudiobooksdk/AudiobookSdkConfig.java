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

    /** Whether an audiobook is being moved between the device's storage and the SD card. */
    public boolean isMoveInProgress() {
        return moveInProgress;
    }

    public void setMoveInProgress(boolean moveInProgress) {
        this.moveInProgress = moveInProgress;
    }
}
