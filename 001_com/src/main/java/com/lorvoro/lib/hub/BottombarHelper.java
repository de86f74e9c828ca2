/*
 * Hub helper that navigates through a bottom bar instead of a drawer. onCreate sets the bottom-bar
 * layout and initialises the bar before the base onCreate looks up the fragment container.
 * setCurrentTarget maps a target to a highlighted bar button and an action bar without home button
 * or logo, and hides the bar for CURRENTLY_READING. The options menu gets a settings action, and
 * choosing it opens settings.
 */
package com.lorvoro.lib.hub;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.bn.nook.util.CommonLaunchUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.globalnav.TargetConfiguration;
import com.lorvoro.view.BottomBarLayout;

public class BottombarHelper extends HubActivityHelper {

    private BottomBarLayout mBottomBarLayout;

    public BottombarHelper(Activity activity) {
		super(activity);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, whose findViewById for the fragment container searches
        // the content view set here.
        mActivity.setContentView(R.layout.nook_hub_bottombar_hub);
        BottomBarLayout bottomBarLayout = (BottomBarLayout) mActivity.findViewById(R.id.bottom_bar_layout);
        bottomBarLayout.init(mActivity);
        mBottomBarLayout = bottomBarLayout;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onEanble(boolean enable) {}

    @Override
    protected void doPostCreate(Bundle savedInstanceState) {}

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.action_global_nav_settings) {
            CommonLaunchUtils.openSettings(mActivity);
            handled = true;
        }

        return handled;
    }

    @Override
    public Fragment createNavigationFragment() {
        return super.createNavigationFragment();
    }

    @Override
    public void setCurrentTarget(TargetConfiguration.Target configuration) {
        super.setCurrentTarget(configuration);
        // Targets not matched here, such as SETTINGS, reach only the base call, which is empty, so
        // the bar keeps its earlier state.
        if (configuration.equals(TargetConfiguration.Target.CURRENTLY_READING)) {
            mBottomBarLayout.hideBottomBar();
        } else if (configuration.equals(TargetConfiguration.Target.HOMEHUB_SHOP)) {
            mActivity.getActionBar().setDisplayHomeAsUpEnabled(false);
            setSelected(R.id.bottom_nav_shop);
            setupActionBar();
        } else if (configuration.equals(TargetConfiguration.Target.LIBRARY)) {
            setSelected(R.id.bottom_nav_library);
            setupActionBar();
        } else if (configuration.equals(TargetConfiguration.Target.HOMEHUB_HOME)) {
            setSelected(R.id.bottom_nav_home);
            setupActionBar();
        } else if (configuration.equals(TargetConfiguration.Target.QUICKREADS)) {
            setSelected(R.id.bottom_nav_readouts);
            setupActionBar();
        }
    }

    private void setSelected(int resId) {
        // Paints the given button gray; buttons highlighted earlier keep their colour.
        mBottomBarLayout.findViewById(resId).setBackgroundColor(Color.GRAY);
    }

    private void setupActionBar() {
        mActivity.getActionBar().setHomeButtonEnabled(false);
        mActivity.getActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Inflates the settings menu only when its item is absent, so repeated prepare calls add
        // no duplicates; the result is always true.
        if (menu.findItem(R.id.action_global_nav_settings) == null) {
            MenuInflater mi = mActivity.getMenuInflater();
            mi.inflate(R.menu.nook_hub_m_settings, menu);
        }
        return true;
    }
}
