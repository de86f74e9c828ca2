/*
 * Keeps a persistent queue of cloud requests that are sent without waiting for a reply, and
 * retries failed ones later. add stores a request through FnFDBHelper, which merges duplicates by
 * hash, and takes one reference on a partial wake lock for each newly stored row. update releases
 * one reference per reported result and then either deletes the row or raises its attempt count
 * and schedules a RetryTask on a single-thread executor. onNetworkToggle starts the executor and a
 * QueueWorker thread when the network comes up. When the network goes down it shuts the executor
 * and releases every wake lock reference. initialize must run before instance() returns anything
 * but null.
 */
package bn.services.cloudproxy;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import bn.ereader.config.CloudRequestSvcConfig;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FireNForgetMgr {

	static final boolean	VRB = CloudRequestSvcConfig.VRB && CloudRequestSvcConfig.SVC;
	private static final boolean	DBG = CloudRequestSvcConfig.DBG &&
											CloudRequestSvcConfig.SVC;
	static final boolean	INF = CloudRequestSvcConfig.INF &&
			CloudRequestSvcConfig.SVC;
	
	private static final String TAG = "BnCloudRequestSvc-FnF";
	
	private static final int	CONNECTION_ATTEMPT_DELAY = 1000;	// 1 sec
	private static final int	EXECUTOR_POOL_SIZE = 1;
	private static final int	DEFAULT_DELAY = 1;
	private static final int	REQUEUE_DELAY = 60;
	private static final int	MAX_CONNECTION_LOOPS = 5;
	private static final int	MAX_REQUEST_ATTEMPTS = 10;
	
	/**
	 * Set by initialize; each call replaces it with a freshly built manager.
	 */
	private static FireNForgetMgr	mInstance = null;

	private IBnCloudRequestHandler.IUser mRequestHandlerUser   = new RequestHandlerUser(this);
	volatile IBnCloudRequestHandler		mRequestHandler;
	private volatile boolean				mIsConnected = false;			
	private volatile boolean				mIsRunning = false;
	
	private Context							mCtx;
	
	/**
	 * Mirrors the references held on mWakeLock for logging; releaseLock resets it to 0 whenever it
	 * finds the lock not held.
	 */
	private int										mLockCount = 0;

	FnFDBHelper						mDbHelper = null;
	ScheduledExecutorService		mExecutorSvc = null;
	private PowerManager.WakeLock mWakeLock = null;
	
	private FireNForgetMgr( Context ctx ) {
		mRequestHandler = null;
		
		mCtx = ctx;
		
		mDbHelper = new FnFDBHelper( ctx );
		
		PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		// Reference counted, so each acquire needs its own release before the device may sleep
		// again.
		mWakeLock.setReferenceCounted(true);
	}

    final void acquireLock() {
    	++mLockCount;
		if ( INF ) { Log.i( TAG, "Acquire, lock count: " + mLockCount ); }

		mWakeLock.acquire();
    }
	
	final void acquireRequestHandler() {

		try {
		BnCloudRequestManager.getRequestHandler(mCtx, mRequestHandlerUser );

		} catch ( ServiceUnavailableException e ) {
			if ( VRB ) { Log.e( TAG, "Unexpected", e ); }
			// The checked ServiceUnavailableException is rethrown unchecked, so callers need not
			// declare or catch it.
			throw new RuntimeException( e );
		}
	}
	
	final synchronized void clearRequestHandler() {
		mRequestHandler = null;
	}
	
	/**
	 * Returns a delay in seconds that grows linearly with the attempt count, plus 0 to 11 seconds
	 * of jitter; for example, attempts 2 gives 120 to 131 and attempts 10 gives 600 to 611.
	 */
	private int getRequeueDelay( int attempts ) {
		int		nextInt = (new Random( System.currentTimeMillis() ).nextInt()) % 12;
		// A negative int modulo 12 lies in -11..-1, so negating it keeps the jitter in 0..11.
		int		randomized = (nextInt < 0) ? -nextInt : nextInt;
		int		delay = REQUEUE_DELAY * attempts + randomized;
		
		if ( VRB ) { Log.v( TAG, "Delay: " + delay ); }
		
		return delay;
	}
	
	public static void initialize( Context ctx ) {
		mInstance = new FireNForgetMgr( ctx );
		// start runs here even though mIsConnected is still false, so queue processing begins
		// before any network toggle.
		mInstance.start();
	}
	
	public static FireNForgetMgr instance() {
		return mInstance;
	}
	
	private void releaseAllLocks() {
		// Each successful release drops one wake lock reference, and the loop ends once the lock
		// is no longer held.
		while ( releaseLock() ) { 
		}
	}

	final boolean releaseLock() {
		boolean rc = false;
		
		if ( mWakeLock.isHeld() ) {
			--mLockCount;
			rc = true;
			
			if ( INF ) { Log.i( TAG, "Release, lock count: " + mLockCount ); }
			
			mWakeLock.release();
		} else {
			if ( VRB ) { Log.v( TAG, "Wake lock not held" ); }
			
			if ( mLockCount != 0 ) {
				if ( VRB ) { Log.e( TAG, "Mismatch in lock count!" ); }
				
				// sync with reality
				mLockCount = 0;
			}
		}
		
		return rc;
	}

	private void remove( long id ) {
		mDbHelper.delete( id );
	}
	
	private synchronized void start(  ) {		
		if ( !mIsRunning ) {
			mIsRunning = true;
			// A pool of one thread, so scheduled retries run one at a time in order of their due
			// time.
			mExecutorSvc = Executors.newScheduledThreadPool( EXECUTOR_POOL_SIZE );
			
			// kick off queue worker
			new Thread( new QueueWorker( this, (byte) 0 ) ).start();
		}
	}
	
	private synchronized void stop() {
		if ( VRB ) { Log.v( TAG, "stop" ); }

		if ( mIsRunning ) {
			mIsRunning = false;
			// shutdownNow discards retries that have not run yet; update checks the nulled field
			// before scheduling.
			mExecutorSvc.shutdownNow();
			mExecutorSvc = null;

			releaseAllLocks();
	}
	}
	
	public long add( BnCloudRequest req ) {
		if ( INF ) { Log.i( TAG, "Adding request " + req ); }
		// Stays -1 for a null request or when the database could not be opened. A request whose
		// hash is already stored yields the existing id.
		long			id = -1;
	
		if ( req != null ) {
			InsertResult	result = mDbHelper.insert( req );
			
			if ( result != null ) {
				if ( result.inserted ) {
					acquireLock();
				} 
				id = result.id;
			}
		}
		return id;
	}
	
	public void onNetworkToggle( boolean connected ) {
		// Only a change of state acts, so repeated broadcasts of the same state neither restart
		// nor stop twice.
		if ( mIsConnected != connected ) {
			mIsConnected = connected;
			if ( mIsConnected ) {
				start();
			} else {
				stop();
			}
		}
}
	
	public void update( long id, boolean success ) {
		// One reference is released whatever the outcome, balancing the one taken when the row was
		// added.
		releaseLock();
		
		if ( success ) {
			if ( INF ) { Log.i( TAG, "Request " + id + " succeeded, removing from database" ); }
			
			remove( id );
		} else {
			// insert stores attempts as 1, so the first failure returns 2. increase returns -1 for
			// a missing row and 0 without a database, and neither value ever exceeds the limit.
			int attempts = mDbHelper.increase( id );

			// With MAX_REQUEST_ATTEMPTS at 10, the row is removed when a failure raises the count
			// to 11, that is on the tenth failure; failures one to nine schedule a retry instead.
			if ( attempts > MAX_REQUEST_ATTEMPTS ) {
				if ( INF ) { Log.i( TAG, "Attempts exhausted for request " + id + ", removing from database" ); }
				
				// Max attempts exceeded.  Flush entry to prevent further attempts.
				remove( id );
			} else if ( mIsConnected ) {
					if ( INF ) { Log.i( TAG, "Retry # " + attempts + " for request " + id ); }

					RetryTask	internalExTask = 
							new RetryTask( this, id );
					// stop clears mExecutorSvc under this same monitor, so the check and the
					// schedule call must stay together in one block.
					synchronized ( this ) {
						if ( mIsRunning && mExecutorSvc != null ) {
							mExecutorSvc.schedule( internalExTask, getRequeueDelay( attempts ), TimeUnit.SECONDS );
						}
					}
			}
				
			// If we lost connection, we must stop all queue processing
			if ( !mIsConnected ) {
				if ( INF ) { Log.i( TAG, "Lost connection, stopping executor" ); }
				
				stop();
			}
		}
	}
	
}
