/*
 * Base class for a bound service that talks to clients through Messengers. Each incoming message
 * is passed to the subclass, and sendResponse replies to the replyTo of the latest message
 * received.
 */
package com.lorvoro.app.oobe.util;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public abstract class MessengerService extends Service {

    private Messenger mIncomingMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(final Message msgIncoming) {
            // Only the newest sender is kept, so sendResponse needs a message with replyTo to have
            // arrived first.
            mOutgoingMessenger = msgIncoming.replyTo;
            handleRequestFromCaller(msgIncoming);
        }
    });
    
    private Messenger mOutgoingMessenger;
    
    @Override
    public IBinder onBind(final Intent intent) {
        return mIncomingMessenger.getBinder();
    }
    
    protected void sendResponse(final Message msgOutgoing) throws RemoteException {
        mOutgoingMessenger.send(msgOutgoing);
    }
    
    protected abstract void handleRequestFromCaller(final Message msgIncoming);

}
