/*
 * Maps navigation targets to the screens or launch helpers that open them, and stores the chosen
 * default target per profile. launchTarget dispatches once on the Target value. canSetDefault
 * decides which targets saveCurrentTarget will store, and requiresInternet flags the home hub and
 * quick reads targets. getInstance lazily creates one shared instance under the class lock.
 */
package com.lorvoro.lib.globalnav;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.preferences.Preferences;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.SystemUtils;

public abstract class TargetConfiguration {
    public enum Target {
        /**
         * saveCurrentTarget stores a target by its ordinal, so reordering or inserting constants
         * changes which target a stored value reads back as.
         */
        HOMEHUB_HOME, HOMEHUB_SHOP, LIBRARY, CURRENTLY_READING, ACCOUNT, MESSAGES, SETTINGS, QUICKREADS, LAST_KNOWN, UNKNOWN, SEARCH, SIGN_IN, PROFILE, AUDIOBOOKS;
    }

    private static TargetConfiguration sInstance;

    /**
     * The configuration the navigation screens launch their targets through.
     */
    public static synchronized TargetConfiguration getInstance(Context context) {
        // The context argument plays no part in creating the instance; the first call creates it
        // and later calls return the same object.
        if (sInstance == null) {
            sInstance = new TargetConfiguration() {
            };
        }
        return sInstance;
    }

    /**
     * Only LIBRARY, CURRENTLY_READING, HOMEHUB_HOME, HOMEHUB_SHOP, QUICKREADS and PROFILE can be
     * saved as the default; null and every other target give false.
     */
    public static final boolean canSetDefault(Target target) {
        if (target == Target.LIBRARY || target == Target.CURRENTLY_READING
                || target == Target.HOMEHUB_HOME || target == Target.HOMEHUB_SHOP
                || target == Target.QUICKREADS || target == Target.PROFILE) {
            return true;
        }
        return false;
    }

    public static final boolean requiresInternet(Target target) {
        if (target == Target.HOMEHUB_HOME || target == Target.HOMEHUB_SHOP
                || target == Target.QUICKREADS) {
            return true;
        }
        return false;
    }

    public static void launchTarget(Context context, Target target, boolean startActivity) {
        // LAST_KNOWN, UNKNOWN and AUDIOBOOKS match no branch below, so, like null, they launch
        // nothing.
        if (target == null) {
            return;
        }

        if (target == Target.SIGN_IN) {
            SystemUtils.startOobe(context, null, false, false);
        } else if (target == Target.HOMEHUB_SHOP) {
            CommonLaunchUtils.openShop(context, null);
        } else if (target == Target.HOMEHUB_HOME) {
            CommonLaunchUtils.launchHome(context, startActivity);
        } else if (target == Target.LIBRARY) {
            Bundle extras = new Bundle();
            // The library screen opens with RELOAD set to true, and its component class is
            // resolved in the caller's own package.
            extras.putBoolean("RELOAD", true);
            String packageName = context.getPackageName();
            ComponentName component = new ComponentName(packageName, "com.lorvoro.lib.library.MainActivity");
            CommonLaunchUtils.launchActivityWithBundle(context, component, startActivity, extras);
        } else if (target == Target.MESSAGES) {
            String packageName = context.getPackageName();
            // MESSAGES and PROFILE open the same profile activity.
            ComponentName component = new ComponentName(packageName, "com.lorvoro.app.profiles.ProfileV5Activity");
            CommonLaunchUtils.launchComponentIntent(context, component, startActivity);
        } else if ((target == Target.ACCOUNT) || (target == Target.SETTINGS)) {
            String packageName = context.getPackageName();
            ComponentName component = new ComponentName(packageName,
                    "com.lorvoro.lib.settings.SettingsActivity");
            CommonLaunchUtils.launchComponentIntent(context, component, startActivity);
        } else if (target == Target.SEARCH) {
            String packageName = context.getPackageName();
            ComponentName component = new ComponentName(packageName,
                    "com.lorvoro.lib.search.SearchActivity");
            CommonLaunchUtils.launchComponentIntent(context, component, startActivity);
        } else if (target == Target.CURRENTLY_READING) {
            // With startActivity true the library screen is launched with REDIRECT_READ; otherwise
            // the last-read book is opened directly.
            if (startActivity) {
                Bundle extras = new Bundle();
                extras.putBoolean("REDIRECT_READ", true);
                String packageName = context.getPackageName();
                ComponentName component = new ComponentName(packageName, "com.lorvoro.lib.library.MainActivity");
                CommonLaunchUtils.launchActivityWithBundle(context, component, startActivity, extras);
            } else {
                CommonLaunchUtils.openLastReadBook(context, true);
            }
        } else if (target == Target.QUICKREADS) {
            CommonLaunchUtils.openQuickReads(context, null);
        } else if (target == Target.PROFILE) {
            String packageName = context.getPackageName();
            ComponentName component = new ComponentName(packageName, "com.lorvoro.app.profiles.ProfileV5Activity");
            CommonLaunchUtils.launchComponentIntent(context, component, startActivity);
        }
    }

    public static void saveCurrentTarget(Target target) {
        if (canSetDefault(target)) {
            // Stored under the key defaultTarget for the current or deferred sign-in profile, so
            // each profile keeps its own default.
            Preferences.put(NookApplication.getContext(), "defaultTarget", target.ordinal(),
                    Profile.getCurrentProfileIdOrDeferredSigninProfileId(NookApplication
                            .getContext()), null);
        }
    }

}
