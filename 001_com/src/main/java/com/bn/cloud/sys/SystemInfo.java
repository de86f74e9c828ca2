/*
 * Holds a process-wide ISystemInfo; instance() returns null until initialize runs, and each later
 * call replaces it.
 */
package com.bn.cloud.sys;

import android.content.Context;

public class SystemInfo {
    private static ISystemInfo s_instance;
    
    public static synchronized void initialize(Context ctx) {
        s_instance = new Zoom2SysInfo(ctx);
    }
    
    public static ISystemInfo instance() {
        return s_instance;
    }
}
