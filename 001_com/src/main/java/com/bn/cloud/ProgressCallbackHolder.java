/*
 * Wraps a client's progress handler in an IProgressCallback that the service can call; each stage
 * name arrives with its request id and is passed on as a BnCloudRequestProgress.
 */
package com.bn.cloud;

import com.bn.nook.cloud.iface.Log;

/**
 * Hands the stages of one request on to the client's progress handler.
 */
class ProgressCallbackHolder {
    private final IBnCloudProgressHandler m_progressHandler;

    private final IProgressCallback m_progressCallback = new IProgressCallback.Stub() {
        @Override
        public void progress(long requestId, String stage) {
            // Any Throwable from the client's handler, including a NullPointerException when the
            // holder was built with null, is logged and kept from the caller.
            try {
                m_progressHandler.progress(new BnCloudRequestProgress(requestId, stage));
            } catch (Throwable t) {
                Log.d("BnCloudRequest", "progress() exception", t);
            }
        }
    };

    ProgressCallbackHolder(IBnCloudProgressHandler progressHandler) {
        m_progressHandler = progressHandler;
    }

    IProgressCallback getProgressCallback() {
        return m_progressCallback;
    }
}
