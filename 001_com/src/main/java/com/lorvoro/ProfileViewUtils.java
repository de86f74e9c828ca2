/*
 * Static helpers that open the profile screens by intent action and add a manage-profiles item to
 * an options menu. Both manage screens are started for a result with the same request code 20562,
 * so the caller's onActivityResult cannot tell them apart by code alone. Adding a profile starts
 * the screen without asking for a result.
 */
package com.lorvoro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.lorvoro.app.lib.R;

public class ProfileViewUtils {

    public static void onManageProfilesContent(Activity activity, long profileId) {
        Intent i = new Intent("com.lorvoro.profiles.MANAGE_CONTENT");
        i.putExtra("selected_profile_id", profileId);
        activity.startActivityForResult(i, 20562);
    }

    public static void onManageProfiles(Activity activity) {
        onManageProfiles(activity, false);
    }

    /**
     * The slide transition is set right after the activity starts, so it applies to that launch.
     */
    public static void onManageProfiles(Activity activity, boolean launchedFromHubMenu) {
        final Intent intent = new Intent("com.lorvoro.profiles.MANAGE_PROFILES");
        intent.putExtra("launched_from_hub_menu", launchedFromHubMenu);
        activity.startActivityForResult(intent, 20562);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public static void onAddProfiles(Context context) {
        final Intent intent = new Intent("com.lorvoro.profiles.MANAGE_PROFILES");
        intent.putExtra("add_new_profile", true);
        context.startActivity(intent);
    }

    public static void addProfilesSubmenu(Menu menu, int order, boolean showIfRoom) {
        final MenuItem item = menu.add(Menu.NONE, R.id.action_profiles_manage, order,
                        R.string.option_manage_profiles_item);
        item.setIcon(R.drawable.bn_ic_shop_profile_normal);
        // Without showIfRoom only the collapse flag is set, which keeps the item in the overflow
        // menu.
        if (showIfRoom) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        } else {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
    }
}
