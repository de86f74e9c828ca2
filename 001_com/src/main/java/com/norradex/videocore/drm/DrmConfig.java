/*
 * Holds the settings a DrmAgent is built with: the license server Uri, the portal key and the
 * device ID. Each setter returns the same instance, so calls can be chained. getDefaultConfig
 * fills all three from a license server address and rejects an empty one.
 */
package com.norradex.videocore.drm;

import android.net.Uri;

/**
 * Represents the Drm Configuration
 */
public final class DrmConfig {

    private Uri licenseServerUri;
    /**
     * This default applies to configs built with the no-argument constructor, and getDefaultConfig
     * sets the same value again.
     */
    private String widevinePortalKey = "d3";
    private String deviceID;

    public DrmConfig() { }

    public Uri getLicenseServerUri() {
        return licenseServerUri;
    }

    public DrmConfig setLicenseServerUri(final Uri licenseServerUri) {
        this.licenseServerUri = licenseServerUri;
        return this;
    }

    public String getWidevinePortalKey() {
        return this.widevinePortalKey;
    }

    public DrmConfig setWidevinePortalKey(final String widevinePortalKey) {
        this.widevinePortalKey = widevinePortalKey;
        return this;
    }

    public String getDeviceID() { return this.deviceID; }

    public DrmConfig setDeviceID(final String deviceID) {
        this.deviceID = deviceID;
        return this;
    }

    public static DrmConfig getDefaultConfig(String licenseServerUrl) throws InvalidDrmConfigurationException {
        // Parses the string and defers to the Uri overload, so an empty string is rejected there.
        return getDefaultConfig(Uri.parse(licenseServerUrl));
    }

    public static DrmConfig getDefaultConfig(Uri licenseServerUri) throws InvalidDrmConfigurationException {
        if (licenseServerUri.toString().equals("")) {
            throw new InvalidDrmConfigurationException("License Server URL is required.");
        }

        DrmConfig drmConfig = new DrmConfig();
        // Set defaults
        drmConfig.setLicenseServerUri(licenseServerUri);
        drmConfig.setWidevinePortalKey("d3");
        drmConfig.setDeviceID("android_id");

        return drmConfig;
    }
}
