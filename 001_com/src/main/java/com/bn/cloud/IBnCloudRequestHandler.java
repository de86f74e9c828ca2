package com.bn.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.core.Constants;

public class IBnCloudRequestHandler 
{

	/** Special value for request id referring to an invalid request */
	public static long INVALID_REQUEST_ID = 0L;

	/** Special value for request id to refer to all requests */
	public static long ALL_REQUEST_ID = -1L;

	/** Special value for a request rejected for lack of resources */
	public static long REQUEST_REJECTED_INSUFFICIENT_RESOURCES = -1000L;

	/** Special value for a request rejected for lack of rights */
	public static long REQUEST_REJECTED_INSUFFICIENT_RIGHTS = -1001L;

	/**
	 * The BnCloudService interface
	 */
	private volatile IRequestHandler m_svc;

	/**
	 * The handle on the service
	 */
	private volatile BnCloudServiceConnection m_svcConn;

	/**
	 * The service disconnection notifier
	 */
	private ServiceDisconnectionNotifier m_svcDiscNotifier = new ServiceDisconnectionNotifier();

	/**
	 * The android context on whose behalf this handle is obtained
	 */
	private Context m_ctx;

	/**
	 * The asynchronous callback for this handle
	 */
	private volatile IUser m_callback;

	private class BnCloudServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName svcClassName, IBinder svcBinder) {
			// After shutdown() clears m_callback, a late connection leaves m_svc unset and reports
			// nothing.
			if (m_callback != null) {
				m_svc = IRequestHandler.Stub.asInterface(svcBinder);
				m_callback.bnCloudRequestHandlerReady(IBnCloudRequestHandler.this);
			}
		}

		/**
		 * Pending callback handlers are first ended with a disconnection status, then the user is
		 * told of the failure, and only then is m_svc cleared.
		 */
		public void onServiceDisconnected(ComponentName svcClassName) {
			if (m_callback != null) {
				m_svcDiscNotifier.notifyDisconnection();
				m_callback.bnCloudRequestHandlerFailure();
				m_svc = null;
			}
		}
	}

	/**
	 * Get a request handle. This is an asynchronous function.
	 * 
	 * @param ctx
	 *            The android context for whose behalf to obtain the request
	 *            handle
	 * @param ic
	 *            An asynchronous callback to notify when the handle is
	 *            available.
	 */
	public static void getRequestHandler(Context ctx, IUser ic)
			throws ServiceUnavailableException {
		new IBnCloudRequestHandler(ctx, ic);
	}

	/**
	 * Constructor.
	 * 
	 * @param ctx
	 *            The android context for whose behalf to obtain the cloud
	 *            request handle
	 * @param callback
	 *            An asynchronous callback to notify when the handle is
	 *            available.
	 */
	public IBnCloudRequestHandler(Context ctx, IUser callback)
			throws ServiceUnavailableException {
		m_ctx = ctx;
		m_callback = callback;
		Intent startSvc = new Intent();
		// The service is both started and bound with the same intent. It is therefore not created
		// solely by, or tied only to, this binding.
		startSvc.setClassName(Constants.PACKAGE_MAIN, "com.bn.cloud.BnCloudRequestSvc");
		ComponentName componentName = m_ctx.startService(startSvc);
		Log.d("BnCloudRequest",	"started BnCloudRequest Service " + componentName);
		m_svcConn = new BnCloudServiceConnection();
		boolean boundOk = m_ctx.bindService(startSvc, m_svcConn,
				android.content.Context.BIND_AUTO_CREATE);
		// On failure no connection callback will come, so the caller must retry.
		if (false == boundOk) {
			m_svc = null;
			throw new ServiceUnavailableException(
					"Cannot bind with service: Context.bindService() failed");
		}
	}

	/**
	 * Execute a BnCloudRequest.
	 * 
	 * This variant of execute does not pass any callback.
	 * 
	 * @param request
	 *            The request to run
	 * @return The request id returned by the service
	 */
	public long execute(BnCloudRequest request)
			throws ServiceUnavailableException {
		return execute(request, null);
	}

	/**
	 * Execute a BnCloudRequest.
	 * 
	 * This variant of execute does not pass any progress callback.
	 * 
	 * @param request
	 *            The request to run
	 * @param cbHandler
	 *            The object to notify when the request is complete
	 * @return The request id returned by the service
	 */
	public long execute(BnCloudRequest request,
			IBnCloudCallbackHandler cbHandler) throws ServiceUnavailableException {
		return execute(request, cbHandler, null);
	}

	/**
	 * Execute a BnCloudRequest.
	 * 
	 * Along with the BnCloudRequest a callback handle may be passed. The handler
	 * gets notified when the request is complete.
	 * 
	 * @param request
	 *            The request to run
	 * @param callbackHandler
	 *            The callback handler
	 * @param progressHandler
	 *            The delegate with which to track progress
	 * @return The request id returned by the service
	 */
	public long execute(BnCloudRequest request,
			IBnCloudCallbackHandler callbackHandler,
			IBnCloudProgressHandler progressHandler)
			throws ServiceUnavailableException {
		IProgressCallback callback = null;
		Log.d("BnCloudRequest", this + ".execute(" + request + ")");
		RequestParcel requestParcel = new RequestParcel(request);
		ServiceCallbackHandler cbh = null;
		if (null != callbackHandler) {
			cbh = new ServiceCallbackHandler(callbackHandler,
					m_svcDiscNotifier, argumentsForCaching(request));
		}
		ServiceProgressCallback progCb = null;
		if (null != progressHandler) {
			progCb = new ServiceProgressCallback(progressHandler);
		}
		try {
			return m_svc
					.execute(requestParcel, (null == cbh) ? null : cbh
							.svcCallbackIf(), null, (null == progCb) ? callback
							: progCb.svcCallbackIf());
		} catch (RemoteException ex) {
			if (null != cbh) {
				m_svcDiscNotifier.register(cbh, false);
			}
			throw new ServiceUnavailableException(ex.toString());
		}
	}

	/**
	 * Cancel an executing requesst
	 * 
	 * @param requestId
	 *            The ID of the request to be cancelled, as returned by
	 *            execute().
	 */
	public void cancel(long requestId) throws ServiceUnavailableException {
		// The id should be one returned by execute(), or ALL_REQUEST_ID to refer to every request.
		Log.d("BnCloudRequest", this + ".cancel(" + requestId + ")");
		try {
			m_svc.cancel(requestId);
		} catch (RemoteException rex) {
			throw new ServiceUnavailableException(rex.toString());
		}
	}

	/**
	 * Shut down this handle and unbind from the service.
	 */
	public void shutdown() {

		// clear out all the state..
		m_callback = null;
		// Clearing m_callback first makes any connection events that arrive during or after this
		// call be ignored. Registered callback handlers are dropped without being notified.
		if (m_svcConn != null) {
			try {
				m_svcDiscNotifier.reset();
			} catch (Exception ex) {
				Log.d("BnCloudRequest", "notification reset failed", ex);
			}
			try {
				m_ctx.unbindService(m_svcConn);
			} catch (Exception e) {
				Log.d("BnCloudRequest", "Ignore unbind service crash");
			}
			m_svcConn = null;
		}
	}

	/**
	 * Listener for asynchronous event of request handler creation
	 */
	static public interface IUser {

		/**
		 * The method to be called when a request handler is available for use.
		 * 
		 * @param cloudReqHandler
		 */
		public void bnCloudRequestHandlerReady(
				IBnCloudRequestHandler cloudReqHandler);

		/**
		 * The method to be called should obtaining a request handler fails.
		 */
		public void bnCloudRequestHandlerFailure();
	}

	/**
	 * Only the command is kept, for use in statuses built without a service reply, such as the
	 * disconnection status.
	 */
	private static final RequestArgs argumentsForCaching(BnCloudRequest request) {
		RequestArgs args = new RequestArgs();
		args.command = request.command();
		return args;
	}

	@Override
	protected void finalize() throws Throwable {
		shutdown();
		super.finalize();
	}
}
