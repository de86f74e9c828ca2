package com.adobe.mobile_playpanel.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.adobe.app.AppManager;
import com.adobe.core.entity.ApkInfo;
import com.adobe.mobile_playpanel.appwidget.BaseAppWidgetProvider;
import com.adobe.mobile_playpanel.appwidget.MyGamesWidgetProvider;
import com.adobe.mobile_playpanel.util.ApkUti;
import com.adobe.mobile_playpanel.util.GameStatuUti;
import com.adobe.mobile_playpanel.util.LocalGameHelper;
import com.adobe.mobile_playpanel.util.UpdateGameUti;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps My Games in step with the installed packages. Started by StartPlayedFromBrowserReceiver
 * on its alarm, it drops the stored games that are no longer installed and sends the installed
 * packages not stored yet (all of them after a package change) to the server, which tells which
 * are games; UpdateGameUti stores those and calls back updateMyGamesWidget.
 */
public class GamesPlayedService extends IntentService {

    public GamesPlayedService() {
        super("GamesPlayedService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing is read while the user has not allowed access to the installed games.
        if (!AppManager.getUserSettingItem().isAllowNotification()) {
            return;
        }
        boolean packageUpdated = intent != null
                && intent.getBooleanExtra(BootCompletedReceiver.PACKAGE_UPDATED, false);
        boolean removed = removeUninstalledGames(this);
        String[] packages = packagesToCheck(this, packageUpdated);
        if (packages.length > 0) {
            UpdateGameUti.getInstance().submitTask(packages, this);
        } else if (removed) {
            updateMyGamesWidget();
        }
    }

    /**
     * The installed packages that the local store does not hold yet, or all installed packages
     * when a package was added, removed or updated.
     */
    public static String[] packagesToCheck(Context context, boolean all) {
        LocalGameHelper localGameHelper = LocalGameHelper.getInstance(context);
        List<String> packages = new ArrayList<String>();
        for (ApkInfo apk : ApkUti.getInstallApkInfos(context)) {
            if (all || !localGameHelper.isApkSaved(apk.getPackageName())) {
                packages.add(apk.getPackageName());
            }
        }
        return packages.toArray(new String[packages.size()]);
    }

    /** Drops stored games whose package is gone; true when any was dropped. */
    public static boolean removeUninstalledGames(Context context) {
        LocalGameHelper localGameHelper = LocalGameHelper.getInstance(context);
        List<ApkInfo> stored = localGameHelper.getLocalGames();
        boolean removed = false;
        if (stored != null) {
            for (ApkInfo game : stored) {
                if (!GameStatuUti.checkAppInstalled(context, game.getPackageName())) {
                    removed |= localGameHelper.removeAppByPackageName(game.getPackageName());
                }
            }
        }
        return removed;
    }

    /** Asks the My Games widget to reload its grid. */
    public void updateMyGamesWidget() {
        Intent update = new Intent(this, MyGamesWidgetProvider.class);
        update.setAction(BaseAppWidgetProvider.UPDATE_LIST);
        sendBroadcast(update);
    }
}
