/*
 * Keeps one binding to DownloadService on a dedicated HandlerThread and asks the bound service's
 * request handler to refresh from its provider. bindService2 posts a bind message: the first one
 * binds, and later ones call updateFromProvider on the remote handler. If a refresh arrives before
 * onServiceConnected has delivered that handler, a placeholder is queued instead.
 * onServiceConnected then re-posts one bind message per placeholder. unbindService2 goes ahead of
 * all pending messages, and any bind message still queued after it binds again.
 */
package analytics;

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

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadRequestHandler {
    private static final String TAG = "DownloadRequestHandler";

    /**
     * Only handleMessage reads these codes; once a connection exists, a bind message also acts as
     * a refresh request.
     */
    private static final int MSG_BIND_SERVICE   = 0;
    private static final int MSG_UNBIND_SERVICE = 1;

    private HandlerThread thread;
    private ServiceHandler handler;
    private static DownloadRequestHandler instance;

    /**
     * getLooper needs the thread started and waits until its looper exists, so start must come
     * first.
     */
    private DownloadRequestHandler() {
        thread = new HandlerThread("DownloadRequestHandler");
        thread.start();
        handler = new ServiceHandler(thread.getLooper());
    }

    /**
     * Synchronized so that two callers racing on the first call still create only one thread and
     * one handler.
     */
    public static synchronized DownloadRequestHandler getInstance() {
        if (instance == null) {
            instance = new DownloadRequestHandler();
        }
        return instance;
    }

    public void bindService2() {
        Log.d(TAG, "bindService");
        // Goes to the back of the queue, so it runs after requests posted earlier.
        handler.sendEmptyMessage(MSG_BIND_SERVICE);
    }

    public void unbindService2() {
        Log.d(TAG, "unbindService");
        // Put at the front so it runs before any queued bind or refresh; bind messages handled
        // after it find connection null and bind again.
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(MSG_UNBIND_SERVICE));
    }

    private class ServiceHandler extends Handler {
        /**
         * Each placeholder stands for one refresh that arrived while the remote handler was null.
         * It is concurrent because onServiceConnected drains it from the main thread.
         */
        private Queue queue = new ConcurrentLinkedQueue();
        /**
         * Touched only on the handler thread; null means no binding is registered.
         */
        private DownloadServiceConnection connection;

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * handleMessage calls this only when connection is non-null. The check and the enqueue
         * share the lock so onServiceConnected cannot set the handler in between and drain the
         * queue before this request is added.
         */
        private void updateFromProvider() {
            IDownloadRequestHandler reqHandler;
            synchronized (connection.lock) {
                reqHandler = connection.getHandler();
                if (null == reqHandler) {
                    queue.add(new Object());
                }
            }
            if (null == reqHandler) {
                Log.w(TAG, "updateFromProvider: null RequestHandler. Queue size: " + queue.size());
            } else {
                try {
                    reqHandler.updateFromProvider();
                } catch (RemoteException e) {
                    // The connection still exists, so the re-posted message calls
                    // updateFromProvider again on its next pass.
                    sendEmptyMessage(MSG_BIND_SERVICE);
                    Log.e(TAG, "updateFromProvider: " + e);
                }
            }
        }

        public Queue<Object> getQueue() {
            return queue;
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BIND_SERVICE:
                    // This branch only binds and issues no refresh itself; refreshes come from
                    // later bind messages, including those replayed by onServiceConnected.
                    if (connection == null) {
                        Log.d(TAG, "MSG_BIND_SERVICE");
                        Intent intent = new Intent(NookApplication.getContext(), DownloadService.class);
                        connection = new DownloadServiceConnection();
                        NookApplication.getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
                    } else {
                        Log.d(TAG, "MSG_BIND_SERVICE: DownloadService is bound already");
                        updateFromProvider();
                    }
                    break;

                case MSG_UNBIND_SERVICE:
                    if (connection != null) {
                        if (connection.isBound()) {
                            Log.d(TAG, "MSG_UNBIND_SERVICE: DownloadService unbind");
                        } else {
                            Log.d(TAG, "MSG_UNBIND_SERVICE: DownloadService ServiceConnection is not null, but there is no bind");
                        }
                        // Releases the binding registered by bindService whether or not
                        // onServiceConnected has run yet.
                        NookApplication.getContext().unbindService(connection);
                        // Cleared so the next bind message creates a fresh connection.
                        connection = null;
                    } else {
                        Log.d(TAG, "MSG_UNBIND_SERVICE: DownloadService is already unbound...");
                    }
                    break;
            }
        }
    }

    private class DownloadServiceConnection implements ServiceConnection {
        /**
         * Guards handler, which is written on the main thread and read on the handler thread, and
         * the queued refresh requests that depend on it.
         * bound is not under this lock.
         */
        private Object lock = new Object();
        private IDownloadRequestHandler handler;
        /**
         * Written by the main-thread callbacks and read on the handler thread without the lock; it
         * only chooses a log message.
         */
        private boolean bound = false;

        public IDownloadRequestHandler getHandler() {
            synchronized (lock) {
                return handler;
            }
        }

        public boolean isBound() {
            return bound;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            bound = true;
            synchronized (lock) {
                // asInterface wraps the binder for calls from this process.
                handler = IDownloadRequestHandler.Stub.asInterface(service);
                Log.d(TAG, "DownloadServiceConnection.onServiceConnected: Queue size: "
                        + DownloadRequestHandler.this.handler.getQueue().size());
                // replay the requests that arrived before the service was connected
                while (DownloadRequestHandler.this.handler.getQueue().size() > 0) {
                    DownloadRequestHandler.this.handler.getQueue().poll();
                    // Each re-posted message reaches updateFromProvider with the handler now set.
                    // For example, two refreshes made before connection leave two placeholders,
                    // which turn into two remote calls.
                    DownloadRequestHandler.this.handler.sendEmptyMessage(MSG_BIND_SERVICE);
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            Log.d(TAG, "DownloadServiceConnection.onServiceDisconnected");
            synchronized (lock) {
                // Refreshes made after this point are queued again until the service reconnects.
                handler = null;
            }
        }
    }
}
