/*
 * Registers a batch of package names with the games web service in the background and spreads the
 * returned games through the app. submitTask wraps the packages in an UpdateTask and hands it to
 * the shared ThreadPool. run then calls GamesService.addMany, stores the resulting ApkInfo array
 * in AppManager, saves it through LocalGameHelper, posts a GAMES_ADDED event on the AppManager bus
 * when one exists, and finally asks the played-games service to refresh its widget. One lazily
 * created instance is shared, along with one static lock that callers can fetch; this code does
 * not acquire the lock itself.
 */
package com.adobe.mobile_playpanel.util;

import com.adobe.app.AppManager;
import com.adobe.core.entity.ApkInfo;
import com.adobe.core.exception.ConnectionException;
import com.adobe.core.webapis.GamesService;
import com.adobe.mobile_playpanel.MyGameFragment;
import com.adobe.mobile_playpanel.services.GamesPlayedService;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UpdateGameUti {
    private static UpdateGameUti mInstance;
    private static Lock mLock = new ReentrantLock();

    public Lock getLock() {
        return mLock;
    }

    public static UpdateGameUti getInstance() {
        if(mInstance == null) {
            mInstance = new UpdateGameUti();
        }
        return mInstance;
    }

    public void submitTask(String[] packages,GamesPlayedService gamesPlayedService) {
        // A null array is ignored and no task is queued; an empty array is still sent to the
        // service.
        if(packages != null) {
            Runnable updateTask = new UpdateTask(packages,gamesPlayedService);
            ThreadPool.submitTask(updateTask);
        }
    }

    class UpdateTask implements Runnable {
        private String[] mPackages;
        private GamesPlayedService mGamesPlayedService;

        public UpdateTask(String[] packages,GamesPlayedService gamesPlayedService) {
            mPackages = packages;
            mGamesPlayedService = gamesPlayedService;
        }

        @Override
        public void run() {
            ApkInfo[] apkinfos;
            try {
                // Runs on a pool thread, so the network call does not block the caller; a null
                // result skips every later step, including the widget refresh.
                apkinfos = GamesService.addMany(mPackages);
                if(apkinfos != null) {
                     AppManager.setGameByPackageName(apkinfos);
                     OnUploadGameFinished(apkinfos);
                     if(mGamesPlayedService != null){
                         mGamesPlayedService.updateMyGamesWidget();
                     }
                 }
            } catch(ConnectionException e) {
                // A ConnectionException is only logged, so nothing is stored or posted and the
                // caller is not told.
                PanelLog.e("UpdateDateUti",e.toString());
            }
        }

        public void OnUploadGameFinished(ApkInfo[] apkinfos) {
            // Saving runs before the event is posted, and the event is skipped entirely when the
            // bus is null.
            LocalGameHelper.getInstance(AppManager.getInstance()).saveGame(apkinfos);
            if(AppManager.sBus != null) {
                MyGameFragment.GamesUpdateEvent event = new MyGameFragment.GamesUpdateEvent(apkinfos, MyGameFragment.GamesUpdateType.GAMES_ADDED);
                AppManager.sBus.post(event);
            }
        }
    }
}
