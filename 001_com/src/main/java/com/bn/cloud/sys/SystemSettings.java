/*
 * Reads the airplane-mode and Wi-Fi flags from Android settings through the stored Context's
 * ContentResolver. A missing setting defaults to 0, which reads as off, and any nonzero value
 * reads as on.
 */
package com.bn.cloud.sys;

import android.content.Context;
import android.provider.Settings;

public class SystemSettings extends SysInfoLogger {
    private Context m_ctx;
    
    public SystemSettings(Context ctx) {
        m_ctx = ctx;
    }
    
    public boolean isAirplaneModeOn() {
        int airplaneModeOn = Settings.System.getInt(m_ctx.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        boolean amOn = (airplaneModeOn != 0);
        return amOn;
    }
    
    public boolean isWifiEnabled() {
        int wifiOn = Settings.Secure.getInt(m_ctx.getContentResolver(), "wifi_on", 0);
        return (wifiOn != 0);
    }
}
