/*
 * Handler subclass that passes every delivered Message straight to the MessageCallback given at
 * construction, which must not be null.
 */
package com.lorvoro.bnaudiobooksdk;

import android.os.Handler;
import android.os.Message;

class CallbackHandler extends Handler {

    interface MessageCallback {
        void onMessage(Message message);
    }

    private MessageCallback callback;

    CallbackHandler(MessageCallback callback) {
        this.callback = callback;
    }

    @Override public void handleMessage(Message msg) {
        callback.onMessage(msg);
    }
}
