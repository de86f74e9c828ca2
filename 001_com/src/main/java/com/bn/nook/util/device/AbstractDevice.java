package com.bn.nook.util.device;

import android.content.Context;
import android.content.pm.PackageManager;

import com.bn.nook.app.NookApplication;
import com.bn.nook.util.DeviceUtils;

/**
 * Base class for the device-specific identification and behaviour.
 *
 */
public abstract class AbstractDevice {
    /**
     * Each subclass supplies these identification values; GenericDevice returns 0 for the id.
     */
    public abstract int getNookDeviceId();
    public abstract String getNookModel();
    public abstract String getProductSourceId(Context context);
    public abstract String getProductDeviceId();
    public abstract String getSerialNumber();
    public abstract boolean isDemoMode();

    /** The name the device is sold under: its maker and model. */
    public String getMarketingName() {
        return DeviceUtils.getModelName();
    }

    /**
     * Subclasses call this first and then disable components, so their disables win over this
     * enable. e.g. EpdDevice turns ActiveShelfWidgetProvider back off.
     */
    public void onApplicationCreated() {
        // enabled here; subclasses disable what their hardware doesn't support
        PackageManager pm = NookApplication.getContext().getPackageManager();
        NookApplication.enableComponent(pm, "com.lorvoro.home.widget.ActiveShelfWidgetProvider");

        // These three widgets are disabled on all hardware except LCD 2018; this method never
        // enables them.
        if (!DeviceUtils.isHardwareLcd2018()) {
            NookApplication.disableComponent(pm, "com.lorvoro.home.widget.BookStoreFavoritesWidgetProvider");
            NookApplication.disableComponent(pm, "com.lorvoro.home.widget.currently.CurrentlyReadingWidgetProvider");
            NookApplication.disableComponent(pm, "com.lorvoro.home.widget.purchase.RecentPurchaseWidgetProvider");
        }
    }
}
