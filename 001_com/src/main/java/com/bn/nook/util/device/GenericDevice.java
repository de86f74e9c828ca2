/*
 * Gives the device identity used for any phone or tablet that is not recognised NOOK hardware. The
 * numeric id is always 0, and the model and product device id depend on the device type. The
 * source id comes from a bundled asset, a saved preference or a type-based default, in that order.
 * The serial number is built from ANDROID_ID, and onApplicationCreated disables many store and
 * settings components after the base setup.
 */
package com.bn.nook.util.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.DeviceUtils.DeviceType;
import com.bn.nook.util.SystemUtils;

import java.util.UUID;

/**
 * GenericDevice represents a tablet or phone device that is not one of the
 * known NOOK hardware devices.
 * 
 *
 */
public class GenericDevice extends AbstractDevice {

    @Override
    public int getNookDeviceId() {
        return 0;
    }

    @Override
    public String getNookModel() {
        // TABLET maps to "ANDTBL" and TABLET_HD to "ANDTBLHD". Any other type, including a phone,
        // maps to "ANDMBL".
        DeviceType deviceType = DeviceUtils.getDeviceType(NookApplication.getContext());
        return deviceType == DeviceType.TABLET ? "ANDTBL" : 
               deviceType == DeviceType.TABLET_HD ? "ANDTBLHD" : "ANDMBL";
    }

    @Override
    public String getProductSourceId(Context context) {
        // The asset "source_id.txt" wins: its bytes are decoded with the platform default charset
        // and trimmed. Otherwise the saved "source_id" in "ReferralSourceIDPref" is used, and if
        // none is saved, a PHONE gets "P001000022" and any other type gets "P001000036". The asset
        // is read through the application context, but the preference through the context
        // argument.
        byte[] bytes = SystemUtils.getAssetsFileAsBytes(NookApplication.getContext(), "source_id.txt", true);
        final String LOG_TAG = "GenericDevice";
        String sourceId;
        if (bytes != null) {
            sourceId = new String(bytes).trim();
        } else {
            // Check if we have one saved
            SharedPreferences referPref = context.getSharedPreferences("ReferralSourceIDPref", 0);
            sourceId = referPref.getString("source_id", null);
            if (sourceId == null) {
                final DeviceType deviceType = DeviceUtils.getDeviceType(context);
                sourceId = deviceType == DeviceType.PHONE ? "P001000022" : "P001000036";
            }
        }
        Log.d(LOG_TAG, "Source Id is " + sourceId);
        return sourceId;
    }

    @Override
    public String getProductDeviceId() {
        // The phone check runs first. A device that is neither a phone nor a tablet gets
        // "unknown".
        return DeviceUtils.isPhone()  ? "84" :
               DeviceUtils.isTablet() ? "85" : "unknown";
    }

    @Override
    public String getSerialNumber() {
        // nameUUIDFromBytes builds a name-based (MD5) UUID, so the same ANDROID_ID always gives
        // the same serial. When the id is empty or equals the literal checked here, a random UUID
        // is used instead, so each call returns a different serial.
        String androidId = PlatformIface.getANDROID_ID(NookApplication.getContext());
        String uuid = (TextUtils.isEmpty(androidId) || androidId.equals("00000000")) ? UUID.randomUUID().toString() : UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
        final String serialNumber = "Android-NOOK-" + uuid;
        return serialNumber;
    }
    
    @Override
    public void onApplicationCreated() {
        super.onApplicationCreated();

        PackageManager pm = NookApplication.getContext().getPackageManager();
        NookApplication.disableComponent(pm, "com.lorvoro.home.widget.ShopWidgetProvider");
        NookApplication.disableComponent(pm, "com.lorvoro.quicksearchbox.SearchActivity");
        NookApplication.disableComponent(pm, "com.lorvoro.app.highlightsnotes.HighlightsAndNotesActivity");
        NookApplication.disableComponent(pm, "com.bn.nook.library.MainActivity");
        NookApplication.disableComponent(pm, "com.bn.nook.shop.WebStorefrontActivity");
        NookApplication.disableComponent(pm, "com.lorvoro.app.settings.SettingsActivity");
        NookApplication.disableComponent(pm, "com.lorvoro.lib.search.SearchRedirectActivity");
        NookApplication.disableComponent(pm, "com.bn.nook.nookreads.QuickReadsActivity");
        NookApplication.disableComponent(pm, "com.lorvoro.app.OpenRecentBookActivity");
        NookApplication.disableComponent(pm, "com.lorvoro.app.settings.ProfileV5Activity");
        NookApplication.disableComponent(pm, "com.lorvoro.app.settings.ProfileActivity");
    }

    @Override
    public boolean isDemoMode() {
        return false;
    }
   
}
