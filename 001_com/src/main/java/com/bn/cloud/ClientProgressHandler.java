/*
 * Adapts the IBnCloudProgressHandler interface to a remote IProgressCallback, sending each event's
 * request id and the stage's string form. A RemoteException is logged and not rethrown.
 */
package com.bn.cloud;

import android.os.RemoteException;

import com.bn.nook.cloud.iface.Log;

/**
 * Forwards request progress to the client's IProgressCallback
 */
class ClientProgressHandler implements IBnCloudProgressHandler {
	private IProgressCallback m_cb;

	ClientProgressHandler(IProgressCallback cb) {
		m_cb = cb;
	}

	@Override
	public void progress(BnCloudRequestProgress rp) {
		// With no callback, progress events are dropped.
		if(null == m_cb) {
			return;
		}
		Log.d("BnCloudRequest-PrgHndler", "BnCloudRequestProgress[" + rp + "]");
		try {
			m_cb.progress(rp.requestId(), rp.requestStage().toString());
		} catch (RemoteException e) {
			Log.d("BnCloudRequest-PrgHndler", "Unexpected", e);
		}
	}
}
