/*
 * Stores cloud requests in an FnFDBHelper database and retries them through
 * BnCloudRequestSvcManager until they succeed or run out of attempts. initialize creates one
 * shared instance, and start launches a thread that binds to the service, waits up to about five
 * seconds for the connection, then schedules every stored entry on a one-thread scheduled
 * executor. Each new entry in add and each Requeuer run takes one reference on a wake lock and a
 * Wi-Fi lock, and each update call releases one. update deletes an entry on success or after more
 * than 10 failures, otherwise reschedules it with a growing delay. Losing the connection stops the
 * executor and releases all locks.
 */
package com.bn.cloud;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.CrashTracker;

import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Fire-And-Forget Manager for BnCloudRequestSvc requests
 */
public class FireNForgetMgr {

	private static FireNForgetMgr sInstance = null;

	/**
	 * Should be called as soon as the client gets hold of its context.
	 * 
	 * @param ctx Required: The {@link Context} of the client
	 */	
	public static void initialize(Context ctx) {
		// Later calls only replace the context; the executor and bind thread are started once
		// here.
		if(sInstance == null) {
	    sInstance = new FireNForgetMgr(ctx);
			sInstance.start();
		} else {
			sInstance.setContext(ctx);
		}
	}

	/**
	 * Convenience method to get the instance of fire+forget from the interface.
	 * 
	 * @return The interface to the fire-and-forget system.
	 */
	public static FireNForgetMgr instance() {
		return sInstance;
	}

	// -- Interface methods to be used by clients
	public long add(BnCloudRequest req) {
		if(req != null) {
			Log.d("BnCloudRequest-FnF", "Adding request " + req.command());
			FnFDBHelper.EntryId entryId = mDbHelper.insert(req);
			boolean success = entryId.mIsNew;
			if(success) {
				acquireLock();
			}
			return entryId.mId;
		}
		return -1;
	}

	public void update(long id, boolean successOrFailed) {
		// Done first so that it balances the acquire made in add or Requeuer for this attempt.
		releaseLock();
		if(successOrFailed) {
			Log.d("BnCloudRequest-FnF", "Request " + id + " succeeded, removing from database");
			remove(id);
		}
		else {
			int attempt = mDbHelper.increase(id);
			// The count comes from the database, so the failure that raises it to 11 deletes the
			// entry.
			if(attempt > 10) {
				Log.d("BnCloudRequest-FnF", "Attempts exhausted for request " + id + ", removing from database");
				remove(id);
			}
			else if(mIsConnected) {
				Log.d("BnCloudRequest-FnF", "Retry # " + attempt + " for request " + id);
				Requeuer r = new Requeuer(id);
				mExecutorSvc.schedule(r, getRequeueDelay(attempt), TimeUnit.SECONDS);
			}
			// Also runs after the delete branch, so any failure seen while disconnected stops the
			// executor. Stopping leaves the stored entries in the database.
			if(!mIsConnected) {
				Log.d("BnCloudRequest-FnF", "Lost connection, stopping executor");
				stop();
			}
		}
	}

	// Constructor
	private FireNForgetMgr(Context ctx) {
		mCtx = ctx;
		mDbHelper = new FnFDBHelper(ctx);
		mWakeLock = ((PowerManager)ctx.getSystemService(Context.POWER_SERVICE)).
		  newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BnCloudRequest-FnF");
		// Reference counting means each acquire needs its own release, which releaseLock and
		// releaseAllLocks rely on.
		mWakeLock.setReferenceCounted(true);
		mWifiLock = ((WifiManager)ctx.getSystemService(Context.WIFI_SERVICE)).
		  createWifiLock("BnCloudRequest-FnF");
		mWifiLock.setReferenceCounted(true);
	}

	// Instance methods
	public void setContext(Context ctx) {
		mCtx = ctx;
	}

	private void start() {
		// sInstance is assigned before start runs, so this locks the instance itself, like stop,
		// clearRequestHandler and the enqueue step.
		synchronized(sInstance) {
			if(!mIsRunning) {
				mIsRunning = true;
				mExecutorSvc = Executors.newScheduledThreadPool(1);
				(new Thread(new GetHandlerAndEnqueueRequestsTask())).start();
			}
		}
	}

	private void stop() {
		synchronized(sInstance) {
			if (mIsRunning) {
				mIsRunning = false;
				// Cancels pending Requeuers; their entries stay stored.
				mExecutorSvc.shutdownNow();
				mExecutorSvc = null;
				releaseAllLocks();
			}
		}
	}

	private void remove(long id) {
		mDbHelper.delete(id);
	}

	private void acquireLock() {
		mLockCount++;
		mWakeLock.acquire();
		mWifiLock.acquire();
	}

	/**
	 * Releases one reference and returns true while the wake lock is held, so releaseAllLocks
	 * loops until none remain. If the wake lock is not held but the count is not zero, the count
	 * is reset to 0.
	 */
	private boolean releaseLock() {
		if (mWakeLock.isHeld()) {
			--mLockCount;
			mWakeLock.release();
			if (mWifiLock.isHeld()) {
				mWifiLock.release();
			}
			return true;
		} else if (0 != mLockCount) {
			Log.d("BnCloudRequest-FnF", "Mismatch in lock count!");
			mLockCount = 0;
		}
		return false;
	}

