package com.lorvoro.bnaudiobooksdk;

/**
 * The audiobook SDK's settings, one per process; the download queue takes them as its
 * configuration
 */
public final class AudiobookSdkConfig {
    private static final AudiobookSdkConfig INSTANCE = new AudiobookSdkConfig();

    private AudiobookSdkConfig() {
    }

    public static AudiobookSdkConfig getInstance() {
        return INSTANCE;
    }

    public static AudiobookSdkConfig getDownloadConfig() {
        return INSTANCE;
    }
}
