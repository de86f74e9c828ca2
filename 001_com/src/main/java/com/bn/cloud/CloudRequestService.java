package com.bn.cloud;

import android.content.Context;

/**
 * The connection to the cloud request service under the name the newer screens use: connecting
 * binds the service and hands this connection to the listener once it is up
 */
public class CloudRequestService extends BnCloudRequestSvcManager {
    public static final long INSUFFICIENT_RESOURCES = REQUEST_REJECTED_INSUFFICIENT_RESOURCES;
    public static final long INSUFFICIENT_RIGHTS = REQUEST_REJECTED_INSUFFICIENT_RIGHTS;

    public interface ServiceListener {
        void onServiceConnectedBnCloudRequestSvc(CloudRequestService service);

        void onServiceDisconnectedBnCloudRequestSvc();
    }

    /**
     * A screen's listener for the same two events
     */
    public interface ConnectionListener extends ServiceListener {
    }

    private CloudRequestService(Context context, final ServiceListener listener) throws ServiceUnavailableException {
        super(context, new ServiceStatus() {
            @Override
            public void onServiceConnectedBnCloudRequestSvc(BnCloudRequestSvcManager handler) {
                listener.onServiceConnectedBnCloudRequestSvc((CloudRequestService) handler);
            }

            @Override
            public void onServiceDisconnectedBnCloudRequestSvc() {
                listener.onServiceDisconnectedBnCloudRequestSvc();
            }
        });
    }

    /**
     * Returns before the service connects; the listener gets the connection
     */
    public static void connect(Context context, ServiceListener listener) throws ServiceUnavailableException {
        new CloudRequestService(context, listener);
    }

    public static void bind(Context context, ServiceListener listener) throws ServiceUnavailableException {
        connect(context, listener);
    }

    public static void bindService(Context context, ServiceListener listener) throws ServiceUnavailableException {
        connect(context, listener);
    }

    public static void requestHandler(Context context, ServiceListener listener) throws ServiceUnavailableException {
        connect(context, listener);
    }

    /**
     * Ends the connection; later events are ignored
     */
    public void disconnect() {
        shutdown();
    }

    public void unbind() {
        shutdown();
    }

    public void release() {
        shutdown();
    }
}
