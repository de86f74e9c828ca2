/*
 * Builds the ordered global-navigation entries for the current profile and the badge count shown
 * on the messages entry. The profile is read once; sign-in, home, currently reading and quick
 * reads depend on its id and child flag, while shop, library, messages and settings are always
 * added in that order. The badge comes from the UAirship inbox only when push is enabled.
 */
package com.lorvoro.lib.globalnav;

import android.content.Context;

import com.bn.nook.model.preferences.Preferences;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.lib.R;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.List;

public class DefaultListConfiguration extends ListConfiguration {

    @Override
    public List<NavItem> getNavItems(Context context) {
        List<NavItem> navItems = new ArrayList<ListConfiguration.NavItem>();

        Profile.ProfileInfo profileInfo = Profile.getCurrentProfileInfo(context.getContentResolver());

        // Example: id 0, an adult profile and quick reads enabled give sign in, home, shop,
        // library, quick reads, messages, settings; a child with a nonzero id gives currently
        // reading, shop, library, messages, settings.
        if (profileInfo.getId() == 0) {
            navItems.add(new NavItem(false, R.string.nook_globalnav_title_item_sign_in, TargetConfiguration.Target.SIGN_IN));
        }

        if (!profileInfo.isChild()) {
            navItems.add(new NavItem(false, R.drawable.global_nav_ic_nook, R.string.nook_globalnav_title_item_homehub_home, TargetConfiguration.Target.HOMEHUB_HOME));
        }

        if (profileInfo.getId() != 0) {
            navItems.add(new NavItem(false, R.drawable.global_nav_ic_current_read, R.string.nook_globalnav_title_item_reader_currentlyreading, TargetConfiguration.Target.CURRENTLY_READING));
        }

        navItems.add(new NavItem(false, R.drawable.global_nav_ic_shop, R.string.nook_globalnav_title_item_homehub_discovery, TargetConfiguration.Target.HOMEHUB_SHOP));
        navItems.add(new NavItem(false, R.drawable.global_nav_ic_library, R.string.nook_globalnav_title_item_library, TargetConfiguration.Target.LIBRARY));

        // Quick reads needs both the platform flag and a non-child profile.
        if (PlatformIface.nookReadsEnabled(context) && !profileInfo.isChild()) {
            navItems.add(new NavItem(false, R.drawable.global_nav_ic_quickreads, R.string.nook_globalnav_title_item_quickreads, TargetConfiguration.Target.QUICKREADS));
        }
        navItems.add(new NavItem(false, R.drawable.global_nav_ic_messages, R.string.nook_globalnav_title_item_messages, TargetConfiguration.Target.MESSAGES, getUnreadCount(context)));
        navItems.add(new NavItem(false, R.drawable.global_nav_ic_settings, R.string.nook_globalnav_title_item_app_settings, TargetConfiguration.Target.SETTINGS));
        return navItems;
    }

    private int getUnreadCount(Context c) {
        // An unset pushEnabled preference counts as enabled; with push off the inbox is never
        // queried and the count starts at 0.
        boolean isPushEnabled = Preferences.getBoolean(c, "pushEnabled", true);
        int unreadCount = 0;
        if (isPushEnabled) {
            unreadCount = UAirship.shared().getInbox().getUnreadCount();
        }
        //with nothing unread and an older Google Play services version, show a single unread item
        if (unreadCount == 0 && LaunchUtils.getGooglePlayServicesVersion(c) < 7953438) {
            unreadCount = 1;
        }
        return unreadCount;
    }
}
