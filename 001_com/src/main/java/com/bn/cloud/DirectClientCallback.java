package com.bn.cloud;

import android.os.IBinder;
import android.os.RemoteException;

/**
 * IBlobCallback based version of ClientCallback
 */
class DirectClientCallback extends ClientCallback {
	private volatile IBlobCallback m_cb;

	public DirectClientCallback(IBlobCallback cb) {
		m_cb = cb;
	}

	@Override
	public synchronized IBinder binderOrNull() {
		// Becomes null once handleResponse has run.
		return (m_cb == null) ? null : m_cb.asBinder();
	}
	
	@Override
	public synchronized void handleResponse(RequestStatusParcel statusParcel, final byte[] header, final byte[] body) {
		if(null == m_cb) {
			return;
		}
		try {
			m_cb.handle(statusParcel, header, body);
		} catch (RemoteException e) {
			// No further action to be taken
		} finally {
			// The callback is delivered at most once
			m_cb = null;
		}
	}
}
