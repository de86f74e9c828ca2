/*
 * Keeps a connection to the cloud request service and submits requests through it. The constructor
 * posts MSG_MUST_GET_REQUEST_HANDLER, whose handling calls
 * BnCloudRequestSvcManager.getRequestHandler with m_cloudRequestHandlerUser; that callback stores
 * the manager on connect, and on disconnect clears it and posts the message again after 3 seconds.
 * A ServiceUnavailableException from getRequestHandler also retries after 3 seconds. submit() uses
 * the stored manager when present and otherwise waits for it on a fresh thread.
 */
package com.lorvoro.connectivity.instore;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.IBnCloudCallbackHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.nook.cloud.iface.Log;

public class GPBRequestHelper {

    /**
     * Volatile because the service callbacks write it while the waiting thread started by submit
     * polls it.
     */
    private volatile BnCloudRequestSvcManager mBnCloudRequestSvcManager;
    private Handler m_handler;
    private Context mContext;

    /** We are interested in a connection to BnCloudRequestSvc. */
    private BnCloudRequestSvcManager.ServiceStatus m_cloudRequestHandlerUser = new BnCloudRequestSvcManager.ServiceStatus() {
        @Override
        public void onServiceConnectedBnCloudRequestSvc(BnCloudRequestSvcManager manager) {
            mBnCloudRequestSvcManager = manager;
            m_handler.sendEmptyMessage(MSG_REQUEST_HANDLER_AVAILABLE);
        }

        @Override
        public void onServiceDisconnectedBnCloudRequestSvc() {
            mBnCloudRequestSvcManager = null;
            m_handler.sendEmptyMessageDelayed(MSG_MUST_GET_REQUEST_HANDLER, 3000); // try again
        }
    };

    /** Connection to BnCloudRequestSvc is established. */
    private static final int MSG_REQUEST_HANDLER_AVAILABLE = 1;

    /** Use {@link BnCloudRequestSvcManager.ServiceStatus} methods to get a {@link BnCloudRequestSvcManager}. */
    private static final int MSG_MUST_GET_REQUEST_HANDLER = 2;

    public GPBRequestHelper(Context context) {
        mContext = context;
        // Handler() binds to the constructing thread's Looper, so the helper must be built on a
        // thread that has one; every retry runs on that thread.
        m_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case MSG_REQUEST_HANDLER_AVAILABLE:
                            // Nothing to do here: the callback has already stored the manager.
                            break;
                        case MSG_MUST_GET_REQUEST_HANDLER:
                            obtainBnCloudRequestHandler();
                            break;
                        default:
                            super.handleMessage(msg);
                            break;
                    }
                } catch (Throwable t) {
                    // Catches everything so a failing retry does not propagate out of
                    // handleMessage.
                    Log.e("Nook", "Unexpected", t);
                }
            }
        };
        m_handler.sendEmptyMessage(MSG_MUST_GET_REQUEST_HANDLER);
    }

    // If the service is not connected yet, the request is executed from a background
    // thread once it is (waiting a few seconds at most) and 0 is returned
    public /* requestId */long submit(final BnCloudRequest request,
                   final IBnCloudCallbackHandler handler) throws ServiceUnavailableException {
        // Not connected yet: the request goes to a background thread and this call returns 0
        // instead of a request id.
        if (mBnCloudRequestSvcManager == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Sleeps 1, 2, 3, 4 and 5 seconds in turn, 15 seconds at most in all, stopping
                    // early once the manager appears; on the sixth pass it gives up.
                    for (int i = 1; mBnCloudRequestSvcManager == null; i++) {
                        try {
                            if (i > 5) {
                                break;
                            }
                            Thread.sleep(i * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        if (mBnCloudRequestSvcManager != null) {
                            mBnCloudRequestSvcManager.execute(request, handler);
                        } else {
                            // Thrown only to be caught just below and printed; the caller of
                            // submit never sees it.
                            throw new ServiceUnavailableException("Service not ready");
                        }
                    } catch (ServiceUnavailableException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            // Connected: execute returns the request id directly.
            return mBnCloudRequestSvcManager.execute(request, handler);
        }
        return 0;
    }

    protected void finalize()
        throws Throwable
    {
        try
        {
            // Shuts down the manager only if one was obtained.
            if (mBnCloudRequestSvcManager != null)
                mBnCloudRequestSvcManager.shutdown();
        }
        finally
        {
            super.finalize();
        }
    }

    /** Shuts down the connection to the request service */
    public void shutdown() throws Throwable {
        // Reuses finalize, so an explicit shutdown performs the same manager shutdown.
        finalize();
    }

    /** Put our callback in place to get an object to execute our requests */
    private void obtainBnCloudRequestHandler() {
        try {
            // The manager arrives later through m_cloudRequestHandlerUser, not as a return value.
            BnCloudRequestSvcManager.getRequestHandler(mContext, m_cloudRequestHandlerUser);
        }
        catch (ServiceUnavailableException ex) {
            Log.e("Nook", "Cannot get handle on BN Cloud Request Service", ex);
            m_handler.sendEmptyMessageDelayed(MSG_MUST_GET_REQUEST_HANDLER, 3000);
        }
    }
}
