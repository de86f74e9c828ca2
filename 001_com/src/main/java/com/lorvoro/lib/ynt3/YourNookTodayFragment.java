/*
 * Hosts the YourNookToday home view in a fragment and ties it to the activity lifecycle and to
 * system broadcasts. onCreateView inflates and loads the view, may update the status bar and show
 * a one-time tip, and registers receivers for download-filter changes and profile switches;
 * onDestroyView removes them. onResume registers a sideload receiver and, while initial sync is
 * incomplete, a sync-finished receiver; onPause removes both. The isPaused flag is shared with
 * configuration handling and a delayed tip runnable so they skip work while paused. Pause, resume,
 * trim-memory and destroy calls are forwarded to the view.
 */
package com.lorvoro.lib.ynt3;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.preferences.Preferences;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.widget.PopOver;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.AndroidUtils;

public class YourNookTodayFragment extends Fragment {
    private final String TAG = YourNookTodayFragment.class.getSimpleName();
    /**
     * Set in onAttach and used for receivers, resources and menus, so every later callback assumes
     * attachment has happened.
     */
    private Activity mActivity;
    private BroadcastReceiver mSideloadReceiver;
    private BroadcastReceiver mFileTypeChangeReceiver;
    private BroadcastReceiver mInitSyncFinishReceiver;
    /**
     * True between onPause and onResume. It is read by onConfigurationChanged and by the delayed
     * tip runnable.
     */
    private boolean isPaused;
    private BroadcastReceiver mProfileChangeReceiver;
    private Handler mHandler = new Handler();
    /**
     * Found in onCreateView and read directly by receivers and lifecycle callbacks.
     */
    YourNookToday mYourNookToday;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // Without this flag, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Returns the home view to its start. The scroll view jumps to the top at once, and the
     * gallery is reset 800 ms later. Any exception from that reset, including a null along the
     * field chain, is swallowed.
     */
    public void onNewIntent() {
        if (mYourNookToday != null) {
            ScrollView scrollView = mYourNookToday.mYNTScrollView;
            if (scrollView != null) {
                scrollView.setScrollY(0);
            }
            mHandler.postDelayed(() -> {
                try {
                    mYourNookToday.mRecentItemsView.mGallery.resetPosition();
                } catch (Exception e) {
                    // ignore
                }
            }, 800);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        EpdUtils.initLifecycleCallbacks(mActivity.getApplication());
        // Inflated with no parent, so the layout's root is not given layout params from the
        // container.
        View view = inflater.inflate(R.layout.ynt, null);
        if (DeviceUtils.isPortraitOnly(mActivity)) {
            AndroidUtils.setRequestedOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // The layout must contain this id as a YourNookToday, or the cast fails. A missing view
        // would leave the field null for later calls.
        mYourNookToday = (YourNookToday) view.findViewById(R.id.your_nook_today);

        // Either a plain reload or a load gated on connectivity is chosen here. The profile-switch
        // receiver repeats the same test, so both places must change together.
        if(!EpdUtils.isApplianceMode()
                || NookApplication.hasFeature(68)) {
            mYourNookToday.reload();
        }else {
            mYourNookToday.checkInternetAndLoad();
        }

        // Shows the profile's first name in the status bar, or "Waiting" when the name is null or
        // empty.
        if (NookApplication.hasFeature(30)) {
            String firstName = Profile.getCurrentProfileInfo(mActivity.getContentResolver()).getFirstName();
            if (firstName != null && !firstName.isEmpty()) {
                EpdUtils.updateStatusBar(0, firstName);
            } else {
                EpdUtils.updateStatusBar(0, "Waiting");
            }
            Log.d(TAG, "YNT updateStatusBar");

            // show glow light tip only once
            SharedPreferences prefs = mActivity.getSharedPreferences("tip", Context.MODE_MULTI_PROCESS);
            // The flag is written synchronously with commit() before the tip is shown, so the tip
            // is shown once per preference store.
            if (prefs.getInt("glowlight", 0) == 0) {
                prefs.edit().putInt("glowlight", 1).commit();
                EpdUtils.showGlowLightTip();
                Log.d(TAG, "show GlowLight tip");
            }
        }
        IntentFilter filter = new IntentFilter("com.lorvoro.home.widget.ACTION_SHOW_DOWNLOADS_CHANGE");
        mFileTypeChangeReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "filetype changed");
                if (mYourNookToday != null && mYourNookToday.mRecentItemsView != null) {
                    // Passes nulls rather than a real preference and key, as a way to make the
                    // recent items view re-read its settings.
                    mYourNookToday.mRecentItemsView.onSharedPreferenceChanged(null, null);
                }
            }
        };
        // Registered for the life of the view and released in onDestroyView, not in onPause.
        mActivity.registerReceiver(mFileTypeChangeReceiver, filter);

