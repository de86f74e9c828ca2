/*
 * Opens the shop or the library from a widget button's entry extra, then closes at once. Unless
 * NookApplication.hasFeature(16) is true, an unprovisioned device is sent to the OOBE restart, and
 * onCreate returns before the finish call.
 */
package com.lorvoro.home.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bn.nook.app.NookApplication;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.CommonLaunchUtils;

/**
 * WidgetLaunchWrapperActivity handles the "SHOP" and "LIBRARY" button clicks on the active shelf
 * widgets.
 */
public class WidgetLaunchWrapperActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!NookApplication.hasFeature(16)) {
            // The provisioning check is skipped entirely when the feature is present.
            if (!AppSettingsUtils.isDeviceProvisioned(this)) {
                AppSettingsUtils.restartToOobe(this, this, false, false);
                // Returns before finish, so this path leaves the activity to the restart call.
                return;
            }
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The match ignores case. An extra that is missing or matches neither value opens
            // nothing, and the activity just finishes.
            if ("entry_shop".equalsIgnoreCase(intent.getStringExtra("com.lorvoro.home.widget.activeshelf.entry"))) {
                    CommonLaunchUtils.openShop(this, null);

            } else if ("entry_library".equalsIgnoreCase(intent.getStringExtra("com.lorvoro.home.widget.activeshelf.entry"))) {
                // Go to library
                    CommonLaunchUtils.openLibraryDefault(this);
            }
        }

        // Reached on every path except the OOBE restart, so the activity never stays on screen
        // after launching.
        finish();
    }
}
