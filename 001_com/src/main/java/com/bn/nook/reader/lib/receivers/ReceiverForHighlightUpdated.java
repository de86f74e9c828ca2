/*
 * Refreshes the open book's annotations when a broadcast names that book's product ID.
 */
package com.bn.nook.reader.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.ugc.UGCTasks;

public class ReceiverForHighlightUpdated extends BroadcastReceiver
{
    private static final String TAG = ReceiverForHighlightUpdated.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String ean = intent.getStringExtra("ean");

        final String myEan = Book.getInstance().getProductID();
        // A missing "ean" extra is null, and equalsIgnoreCase returns false for null, so no
        // refresh happens; the match ignores letter case.
        if (myEan.equalsIgnoreCase(ean)) {
            UGCTasks.getInstance().refreshAnnotationsForDateFormatChange();
        }
    }
}
