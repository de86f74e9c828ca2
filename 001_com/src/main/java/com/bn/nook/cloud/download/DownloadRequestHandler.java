/*
 * Serializes requests to refresh downloads from the provider onto one background HandlerThread,
 * binding the download service on first use. After the binding exists, each bind message asks the
 * remote handler to update; while the service is not yet connected, each such request becomes a
 * placeholder in a queue. The connection callback turns every queued placeholder back into a bind
 * message, so no requested update is lost. Unbind requests jump to the head of the message queue.
 */
package com.bn.nook.cloud.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.downloads.provider.DownloadService;
import com.bn.nook.downloads.provider.IDownloadRequestHandler;

import java.util.LinkedList;
import java.util.Queue;

public class DownloadRequestHandler {
    
    private static final String TAG = DownloadRequestHandler.class.getSimpleName();

    /**
     * Holds the remote interface for the bound service; mLock guards it and also orders the queue
     * drain against updateFromProvider.
     */
    private class DownloadServiceConnection implements ServiceConnection {

        private IDownloadRequestHandler mRequestHandler;
        private Object mLock;

        DownloadServiceConnection() {
            mLock = new Object();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Uses the same lock that updateFromProvider takes before queuing, so a placeholder
            // cannot be added between the handler check and this drain.
            synchronized (mLock) {
                mRequestHandler = IDownloadRequestHandler.Stub.asInterface(binder);
                Log.d(TAG, "DownloadServiceConnection.onServiceConnected: Queue size: "
                        + mHandler.getQueue().size());
                // replay the updates requested while the service was not connected
                while (mHandler.getQueue().size() > 0) {
                    // Each placeholder becomes one bind message, which now reaches
                    // updateFromProvider. Example: three bindService calls before connection give
                    // one bind, two queued entries, then two update calls here.
                    mHandler.getQueue().poll();
                    mHandler.sendEmptyMessage(MSG_BIND_SERVICE);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "DownloadServiceConnection.onServiceDisconnected"); 
            synchronized (mLock) {
                // Until a new connection arrives, update requests are queued again instead of
                // being sent.
                mRequestHandler = null;
            }
        }

        public IDownloadRequestHandler getRequestHandler() {
            synchronized (mLock) {
                return mRequestHandler;
            }
        }
    }

    private static final int MSG_BIND_SERVICE = 0;
    private static final int MSG_UNBIND_SERVICE = 1;

    private static DownloadRequestHandler sInstance;

    /**
     * Creates the single instance lazily; synchronized so concurrent first calls get the same
     * object.
     */
    public static synchronized DownloadRequestHandler getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadRequestHandler();
        }
        return sInstance;
    }

    private HandlerThread mThread;
    private MessageHandler mHandler;

    /**
     * mConnection and the queue's producer side are only touched on this thread, through
     * MessageHandler.
     */
    private DownloadRequestHandler() {
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new MessageHandler(mThread.getLooper());
    }

    public void bindService() {
        Log.d(TAG, "bindService");
        mHandler.sendEmptyMessage(MSG_BIND_SERVICE);
    }

    public void unbindService() {
        Log.d(TAG, "unbindService");
        // Placed at the front so it runs before any bind messages still waiting.
        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_UNBIND_SERVICE));
    }

    private class MessageHandler extends Handler {

        private DownloadServiceConnection mConnection;
        private Queue<Object> mQueue;

        public MessageHandler(Looper looper) {
            super(looper);
            mQueue = new LinkedList<Object>();
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_BIND_SERVICE:
                // Only the first bind after construction or unbind creates a connection; that
                // message itself triggers no update.
                if (mConnection == null) {
                    Log.d(TAG, "MSG_BIND_SERVICE");
                    Intent intent = new Intent(NookApplication.getContext(), DownloadService.class);
                    mConnection = new DownloadServiceConnection();
                    NookApplication.getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                } else {
                    Log.d(TAG, "MSG_BIND_SERVICE: DownloadService is bound already");
                    updateFromProvider();
                }

                break;
            case MSG_UNBIND_SERVICE:
                if (mConnection != null) {
                    Log.d(TAG, "MSG_UNBIND_SERVICE");
                    NookApplication.getContext().unbindService(mConnection);
                    mConnection = null;
                } else {
                    Log.d(TAG, "MSG_UNBIND_SERVICE: DownloadService is already unbound...");
                }
                break;
            }
        }

        /**
         * Called only when mConnection is non-null, so it needs no null check on the connection.
         */
        private void updateFromProvider() {
            IDownloadRequestHandler requestHandler = mConnection.getRequestHandler();
            // Update from the database
            if (requestHandler != null) {
                try {
                    requestHandler.update();
                } catch (RemoteException e) {
                    // Try again
                    sendEmptyMessage(MSG_BIND_SERVICE);
                    Log.e(TAG, "updateFromProvider: " + e);
                }
            } else {
                // Rechecks under the lock: if the service connected meanwhile, the queue was
                // already drained, so the update is posted directly rather than queued.
                synchronized (mConnection.mLock) {
                    if (mConnection.getRequestHandler() != null) {
                        sendEmptyMessage(MSG_BIND_SERVICE);
                    } else {
                        mQueue.add(new Object());
                        Log.w(TAG, "updateFromProvider: null RequestHandler. Queue size: " + mQueue.size());
                    }
                }
            }
        }
        /**
         * Read by onServiceConnected on the connecting thread to drain pending updates.
         */
        public Queue<Object> getQueue() {
            return mQueue;
        }
    }
}
