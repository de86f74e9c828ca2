/*
 * Hosts one web-backed fragment under a two-tab bar and keeps that fragment in step with the
 * chosen tab, the launch extras and the account's restricted state. onCreate builds the tabs and
 * then shows the fragment. Picking a tab records its position and changes the page's location
 * hash, so the fragment is not recreated. The "qr_goto" extra can switch to the second tab; on a
 * new intent, any other value goes to the fragment. onResume rebuilds the fragment when the
 * restricted flag has changed and asks it to refresh when system settings call for it.
 */
package com.lorvoro.webapp.quickreads;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.util.VersionComparer;
import com.bn.nook.widget.NookTabLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdPageKeyEventInterface;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.EpdVolumeKeyEventInterface;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.web.Auth;

import app.model.ProfileHelper;

public class QuickReadsActivity extends BaseAppCompatActivity {
    private QuickReadsFragment quickReadsFragment;
    private NookTabLayout mTabLayout;
    private int mSelectedTab = 0;
    private boolean wasEnabled;
    private int appBarOffset = 0;

    /**
     * Returns true whenever the extra is "serialreads", even when there is no tab at index 1, so
     * onNewIntent then skips the fragment's handleGoto.
     */
    private boolean handleSerialReadsGoto() {
        String goto_link = getIntent().getStringExtra("qr_goto");
        if ("serialreads".equals(goto_link)) {
            NookTabLayout.Tab tab = mTabLayout.getTabAt(1);
            if (tab != null) {
                tab.select();
            }
            return true;
        }
        return false;
    }

