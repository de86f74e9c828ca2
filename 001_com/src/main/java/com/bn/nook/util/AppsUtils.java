/*
 * Requests that an app be uninstalled by broadcasting a custom action that carries the package
 * name and a keep-data flag, sent through AndroidUtils.sendBroadcastForO.
 */
package com.bn.nook.util;

import android.content.Context;
import android.content.Intent;

import com.lorvoro.util.AndroidUtils;

public class AppsUtils {

    public static void sendUninstallIntent(Context context, String packageName, boolean keepData) {
        Intent intent = new Intent("com.bn.action.REQUEST.BNUNINSTALL");
        intent.putExtra("pkg.uninstallation.name", packageName);
        intent.putExtra("com.bn.nook.app.KEEP_DATA", keepData);
        AndroidUtils.sendBroadcastForO(context,
                intent);
    }

}