	private void releaseAllLocks() {
		while (releaseLock()) {
		}
	}

	/**
	 * nextInt() % 12 lies between -11 and 11, and flipping the sign gives 0 to 11 seconds of
	 * jitter. Example: attempt 2 gives a delay of 120 to 131 seconds.
	 */
	private int getRequeueDelay(int attempt) {
		Random r = new Random(System.currentTimeMillis());
		int offset = r.nextInt() % 12;
		if(offset < 0) {
			offset = -offset;
		}
		return (attempt * 60) + offset;
	}

	// -- Private variables
	private BnCloudRequestSvcManager.ServiceStatus mRequestHandlerUser = new BnCloudRequestSvcManager.ServiceStatus() {
		public void onServiceConnectedBnCloudRequestSvc(BnCloudRequestSvcManager handler) {
			mRequestHandler = handler;
			mIsConnected = true;
		}
		public void onServiceDisconnectedBnCloudRequestSvc() {
			mIsConnected = false;
			clearRequestHandler();
			Log.e("BnCloudRequest-FnF", "onServiceDisconnectedBnCloudRequestSvc");
			CrashTracker.leaveBreadcrumb("BnCloudRequest-FnF onServiceDisconnectedBnCloudRequestSvc");
		}
	};
	private void clearRequestHandler() {
		synchronized(sInstance) {
			mRequestHandler = null;
		}
	}
	/**
	 * Turns a failed bind into a RuntimeException so that getHandler can retry it.
	 */
	private void acquireRequestHandler() {
		try {
			BnCloudRequestSvcManager.getRequestHandler(mCtx, mRequestHandlerUser);
		} catch (ServiceUnavailableException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	// -- Private members
	private Context mCtx;
	private volatile BnCloudRequestSvcManager mRequestHandler = null;
	private volatile boolean mIsConnected = false;
	private volatile boolean mIsRunning = false;
	private int mLockCount = 0;
	private FnFDBHelper mDbHelper = null;
	private volatile ScheduledExecutorService mExecutorSvc = null;
	private PowerManager.WakeLock mWakeLock = null;
	private WifiManager.WifiLock mWifiLock = null;

	// -- Private helper classes
	private class Requeuer implements Runnable {
		private long mId = 0;
		public Requeuer(long id) {
			mId = id;
		}
		public void run() {
			// Re-reads the entry by id, since it may have been deleted after scheduling. A missing
			// handler leaves the entry stored. The lock is released here only if execute throws;
			// otherwise it stays held until update is called.
			FnFDBHelper.FnFEntry ent = mDbHelper.get(mId);
			BnCloudRequestSvcManager handler = mRequestHandler;
			if (ent != null && handler == null) {
				Log.d("BnCloudRequest-FnF", "No handler to service, item " + mId + " stays stored");
			}
			else if (ent != null) {
				try {
					acquireLock();
					handler.execute(ent.request());
				}
				catch (ServiceUnavailableException e) {
					Log.d("BnCloudRequest-FnF", "Exception enqueuing request", e);
					releaseLock();
				}
			}
			else {
				Log.d("BnCloudRequest-FnF", "Requeuer failed to fetch item " + mId);
			}
		}
	};


	private class GetHandlerAndEnqueueRequestsTask implements Runnable {
		public void run() {
			if(getHandler()) {
				// Checking mIsRunning under the instance lock keeps scheduling from using an
				// executor that stop has shut down and cleared.
				synchronized(sInstance){
					if (mIsRunning) {
						enqueueEntries(fetchEntries());
					}
				}
			}
		}
		/**
		 * Up to 5 rounds of a 1 s sleep, about five seconds in all. Binding is retried until one
		 * attempt does not throw, then each round only polls for the connected callback to set
		 * mRequestHandler. Returns false if it never does.
		 */
		private boolean getHandler() {
			if(mRequestHandler == null) {
				boolean haveTriedToConnect = false;
				for(int i=0; i<5; ++i) {
					if(!haveTriedToConnect) {
						try {
							acquireRequestHandler();
							haveTriedToConnect = true;
						}
						catch (RuntimeException e){
							// Binding is retried on the next iteration
						}
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					if(mRequestHandler != null) {
						return true;
					}
				}
				Log.d("BnCloudRequest-FnF", "Failed to get handler to service");
				return false;
			}else{
				return true;
			}
		}
		private List<FnFDBHelper.FnFEntry> fetchEntries() {
			return mDbHelper.getAll();
		}
		private void enqueueEntries(List<FnFDBHelper.FnFEntry> entries) {
			for (FnFDBHelper.FnFEntry entry : entries ) {
				Requeuer r = new Requeuer(entry.getId());
				Log.d("BnCloudRequest-FnF", "Requeuing item " + entry.getId());
				// Every stored entry is scheduled with the same 1 s delay.
				mExecutorSvc.schedule(r, 1, TimeUnit.SECONDS);
			}
		}
	};
}
