/*
 * Base activity for the home screen. onCreate runs ActivityInitializer before super.onCreate, sets
 * up EpdUtils, and puts a new HomeFragment in the for_fragment container, with ScreenTracker
 * marking the start and end of that work. Each resume queues a system UI restore two seconds
 * later. EPD devices then mark home active and refresh the account, while other devices may open
 * TutorialActivity with the tracked tutorial page count. New intents refresh the home and the
 * fragment, and Back hands over to WifiSettingsHelper.finishHome instead of finishing by default.
 */
package com.lorvoro.lib.ynt3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;

import com.bn.nook.cloud.AccountMgr;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ScreenTracker;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.WifiSettingsHelper;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.AnalyticsManager;

import onboarding.TutorialHelper;

import com.lorvoro.app.lib.R;

import startup.ActivityInitializer;

public class YourNookTodayActivity extends Activity {
    private Handler handler;
    private HomeFragment homeFragment;

    private void showSystemUiDelayed() {
        Log.d("YNT", "showSystemUi");
        // Each call posts a new runnable without removing earlier ones, so quick repeated resumes
        // queue several. The handler comes from onCreate, which must run first.
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                if (EpdUtils.isEpdDevice()) {
                    EpdUtils.onSystemUiShown();
                }
            }
        }, 2000L);
    }

    @Override
    public void onBackPressed() {
        WifiSettingsHelper.finishHome(this);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        Log.d("YNT", "onCreate");
        ScreenTracker.startScreen(this, "HOME");

        ActivityInitializer.initialize(this);
        // new Handler() binds to the calling thread's looper, here the main thread, so the delayed
        // system UI change runs on the UI thread.
        handler = new Handler();

        super.onCreate(bundle);

        EpdUtils.init(getApplication());

        setContentView(R.layout.bottom_bar_content_layout);
        
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.app_label_home);
        }

        homeFragment = new HomeFragment();
        // replace drops any fragment already in the container. commit is asynchronous, so the
        // fragment is not yet attached when onCreate returns.
        getFragmentManager().beginTransaction().replace(R.id.for_fragment, homeFragment).commit();
        ScreenTracker.endScreen(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d("YNT", "onNewIntent");
        super.onNewIntent(intent);

        WifiSettingsHelper.refreshHome(this);
        if (homeFragment != null) {
            homeFragment.refresh();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        AnalyticsManager.reportYourNookToday(false, null);
    }

    @Override
    public boolean onPreparePanel(int panelId, View view, Menu menu)
    {
        boolean result = super.onPreparePanel(panelId, view, menu);

        return result;
    }

    @Override
    protected void onResume() {
        Log.d("YNT", "onResume()");
        super.onResume();
        showSystemUiDelayed();
        if (EpdUtils.isEpdDevice()) {
            EpdUtils.setHomeActive(true);
            AccountMgr.refresh(this, false);
        }else{
            if (TutorialHelper.isTutorialEnabled(this)) {
                int pageCount = ScreenTracker.getTutorialPageCount(this);
                // The tutorial starts only when it is enabled and at least one page is counted.
                // The count reaches TutorialActivity as the page_count extra.
                if (pageCount > 0) {
                    Intent intent = new Intent(this, TutorialActivity.class);
                    intent.putExtra("page_count", pageCount);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public boolean onSearchRequested() {
        LaunchUtils.launchSearch(this);
        return true;
    }
}
