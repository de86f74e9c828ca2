/*
 * Static glue between screens and an e-paper status bar service (IStatusBarService), plus device
 * checks, page keys and a stored podcast position. In appliance mode initStatusBarService starts
 * and binds the service; on connection it stores the proxy, replays the cached profile name,
 * corner icon and bar visibility, then tells the caller's listener. Every service call first
 * passes checkStatusBarService and is skipped while no proxy is held. Full refreshes share one
 * throttle counter and are posted on a static Handler under tokens, so a newer request replaces a
 * pending one; lifecycle callbacks refresh each resumed activity when it first draws or lays out.
 */
package com.lorvoro.lib.epdcommon;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import app.model.ProfileHelper;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.lib.epdcommon.view.PageFooter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class EpdUtils {
    /**
     * Built when the class loads, so the loading thread needs a Looper; every delayed refresh,
     * progress end and lifecycle runnable below runs on that thread.
     */
    private static Handler mHandler = new Handler();
    /**
     * Set only by initStatusBarService, so it stays null outside appliance mode;
     * checkStatusBarService needs it to bind again, and the profile and audio lookups need it too.
     */
    private static Application sApp = null;
    /**
     * The remote proxy; null before the first connection and again after a disconnect, which is
     * what makes checkStatusBarService return false.
     */
    private static IStatusBarService sStatusBarService;
    private static boolean sIsApplianceMode;
    /**
     * Wanted states for the corner icon and bar visibility, kept even while no service is bound so
     * onServiceConnected can apply them.
     */
    private static boolean sShowLeftCornerIcon = true;
    private static boolean sIsShowStatusBar = false;
    /**
     * Last name passed to updateStatusBar, replayed with count 0 when the service connects.
     */
    private static String sProfileName = null;
    /**
     * Null both before binding and after bindService returned false; checkStatusBarService binds
     * again only while it is null, so a bind that is merely pending is not repeated.
     */
    private static ServiceConnection sConnection;
    /**
     * The caller's listener, kept so a later bind from checkStatusBarService forwards to it again.
     */
    private static ServiceConnection sListener = null;
    /**
     * Guards initLifecycleCallbacks so the callbacks are registered at most once per process.
     */
    private static boolean sIsRegisterLifecycleCallbacks = false;

    /**
     * A single shared instance so StatusBarProgressDelayedEnd can cancel a pending end before
     * posting a new one.
     */
    private static Runnable sProgressEnd = new Runnable() {

        @Override
        public void run() {
            try {
                Log.d("EpdUtils", "progress end");
                if (sStatusBarService != null) {
                    sStatusBarService.progressEnd();
                }
                // Cleared even when no proxy is held, so focus-regain refreshes resume; when the
                // remote call throws, the flag stays true.
                sInProgress=false;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * updateConfiguration pushes the changed uiMode into these Resources; the flag itself gates
     * binding, lifecycle callbacks, key routing and the exception filter.
     */
    public static void setApplianceMode(Context context, boolean isApplianceMode) {
        Resources mResources = context.getResources();
        Configuration config = mResources.getConfiguration();
        config.uiMode = Configuration.UI_MODE_TYPE_APPLIANCE;
        mResources.updateConfiguration(config, mResources.getDisplayMetrics());
        sIsApplianceMode = isApplianceMode;
    }

    public static boolean isApplianceMode() {
        return sIsApplianceMode;
    }

    /**
     * Volatile so a write on one thread is seen by readers on another without locking.
     */
    private static volatile boolean sDirectSuspendEnabled = false;

    /**
     * True while the reader has put the device on course for direct suspend; any other screen
     * that comes to the front turns it off again.
     */
    public static boolean isDirectSuspendEnabled() {
        return sDirectSuspendEnabled;
    }

    public static void setDirectSuspend(boolean enabled) {
        sDirectSuspendEnabled = enabled;
    }

    /**
     * Read by fullRefresh; while true it skips the ten-call throttle and resets the counter on
     * each call.
     */
    private static volatile boolean sFullRefreshEnabled = false;

    /**
     * While on, every full refresh that a screen asks for is made; otherwise only every eleventh
     * one that is not forced.
     */
    public static boolean isFullRefreshEnabled() {
        return sFullRefreshEnabled;
    }

    public static void setFullRefreshEnabled(boolean enabled) {
        sFullRefreshEnabled = enabled;
    }

    /**
     * The e-paper device hides the platform's developer settings; the diagnostics screen turns
     * them on there.
     */
    public static boolean shouldEnableDevSettings() {
        return isEpdDevice();
    }

    /**
     * True on a device without audio output, as the status bar service's application reports it.
     */
    public static boolean isAudioUnsupported() {
        // Outside appliance mode sApp is never set, so this returns false there whatever the
        // hardware has.
        return sApp != null && !sApp.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_AUDIO_OUTPUT);
    }

    /** The version of the device's platform build. */
    public static String getPlatformVersion() {
        return Build.DISPLAY;
    }

    /**
     * Keeps the display update mode that a screen asks of the e-paper status bar service in the
     * device settings, under the screen's name.
     */
    public static void setUpdateMode(int mode, String screen) {
        // The key is the screen name appended to "update_mode", so screen "Library" gives
        // "update_modeLibrary"; the write is dropped while the service is unreachable.
        settingsPutInt("update_mode" + screen, mode);
    }

    /**
     * Keeps the app's launch state in the device settings of the e-paper status bar service; an
     * empty state clears it.
     */
    public static void setLaunchState(String state) {
        // Like every settings write here, it is silently dropped when the service cannot be
        // reached.
        settingsPutString("launch_state", state);
    }

    /**
     * The device's Wi-Fi settings screen, in a new task when newTask is true.
     */
    public static Intent getWifiSettingsIntent(boolean newTask) {
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * The e-paper models name themselves BNRV (BNRV520, BNRV700, and the simulator)
     */
    public static boolean isEpdHardware() {
        // The null check keeps an unset model from throwing; the comparison ignores case by
        // upper-casing first.
        return Build.MODEL != null && Build.MODEL.toUpperCase().startsWith("BNRV");
    }

    public static boolean isEpdDevice() {
        return isEpdHardware();
    }

    /**
     * Sets a preference screen's list (android.R.id.list under the root) up for e-paper: no scroll
     * bar, fading edge or overscroll glow, which the screen would have to redraw.
     */
    public static void setupPreferenceList(View root) {
        // A null root or a layout without that list leaves everything unchanged.
        View list = root == null ? null : root.findViewById(android.R.id.list);
        if (list != null) {
            list.setVerticalScrollBarEnabled(false);
            list.setVerticalFadingEdgeEnabled(false);
            list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    public static boolean isEpd() {
        return isEpdHardware();
    }

    /**
     * The error screen offers to connect for the cloud's connection statuses -202 and -203 on every
     * model, as it does for -204 and -205.
     */
    public static boolean isConnectErrorEnabled() {
        return true;
    }

    /**
     * Whether the settings hand over to the profile screen (ProfileV5Activity) to be shown there.
     * Its account menu has no settings section (the newer menu that has one, ProfileMainFragment,
     * is not built), so the settings screen keeps them, with its e-paper list on e-paper models.
     */
    public static boolean isProfileV5Enabled() {
        return false;
    }

    /** The e-paper models' glow light takes its level in percent (0 to 100). */
    public static boolean isPercentBrightness() {
        return isEpdHardware();
    }

    /** The e-paper models' glow light has a switch of its own, the system setting front_light_mode. */
    public static boolean hasFrontLightMode() {
        return isEpdHardware();
    }

    /** The e-paper simulator runs the device's builds on other hardware. */
    public static boolean isEpdDeviceVariant() {
        return isEpdSimulator();
    }

    /**
     * Devices with the sparse disk mount it at /storage/spsd
     */
    public static boolean hasSparseDisk() {
        // False both when the path is missing and when it is a plain file.
        return new File("/storage/spsd").isDirectory();
    }

    /**
     * In appliance mode uncaught exceptions are filtered, so the device's only app keeps running
     */
    public static boolean isExceptionFilterEnabled() {
        return isApplianceMode();
    }

    public static void bindStatusBarService(Context context, ServiceConnection listener) {
        // Goes through the application context, so the binding outlives the calling activity.
        initStatusBarService((Application) context.getApplicationContext(), listener);
    }

    public static void startStatusBarService(Context context) {
        if (isApplianceMode()) {
            // Only starts the service; no binding is made and no proxy is stored, unlike
            // initStatusBarService.
            context.startService(new Intent("com.lorvoro.intent.action.statusbar"));
        }
    }

    /**
     * Shows the name of the profile with this id
     */
    public static void updateStatusBarProfile(int count, long profileId) {
        // Looks the profile up through the stored application, so nothing happens before
        // initStatusBarService ran; the count is passed on unchanged.
        if (sApp != null) {
            updateStatusBar(count, ProfileHelper.getProfile(sApp, profileId).getName());
        }
    }

    /**
     * Shows the cached profile name again, as when the service connects
     */
    public static void updateStatusBar(View view) {
        // Sends count 0 with the cached name; with no name cached, or an empty one, nothing is
        // sent.
        if (sProfileName != null && !sProfileName.isEmpty()) {
            updateStatusBar(0, sProfileName);
        }
    }

    /**
     * When set, invalidateView acts only on this view and ignores every other one; null turns that
     * filter off.
     */
    private static View mStaticView;
    /**
     * Shared throttle counter: fullRefresh and fullInvalidate both raise it, and a full refresh
     * that goes through resets it to 0.
     */
    private static int sRefreshCount = 0;

    public static void setStaticView(View rootView) {
        mStaticView = rootView;
    }

    /**
     * The int overload of invalidate is looked up by reflection; any exception, including
     * NoSuchMethodException where the platform lacks it, is swallowed so the call then does
     * nothing.
     */
    public static void invalidateView(View view, int what) {
        if (mStaticView != null && view != mStaticView)
            return;
        /* Reflect to call view.invalidate(what); */
        try {
            Class mViewClass = Class.forName("android.view.View");
            // getDeclaredMethod searches only methods declared on View itself, which is where this
            // overload must be.
            Method method = mViewClass.getDeclaredMethod("invalidate",
                    int.class);
            method.invoke(view, what);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike invalidateView it ignores mStaticView and logs a failure instead of hiding it.
     */
    public static void invalidateDelayed(View view, long delayMilliseconds,
            int what) {
        /* Reflect to call View.postInvalidateDelayed(delayMilliseconds, what) */
        try {
            Class mViewClass = Class.forName("android.view.View");
            Method method = mViewClass.getDeclaredMethod("postInvalidateDelayed",
                    long.class, int.class);
            method.invoke(view, delayMilliseconds, what);
        } catch (Exception e) {
            Log.d("Exception: ", "" + e);
        }
    }

    public static void initStatusBarService(Application app,
            ServiceConnection listener) {
        // Does nothing outside appliance mode or with a null application, leaving sApp and
        // sConnection unchanged.
        if (isApplianceMode() && app != null) {
            sApp = app;
            Intent statusbar = new Intent("com.lorvoro.intent.action.statusbar");
            // Starting the service as well as binding it keeps it running independently of this
            // binding.
            app.startService(statusbar);
            sConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name,
                        IBinder service) {
                    // Order matters: the proxy is stored first so the replay calls below pass
                    // checkStatusBarService, and the caller's listener runs last and sees the
                    // restored state.
                    sStatusBarService = IStatusBarService.Stub
                            .asInterface(service);
                    if (sProfileName != null && !sProfileName.isEmpty()) {
                        updateStatusBar(0, sProfileName);
                    }
                    // A delay of 0 posts the progress end at once, clearing any progress left over
                    // from before the connection.
                    StatusBarProgressDelayedEnd(0);

                    showLeftCornerIcon(sShowLeftCornerIcon);
                    if (sIsShowStatusBar) {
                        showStatusBar();
                    } else {
                        hideStatusBar();
                    }
                    if (listener != null) {
                        listener.onServiceConnected(name, service);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // The binding stays; the system connects it again when the service restarts.
                    sStatusBarService = null;
                    if (listener != null) {
                        listener.onServiceDisconnected(name);
                    }
                }
            };

            // Binding is asynchronous; on failure the connection is dropped so the next
            // checkStatusBarService call tries the whole start and bind again.
            if (!app.bindService(statusbar, sConnection, Context.BIND_AUTO_CREATE)) {
                sConnection = null;
            }
            sListener = listener;
        }

    }

    /**
     * Returns true only while a proxy is held; right after a bind it returns false until
     * onServiceConnected has run, so the first calls after startup are skipped.
     */
    public static boolean checkStatusBarService() {
        if (sStatusBarService != null)
            return true;

        if (isApplianceMode() && sApp != null && sConnection == null) {
            initStatusBarService(sApp, sListener);
        }
        return sStatusBarService != null;
    }

    /**
     * On regaining window focus, queues a light refresh of the decor view unless a status bar
     * progress is showing; a null activity switches it off, which is how the lifecycle callbacks
     * park it.
     */
    public static class EpdOnWindowFocusChangeListener implements
            ViewTreeObserver.OnWindowFocusChangeListener {
        private Activity mActivity = null;

        public EpdOnWindowFocusChangeListener(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Activity's default toString begins with the class name, so this skips exactly the
            // reader activity class.
            if (hasFocus && mActivity != null
                    && !mActivity.toString().contains("com.bn.nook.reader.activities.ReaderActivity")) {
                Log.d("EpdUtils", "window focus back");
                if(!EpdUtils.sInProgress){
                    EpdUtils.fullInvalidate(mActivity.getWindow().getDecorView(), EpdDelaySettings.getAlertFullRefreshDelay());
                }
            }
        }

        public void setActivity(Activity activity) {
            mActivity = activity;
        }
    }

    /**
     * Returns the listener so the caller can later hand the same instance to
     * removeWindowOnFocusFullRefresh; a null activity yields null.
     */
    public static EpdOnWindowFocusChangeListener addWindowOnFocusFullRefresh(
            Activity activity) {
        if (activity != null) {
            EpdOnWindowFocusChangeListener listener = new EpdOnWindowFocusChangeListener(activity);
            activity.getWindow().getDecorView().getViewTreeObserver()
                    .addOnWindowFocusChangeListener(listener);
            return listener;
        }
        return null;
    }

    public static void removeWindowOnFocusFullRefresh(Activity activity, EpdOnWindowFocusChangeListener listener) {
        if (listener != null && activity != null) {
            activity.getWindow().getDecorView().getViewTreeObserver()
                    .removeOnWindowFocusChangeListener(listener);
        }
    }

    /**
     * Registers only in appliance mode, so it must run after setApplianceMode(true); a call made
     * earlier does nothing and a later call can still register.
     */
    public static void initLifecycleCallbacks(Application app) {
        if (!sIsRegisterLifecycleCallbacks && isApplianceMode()) {
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                                                       // Posted one second after a pause; if no activity is
                                                       // created, started or resumed by then, it clears
                                                       // mIsShown and shows the last resumed activity
                                                       // again, since mActivity still points to it.
                                                       Runnable mRunnable = new Runnable() {

                                                           @Override
                                                           public void run() {
                                                               mIsShown = false;
                                                               onActivityShown();
                                                           }
                                                       };

                                                       // mActivity is the latest resumed activity and
                                                       // mPrevActivity the one before it; the two are equal
                                                       // when the same activity resumes twice in a row.
                                                       Activity mActivity = null;
                                                       // Token for the delayed focus-listener install, so a
                                                       // pause can cancel it.
                                                       Object mFocusToken = new Object();
                                                       Activity mPrevActivity = null;
                                                       // Draw and layout both call onActivityShown;
                                                       // whichever fires first after a resume does the work
                                                       // and mIsShown makes the other return early.
                                                       ViewTreeObserver.OnDrawListener mOnDrawListener = new ViewTreeObserver.OnDrawListener() {

                                                           @Override
                                                           public void onDraw() {
                                                               Log.d("EpdUtils", "on Drawn");
                                                               onActivityShown();
                                                           }
                                                       };

                                                       ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListenerListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                                                           @Override
                                                           public void onGlobalLayout() {
                                                               Log.d("EpdUtils", "on Layout");
                                                               onActivityShown();
                                                           }
                                                       };

                                                       // Built while mActivity is still null, so it stays
                                                       // inactive until onActivityShown hands it an
                                                       // activity.
                                                       private EpdOnWindowFocusChangeListener mOnWindowFocusChangeListener = new EpdOnWindowFocusChangeListener(
                                                               mActivity);
                                                       private boolean mIsShown = false;

                                                       @Override
                                                       public void onActivityStopped(Activity acitivty) {
                                                           Log.d("EpdUtils", "on stop");
                                                       }

                                                       @Override
                                                       public void onActivitySaveInstanceState(
                                                               Activity activity, Bundle outState) {
                                                       }

                                                       @Override
                                                       public void onActivityResumed(Activity activity) {
                                                           // Cancels the pending re-show, records the new
                                                           // activity and arms the draw and layout hooks;
                                                           // resetting mIsShown lets the next draw refresh
                                                           // again.
                                                           mHandler.removeCallbacks(mRunnable);
                                                           mPrevActivity = mActivity;
                                                           mActivity = activity;
                                                           activity.getWindow().getDecorView().getViewTreeObserver()
                                                                   .addOnDrawListener(mOnDrawListener);
                                                           activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                                                                   mOnGlobalLayoutListenerListener);
                                                           mIsShown = false;
                                                           Log.d("EpdUtils", "on resume");

                                                       }

                                                       @Override
                                                       public void onActivityPaused(Activity activity) {
                                                           // Detaches and disables the focus listener and
                                                           // cancels its pending install, so a pausing activity
                                                           // gets no focus refresh, then arms the one-second
                                                           // re-show.
                                                           removeWindowOnFocusFullRefresh(
                                                                   mActivity,
                                                                   mOnWindowFocusChangeListener);
                                                           mOnWindowFocusChangeListener
                                                                   .setActivity(null);
                                                           mHandler.removeCallbacksAndMessages(mFocusToken);
                                                           Log.d("EpdUtils", "on pause");
                                                           mHandler.postDelayed(
                                                                   mRunnable, 1000);
                                                       }

                                                       @Override
                                                       public void onActivityDestroyed(Activity activity) {
                                                           Log.d("EpdUtils", "on destroy");
                                                       }

                                                       @Override
                                                       public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                                                           Log.d("EpdUtils", "on created");
                                                           mHandler.removeCallbacks(mRunnable);
                                                       }

                                                       @Override
                                                       public void onActivityStarted(Activity activity) {
                                                           Log.d("EpdUtils", "on started");
                                                           mHandler.removeCallbacks(mRunnable);
                                                       }

                                                       // Runs the first-draw work once per resume; when the
                                                       // service is unreachable mIsShown stays false, so
                                                       // the next draw or layout tries again.
                                                       public void onActivityShown() {
                                                           Log.d("EpdUtils", "on shown");
                                                           if (mIsShown)
                                                               return;

                                                           if (EpdUtils.checkStatusBarService()) {
                                                               try {
                                                                   // Closes any open status bar panel before the screen
                                                                   // is redrawn.
                                                                   sStatusBarService.collapse();
                                                               } catch (RemoteException e) {
                                                                   e.printStackTrace();
                                                               }
                                                               // A repeat resume of the same activity forces the
                                                               // refresh; a new activity goes through the ten-call
                                                               // throttle.
                                                               EpdUtils.fullRefresh(mActivity.getWindow().getDecorView(), mActivity == mPrevActivity);
                                                               mIsShown = true;

                                                               // For a repeat resume, onNewIntent is called with
                                                               // the activity's current intent; it is protected,
                                                               // hence setAccessible, and invoke dispatches to the
                                                               // activity's own override.
                                                               if (mActivity == mPrevActivity) {
                                                                   try {
                                                                       Class mActivityClass = Class.forName("android.app.Activity");
                                                                       Method method = mActivityClass.getDeclaredMethod("onNewIntent", new Class[]{Intent.class});
                                                                       method.setAccessible(true);
                                                                       method.invoke(mActivity, mActivity.getIntent());
                                                                   } catch (IllegalAccessException e) {
                                                                       e.printStackTrace();
                                                                   } catch (InvocationTargetException e) {
                                                                       e.printStackTrace();
                                                                   } catch (NoSuchMethodException e) {
                                                                       e.printStackTrace();
                                                                   } catch (ClassNotFoundException e) {
                                                                       e.printStackTrace();
                                                                   }
                                                               }

                                                               // Removed first so the listener is never attached
                                                               // twice; it is re-attached 300 ms later under
                                                               // mFocusToken, which a pause can cancel.
                                                               removeWindowOnFocusFullRefresh(
                                                                       mActivity,
                                                                       mOnWindowFocusChangeListener);
                                                               mOnWindowFocusChangeListener
                                                                       .setActivity(null);
                                                               mHandler.postAtTime(new Runnable() {

                                                                   @Override
                                                                   public void run() {
                                                                       mActivity.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(mOnWindowFocusChangeListener);
                                                                       mOnWindowFocusChangeListener
                                                                               .setActivity(mActivity);
                                                                   }
                                                               }, mFocusToken, SystemClock.uptimeMillis() + 300);
                                                               if (mActivity != null) {

                                                                   // ViewTreeObserver refuses to remove an
                                                                   // OnDrawListener from inside onDraw, so removal is
                                                                   // posted to run after the current dispatch.
                                                                   EpdUtils.mHandler.postDelayed(new Runnable() {
                                                                       @Override
                                                                       public void run() {
                                                                           mActivity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(mOnDrawListener);
                                                                           mActivity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListenerListener);
                                                                       }
                                                                   }, 0);
                                                               }
                                                               // The activity is shown, so a pending re-show from
                                                               // an earlier pause is dropped.
                                                               EpdUtils.mHandler.removeCallbacks(mRunnable);
                                                           }

                                                           Log.d("EpdUtils", "on shown end");
                                                       }
                                                   });
            sIsRegisterLifecycleCallbacks = true;
        }

    }

    /**
     * The duration has a floor of 750: fillWhite(0) sends 750, while fillWhite(1200) sends 1200;
     * nothing is sent when the service is unreachable.
     */
    public static void fillWhite(int duration) {
        Log.d("EpdUtils", "fillWhite " + duration);
        if (checkStatusBarService()) {
            try {
                sStatusBarService.expandDuration(Math.max(duration,
                        750));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * False both when the service is unreachable and when the remote call fails.
     */
    public static boolean isLockScreenLocked() {
        boolean lock = false;
        if (checkStatusBarService()) {
            try {
                lock = sStatusBarService.isLockScreenLocked();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return lock;
    }

    /**
     * False when the service is unreachable or the call fails.
     */
    public static boolean isPowerOffScreenOn() {
        boolean lock = false;
        if (checkStatusBarService()) {
            try {
                lock = sStatusBarService.isPowerOffScreenOn();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return lock;
    }

    public static void fullRefresh(final View rootView) {
        fullRefresh(rootView, false);
    }

    public static void fullRefresh(final View rootView, boolean forceFull) {
        fullRefresh(rootView, forceFull, EpdDelaySettings.getFullRefreshDelay());
    }

    /**
     * Unless forced or enabled, a call only raises the counter while it is below 10: calls one to
     * ten return at once, the eleventh sees 10, resets it and posts; pending full and light
     * refreshes are both cancelled so one refresh stays queued.
     */
    public static void fullRefresh(final View rootView, boolean forceFull, int delay) {
        if (!forceFull && !sFullRefreshEnabled && sRefreshCount < 10) {
            sRefreshCount++;
            return;
        }
        sRefreshCount = 0;
        mHandler.removeCallbacksAndMessages(refreshToken);
        mHandler.removeCallbacksAndMessages(invalidateToken);
        // full-screen EPD refresh mode flags
        mHandler.postAtTime(() ->
            invalidateView(rootView, 536871010)
        , refreshToken, SystemClock.uptimeMillis() + delay);
    }

    static private Object refreshToken = new Object();
    static private Object invalidateToken = new Object();

    /**
     * Light refreshes also raise the shared counter, so once it reaches 10 the next one becomes a
     * forced full refresh instead; a pending full refresh is not cancelled here.
     */
    private static void fullInvalidate(final View rootView, int delay) {
        if (sRefreshCount >= 10) {
            fullRefresh(rootView, true, EpdDelaySettings.getFullRefreshDelay());
            return;
        }
        sRefreshCount++;
        mHandler.removeCallbacksAndMessages(invalidateToken);
        // automatic EPD refresh mode
        mHandler.postAtTime(() ->
            invalidateView(rootView, 5)
        , invalidateToken, SystemClock.uptimeMillis() + delay);
    }

    public static void showStatusBar() {
        // The wish is recorded before the service check so a later connection applies it; remote
        // failures are ignored.
        sIsShowStatusBar = true;
        Log.d("EpdUtils", "show StatusBar");
        if (checkStatusBarService()) {
            try {
                sStatusBarService.show();
            } catch (RemoteException e) {

            }
        }
    }

    public static void hideStatusBar() {
        // Recorded first for replay on connection, and read by isFullScreenMode.
        sIsShowStatusBar = false;
        Log.d("EpdUtils", "hide StatusBar");
        if (checkStatusBarService()) {
            try {
                sStatusBarService.hide();
            } catch (RemoteException e) {

            }
        }
    }

    /**
     * While true, a window regaining focus gets no light refresh; set by StatusBarProgressBegin
     * and cleared by sProgressEnd.
     */
    public static boolean sInProgress = false;

    public static void StatusBarProgressBegin(String msg) {
        if (checkStatusBarService()) {
            try {
                sStatusBarService.progressBegin(msg);
                // Set only after the remote call returned, so an unreachable or failing service
                // leaves the flag as it was.
                sInProgress=true;
            } catch (RemoteException e) {

            }
        }
    }

    /**
     * Removing first means only the latest delay counts: a call with 2000 followed by one with 500
     * ends the progress 500 after the second; nothing is posted while the service is unreachable.
     */
    public static void StatusBarProgressDelayedEnd(int delay) {
        if (checkStatusBarService()) {
            mHandler.removeCallbacks(sProgressEnd);
            mHandler.postDelayed(sProgressEnd, delay);
        }
    }

    public static void updateStatusBar(int count, String name) {
        Log.i("EpdUtils", "sStatusBarService = " + sStatusBarService + " count = " + count + " name = " + name);
        // Cached before the service check, so a name given while disconnected still appears once
        // the service connects.
        sProfileName = name;
        if (checkStatusBarService()) {
            try {
                sStatusBarService.update(count, name);
            } catch (RemoteException e) {

            }
        }
    }

    public static void showGlowLightTip() {
        if (checkStatusBarService()) {
            try {
                sStatusBarService.showGlowLightTip();
            } catch (RemoteException e) {
            }
        }
    }

    public static void showLeftCornerIcon(boolean show) {
        // Cached for replay when the service connects.
        sShowLeftCornerIcon = show;
        if (checkStatusBarService()) {
            try {
                sStatusBarService.showLeftCornerIcon(show);
            } catch (RemoteException e) {
            }
        }
    }

    public static void settingsPutInt(String name, int value) {
        if (checkStatusBarService()) {
            try {
                sStatusBarService.settingsPutInt(name, value);
            } catch (RemoteException e) {
            }
        }
    }

    public static void toggleGlowLight() {
        if (checkStatusBarService()) {
            try {
                sStatusBarService.toggleGlowLight();
            } catch (RemoteException e) {
            }
        }
    }

    public static void settingsPutString(String name, String value) {
        if (checkStatusBarService()) {
            try {
                sStatusBarService.settingsPutString(name, value);
            } catch (RemoteException e) {
            }
        }
    }

    public static void reboot(String reason) {
        // Unlike the other wrappers, a failure here is logged.
        if (checkStatusBarService()) {
            try {
                sStatusBarService.reboot(reason);
            } catch (RemoteException e) {
                Log.e("EpdUtils", "reboot: " + e);
            }
        }
    }

    public static String SETTINGS_TIMEZONE = "alarm_manager_timezone";

    public static String ACTION_OTA_UPDATED = "com.lorvoro.partner.OTA_UPDATED";

    public static boolean isEpdSimulator() {
        // Needs both the product and the model prefix; unlike isEpdHardware this has no null
        // check.
        return Build.PRODUCT.equals("vbox86p")
                && Build.MODEL.startsWith("BNRV");
    }

    /**
     * Acts only on key-down in appliance mode with a footer: codes 139 and 142 turn forward, 140
     * and 141 back.
     */
    public static void handlePaginationKeyEvent(KeyEvent event,
            PageFooter pageFooter) {
        if (EpdUtils.isApplianceMode() && pageFooter != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int keyCode = event.getKeyCode();
                if (nextPageKeyCode(keyCode)) {
                    pageFooter.onClickNext();
                } else if (previousPageKeyCode(keyCode)) {
                    pageFooter.onClickPrevious();
                }
            }
        }

    }

    /**
     * Unlike the footer overload it has no action filter, so both key-down and key-up reach the
     * interface.
     */
    public static void handlePaginationKeyEvent(KeyEvent event,
            EpdPageKeyEventInterface epkei) {
        if (EpdUtils.isApplianceMode() && epkei != null) {
            int keyCode = event.getKeyCode();
            if (nextPageKeyCode(keyCode)) {
                epkei.onNextPageKeyEvent(event);
            } else if (previousPageKeyCode(keyCode)) {
                epkei.onPreviousPageKeyEvent(event);
            }
        }

    }

    /**
     * Returns true for either volume key so the caller can consume the event; false outside
     * appliance mode, without a handler, or for other keys.
     */
    public static boolean handleVolumeKeyEvent(KeyEvent event, EpdVolumeKeyEventInterface evkei) {
        if (EpdUtils.isApplianceMode() && evkei != null) {
            int keyCode = event.getKeyCode();
            if(volumeDownKeyCode(keyCode)) {
                evkei.onVolumeDownKeyEvent(event);
                return true;
            }
            else if(volumeUpKeyCode(keyCode)) {
                evkei.onVolumeUpKeyEvent(event);
                return true;
            }
        }
        return false;
    }

    /**
     * True when the file is empty or its first line is empty; a missing file throws
     * FileNotFoundException, and any exception is rethrown after both readers are closed.
     */
    private static boolean isStorageMounted(String fileName)
            throws FileNotFoundException, IOException {
        {
            BufferedReader br = null;
            InputStream is = null;

            try {
                is = new FileInputStream(new File(fileName));
                br = new BufferedReader(new InputStreamReader(is));
                String line = br.readLine();
                return (line == null || line.isEmpty());
            } catch (Exception e) {
                throw e;
            } finally {
                if (br != null) {
                    br.close();
                }
                if (is != null) {
                    is.close();
                }
            }
        }
    }

    public static boolean isMasterStorageMounted()
            throws FileNotFoundException, IOException {
        return isStorageMounted("/sys/class/android_usb/f_mass_storage/lun/file");
    }

    public static boolean isDeviceJay(){
        // Exact model match, ignoring case.
        return (android.os.Build.MODEL.equalsIgnoreCase("BNRV520"));
    }

    public static boolean isDeviceQuill(){
        return (android.os.Build.MODEL.equalsIgnoreCase("BNRV700"));
    }

    /*
*
* Used by Podcast to store LRP
*/
    public static void storePodcastLRP(Context ctxt, String articleId, int pos) {
        // A single slot: each store replaces whatever article was saved before; commit writes
        // synchronously and returns only when it is done.
        JSONObject json = new JSONObject();
        try {
            json.put("article_id", articleId);
            json.put("playback_position", pos);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
            SharedPreferences.Editor editor = sp.edit();

            editor.putString("podcast_lrp",json.toString());
            editor.commit();

        }catch(JSONException e) {
            Log.e("EpdUtils", " Exception storing podcast lrp");
        }
    }

    /**
     * Gives the position only when the stored id equals articleId: with article_id "a1" and
     * playback_position 42 stored, "a1" gives 42 and "b2" gives 0; a missing, malformed or null
     * entry also gives 0.
     */
    public static int getPodcastLrp(Context ctxt, String articleId) {
        String podcastLrp = null;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctxt);
        podcastLrp = sp.getString("podcast_lrp", null);
        JSONObject json = null;
        if(podcastLrp != null) {
            try {
                json = new JSONObject(podcastLrp);
                String id = json.getString("article_id");
                if(id.equals(articleId)) {
                    return json.getInt("playback_position");
                }

            } catch (JSONException e) {
                Log.e("EpdUtils", " Error fetching podcast lrp");
            }

        }
        return 0;
    }

    /**
     * BNRV520 gets one mode value and every other model the other.
     */
    public static int getReaderFastFlipMode() {
        if (isDeviceJay())
            return 268436740;
        else
            return 268436737;
    }

    /**
     * The same values that leftPageKeyCode, nextPageKeyCode and previousPageKeyCode test, 139 here
     * and 141 below.
     */
    public static int getEasterEggKey() {
        return 139;
    }

    public static int getEasterEggKey2() {
        return 141;
    }

    /**
     * Each paging code falls in one side set and one direction set: 139 is left and next, 140 left
     * and previous, 141 right and previous, 142 right and next.
     */
    public static boolean leftPageKeyCode(int keyCode) {
        return (
                (keyCode == 139)
                        || keyCode == 140);
    }

    /**
     * A page key pressed on a paged screen turns its footer's page, as the footer's buttons do.
     * Returns true when a page was turned; other keys, key releases and a missing footer are left alone.
     */
    public static boolean handlePageKey(KeyEvent event, PageFooter footer) {
        // Unlike handlePaginationKeyEvent it works outside appliance mode too, and tells the
        // caller whether the key was used.
        if (footer == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (isNextPageKey(event.getKeyCode())) {
            footer.onClickNext();
            return true;
        }
        if (isPreviousPageKey(event.getKeyCode())) {
            footer.onClickPrevious();
            return true;
        }
        return false;
    }

    public static boolean isNextPageKey(int keyCode) {
        return nextPageKeyCode(keyCode);
    }

    public static boolean isPreviousPageKey(int keyCode) {
        return previousPageKeyCode(keyCode);
    }

    public static boolean nextPageKeyCode(int keyCode) {
        return (
                (keyCode == 139)
                        || keyCode == 142);
    }

    public static boolean previousPageKeyCode(int keyCode) {
        return (
                (keyCode == 140)
                        || keyCode == 141);
    }

    public static boolean rightPageKeyCode(int keyCode) {
        return (
                (keyCode == 141)
                        || keyCode == 142);
    }

    public static boolean volumeDownKeyCode(int keyCode) {
        return
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }

    public static boolean volumeUpKeyCode(int keyCode) {
        return
                 keyCode == KeyEvent.KEYCODE_VOLUME_UP;
    }


    // The readers' e-paper calls.

    private static boolean sUseFastRefresh;

    /** Clears the panel once, as after Wi-Fi came back on. */
    public static void resetDisplay() {
        // Goes through fillWhite, so the duration sent is the 750 floor.
        if (isEpd()) {
            fillWhite(0);
        }
    }

    /** An e-paper panel needs its refresh to settle before the next page message. */
    public static boolean needsRefreshDelay() {
        return isEpd();
    }

    /** The e-paper devices have page keys and no navigation bar. */
    public static boolean hasNavigationBar() {
        return !isEpd();
    }

    /** The device family's panels are greyscale. */
    public static boolean isColorEpd() {
        return false;
    }

    /** Whether the e-paper status bar is hidden, so the reader has the whole screen. */
    public static boolean isFullScreenMode() {
        // Reads the cached wish, not the service, so it can be true before the service has hidden
        // the bar.
        return isEpd() && !sIsShowStatusBar;
    }

    /** Whether the screen's diagonal, in inches, is within the range. */
    public static boolean isInRange(float minInches, float maxInches) {
        // Uses the system display metrics; the diagonal is the hypotenuse of width and height in
        // inches, so 1072 by 1448 pixels at 300 dpi on both axes gives about 6.0, and both bounds
        // are inclusive.
        android.util.DisplayMetrics dm = android.content.res.Resources.getSystem().getDisplayMetrics();
        double inches = Math.hypot(dm.widthPixels / (double) dm.xdpi, dm.heightPixels / (double) dm.ydpi);
        return inches >= minInches && inches <= maxInches;
    }

    public static boolean isLockScreenEnabled() {
        // Reports the locked state, so it is false whenever the service is unreachable.
        return isLockScreenLocked();
    }

    public static void setRefreshMode(View view, int mode) {
        // The mode goes straight to invalidateView: no throttle, no delay, but still subject to
        // the mStaticView filter.
        invalidateView(view, mode);
    }

    public static void setUseFastRefresh(boolean fast) {
        sUseFastRefresh = fast;
    }

    public static boolean isUseFastRefresh() {
        return sUseFastRefresh;
    }

    public static void restoreStatusBar() {
        showStatusBar();
    }

    public static void refreshView(View view, boolean full) {
        fullRefresh(view, full);
    }

    public static void refreshView(View view, boolean full, Object source) {
        fullRefresh(view, full);
    }

    /**
     * Goes through the same throttled fullRefresh as refreshView(view, full).
     */
    public static void refreshViewWithMode(View view, boolean full, int waveform) {
        fullRefresh(view, full);
    }

    public static void requestFullRefresh() {
        // Forced, so it bypasses the throttle; does nothing until setStaticView was called.
        if (mStaticView != null) {
            fullRefresh(mStaticView, true);
        }
    }

    public static void requestFullRefresh(View view, boolean full) {
        fullRefresh(view, full);
    }
}
