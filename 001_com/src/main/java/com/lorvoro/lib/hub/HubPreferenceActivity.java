/*
 * Activity base that builds its navigation UI through the helper HubActivityHelper.getHubHelper
 * picks, and forwards configuration, intent, menu and post-create calls to it. The helper exists
 * only once onCreate has run, and the forwarding methods rely on that.
 */
package com.lorvoro.lib.hub;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import com.bn.nook.util.SystemUtils;
import com.lorvoro.lib.globalnav.TargetConfiguration;
import com.lorvoro.styleutils.NookStyle;

public class HubPreferenceActivity extends Activity implements HubActivityInterface {

    protected HubActivityHelper mHubHelper;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mHubHelper.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mHubHelper.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper's result is ignored; the item always goes on to the default handling as well,
        // and that result is returned.
        mHubHelper.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mHubHelper.onPostCreate(savedInstanceState);
    }

    @Override
    public HubActivityHelper getHubHelper() {
        return mHubHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The first-run check and the style both come before super.onCreate.
        SystemUtils.startOobeIfOobeHasNeverRun(this, this, true);

        NookStyle.apply(this);

        super.onCreate(savedInstanceState);

        mHubHelper = HubActivityHelper.getHubHelper(this);
        // Passing -2 for every value leaves the defaults from the layout in place.
        mHubHelper.onCreate(savedInstanceState, -2, -2, -2);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning here marks SETTINGS as the current target again.
        mHubHelper.setCurrentTarget(TargetConfiguration.Target.SETTINGS);
    }
}
