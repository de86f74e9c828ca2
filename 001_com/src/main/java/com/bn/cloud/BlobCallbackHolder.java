package com.bn.cloud;

import android.os.Binder;

import com.bn.nook.cloud.iface.Log;

/**
 * Ties one request's client handler to its manager. The handler is told once: of the service's
 * reply, after which the holder leaves the manager, or of a disconnection, after which the manager
 * keeps its holders until it is shut down.
 */
class BlobCallbackHolder {
    private volatile IBnCloudCallbackHandler m_clientCallback;
    private final BnCloudRequestSvcManager m_manager;
    private final String m_command;

    private final IBlobCallback m_blobCallback = new IBlobCallback.Stub() {
        @Override
        public void handle(final RequestStatusParcel status, byte[] payload, byte[] error) {
            m_manager.deregisterBlobCallbackHolder(BlobCallbackHolder.this);
            deliver(new ServiceRequestStatus(RequestStatus.commandOnly(m_command), status), payload, error);
        }
    };

    BlobCallbackHolder(IBnCloudCallbackHandler clientCallback, BnCloudRequestSvcManager manager, String command) {
        m_clientCallback = clientCallback;
        m_manager = manager;
        m_command = command;
    }

    IBlobCallback getBlobCallback() {
        return m_blobCallback;
    }

    String command() {
        return m_command;
    }

    void notifyDisconnected(BnCloudRequestStatus status) {
        deliver(status, null, null);
    }

    private void deliver(BnCloudRequestStatus status, byte[] payload, byte[] error) {
        IBnCloudCallbackHandler callback;
        synchronized (this) {
            callback = m_clientCallback;
            m_clientCallback = null;
        }
        if (callback == null) {
            return;
        }
        long idToken = Binder.clearCallingIdentity();
        try {
            callback.handle(status, payload, error);
        } catch (Throwable t) {
            Log.d("BnCloudRequest", "handle() exception", t);
        } finally {
            Binder.restoreCallingIdentity(idToken);
        }
    }
}
