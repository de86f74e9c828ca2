package com.norradex.videocore;

import android.os.Build;

/**
 * Class to capture the device properties.
 */
public final class DeviceProperties {
    /**
     * The OS version of the device.
     */
    private String platFormVersion;

    /**
     * The OS platform.
     */
    private String platFormType;

    /**
     * The OS type.
     */
    private String osType;

    /**
     * The OS version.
     */
    private String osVersion;

    /**
     * Creates an instance of the class.
     */
    public DeviceProperties() {
        // set the platform version using android SDK
        platFormVersion = Build.VERSION.CODENAME;

        // set the operating system
        platFormType = "Nook";

        // The OS type is fixed here and has no setter. Only the OS version and the two platform
        // fields can be overridden.
        osType = "Android";

        // Build.VERSION.RELEASE is the user-visible version string, such as "4.0.4".
        // Build.VERSION.CODENAME above is "REL" on release builds.
        osVersion = Build.VERSION.RELEASE;
    }

    /**
     * Gets the OS type.
     *
     * @return The OS type.
     */
    public String getOSType() {
        return osType;
    }

    /**
     * Gets the OS version.
     *
     * @return The OS version.
     */
    public String getOSVersion() {
        return osVersion;
    }

    /**
     * Sets the os version.
     *
     * @param osVersion
     *            The OS version.
     *
     * @return The same instance of DeviceProperties class.
     */
    public DeviceProperties setOSVersion(final String osVersion) {
        this.osVersion = osVersion;
        // The setters return this so calls can be chained, e.g. new
        // DeviceProperties().setOSVersion(v).setPlatFormType(t).
        return this;
    }

    /**
     * The Getter method to get the platform version.
     *
     * @return The platform version
     */
    public String getPlatformVersion() {
        return platFormVersion;
    }

    /**
     * The setter method to set the platform version.
     *
     * @param platFormVersion
     *            The Platform version of the OS
     *
     * @return The same instance of DeviceProperties class
     */
    public DeviceProperties setPlatformVersion(final String platFormVersion) {
        this.platFormVersion = platFormVersion;
        return this;
    }

    /**
     * Gets the Platform type.
     *
     * @return The Platform type.
     */
    public String getPlatFormType() {
        return platFormType;
    }

    /**
     * The set method for setting the Platform type.
     *
     * @param platFormType
     *            The Platform type
     *
     * @return The same instance of DeviceProperties class
     */
    public DeviceProperties setPlatFormType(final String platFormType) {
        this.platFormType = platFormType;
        return this;
    }
}
