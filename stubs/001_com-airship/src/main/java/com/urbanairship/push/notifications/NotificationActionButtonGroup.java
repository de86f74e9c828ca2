// Stand-in for the Airship SDK's notification button group (com.urbanairship.push.notifications.NotificationActionButtonGroup):
// the buttons that a push names by the group's id.
package com.urbanairship.push.notifications;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationActionButtonGroup {
    private final List<NotificationActionButton> mButtons;

    private NotificationActionButtonGroup(List<NotificationActionButton> buttons) {
        mButtons = Collections.unmodifiableList(new ArrayList<>(buttons));
    }

    public static class Builder {
        private final List<NotificationActionButton> mButtons = new ArrayList<>();

        public Builder addNotificationActionButton(NotificationActionButton button) {
            mButtons.add(button);
            return this;
        }

        public NotificationActionButtonGroup build() {
            return new NotificationActionButtonGroup(mButtons);
        }
    }
}
