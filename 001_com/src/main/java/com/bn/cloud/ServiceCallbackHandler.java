package com.bn.cloud;

import android.os.Binder;

import com.bn.nook.cloud.iface.Log;

public class ServiceCallbackHandler 
{

	/**
	 * Return the arguments used for the request that this object handles.
	 */
	public RequestArgs requestArgs() {
		return m_requestArgs;
	}

	/**
	 * The global service disconnection notification
	 */
	private ServiceDisconnectionNotifier m_svcDiscNotifier;

	/**
	 * The arguments for the request
	 */
	private RequestArgs m_requestArgs;

	/**
	 * The tag
	 */
	private static final String TAG = ServiceCallbackHandler.class
			.getSimpleName();

	/**
	 * The service callback interface
	 */
	private IBlobCallback m_svcBlobCb = new IBlobCallback.Stub() {

		public void handle(RequestStatusParcel requestStatus, byte[] response,
				byte[] error) {
			// The service parcel is paired with the cached request arguments, so every status
			// carries the originating command.
			apiCallback(new ServiceRequestStatus(requestArgs(), requestStatus),
					response, error);
		}
	};

	/**
	 * The API callback handler
	 */
	private IBnCloudCallbackHandler m_apiCbTgt;

	/**
	 * Constructor
	 * 
	 * @param callbackTarget
	 *            The call back target
	 * @param svcDiscNotifier
	 *            The service disconnection notifier shared across request
	 *            handlers
	 * @param requestArgs
	 *            The typed arguments for the request
	 */
	protected ServiceCallbackHandler(IBnCloudCallbackHandler callbackTarget,
			ServiceDisconnectionNotifier svcDiscNotifier,
			RequestArgs requestArgs) {
		// register this handler to receive service disconnection notifications
		m_svcDiscNotifier = svcDiscNotifier;
		// Registration lets a service disconnect end the wait for a reply that will never come.
		m_svcDiscNotifier.register(this, true);

		m_requestArgs = requestArgs;

		m_apiCbTgt = callbackTarget;
	}

	/**
	 * Destructor
	 */
	@Override
	protected void finalize() throws Throwable {
		m_svcDiscNotifier.register(this, false);
	}

	/**
	 * Notify this object of the service disconnection. The object reacts by
	 * terminating the API callback wait
	 * 
	 * @param status
	 *            The status
	 */
	public void notifyDisconnected(RequestStatus status) {
		apiCallback(status, null, null);
	}

	/**
	 * Make the API Callback
	 * 
	 * @param status
	 *            The request status
	 * @param response
	 *            The byte [] of response data
	 * @param error
	 *            The byte [] of error data
	 */
	public synchronized void apiCallback(RequestStatus status, byte[] response,
			byte[] error) {
		if (null != m_apiCbTgt) {
			// The target runs under this process's identity rather than the remote caller's. The
			// identity is restored afterwards even if the target throws.
			long idToken = Binder.clearCallingIdentity();
			try {
				m_apiCbTgt.handle(status, response, error);
			} catch (Throwable t) {
				Log.d(TAG, "handle() exception", t);
			}
			Binder.restoreCallingIdentity(idToken);
			// Once answered, the handler no longer needs disconnection notices.
			m_svcDiscNotifier.register(this, false);
			m_apiCbTgt = null;
		}
	}

	/**
	 * @return Used by Service to get the API for callback
	 */
	public IBlobCallback svcCallbackIf() {
		return m_svcBlobCb;
	}

}
