/*
 * Binds to the cloud request service by class name inside the main package and, once the binding
 * completes, passes requests to it through execute and cancel. The constructor only starts the
 * bind, and the ServiceStatus callback receives this manager in onServiceConnected, so m_svc stays
 * null until then and execute returns -1 in that window. Each execute that has a client callback
 * registers a BlobCallbackHolder in a synchronized set. That set is told of a disconnect with
 * status -301 and emptied on shutdown. Clearing the status callback in shutdown makes later
 * connection events do nothing.
 */
package com.bn.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.core.Constants;

import java.util.HashSet;

public class BnCloudRequestSvcManager {

	/**
	 * Left uninitialized, so its value is 0, unlike the two negative rejection codes below.
	 */
	public static long INVALID_REQUEST_ID;
	public static long REQUEST_REJECTED_INSUFFICIENT_RESOURCES = -1000;
	public static long REQUEST_REJECTED_INSUFFICIENT_RIGHTS = -1001;
	public interface ServiceStatus {
		public void onServiceConnectedBnCloudRequestSvc(BnCloudRequestSvcManager handler);
		public void onServiceDisconnectedBnCloudRequestSvc();
	}

		private Context m_ctx;
		private volatile BnCloudRequestSvcConnection m_svcConn;
		private volatile ServiceStatus m_serviceStatusCallback;
		private volatile IRequestHandler m_svc;
		private HashSet<BlobCallbackHolder> m_BlobCallbackHolders;

	/**
	 * Throws at once if bindService returns false; otherwise the connection arrives later on
	 * BnCloudRequestSvcConnection.
	 */
	public BnCloudRequestSvcManager(Context ctx, ServiceStatus callback) throws ServiceUnavailableException {
		m_ctx = ctx;
		m_serviceStatusCallback = callback;
		m_BlobCallbackHolders = new HashSet<BlobCallbackHolder>();
		Intent i = new Intent();
		i.setClassName(Constants.PACKAGE_MAIN, "com.bn.cloud.BnCloudRequestSvc");
		m_svcConn = new BnCloudRequestSvcConnection();
		if(!m_ctx.bindService(i, m_svcConn, Context.BIND_AUTO_CREATE)) {
			m_svc = null;
			throw new ServiceUnavailableException("Cannot bind with service: Context.bindService() failed");
		}
	}

	public static void getRequestHandler(Context ctx, ServiceStatus callback) throws ServiceUnavailableException {
		// The new manager is handed to the callback once the service is connected
		new BnCloudRequestSvcManager(ctx, callback);
	}

	public long execute(final BnCloudRequest request) throws ServiceUnavailableException {
		return this.execute(request, null);
	}

	public long execute(final BnCloudRequest request, IBnCloudCallbackHandler clientCallback) throws ServiceUnavailableException {
		return this.execute(request, clientCallback, null);
	}
	
	/**
	 * The holder is registered before the remote call so that it is already known if a disconnect
	 * happens during the call. It is removed again when no service is bound or the call throws
	 * RemoteException, which is rethrown as ServiceUnavailableException. A null progress handler
	 * sends no progress callback.
	 */
	public long execute(final BnCloudRequest request, IBnCloudCallbackHandler clientCallback, IBnCloudProgressHandler progressHandler) throws ServiceUnavailableException
	{
		Log.d("BnCloudRequest", this+".execute(" + request + ")");
		RequestParcel req = new RequestParcel(request);
		IBlobCallback iNGCallback = null;
		BlobCallbackHolder blobCallbackHolder = null;
		if(clientCallback != null) {
			blobCallbackHolder = new BlobCallbackHolder(clientCallback, this, request.command());
			this.registerBlobCallbackHolder(blobCallbackHolder);
			iNGCallback = blobCallbackHolder.getBlobCallback();
		}
		IProgressCallback iPrgCallback = null;
		if (progressHandler!=null)
			iPrgCallback = new ProgressCallbackHolder(progressHandler).getProgressCallback();

		// Stays -1 when the service is not yet connected or has disconnected.
		long retVal = -1;

		try {
			if(null != m_svc) {
				retVal =
					m_svc.execute(req, iNGCallback, null,
					              iPrgCallback);
			} else if(blobCallbackHolder != null) {
				this.deregisterBlobCallbackHolder(blobCallbackHolder);
			}
		} catch(RemoteException e) {
			if(blobCallbackHolder != null) {
				this.deregisterBlobCallbackHolder(blobCallbackHolder);
			}
			throw new ServiceUnavailableException(e.toString());
		}
		return retVal;
	}

	/**
	 * A RemoteException from the service is rethrown as ServiceUnavailableException.
	 */
	public void cancel(long requestId)throws ServiceUnavailableException {
		Log.d("BnCloudRequest", this + ".cancel(" + requestId + ")");
		try {
			m_svc.cancel(requestId);
		} catch (RemoteException e) {
			throw new ServiceUnavailableException(e.toString());
		}
	}

	/**
	 * Clearing the status callback first makes both connection events ignore anything that arrives
	 * after shutdown. Unbinding is attempted whenever a connection is held. Setting m_svcConn to null makes
	 * a second call a no-op.
	 */
	public void shutdown() {
		m_serviceStatusCallback = null;
		if(null != m_svcConn) {
			try {
				clearBlobCallbackHolders();
			} catch (Exception e) {
				Log.d("BnCloudRequest", "notification reset failed", e);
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
	 * Lets a manager that was never shut down unbind when it is collected.
	 */
	@Override
	protected void finalize() throws Throwable  {
		shutdown();
		super.finalize();
	}

	private class BnCloudRequestSvcConnection implements ServiceConnection {
	    /**
	     * m_svc is set before the callback runs, so the callback can call execute straight away.
	     */
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    		if(m_serviceStatusCallback != null) {
					m_svc = IRequestHandler.Stub.asInterface(service);
					m_serviceStatusCallback.onServiceConnectedBnCloudRequestSvc(BnCloudRequestSvcManager.this);
	    		}
	    }
	    /**
	     * Holders are told of the disconnect before the client, and m_svc is cleared only after
	     * both.
	     */
	    public void onServiceDisconnected(ComponentName className) {
			if(m_serviceStatusCallback != null) {
				notifyBlobCallbackHoldersOfDisconnection();
				m_serviceStatusCallback.onServiceDisconnectedBnCloudRequestSvc();
				m_svc = null;
			}
		}
	}

	public synchronized void registerBlobCallbackHolder(BlobCallbackHolder blobCallbackHolder) {
		m_BlobCallbackHolders.add(blobCallbackHolder);
	}

	public synchronized void deregisterBlobCallbackHolder(BlobCallbackHolder blobCallbackHolder) {
		m_BlobCallbackHolders.remove(blobCallbackHolder);
	}

	/**
	 * Each holder gets a LocalRequestStatus with its own command and the code -301. Holders stay
	 * in the set afterwards.
	 */
	public synchronized void notifyBlobCallbackHoldersOfDisconnection() {
		Log.d("BnCloudRequest", "notifyDisconnection(): subscribers no=" + m_BlobCallbackHolders.size());
		for (BlobCallbackHolder blobCallbackHolder : m_BlobCallbackHolders) {
			blobCallbackHolder.notifyDisconnected(new LocalRequestStatus(blobCallbackHolder.command(), -301));
		}

	}

	/**
	 * Called by shutdown. Holders are dropped without being notified.
	 */
	public synchronized void clearBlobCallbackHolders() {
		Log.d("BnCloudRequest", "reset - clearing all subscribers.");
		m_BlobCallbackHolders.clear();
	}

}
