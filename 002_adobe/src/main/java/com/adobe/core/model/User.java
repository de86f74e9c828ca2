/*
 * Groups three server records for one user (profile, settings and stats) into one holder with
 * plain accessors; each field stays null until its setter is called, and nothing checks that the
 * three belong together.
 */
package com.adobe.core.model;

import com.adobe.core.entity.UserItem;
import com.adobe.core.entity.UserSettingItem;
import com.adobe.core.entity.UserStatsItem;

public class User {
    private UserItem user;
    private UserSettingItem userSetting;
    private UserStatsItem userStats;

    public UserItem getUser() {
        return this.user;
    }

    public void setUser(UserItem user) {
        this.user = user;
    }

    public UserSettingItem getUserSetting() {
        return this.userSetting;
    }

    public void setUserSetting(UserSettingItem userSetting) {
        this.userSetting = userSetting;
    }

    public UserStatsItem getUserStats() { return this.userStats; }

    public void setUserStats(UserStatsItem userStats) {
        this.userStats = userStats;
    }
}
