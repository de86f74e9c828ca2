/*
 * Queries airplane-mode and connectivity state; only the availability check takes a Context.
 */
package com.bn.cloud.sys;

import android.content.Context;

public interface ISystemInfo {
    boolean isAirplaneModeOn();
    
    boolean isConnectivityEnabled();
    
    boolean isConnectivityAvailable(Context ctx);
}
