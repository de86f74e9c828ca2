package com.lorvoro.lib.shop.common;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ActivityHelper;
import com.lorvoro.lib.search.SearchManager;
import com.lorvoro.lib.shop.common.util.ShopUtil;

/**
 * The shop's sub-app. Its services are declared in the manifest; while the application lives it
 * empties the search history when the search screen or the shop settings clear it, and hands the
 * read-in-store session's state broadcast to ShopUtil.processInStoreIntent, which keeps the session.
 */
public class ShopApplication implements NookApplication.SubApp {
    private static final String TAG = "ShopApplication";

    private Application mApp;
    private final BroadcastReceiver mHistoryCleared = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SearchManager.getInstance(context).getQueryExecutor().clearHistory();
        }
    };
    private final BroadcastReceiver mInStoreSession = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ShopUtil.processInStoreIntent(context, intent);
        }
    };

    @Override
    public void onCreate(Application app) {
        Log.d(TAG, "onCreate");
        mApp = app;
        ActivityHelper.registerReceiver(app, mHistoryCleared, new IntentFilter("com.lorvoro.action.ACTION_SEARCH_HISTORY_CLEARED"));
        ActivityHelper.registerReceiver(app, mInStoreSession, new IntentFilter("com.lorvoro.intent.action.ACTION_BN_INSTORE_SESSION_STATE_CHANGE"));
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        mApp.unregisterReceiver(mHistoryCleared);
        mApp.unregisterReceiver(mInStoreSession);
    }
}
