/*
 * Identifies e-paper hardware: it requires the product name "ntx_6sl" and then picks one of four
 * numeric ids from the model property, and for one model also from the flash-size property. The
 * constructor maps that id to a fixed model, source id and product device id, which the getters
 * return. onApplicationCreated disables widgets after the base setup, and demo mode is read from a
 * secure system setting.
 */
package com.bn.nook.util.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.bn.nook.app.NookApplication;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.app.BaseUtils;

/**
 * EpdDevice holds the behavior and product identification
 * of the E-paper devices.
 * 
 *
 */
public class EpdDevice extends AbstractDevice {

    private int mNookDeviceId;
    private String mNookModel;
    private String mProductSourceId;
    private String mProductDeviceId;
    
    /**
     * Returns null when the product name or model does not match. For model "BNRV700", a flash
     * size of "32GB" in any letter case gives 0x200004; any other value gives 0x200003.
     */
    public static EpdDevice getDevice() {
        EpdDevice instance = null;
        if ("ntx_6sl".equals(DeviceUtils.getAndroidSp_ro_product_name())) { 
            if ("BNRV510".equals(DeviceUtils.getAndroidSp_ro_product_model())) {
                instance = new EpdDevice(0x200001);
            }
            else if ("BNRV520".equals(DeviceUtils.getAndroidSp_ro_product_model())) {
                instance = new EpdDevice(0x200002);
            }
            else if ("BNRV700".equals(DeviceUtils.getAndroidSp_ro_product_model())) {
                if ("32GB".equalsIgnoreCase(DeviceUtils.getQuillSp_vold_flash_size())) {
                    instance = new EpdDevice(0x200004);
                } else {
                    instance = new EpdDevice(0x200003);
                }
            }
        }
        return instance;
    }

    /**
     * An id outside the four handled here leaves the model and both product ids null. 0x200003 and
     * 0x200004 share device id "124" but have different models and source ids.
     */
    public EpdDevice(int nookDeviceId) {
        mNookDeviceId = nookDeviceId;
        if (mNookDeviceId == 0x200001) {
            mNookModel = "BNRV510";
            mProductSourceId = "P001000085";
            mProductDeviceId = "96";
        }
        else if (mNookDeviceId == 0x200002) {
            mNookModel = "BNRV520";
            mProductSourceId = "P001000091";
            mProductDeviceId = "119";
        }
        else if (mNookDeviceId == 0x200003) {
            mNookModel = "BNRV700";
            mProductSourceId = "P001000096";
            mProductDeviceId = "124";
        }
        else if (mNookDeviceId == 0x200004) {
            mNookModel = "BNRV700A";
            mProductSourceId = "P001000097";
            mProductDeviceId = "124";
        }
    }
    
    public int getNookDeviceId() {
        return mNookDeviceId;
    }
    
    public String getNookModel() {
        return mNookModel;
    }

    public String getProductSourceId(Context c) {
        return mProductSourceId;
    }
    
    public String getProductDeviceId() {
        return mProductDeviceId;
    }
    
    /**
     * The serial number is read straight from the "ro.serialno" property, and no user suffix is
     * added.
     */
    public String getSerialNumber() {
        return BaseUtils.getAndroidSpOrNull("ro.serialno", "EpdDevice");
    }

    /**
     * super must run first. The base class enables the ActiveShelf widget, and the line that
     * follows disables it again; calling super afterwards would turn it back on.
     */
    public void onApplicationCreated() {
        super.onApplicationCreated();
        PackageManager pm = NookApplication.getContext().getPackageManager();
        NookApplication.disableComponent(pm, "com.lorvoro.home.widget.ActiveShelfWidgetProvider");
        NookApplication.disableComponent(pm, "com.lorvoro.home.widget.shortcut.LastReadWidgetProvider");
        NookApplication.disableComponent(pm, "com.lorvoro.home.widget.shortcut.NookShortcutWidgetProvider");
        NookApplication.disableComponent(pm, "com.lorvoro.home.widget.NookHomeWidgetService");
    }
    
    /**
     * Only a "screensaver_enabled" value of exactly 1 means demo mode. If the setting is missing,
     * the default -1 is used, which gives false.
     */
    public boolean isDemoMode() {
        Context context = NookApplication.getContext();
        final int enabled = Settings.Secure.getInt(context.getContentResolver(),
                "screensaver_enabled", -1);
        boolean ret = false;

        if (enabled == 1) {
            ret = true;
        } 
        return ret;
    }  
   
}
