/*
 * Preference screen with the app style and an action-bar home button that acts as Back.
 */
package com.lorvoro.lib.hub;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.lorvoro.styleutils.NookStyle;

public class NookPreferenceActivity extends PreferenceActivity {
    @SuppressWarnings("unused")
    private static final String TAG = NookPreferenceActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);

        super.onCreate(savedInstanceState);

        ActionBar ab = getActionBar();
        if (ab != null) {
            // A transparent icon leaves the home button clickable without showing a logo.
            ab.setIcon(android.R.color.transparent);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home is consumed and sent to onBackPressed, so the up arrow behaves like Back and does
        // not go to a parent screen; other items get the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