        // Listen for profile switch
        IntentFilter intent = new IntentFilter("com.bn.nook.intent.ACTION_PROFILE_SWITCHED");
        mProfileChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(!EpdUtils.isApplianceMode()
                        || NookApplication.hasFeature(68)) {
                    mYourNookToday.reload();
                }else {
                    mYourNookToday.checkInternetAndLoad();
                }
            }
        };
        // Like the file-type receiver, this stays registered until onDestroyView.
        mActivity.registerReceiver(mProfileChangeReceiver, intent);


        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        Log.d(TAG, "onConfigurationChanged");
        // Configuration changes reach the recent items view only while the fragment is resumed.
        if (mYourNookToday != null && !isPaused) {
            mYourNookToday.mRecentItemsView.configurationChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ynt_action_bar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        if (item.getItemId() == R.id.action_search) {
            // A true return marks the search item as handled. The transition has no enter
            // animation and uses the platform fade-out as the exit animation.
            CommonLaunchUtils.launchSearchActivity(mActivity);
            // No fade in animation.
            mActivity.overridePendingTransition(0, android.R.anim.fade_out);
        } else {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing before re-inflating keeps the items from being added twice, once here and once
        // in onCreateOptionsMenu.
        menu.clear();
        mActivity.getMenuInflater().inflate(R.menu.ynt_action_bar, menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        if (mYourNookToday != null) {
            mYourNookToday.onPause();
            mYourNookToday.setQRParentActivityTitle(null);
        }
        // Each receiver is nulled after unregistering, so a second pause does not unregister it
        // again. Unregistering a receiver that is not registered throws IllegalArgumentException.
        if (mInitSyncFinishReceiver != null) {
            mActivity.unregisterReceiver(mInitSyncFinishReceiver);
            mInitSyncFinishReceiver = null;
        }
        if (mSideloadReceiver != null) {
            mActivity.unregisterReceiver(mSideloadReceiver);
            mSideloadReceiver = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        LocalyticsUtils.getInstance().yourNookTodayData.setStartTime();
        if (mYourNookToday != null) {
            mYourNookToday.onResume();
            // The title is set to "HOME" while resumed and cleared to null in onPause.
            mYourNookToday.setQRParentActivityTitle("HOME");
        }
        LocalyticsUtils.getInstance().resume(LocalyticsUtils.ScreenType.YOUR_NOOK);

        // Because data schemes are added, this filter only matches broadcasts whose data URI uses
        // file or content. Broadcasts without data are not delivered.
        IntentFilter filter = new IntentFilter("com.bn.nook.intent.SCAN_SIDELOAD_CONTENT_DONE");
        filter.addDataScheme("file");
        filter.addDataScheme("content");
        mSideloadReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "sideload changed");
                if (mYourNookToday != null && mYourNookToday.mRecentItemsView != null) {
                    mYourNookToday.mRecentItemsView.refresh();
                }
            }
        };
        mActivity.registerReceiver(mSideloadReceiver, filter);

        // The sync receiver exists only while sync is pending. When the broadcast arrives, it
        // refreshes the whole view and stops the recent items view's own sync receiver, which was
        // started below.
        if (!SystemUtils.isInitialSyncCompleted(mActivity)) {
            IntentFilter initSyncFilter = new IntentFilter("com.bn.nook.intent.action.initial_sync_completed");
            mInitSyncFinishReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (mYourNookToday != null) {
                        Log.d(TAG, "Got FINISH init sync, refresh");
                        mYourNookToday.refresh();
                        if (mYourNookToday.mRecentItemsView != null) {
                            mYourNookToday.mRecentItemsView.stopSyncReceiver();
                        }
                    }
                }
            };
            mActivity.registerReceiver(mInitSyncFinishReceiver, initSyncFilter);
            if (mYourNookToday.mRecentItemsView != null) {
                mYourNookToday.mRecentItemsView.initSyncReceiver();
            }
        }
        // Show a tip pointing at the app drawer icon, only once
        final boolean hasOccurred = Preferences.getBoolean(mActivity, "forceToHomeHasOccurred2", false);
        // The flag is stored before the delay. If the runnable returns early, the tip is not tried
        // again on a later resume.
        if (!hasOccurred) {
            // Mark the event, so the tip isn't shown again.
            Preferences.put(mActivity, "forceToHomeHasOccurred2", true);
            // Wait 500ms before showing the tip
            Handler handler = new Handler();
            // The fragment can be detached within the 500 ms wait, so the runnable checks
            // getActivity() and isAdded() before touching resources.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && isAdded()) {
                        // Look up the action bar by name, since its id is
                        // private in android.R
                        int actionBarId = getResources().getIdentifier("action_bar", "id", "android");
                        View actionBar = mActivity.findViewById(actionBarId);
                        if (actionBar == null) {
                            return;
                        }
                        // Also find the 'up' (home hamburger) button
                        Integer hamburgerId = getResources().getIdentifier("up", "id", "android");
                        if (hamburgerId == null) {
                            return;
                        }
                        View upButton = mActivity.findViewById(hamburgerId);
                        if (upButton == null) {
                            return;
                        }

                        // The fragment may have paused during the delay. In that case the tip is
                        // dropped, and the stored flag keeps it from returning.
                        if (!isPaused) {
                            PopOver popOver = PopOver.createVerticalPopOver(mActivity, PopOver.Type.TIP);
                            popOver.setMessageOnlyContent(getString(R.string.tip_tap_drawer));
                            Rect r = new Rect();
                            // The anchor is grown from the up button's drawing rect. For example,
                            // a rect of (0, 0, 48, 48) becomes left -96 and bottom 96: twice its
                            // width to the left and one height downward.
                            upButton.getDrawingRect(r);
                            r.left -= r.width() * 2;
                            r.bottom += r.height();
                            popOver.show(actionBar, r);
                        }

                    }
                }
            }, 500);
        }

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        mYourNookToday.onTrimMemory(level);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the two receivers registered in onCreateView, pairing them with the view's
        // lifetime. Nulling them guards against a second unregister.
        if (mFileTypeChangeReceiver != null) {
            mActivity.unregisterReceiver(mFileTypeChangeReceiver);
            mFileTypeChangeReceiver = null;
        }
        if (mProfileChangeReceiver != null) {
            mActivity.unregisterReceiver(mProfileChangeReceiver);
            mProfileChangeReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view is told to tear down before the fragment is handed to the leak watcher.
        mYourNookToday.onDestroy();
        NookApplication.watchMemoryLeaks(this);
    }
}
