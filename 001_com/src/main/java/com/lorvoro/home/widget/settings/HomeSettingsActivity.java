/*
 * Hosts the home-widget settings screen by styling the activity, inflating a layout with a
 * fragment container and placing a HomeSettingsPrefsFragment in it, while the action bar's home
 * button is handled like back.
 */
package com.lorvoro.home.widget.settings;

import androidx.fragment.app.FragmentManager;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.MenuItem;

import com.lorvoro.app.lib.R;
import com.lorvoro.styleutils.NookStyle;

public class HomeSettingsActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The style is applied before super.onCreate and setContentView, so it is in place before
        // any view is inflated.
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);
        // Display the fragment as the main content.
        setContentView(R.layout.activeshelf_settings);
        final FragmentManager fm = getSupportFragmentManager();
        // replace removes any fragment already in main_fragment, such as one restored after
        // re-creation, before adding the new one.
        fm.beginTransaction().replace(R.id.main_fragment, new HomeSettingsPrefsFragment()).commit();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed(); // treat this like the back key
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }    
}