    private void refreshIfNeeded() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("QuickReads");
        // A refresh runs when the system marks web content as stale, or when the manifest version
        // compares at or above 5.2.3 and web refresh is not disabled. If no fragment is found
        // under the "QuickReads" tag, nothing happens.
        if(SystemUtils.shouldRefreshWebContent(this)||(VersionComparer.
                compare(DeviceUtils.getThreeDigitSoftwareVersionFromManifest(this),"5.2.3")>=0 && !SystemUtils.isWebRefreshDisabled(this))){
            if (currentFragment instanceof QuickReadsFragment) {
                ((QuickReadsFragment) currentFragment).refresh();
            }
        }

    }
    private void refreshFragmentAfterResume(){
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("QuickReads");
        if (currentFragment instanceof QuickReadsFragment) {
            ((QuickReadsFragment) currentFragment).refreshOnResume();
        }
    }

    private void showQuickReadsFragment() {
        // The fragment gets false only for the first tab; any other position passes true.
        quickReadsFragment = QuickReadsFragment.newInstance(mSelectedTab != 0 ? true : false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The "QuickReads" tag is what refreshIfNeeded and refreshFragmentAfterResume look up.
        // commitAllowingStateLoss lets this run from onResume or reloadQuickReadsFragment after
        // state has been saved, at the cost of the change being lost if that state is restored.
        fragmentTransaction.replace(R.id.content, quickReadsFragment, "QuickReads");
        fragmentTransaction.commitAllowingStateLoss();
    }

    // Points the web view at the section that matches the selected tab.
    private void updateLocationHash() {
        if (!ProfileHelper.getAccountState(getContentResolver()).isRestricted()) {
            String broswerUrlStr = Auth.buildQrUrl(this, null, mSelectedTab != 0 ? true : false);
            // Keeps only the part from '#' onward, so a URL ending in "#x" gives "#x". If the URL
            // has no '#', indexOf returns -1 and substring throws.
            broswerUrlStr = broswerUrlStr.substring(broswerUrlStr.indexOf('#'));
            if (quickReadsFragment != null && quickReadsFragment.getWebView() != null) {
                // Setting only the hash lets the loaded page switch section without a full reload.
                String jsStr = "window.location.hash = " + "'" + broswerUrlStr + "'";
                quickReadsFragment.getWebView().evaluateJavascript(jsStr, null);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // quickReadsFragment must implement both the page and the volume key interfaces, or these
        // casts throw ClassCastException. The fragment sees every key before the default dispatch.
        EpdUtils.handlePaginationKeyEvent(event, (EpdPageKeyEventInterface) quickReadsFragment);
        if (EpdUtils.handleVolumeKeyEvent(event, (EpdVolumeKeyEventInterface)quickReadsFragment)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public int getSelectedTab() {
        return mSelectedTab;
    }

    public int getAppBarOffset() {
        return appBarOffset;
    }

    public void reloadQuickReadsFragment(){
         showQuickReadsFragment();
    }

    @Override
    public AssetManager getAssets() {
        return this.getResources().getAssets();
    }

    @Override
    public void onBackPressed() {
        // Once the fragment exists, back is always given to it: it goes back in the page while the
        // page shows its up arrow, and finishes the activity otherwise.
        if (quickReadsFragment != null) {
            quickReadsFragment.handleBackKey();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The style is applied before super.onCreate so the theme is in place before any view is
        // inflated.
        NookStyle.apply((Activity) this);
        super.onCreate(savedInstanceState);
        SystemUtils.initActivity(this,"READOUTS");
        if (DeviceUtils.isPhone()) {
            setContentView(R.layout.coordinate_tab_layout_container);
            AppBarLayout appBarLayout = (AppBarLayout)findViewById(R.id.appbar_layout);
            // Keeps the app bar's latest vertical offset, which is 0 or negative as the bar
            // scrolls away, for getAppBarOffset.
            appBarLayout.addOnOffsetChangedListener((appBarLayout1, verticalOffset) -> appBarOffset = verticalOffset);
        } else {
            setContentView(R.layout.tab_layout_container);
        }
        NookStyle.applyCenterActionBar(this);
        mTabLayout = (NookTabLayout) findViewById(R.id.tab_layout);
        NookTabLayout.Tab dailyPicksTab = mTabLayout.newTab();
        dailyPicksTab.setText(R.string.qr_tab_daily_picks);
        mTabLayout.addTab(dailyPicksTab);
        NookTabLayout.Tab serialReadsTab = mTabLayout.newTab();
        serialReadsTab.setText(R.string.qr_tab_serial_reads);
        mTabLayout.addTab(serialReadsTab);

        // Runs before the tab listener is added and while mSelectedTab is still 0, so the first
        // fragment always starts on the first tab.
        showQuickReadsFragment();

        mTabLayout.addOnTabSelectedListener(new NookTabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(NookTabLayout.Tab tab) {
                mSelectedTab = tab.getPosition();
                updateLocationHash();
            }

            @Override
            public void onTabUnselected(NookTabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(NookTabLayout.Tab tab) {
            }
        });
        // Holds the restricted flag as it was at creation; onResume compares against it to detect
        // a change.
        wasEnabled = ProfileHelper.getAccountState(getContentResolver()).isRestricted();
        if (getIntent().hasExtra("qr_goto")) {
            handleSerialReadsGoto();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CommonLaunchUtils.overridePendingTransitionNoAnim(this);
        // For "serialreads" only the tab changes. Any other goto value is passed to the fragment,
        // which onCreate has already created.
        if (intent.hasExtra("qr_goto") && !handleSerialReadsGoto()) {
            quickReadsFragment.handleGoto(intent.getStringExtra("qr_goto"));
        }
    }

    @Override
    protected void onResume() {
        AnalyticsManager.getInstance().tagScreen("READOUTS");
        super.onResume();
        boolean enabled = ProfileHelper.getAccountState(getContentResolver()).isRestricted();
        // When the restricted state has changed since the last check, the fragment is rebuilt and
        // the new state is stored. updateLocationHash also does nothing for restricted accounts.
        if (wasEnabled != enabled) {
            showQuickReadsFragment();
            wasEnabled = enabled;
        }
        // The two refreshes are separate: first the web refresh under the version and settings
        // rule, then a resume refresh only when the system reports it is needed. Both can run on a
        // single resume.
        refreshIfNeeded();
        if(SystemUtils.isResumeRefreshNeeded(this)){
            refreshFragmentAfterResume();
        }

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if(quickReadsFragment!=null) {
            quickReadsFragment.onTrimMemory(level);
        }
    }
}
