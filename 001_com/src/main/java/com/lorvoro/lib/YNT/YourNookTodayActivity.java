/*
 * Hosts the home screen. onCreate applies the style, builds a HubActivityHelper, inflates
 * R.layout.ynt into it and reloads the YourNookToday view found there. Most lifecycle and menu
 * callbacks are forwarded to mHubHelper, so onCreate must create it before any of them run. When
 * initial sync is not yet complete, onCreate registers a receiver that refreshes the view on the
 * completion broadcast, and onDestroy unregisters it. Each onResume restarts usage timing, marks
 * the home target in the navigation fragment and may show an upgrade welcome dialog.
 */
package com.lorvoro.lib.YNT;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.bn.nook.core.Constants;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.widget.UpgradeWelcomeDialog;
import com.lorvoro.encore.D;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.globalnav.GlobalNavFragment;
import com.lorvoro.lib.globalnav.TargetConfiguration;
import com.lorvoro.lib.hub.HubActivityHelper;
import com.lorvoro.lib.hub.HubActivityInterface;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.usage.LocalyticsUtils;

public class YourNookTodayActivity extends Activity implements HubActivityInterface {

    /**
     * Created in onCreate; the configuration, intent, post-create and menu callbacks all
     * dereference it, so they depend on onCreate having run first.
     */
    private HubActivityHelper mHubHelper;
    private GlobalNavFragment mGlobalNavFragment;
    /**
     * Package-private. onCreate looks it up in the inflated layout and reloads it, the sync
     * receiver refreshes it, and onResume and onDestroy forward to it.
     */
    YourNookToday mYourNookToday;
    /**
     * Stays null unless initial sync was incomplete when the activity was created; onDestroy uses
     * that null to decide whether there is anything to unregister.
     */
    private BroadcastReceiver mInitSyncFinishReceiver;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mHubHelper.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onNewIntent(Intent intent){
        D.logcat("YNT", "onNewIntent");
        
        super.onNewIntent(intent);
        mHubHelper.onNewIntent(intent);
        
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
        D.logcat("YNT", "onCreate");
        
        SystemUtils.startOobeIfNecessary(this, this, true);

        
        // Applied before super.onCreate and before any view is inflated, so whatever it sets is
        // already in effect when the layout below is built.
        NookStyle.apply(this);
        
        super.onCreate(savedInstanceState);
        
        mHubHelper = new HubActivityHelper(this);
        mHubHelper.onCreate(savedInstanceState, -2, 
                -2, 
                -2);
        
        // The root is inflated with a null parent and handed to mHubHelper.setView instead of
        // being set here, so the findViewById lookup below only works once the helper has attached
        // it.
        View root = getLayoutInflater().inflate(R.layout.ynt, null);
        mHubHelper.setView(root);
        
        mGlobalNavFragment = new GlobalNavFragment();
        mHubHelper.setNavigationDrawerFragment(mGlobalNavFragment);
        
        getActionBar().setTitle(R.string.app_label_home);
        
        // Lock to portrait on portrait-only devices
        if (DeviceUtils.isPortraitOnly(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        
        // The cast requires that R.id.your_nook_today in the ynt layout is a YourNookToday; reload
        // runs once per creation.
        mYourNookToday = (YourNookToday)findViewById(R.id.your_nook_today);
        mYourNookToday.reload();
        
        // The receiver exists only when sync was still pending at creation; on the completion
        // broadcast it refreshes the existing view rather than recreating the activity.
        if(SystemUtils.isInitialSyncCompleted(this) == false ) {
            IntentFilter intentFilter = new IntentFilter("com.bn.nook.intent.action.initial_sync_completed");
            mInitSyncFinishReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (mYourNookToday != null) {
                        D.logcat("YNT", "Got FINISH init sync, refresh");
                        mYourNookToday.refresh();
                    }
                }
            };
            registerReceiver(mInitSyncFinishReceiver,intentFilter);
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns to the launcher through CommonLaunchUtils instead of the default finish of
        // this activity.
        CommonLaunchUtils.backToLauncher(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The start time is reset on every resume, before the screen is reported as YOUR_NOOK;
        // onPause calls pause on the same shared instance.
        LocalyticsUtils.getInstance().yourNookTodayData.setStartTime();
        
        if (mYourNookToday != null) {
            mYourNookToday.onResume();
        }
        
        LocalyticsUtils.getInstance().resume(LocalyticsUtils.ScreenType.YOUR_NOOK);
        
        // Re-marks the home target each time the activity comes to the foreground, because the
        // navigation fragment may have been left on another target.
        mGlobalNavFragment.setCurrentTarget(TargetConfiguration.Target.HOMEHUB_HOME);
        
        // The dialog opens only while SystemUtils reports the upgrade and reports that the welcome
        // has not yet been shown.
        if (SystemUtils.isUserUpgradeTo40(this) && !SystemUtils.isUserUpgradeWelcomeShown(this)) {
            Dialog dialog = new UpgradeWelcomeDialog(this);
            dialog.show();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mYourNookToday.onDestroy();
        
        // Null means onCreate registered no receiver, so unregistering is skipped.
        if (mInitSyncFinishReceiver != null )
          unregisterReceiver(mInitSyncFinishReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        
        LocalyticsUtils.getInstance().pause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ynt_action_bar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the search item to mark it handled; any other item goes to mHubHelper
        // first and reaches the superclass only when the helper returns false.
        boolean result = true;
        
        int id = item.getItemId();
        if (id == R.id.action_search) {
            Intent intent = new Intent();
            // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the search screen off the back stack and
            // out of recents; the fade_out transition then replaces the default animation.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.setComponent(new ComponentName(Constants.PACKAGE_SEARCH, "com.lorvoro.lib.search.SearchActivity"));
            startActivity(intent);
            overridePendingTransition(0, android.R.anim.fade_out);

        } else {
            if (!mHubHelper.onOptionsItemSelected(item)) {
                result = super.onOptionsItemSelected(item);
            }
        }
        
        return result;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps items from being added twice, because onCreateOptionsMenu already
        // inflated the same menu and this runs each time the menu is prepared.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ynt_action_bar, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning true consumes the search request after LaunchUtils starts search.
        LaunchUtils.launchNookSearch(this);
        return true;
    }
    
}
