// Stand-in for the Airship SDK's notification button (com.urbanairship.push.notifications.NotificationActionButton).
package com.urbanairship.push.notifications;

public class NotificationActionButton {
    private final String mId;
    private final int mLabel;
    private final int mIcon;
    private final boolean mPerformsInForeground;

    /**
     * Keeps the builder's values with no way to read them back, unlike Airship's button, whose
     * getters return them.
     */
    private NotificationActionButton(Builder builder) {
        mId = builder.mId;
        mLabel = builder.mLabel;
        mIcon = builder.mIcon;
        mPerformsInForeground = builder.mPerformsInForeground;
    }

    public static class Builder {
        private final String mId;
        private int mLabel;
        private int mIcon;
        private boolean mPerformsInForeground = true;

        public Builder(String id) {
            mId = id;
        }

        public Builder setLabel(int labelId) {
            mLabel = labelId;
            return this;
        }

        public Builder setIcon(int iconId) {
            mIcon = iconId;
            return this;
        }

        public Builder setPerformsInForeground(boolean performsInForeground) {
            mPerformsInForeground = performsInForeground;
            return this;
        }

        public NotificationActionButton build() {
            return new NotificationActionButton(this);
        }
    }
}
