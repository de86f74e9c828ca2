/*
 * Registers one set of lifecycle callbacks on the application, so each activity's creation,
 * resume, pause and destruction leaves a crash-report breadcrumb with the activity's class name,
 * e.g. "ReaderActivity resumed". Start, stop and state saving leave none. Each call to init
 * registers another set, so calling it twice doubles every breadcrumb.
 */
package com.bn.nook.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Leaves a crash-report breadcrumb for each screen as it is created, shown, hidden and destroyed,
 * so a report tells which screens led up to a crash
 */
public final class BreadcrumbHelper {
    private BreadcrumbHelper() {
    }

    public static void init(Application application) {
        // Only activities created after registration report "created"; an activity that already
        // exists at that point reports only its later events.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                leave("created", activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                leave("resumed", activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                leave("paused", activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                leave("destroyed", activity);
            }
        });
    }

    private static void leave(String event, Activity activity) {
        // getSimpleName drops the package, and an anonymous activity class gives an empty name,
        // leaving only the event word.
        CrashTracker.leaveBreadcrumb(activity.getClass().getSimpleName() + " " + event);
    }
}
