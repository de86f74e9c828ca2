/*
 * Hosts the profile management fragment from the layout inside an action-bar screen styled for the
 * e-paper display. onCreate sets window and style options before the base setup and the layout.
 * onResume tags analytics with the settings screen as the previous screen. The back key and the
 * action-bar home item share one exit path. When the fragment asks for it, that path launches the
 * launcher home in a fresh task before finishing.
 */
package com.lorvoro.lib.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.profiles.ProfileManageFragment;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.usage.LocalyticsUtils;

public class EpdProfileQuickSettingsActivity extends Activity
{
    private static final String TAG = EpdProfileQuickSettingsActivity.class.getSimpleName();
    @Override
    protected void onResume()
    {
        super.onResume();
        LocalyticsUtils.getInstance().signinData.mPreviousScreen = LocalyticsUtils.ScreenType.SETTINGS;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature has to run before setContentView, so the action bar and styling are
        // applied ahead of super.onCreate and the layout.
        SystemUtils.checkRedirected(this, LocalyticsUtils.WidgetType.SETTINGS);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        NookStyle.apply(this);
        NookStyle.applyActionBarPaddingForEpd(this, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.epd_quick_profile_settings_layout);
        getActionBar().setDisplayShowHomeEnabled(false);
    }

    protected void onPostResume()
    {
        super.onPostResume();
        // Ends the status bar progress indicator after a 500 ms delay, once the screen has
        // resumed.
        EpdUtils.StatusBarProgressDelayedEnd(500);
    }

    @Override
    public void onBackPressed()
    {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.profile_fragment);
        // Only a ProfileManageFragment can ask to go home. With any other fragment, or with none,
        // the activity simply finishes.
        if(fragment != null && fragment instanceof ProfileManageFragment){
            if(((ProfileManageFragment)fragment).getGoToHome()){
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                // NEW_TASK with CLEAR_TASK starts the home screen in a new, empty task.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(homeIntent);
            }
        }
        // The activity finishes whether or not the home screen was started.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home item follows the same exit logic as the back key, then still falls
                // through to the superclass.
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
