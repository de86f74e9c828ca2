package com.bn.nook.reader.epub3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bn.nook.cloud.iface.Log;

/**
 * Routes the broadcasts that the EPUB3 reader registers for to the open reader screen, as the main
 * reader's receiver does for its screen: a finish request or a reader setting that changed closes
 * it, a new EPUB3 book opening closes this one, the mini product page's pin and the migrated
 * bookmarks reach the screen.
 */
public class EPub3ReaderReceiver extends BroadcastReceiver {
    private static final String TAG = "EPub3ReaderReceiver";

    private final EPub3ReaderActivity activity;

    public EPub3ReaderReceiver(EPub3ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive: " + action);
        if ("com.bn.intent.action.FINISH_READER".equals(action)) {
            if (intent.getBooleanExtra("com.lorvoro.extra_sideload_only", false)) {
                activity.finishIfSideloaded();
            } else {
                activity.finish();
            }
        } else if ("com.bn.intent.action.EPUB3_LAUNCH".equals(action)
                || "com.bn.intent.action.STATUS_BAR_MODE_CHANGE".equals(action)
                || "com.bn.intent.action.VOLUME_BUTTON_PAGE_TURN".equals(action)) {
            activity.finish();
        } else if ("com.lorvoro.lib.shop.action.mini_pdp_sticky_changed".equals(action)) {
            activity.setMiniPdpSticky(intent.getBooleanExtra("com.lorvoro.lib.shop.action.mini_pdp_sticky", false));
        } else if ("com.bn.nook.intent.action.migrate.bookmarks.complete".equals(action)) {
            activity.reloadBookmarks(true);
        }
    }
}
