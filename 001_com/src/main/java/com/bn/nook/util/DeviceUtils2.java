package com.bn.nook.util;

import android.text.TextUtils;

import com.bn.nook.model.product.Product;
import com.lorvoro.lib.epdcommon.EpdUtils;

/**
 * The reader's checks of the device it runs on: its form and what its e-paper hardware supports.
 */
public final class DeviceUtils2 {

    private DeviceUtils2() {
    }

    public static boolean isTablet() {
        return DeviceUtils.isTablet();
    }

    public static boolean isTabletDevice() {
        return DeviceUtils.isTablet() && !EpdUtils.isEpdDevice();
    }

    /** True on e-paper hardware, which suspends and keeps the screen awake by itself. */
    public static boolean isSupportedDevice() {
        return DeviceUtils.isHardwareEpd();
    }

    public static boolean isDeviceUnsupported() {
        return !isSupportedDevice();
    }

    /** Whether the product can be read in a store on this device: a store book off e-paper. */
    public static boolean supportsReadInStore(Product product) {
        return product != null && product.isInStore() && !EpdUtils.isEpdDevice();
    }

    /**
     * Whether the library shows its store titles with the store's full details: off e-paper, where
     * they can be read in the store (supportsReadInStore).
     */
    public static boolean isFullLibrarySupported() {
        return !EpdUtils.isEpdDevice();
    }

    /** Whether the store offers a free sample of the product: it names a sample EAN. */
    public static boolean hasFreeSample(Product product) {
        return product != null && !TextUtils.isEmpty(product.getSampleEan());
    }

    /** A magazine opens in the store's reader rather than the library's. */
    public static boolean isMagazineProduct(Product product) {
        return product != null && product.isMagazine();
    }

    /** Whether the device keeps the reader's bars hidden (immersive mode). */
    public static boolean isFlagEnabled() {
        return !EpdUtils.isEpdDevice();
    }
}
