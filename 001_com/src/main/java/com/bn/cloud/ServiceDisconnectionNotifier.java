package com.bn.cloud;

import com.bn.nook.cloud.iface.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class ServiceDisconnectionNotifier 
{

	/**
	 * The list of active subscribers
	 */
	private HashSet<ServiceCallbackHandler> m_cbHandlerSet = new HashSet<ServiceCallbackHandler>();

	/**
	 * Register/remove a callback handler entry.
	 * 
	 * @param cbh
	 *            The callback handler
	 * 
	 * @param yes
	 *            true - register, false - remove
	 */
	public synchronized void register(ServiceCallbackHandler cbh, boolean yes) {
		if (yes) {
			m_cbHandlerSet.add(cbh);
		} else {
			m_cbHandlerSet.remove(cbh);
		}
	}

	/**
	 * Notify all the subscribers of disconnection.
	 */
	public void notifyDisconnection() {
		ArrayList<ServiceCallbackHandler> handlers;
		synchronized (this) {
			Log.d("BnCloudRequest-SDN", "notifyDisconnection(): subscribers no="
					+ m_cbHandlerSet.size());
			// iterate over a copy: notified handlers unregister themselves
			handlers = new ArrayList<ServiceCallbackHandler>(m_cbHandlerSet);
		}
		Iterator<ServiceCallbackHandler> itr = handlers.iterator();
		while (itr.hasNext()) {
			ServiceCallbackHandler cbh = itr.next();
			// Each subscriber receives its own status, built from its cached arguments.
			RequestStatus svcDiscStatus = new LocalRequestStatus(
					cbh.requestArgs(),
					-301);
			cbh.notifyDisconnected(svcDiscStatus);
		}
	}

	/**
	 * Destructor
	 */
	@Override
	protected void finalize() throws Throwable {
		reset();
	}

	/**
	 * Reset the state of the notifier
	 */
	public synchronized void reset() {
		Log.d("BnCloudRequest-SDN", "reset - clearing all subscribers.");
		m_cbHandlerSet.clear();
	}

}
