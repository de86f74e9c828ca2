/*
 * Declares the system calls the download provider goes through: clock, per-uid network info,
 * package ownership, broadcasts, thread start, mobile byte limits and roaming state.
 */
package com.bn.nook.downloads.provider;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;

interface SystemFacade {
    long currentTimeMillis();

    NetworkInfo getActiveNetworkInfo(int uid);

    boolean userOwnsPackage(int uid, String packageName) throws PackageManager.NameNotFoundException;

    void sendBroadcast(Intent intent);

    void startThread(Thread thread);

    Long getMaxBytesOverMobile();

    Long getRecommendedMaxBytesOverMobile();

    boolean isNetworkRoaming();
}
