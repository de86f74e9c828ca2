/*
 * Handles the book-type-changed broadcast by tearing down a paused reader. If a book is open, it
 * is marked closed and the engine closes the PDF; then the main view and the helper singleton are
 * destroyed and the activity is finished. Nothing happens for other actions, or when no reader is
 * registered or it is not paused.
 */
package com.bn.nook.reader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.util.ReaderApplication;

public class ReceiverForBookTypeChangedEvent extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || !intent.getAction().equals("com.bn.intent.action.BOOK_TYPE_CHANGED_EVENT")) {
            return;
        }

        ReaderActivity ral = ReaderApplication.getActivity();
        if (ral != null && ral.isReaderPaused()) {
            if (ReaderApplication.getActivity().isBookOpen()) {
                ReaderApplication.getActivity().setBookOpen(false);
                ReaderApplication.getReaderEngineInterface().closePDF();
            }
            ReaderApplication.getReaderMainViewIface().onDestroy();
            Helper.getInstance().destroy();
            ral.finish();
        }
    }
}
