/*
 * Tells whether a visible details_container exists under the given view's parent; a view with no
 * parent yields false after logging a breadcrumb.
 */
package com.lorvoro.app.profiles;

import android.view.View;
import android.view.ViewGroup;

import com.bn.nook.util.CrashTracker;

import com.lorvoro.app.lib.R;

public abstract class ProfileLayoutUtils {
    public static boolean isDetailContainerVisible(View v) {
        boolean containerVisible = false;
        // A detached view has a null parent, and the resulting NullPointerException is caught so
        // the method falls back to false.
        try {
            ViewGroup parent = (ViewGroup) v.getParent();
            View detailsContainer = parent.findViewById(R.id.details_container);
            if (detailsContainer != null && detailsContainer.getVisibility() == View.VISIBLE) {
                containerVisible = true;
            }
        }catch (NullPointerException e) {
            CrashTracker.leaveBreadcrumb("Can't find PROFILE detail container");
        }
        return containerVisible;
    }
}
