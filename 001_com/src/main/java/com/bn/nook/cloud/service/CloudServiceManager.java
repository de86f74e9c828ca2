/*
 * Base class for managers that send cloud requests on behalf of a CloudService. execute hands each
 * request to the BnCloudRequestSvcManager together with one shared callback handler. That handler
 * passes good replies to handleBnCloudResponse and failures to handleBnCloudErrorResponse, and
 * shows the error through the CloudServiceHandler when the subclass does not handle it. Subclasses
 * wrap operations in onOperationStart and onOperationEnd (or its delayed form), which keep a
 * reference-counted partial wakelock so the device stays awake while work runs. The PowerManager
 * is cached in a static field shared by all instances, while each instance owns its own wakelock
 * and count.
 */
package com.bn.nook.cloud.service;

import android.content.ContentResolver;
import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.IBnCloudCallbackHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.GpbCommons;
import com.bn.nook.cloud.iface.CloudServiceHandler;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.impl.LocalCloudServiceHandler;
import com.bn.nook.util.CommonLaunchUtils;
import com.lorvoro.encore.D;

import java.util.Random;

public abstract class CloudServiceManager {
	private static final String TAG = CloudServiceManager.class.getSimpleName();
	private CloudService m_service;
	/**
	 * One handler serves every request this manager executes, so the subclass hooks can tell
	 * replies apart only by request id.
	 */
	private BnCloudRequestCallbackHandler m_cloudRequestCallbackHandler = new BnCloudRequestCallbackHandler();
	private CloudServiceHandler m_cloudServiceHandler = new LocalCloudServiceHandler();
	private BnCloudRequestSvcManager m_bncrSvcManager;
	private String m_subClassTag;
	private PowerManager.WakeLock m_partialWakelock = null;
	private int m_pmWakelockRefCount = 0;
	private static PowerManager s_pm;
	private Random m_random = new Random(System.currentTimeMillis());
	
	public CloudServiceManager(CloudService service, BnCloudRequestSvcManager bncrSvcMgr, String subClassTag) {
		m_service = service;
		m_bncrSvcManager = bncrSvcMgr;
		// The colon is added here so wakelock log lines read as the subclass tag followed by the
		// message.
		m_subClassTag = subClassTag + ":";
	}

	public final CloudService getCloudService() {
		return m_service;
	}
	
	public final ContentResolver getContentResolver() {
		return m_service.getContentResolver();
	}
	
	public final Context getContext() {
		return m_service;
	}
	
	public final CloudServiceHandler getCloudServiceHandler() {
		return m_cloudServiceHandler;
	}

	public final long execute(BnCloudRequest cr) throws ServiceUnavailableException {
		return m_bncrSvcManager.execute(cr, m_cloudRequestCallbackHandler);
	}
	
	protected abstract boolean handleBnCloudErrorResponse(long requestId, BnCloudRequestStatus status, GpbCommons.Error gpbError);
	protected abstract void handleBnCloudResponse(long requestId, String identifier, byte[]jsonResp);
	
	private final class BnCloudRequestCallbackHandler implements IBnCloudCallbackHandler {
		@Override
		public void handle(BnCloudRequestStatus status, byte[] cloudResponse, byte[] cloudError) {
			// If reading the status throws, reqId stays 0 and isOk stays false, so the reply falls
			// through to the error path.
			long reqId = 0;
			boolean isOk = false;
			try {
				reqId = status.requestId();
				isOk = status.isOk();
			} catch (Throwable t) {
				Log.d(TAG, "Bad error, could not get requestId and/or isOk", t);
			}
			// Success needs both an ok status and no error payload; an ok status that carries
			// error bytes is still treated as an error.
			if (isOk && cloudError == null) {
				try {	
					String identifier = status.identifier();
					handleBnCloudResponse(reqId, identifier, cloudResponse);
				} catch (Throwable t) {
					Log.d(TAG, "Subclass should be handling this. UI may not know operation has ended !!!!!!!!!!!!!!!!");
					Log.d(TAG, "Throwable thrown by handleBnCloudResponse: ", t);
					// Drops the wakelock reference that the subclass would otherwise never release
					// once its handler has thrown.
					onOperationEnd();
				}
			} else {
				
				GpbCommons.Error cloudErr = null;
				if (cloudError != null) {
					try {
						// If parsing fails, cloudErr stays null and the subclass hook and the
						// display still run with only the status.
						cloudErr = GpbCommons.Error.parseFrom(cloudError);
						logErrorMessage(status, cloudErr);
					} catch (Throwable t) {
						Log.d(TAG, "Unable to parse cloud error", t);
					}
				}
				
				// give subclass a chance to handle error
				boolean errorHandled = handleBnCloudErrorResponse(reqId, status, cloudErr);
				
				// A false return from the subclass means the generic error display is used.
				if (!errorHandled) {
					displayCloudError(status, cloudErr);
				}
			}
		}
	}
	
