/*
 * Listens for broadcasts and refreshes the corpora of the SearchManager instance only for the
 * searchables-changed or settings-changed actions. All other actions are ignored.
 */
package com.lorvoro.lib.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Updates the QSB when searchables or search settings change.
 */
public class CorporaUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Calling equals on the constant means a null action simply fails both tests.
        if ("android.search.action.SEARCHABLES_CHANGED".equals(action)
                || "android.search.action.SETTINGS_CHANGED".equals(action)) {
            updateCorpora(context);
        }
    }

    private void updateCorpora(Context context) {
        SearchManager.getInstance(context).updateCorpora();
    }

}
