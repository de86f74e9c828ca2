package com.bn.nook.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bn.nook.cloud.iface.Log;

/**
 * An activity that shows nothing of its own: on launch it decides where the launch goes and hands
 * on to that screen. Subclasses decide in redirectOnLaunch. redirectTo starts the component that
 * this activity's manifest entry names in a meta-data item, and finishes.
 */
public abstract class RedirectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        redirectOnLaunch();
    }

    /** Decides where the launch goes. */
    protected abstract void redirectOnLaunch();

    /**
     * Starts the component named by the meta-data item {@code name} of this activity, with the
     * launch intent's action, data and extras, and finishes. Without such an item it only finishes.
     */
    protected void redirectTo(String name) {
        String target = null;
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                target = info.metaData.getString(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("RedirectActivity", "no manifest entry for " + getComponentName(), e);
        }
        if (target == null) {
            Log.e("RedirectActivity", "no redirect named " + name);
        } else {
            Intent intent = new Intent(getIntent());
            intent.setComponent(new ComponentName(getPackageName(), target));
            startActivity(intent);
        }
        finish();
    }
}