	/**
	 * The handler calls this only right after a successful parse, so cloudErr is not null on that
	 * path.
	 */
	protected void logErrorMessage (BnCloudRequestStatus status, GpbCommons.Error cloudErr) {
		Log.d(TAG, "BnCloudRequestCallbackHandler: cloud returned error { status err:" + status.errorCode() + 
				" code:" + cloudErr.getErrorCode() +
				" text:" + cloudErr.getErrorText() +
				" desc:" + cloudErr.getErrorDesc() + " }");
	}
	
	/**
	 * For the listed codes this opens the Wi-Fi settings as a side effect and returns true. Any
	 * other code returns false and does nothing.
	 */
	protected boolean userInitiatedConnectivityRequired (int errCode) {
		
		// these status codes need the user to set up the connection
		switch(errCode) {
			case -204:
			case -203:
			case -202:
				CommonLaunchUtils.openWifiSettings(m_service.getApplicationContext(), true);
				return true;
			default:
				return false;
		}
	}
	
	public BnCloudRequestSvcManager getCloudRequestHandler() {
		return m_bncrSvcManager;
	}		

	/**
	 * The default is no title; subclasses override this to set the title of the error message.
	 */
	protected String cloudErrorMessageTitle() {
		return null;
	}
	
	private void displayCloudError(BnCloudRequestStatus status, GpbCommons.Error err) {
		String code = null;
		String text = null;
		String desc = null;
		// Stays 0 when status is null, so the handler still receives a code.
		int status_errCode = 0;
		
		if (err != null) {
			code = err.getErrorCode();
			text = err.getErrorText();
			desc = err.getErrorDesc();
		} else {
			Log.d(TAG, "displayCloudError: error is null");
		}
		
		if (status != null) {
			status_errCode = status.errorCode();
		} else {
			Log.d(TAG, "displayCloudError: status is null");
		}
		
		getCloudServiceHandler().displayCloudError(
				m_service.getApplicationContext(),
				cloudErrorMessageTitle(), 
				status_errCode,
				code,
				text,
				desc);	
	}
	
	/**
	 * A random 64-bit value from a generator seeded with the construction time, so ids are not
	 * guaranteed to be unique.
	 */
	protected String getRequestIdStr() {
		return String.valueOf(m_random.nextLong());
	}
	
	/**
	 * Synchronized so the lock and its count always change together across threads.
	 */
	protected synchronized void grabPartialWakelock() {
		if (s_pm == null) {
			s_pm = ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE));
		}
		
		// Keep (other) processes running. Do not allow sleep until this wakelock is released
		if (m_partialWakelock == null) {
			if (D.D) Log.d(TAG, m_subClassTag + "grabPartialWakelock: accquiring partial wakelock because s_partialWakelock is null");
			m_partialWakelock = s_pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					TAG);
			m_partialWakelock.acquire();
			// A count that is not zero while there is no lock is logged and then reset to 1.
			if (m_pmWakelockRefCount != 0) {
				Log.d(TAG, m_subClassTag + "grabPartialWakelock: s_partialWakelock was null but s_wakelockRefCount is not 0 but = " + m_pmWakelockRefCount + " !!!!!!!!!!!!!!!");
			}
			m_pmWakelockRefCount = 1;
		} else {
			m_pmWakelockRefCount += 1;
			if (D.D) Log.d(TAG, m_subClassTag + "grabPartialWakelock: already have pm wakelock: incrementing refcount. Now count = " + m_pmWakelockRefCount);
		}
	}

	protected synchronized void releasePartialWakelock() {
		if (m_partialWakelock != null) {
			// For example, two grabs give a count of 2. The first release leaves 1 and keeps the
			// lock. The second release reaches 0, releases the lock and clears it. An extra
			// release with no lock only logs.
			m_pmWakelockRefCount -= 1;
			if (D.D) Log.d(TAG, m_subClassTag + "releasePartialWakelock: s_pmWakelockRefCount now = " + m_pmWakelockRefCount);
			if (m_pmWakelockRefCount <= 0) {
				if (D.D) Log.d(TAG, m_subClassTag + "releasePartialWakelock: releasing partial wakelock");
				m_partialWakelock.release();
				m_partialWakelock = null;
				m_pmWakelockRefCount = 0;
			}
		} else {
			Log.d(TAG, m_subClassTag + "releasePartialWakelock called but s_partialWakelock == null " + "and s_pmWakelockRefCount = " + m_pmWakelockRefCount + " !!!!!!!!!!!!!!!!!");
		}
	}
	
	protected void onOperationStart() {
		grabPartialWakelock();
	}
	
	protected void onOperationEnd() {
		releasePartialWakelock();
	}

	/**
	 * Returns at once. A background thread waits about ten seconds in total and then releases one
	 * wakelock reference, so the device stays awake briefly after the operation ends.
	 */
	protected void onOperationEndDelayed () {
		new Thread("Wakelock Release Delay") {
			@Override
			public void run() {
				Log.d(TAG, "Holding on to wakelocks to give DownloadProvider a chance to start");
				android.os.Process.setThreadPriority(13);
				SystemClock.sleep(5000);
				SystemClock.sleep(5000);
				onOperationEnd();

			}
		}.start();
	}
}
