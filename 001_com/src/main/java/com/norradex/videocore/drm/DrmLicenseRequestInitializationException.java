package com.norradex.videocore.drm;

/**
 * Exception thrown when a DRM license request cannot be initialized
 */
public class DrmLicenseRequestInitializationException extends Exception {
    /**
     * A checked exception, so callers must catch or declare it.
     */
    public DrmLicenseRequestInitializationException() {}
    public DrmLicenseRequestInitializationException(String message) {
        super(message);
    }
}
