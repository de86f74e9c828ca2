/*
 * Library screen fixed to the APPS media type. onCreate sets the action bar title and icon after
 * the base activity is created, and the home button closes the activity instead of reaching the
 * base handler.
 */
package com.lorvoro.lib.library;

import android.os.Bundle;
import android.view.MenuItem;

import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.usage.LocalyticsUtils;

public class AppsMainActivity extends LibraryActivity {

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // This runs before super.onCreate, so it comes ahead of any setup done in LibraryActivity.
        SystemUtils.checkRedirected(this, LocalyticsUtils.WidgetType.APPS);
        super.onCreate( savedInstanceState );
        getActionBar().setTitle(R.string.app_label_nook_apps);
        getActionBar().setIcon(R.drawable.bn_ic_launcher_apps);
    }

    @Override
    public LibraryConstants.MediaType getMediaType() {
        return LibraryConstants.MediaType.APPS;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = false;

        switch( item.getItemId() ) {
            case android.R.id.home: {
                finish();
                handled = true;
                break;
            }
            default: {
                handled = super.onOptionsItemSelected( item );
            }
        }

        return handled;
    }

    /**
     * Always reports true for this screen, whatever the intent.
     */
    @Override
    public boolean fromOtherLauncher() {
        return true;
    }
}
