// Stand-in for the Airship SDK's push settings (com.urbanairship.push.PushManager). No push service
// is reachable here: it keeps the channel's id, tags and alias, whether the user wants
// notifications, and how notifications look (factory, button groups).
package com.urbanairship.push;

import com.urbanairship.push.notifications.DefaultNotificationFactory;
import com.urbanairship.push.notifications.NotificationActionButtonGroup;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PushManager {
    private final String mChannelId;
    private final Set<String> mTags = new LinkedHashSet<>();
    private final Map<String, NotificationActionButtonGroup> mButtonGroups = new HashMap<>();
    private String mAlias;
    private boolean mUserNotificationsEnabled = false;
    private boolean mVibrateEnabled = true;
    private DefaultNotificationFactory mNotificationFactory;

    public PushManager(String channelId) {
        mChannelId = channelId;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public synchronized TagEditor editTags() {
        return new TagEditor(this);
    }

    synchronized void removeTags(Set<String> remove) {
        mTags.removeAll(remove);
    }

    /** Replaces the alias and all tags. */
    public synchronized void setAliasAndTags(String alias, Set<String> tags) {
        mAlias = alias;
        mTags.clear();
        if (tags != null) {
            mTags.addAll(tags);
        }
    }

    public synchronized void setUserNotificationsEnabled(boolean enabled) {
        mUserNotificationsEnabled = enabled;
    }

    public synchronized void setVibrateEnabled(boolean enabled) {
        mVibrateEnabled = enabled;
    }

    public synchronized void setNotificationFactory(DefaultNotificationFactory factory) {
        mNotificationFactory = factory;
    }

    public synchronized void addNotificationActionButtonGroup(String id, NotificationActionButtonGroup group) {
        mButtonGroups.put(id, group);
    }
}
