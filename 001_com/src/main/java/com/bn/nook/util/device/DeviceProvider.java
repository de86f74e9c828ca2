package com.bn.nook.util.device;

import com.bn.nook.util.DeviceUtils;

/**
 * Classes of hardware that get lighter defaults, such as no cover thumbnails.
 */
public final class DeviceProvider {
    private DeviceProvider() {
    }

    /** A device that the system declares low on memory (ro.config.low_ram). */
    public static boolean isLowSpecDevice() {
        return DeviceUtils.getAndroidSp_ro_config_low_ram();
    }

    /** The first generation of the maker's Android tablets, from 2014. */
    public static boolean isV1Device() {
        return AvatarDevice.isHardwareAvatar2014();
    }
}
