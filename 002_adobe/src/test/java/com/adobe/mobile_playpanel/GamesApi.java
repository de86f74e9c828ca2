package com.adobe.mobile_playpanel;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.adobe.app.AppManager;

import gamesapi.GamesApiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the games API stand-in on this machine, the app pointed at it, and waiting. */
final class GamesApi {
    private GamesApi() {}

    private static GamesApiServer sServer;

    /**
     * The stand-in, one for all tests of this JVM since the app keeps its client id and token in
     * static fields across tests; the manifest's serverBaseUrl is set to it before the app calls it.
     */
    static synchronized GamesApiServer startAndPointAppAtIt() throws Exception {
        if (sServer == null) {
            sServer = GamesApiServer.start(0);
        }
        sServer.setMinApiLevel(0);
        pointAppAt(sServer.baseUrl());
        return sServer;
    }

    static void pointAppAt(String baseUrl) throws Exception {
        AppManager app = (AppManager) RuntimeEnvironment.getApplication();
        // A device has an Android id, which Robolectric leaves unset; AppManager reads it in onCreate.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1d0e7f3c2b9a84");
        app.onCreate();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("serverBaseUrl", baseUrl);
    }

    /** Goes through the splash, as a user does, and opens the home screen it leads to. */
    static ActivityController<MainActivity> openHome() throws Exception {
        startAndPointAppAtIt();
        return openHomeAsIs();
    }

    /** As openHome, with the stand-in as the test has set it. */
    static ActivityController<MainActivity> openHomeAsIs() throws Exception {
        ActivityController<LeadingPageActivity> splash = Robolectric.buildActivity(LeadingPageActivity.class).setup();
        Intent[] next = new Intent[1];
        if (!await(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null)) {
            throw new AssertionError("the splash opened no screen");
        }
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup();
    }

    /** Installs a package as the user would, so the package manager reports it. */
    static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the main looper, letting background tasks finish, until the condition holds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /**
     * Taps the middle of the view as a finger does: the touch goes to the window's root at that
     * point, so it reaches the view only if the view has a size there and nothing covers it.
     */
    static void tap(View view) throws InterruptedException {
        await(() -> true);
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            throw new AssertionError("the view has no size to tap");
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        await(() -> true);
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
