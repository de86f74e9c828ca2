package com.norradex.videocore.drm;

/**
 * Exception thrown when the DRM Configuration is incorrect
 */
public class InvalidDrmConfigurationException extends Exception {


    /**
     * A checked exception thrown by DrmConfig.getDefaultConfig when the license server URL is
     * empty.
     */
    public InvalidDrmConfigurationException() {}

    public InvalidDrmConfigurationException(String message) {
        super(message);
    }
}
