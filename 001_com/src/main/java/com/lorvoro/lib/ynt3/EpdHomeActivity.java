/*
 * Home screen activity with EPD handling, built on YourNookTodayActivity. It keeps a static list
 * of live instances, so creating a new one finishes the earlier ones. It also maps page-forward
 * and page-backward keys onto the horizontal items list. Each resume closes any
 * LcdProductDetailsActivity held in the application's PDP list, offers a reboot dialog when the
 * crash flag is set and then clears that flag, and broadcasts a request for a running reader to
 * finish. On first launch it clears the stored flag before starting the hub welcome screen.
 */
package com.lorvoro.lib.ynt3;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ActivityUtils;
import com.bn.nook.widget.EpdHorizontalListView2;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.shop.productdetails.LcdProductDetailsActivity;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.view.AlertDialogs;

import com.lorvoro.app.lib.R;

import java.util.ArrayList;

public class EpdHomeActivity extends YourNookTodayActivity {

    /**
     * Static, so it is shared by every instance of this activity. onCreate adds each new instance
     * after finishing the listed ones, and onDestroy removes it, so the list holds instances not
     * yet destroyed. It is a raw ArrayList, which is why reads cast to Activity.
     */
    private static ArrayList activeInstances = new ArrayList();

    /**
     * Reads the stored flag with a default of false, so a missing key means no welcome screen. It
     * returns true only when reading throws.
     */
    private boolean isHomeFirstLaunch() {
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return sharedPrefs.getBoolean("pref_key_home_first_launch", false);
        }catch (Exception e){
            Log.e("EpdHomeActivity", "Exception reading home first launch preference " + e);
        }
        return true;
    }

    private void clearHomeFirstLaunch() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putBoolean("pref_key_home_first_launch", false);
        // commit() writes synchronously, so the flag is already false before the welcome screen is
        // launched in onResume, and a later resume does not launch it again.
        editor.commit();
    }

    private void launchNookHubWelcome(){
        PackageManager pkgMgr = getPackageManager();
        try {
            // getPackageInfo throws when the hub package is absent; the catch logs that and no
            // intent is started.
            if (pkgMgr.getPackageInfo("com.bn.nook.hub", PackageManager.GET_ACTIVITIES) != null) {
                Intent hubIntent = new Intent();
                hubIntent.setClassName("com.bn.nook.hub", "com.bn.nook.hub.WelcomeActivity");
                // NEW_TASK with CLEAR_TASK starts the welcome activity in its own task and clears
                // any activities already in that task.
                hubIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(hubIntent);
            }
        }catch (Exception e){
            Log.e("EpdHomeActivity", " Exception Launching NookHub Welcome Screen "+e);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only key-down events on EPD devices page the list. The event still goes to super in
        // every case, so other handling of the same key also runs.
        if(EpdUtils.isEpdDevice()&& event.getAction() == KeyEvent.ACTION_DOWN ){
            EpdHorizontalListView2 lvs = findViewById(R.id.items_list);
            int keyCode = event.getKeyCode();
            if (EpdUtils.isPageForwardKey(keyCode)) {
                lvs.pageForward();
            }else if(EpdUtils.isPageBackwardKey(keyCode)) {
                lvs.pageBackward();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.YNTTheme);

        ActivityUtils.setWindowFlags(this, 5);

        super.onCreate(savedInstanceState);

        Log.d("EpdHomeActivity", "Create new instance:" + this + ", instance count:" + activeInstances.size());
        if (!activeInstances.isEmpty()) {
            Log.d("EpdHomeActivity", "Finish other EPD HOME activity");

            // finish() does not remove an instance from the list; that waits for its own
            // onDestroy. Iterating by index while finishing therefore sees a stable list.
            for (int i = 0; i < activeInstances.size(); i++) {
                Activity activity = (Activity) activeInstances.get(i);
                activity.finish();
            }
        }
        activeInstances.add(this);
        AnalyticsManager.getInstance().tagActiveComponent("HOME");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activeInstances.remove(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (Object act : NookApplication.getPDPList()) {
            if (act instanceof LcdProductDetailsActivity) {
                LcdProductDetailsActivity r = (LcdProductDetailsActivity) act;
                r.finish();
            }
        }

        Log.d("EpdHomeActivity", "onResume: Crash occurred? " + EpdUtils.hasCrashOccurred());
        if (EpdUtils.hasCrashOccurred()) {
            AlertDialogs.Builder builder = new  AlertDialogs.Builder(this);
            builder.setTitle(R.string.error_crash_title)
                    .setMessage(R.string.error_crash_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.reboot, (dialog, which) -> onRebootConfirmed(dialog, which))
                    .setNegativeButton(R.string.button_cancel, null);
            builder.create().show();

            // The flag is cleared right after the dialog is shown, so the prompt appears once per
            // recorded crash even if the user cancels.
            EpdUtils.clearCrashFlag();
        }

        // Ask a running reader to finish
        ActivityUtils.sendBroadcast(this, new Intent("com.bn.intent.action.FINISH_READER"));

        // Clearing comes before launching, so the welcome screen is attempted once even when the
        // hub package is missing or the launch throws.
        if (isHomeFirstLaunch()) {
            clearHomeFirstLaunch();
            launchNookHubWelcome();
        }
    }

    private static void onRebootConfirmed(DialogInterface dialog, int which)
    {
        EpdUtils.reboot("");
    }
}
