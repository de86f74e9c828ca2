/*
 * Decides whether the profile screens use a dual-pane layout by looking in a view's parent for a
 * visible details container.
 */
package com.lorvoro.app.profiles;

import android.view.View;
import android.view.ViewGroup;

import com.bn.nook.util.CrashTracker;
import com.lorvoro.app.lib.R;

public class ProfileV5Utils {

    public static boolean isDualPane(View v) {
        boolean isDualPane = false;
        // A null view or parent throws a NullPointerException, which is recorded as a crash
        // breadcrumb and reported as single pane (false).
        try {
            ViewGroup container = (ViewGroup) v.getParent();
            View detailContainer = container.findViewById(R.id.details_container);
            if (detailContainer != null && detailContainer.getVisibility() == View.VISIBLE) {
                isDualPane = true;
            }
        } catch (NullPointerException e) {
            CrashTracker.leaveBreadcrumb("Can't find PROFILE detail container");
        }
        return isDualPane;
    }
}
