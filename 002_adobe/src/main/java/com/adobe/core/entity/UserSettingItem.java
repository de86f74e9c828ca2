/*
 * Holds three user preference flags, all on by default, and can copy all of them from another
 * instance or turn itself into JSON through Utils.
 */
package com.adobe.core.entity;

import com.adobe.core.webapis.Utils;

public class UserSettingItem {
    /**
     * Each field starts true, so a new item allows sharing and both kinds of notification until it
     * is changed.
     */
    private boolean allowActivityShare = true;
    private boolean allowNotification = true;
    private boolean receiveLocalNotifications = true;

    public boolean isAllowActivityShare() {
        return allowActivityShare;
    }

    public void setAllowActivityShare(boolean allowActivityShare) {
        this.allowActivityShare = allowActivityShare;
    }

    public boolean isAllowNotification() {
        return allowNotification;
    }

    public void setAllowNotification(boolean allowNotification) {
        this.allowNotification = allowNotification;
    }
    public void setReceiveLocalNotifications(boolean receiveLocalNotifications) {
        this.receiveLocalNotifications = receiveLocalNotifications;
    }

    public boolean getReceiveLocalNotifications() {

        return this.receiveLocalNotifications;
    }

    // copies all settings from the given item
    public void updateIteself (UserSettingItem other) {
        // A null other throws NullPointerException before any field is changed.
        this.allowActivityShare = other.allowActivityShare;
        this.allowNotification = other.allowNotification;
        this.receiveLocalNotifications = other.receiveLocalNotifications;
    }

    public String toString ()  {
        return Utils.toJsonString(this);
    }

}
