/*
 * Base for the helpers that give hub activities their navigation UI; the activity forwards
 * lifecycle and menu calls to it. getHubHelper returns the bottom-bar helper when feature 60 is
 * present and the bottom_bar_nav preference is true, and the drawer helper in every other case.
 * The base onCreate finds the fragment container after the subclass has set the content view, and
 * setView replaces what that container shows. Most other methods are empty defaults for subclasses
 * to override.
 */
package com.lorvoro.lib.hub;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.bn.nook.app.NookApplication;
import com.bn.nook.util.CommonLaunchUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.globalnav.NavFragment;
import com.lorvoro.lib.globalnav.TargetConfiguration;

public abstract class HubActivityHelper {

    // -2 means "not set"
    protected int mBackgroundResourceId = -2;
    protected int mDropShadowResourceId = -2;
    protected int mNavDrawerWidth = -2;

    protected FrameLayout mFragmentContainer;

    protected Activity mActivity;

    protected boolean mIsMultipanel;

    /**
     * A null activity fails at once, since the other methods use mActivity without checks.
     */
    public HubActivityHelper(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("mActivity is null.");
        }
        mActivity = activity;
    }

    /**
     * this.onCreate dispatches to the subclass's onCreate(Bundle), which runs before the shadow id
     * is stored and multipanel is cleared; the width and logo arguments are not kept.
     */
    public void onCreate(Bundle savedInstanceState, int navDrawerWidth, int logoResourceId, int dropShadowResourceId) {
        this.onCreate(savedInstanceState);
        mDropShadowResourceId = dropShadowResourceId;
        mIsMultipanel = false;
    }

    public void onCreate(Bundle savedInstanceState) {
        // Needs the content view already set, as both subclasses do before calling super; in
        // multipanel mode mFragmentContainer stays null.
        if (!mIsMultipanel) {
            mFragmentContainer = (FrameLayout)mActivity.findViewById(R.id.for_fragment);
            mFragmentContainer.setVisibility(View.VISIBLE);
        }
    }

    protected abstract void onEanble(boolean enable);

    /**
     * With feature 24 the call is ignored, so the subclass hook does not run.
     */
    public void setEnabled(boolean enable) {
        if (!NookApplication.hasFeature(24)) {
            onEanble(enable);
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }
    
    /**
     * onPostCreate and onOptionsItemSelected pass straight to the abstract hooks each subclass
     * implements.
     */
    public void onPostCreate(Bundle savedInstanceState) {
        doPostCreate(savedInstanceState);
    }

    protected abstract void doPostCreate(Bundle savedInstanceState);

    public void onConfigurationChanged(Configuration newConfig) {}

    public boolean onOptionsItemSelected(MenuItem item) {
        return doOptionsItemSelected(item);
    }

    protected abstract boolean doOptionsItemSelected(MenuItem item);

    public void setView(View view) {
        // Does nothing in multipanel mode. Otherwise a fragment added under the tag
        // HubActivityHelper is removed first, through a transaction that commit runs
        // asynchronously, and the container's views are replaced by the given view at full size.
        if (!mIsMultipanel) {
            Fragment fragment = mActivity.getFragmentManager().findFragmentByTag("HubActivityHelper");
            if (fragment != null) {
                mActivity.getFragmentManager().beginTransaction().remove(fragment).commit();
            }
            mFragmentContainer.removeAllViews();
            mFragmentContainer.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    public View setView(int id) {
        // Inflating with no parent drops the root's layout params, and setView applies
        // match-parent ones in their place.
        View v = mActivity.getLayoutInflater().inflate(id, null);
        setView(v);
        return v;
    }

    public Fragment createNavigationFragment() {
        return null;
    }

    public void setNavigationDrawerVisibility(boolean isVisible) {}

    public boolean isDrawerIndicatorEnabled() {
        return false;
    }
    public void closeNavigationDrawer() {}

    public void setCurrentPage(int pos) {}

    public void onNewIntent(Intent intent) {
        CommonLaunchUtils.overridePendingTransitionNoAnim(mActivity);
    }

    public void setDrawerListener(DrawerLayout.DrawerListener listener) {}
    public void setCurrentTarget(TargetConfiguration.Target target) {}

    public void onBackToDefault(String currentActivityId) {}

    public NavFragment getNavFragment() {
        return null;
    }

    public static HubActivityHelper getHubHelper(Activity activity) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing preference counts as false, which selects the drawer helper.
        return NookApplication.hasFeature(60)
                && sharedPreferences.getBoolean("bottom_bar_nav", false)
                ? new BottombarHelper(activity) : new HamburgerMenuHelper(activity);
    }
}
