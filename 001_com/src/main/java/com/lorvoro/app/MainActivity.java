/*
 * Chooses the launch path: with no provisioning preference, or an unprovisioned device, it
 * restarts to OOBE, the last flag being true or false respectively; otherwise it redirects to
 * "target".
 */
package com.lorvoro.app;

import com.bn.nook.app.RedirectActivity;
import com.bn.nook.util.ConfigFlags;

public class MainActivity extends RedirectActivity {
    /** Launches either the init or target activity */
    @Override
    protected void redirectOnLaunch() {
        if (!ConfigFlags.hasDeviceProvisionedPref(this)) {
            ConfigFlags.restartToOobe(this, this, false, true);
        } else {
            if (ConfigFlags.isDeviceProvisioned(this)) {
                redirectTo("target");
            } else {
                ConfigFlags.restartToOobe(this, this, false, false);
            }
        }
    }

}
