package bn.services.cloudproxy;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.SessionManager;
import bn.ereader.config.CloudRequestSvcConfig;
import bn.ereader.config.ProtocolSettings;
import bn.ereader.receivers.MessageListener;
import bn.ereader.receivers.ProfileSwitchReceiver;
import bn.ereader.util.DebugLog;
import bn.services.shared.init.ServiceInitializer;

import com.bn.protocol.ResponseStatus;
import com.crittercism.app.Crittercism;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;

/**
 * The main CloudRequest service.
 * <p>
 * <u>BnCloudRequestSvc</u> is the main coordinator and only subcomponent that
 * is known to the outside. It receives requests from the clients through its
 * binders.
 *
 */
public class BnCloudRequestSvc implements CloudService {
    /**
     * Posted with a delay by scheduleTimeout and run on the dispatcher thread, where it aborts the
     * request with E_REQUEST_TIMED_OUT.
     */
    private class TimeoutRunnable implements Runnable {
        private Request m_request;

        public TimeoutRunnable(final Request request) {
            m_request = request;
        }

        @Override
        public void run() {
            if (INF) {
                Log.d(TAG,
                        "PAR004 Aborting request (timeout) " + m_request + ".");
            }

            abortRequest(m_request.getRequestId(), BnCloudRequestStatus.E_REQUEST_TIMED_OUT);
        }
    }

    /**
     * Runs on the same single dispatcher thread as TimeoutRunnable, so cancel and timeout aborts
     * never run at the same time.
     */
    private class CancelRunnable implements Runnable {
        private long m_requestId;

        public CancelRunnable(final long requestId) {
            m_requestId = requestId;
        }

        @Override
        public void run() {
            if (INF)
                Log.d(TAG, "PAR007 cancel(" + m_requestId + ")");

            abortRequest(m_requestId, BnCloudRequestStatus.E_REQUEST_CANCELLED);
        }
    }

    private static final String TAG = "BnCloudRequestSvc";
    static final boolean VRB;
    static final boolean DBG;
    static final boolean INF;

    static {
        // Each log level is on only when the service-wide SVC switch is also on.
        VRB = CloudRequestSvcConfig.VRB && CloudRequestSvcConfig.SVC;
        DBG = CloudRequestSvcConfig.DBG && CloudRequestSvcConfig.SVC;
        INF = CloudRequestSvcConfig.INF && CloudRequestSvcConfig.SVC;
    }

    /**
     * Hysteresis: recovery turns on above 750 live requests and turns off only once the count is
     * below 600. Between the two, the previous state holds.
     */
    private static final int NUM_REQUESTS_HIGH_WATERMARK = 750;
    private static final int NUM_REQUESTS_LOW_WATERMARK = 600;

    private static final int MSG_REFRESH_CONNECTION = 1;

    /**
     * These are allocated only when DBG is set, which is why dbg_logMemoryState checks for null.
     */
    private static StringBuffer s_lowMemDbgMessage;
    private static Debug.MemoryInfo s_dbgMmemInfo;

    static {
        if (DBG) {
            s_lowMemDbgMessage = new StringBuffer(512);
            s_dbgMmemInfo = new Debug.MemoryInfo();
        }
    }

    private ConnectionMonitor connectionMonitor = null;
    Context m_ctx;

    private ProtocolSettings m_prtSettings;
    private ProfileSwitchReceiver profileSwitchReceiver = new ProfileSwitchReceiver();
    private MessageListener profileSwitchObserver = new ProfileSwitchObserver(
            this);

    private final IAuthUtil.Stub m_authUtilBinder = new AuthUtilBinder(this);

    private final IRequestHandler.Stub m_requestHandlerBinder = new RequestHandlerBinder(
            this);

    /**
     * When false, acceptRequest rejects every request regardless of load.
     */
    boolean acceptRequestFlag = true;
    private boolean m_resourceRecoveryOn = false;
    private Authentication.IObserver m_authObserver = new AuthObserver(this);

    private Request.IProgressMonitor m_requestProgressMonitor = new RequestProgressListener(this);

    private HttpService m_highPriHttpService = null;
    private HttpService m_defaultHttpService = null;

    // handler for dispatching cancel and timeout asynchronously
    private Handler m_asyncDispatcher = null;
    private Looper m_looper = null;

    private Handler m_messageHandler = null;

    /**
     * HIGH and default requests queue separately, with three worker threads each.
     */
    private final ExecutorService m_defaultPriExe = Executors.newFixedThreadPool(3);
    private final ExecutorService m_highPriExe = Executors.newFixedThreadPool(3);

    /**
     * Stores deferred requests, requests queued up before an identity has been
     * assigned. Once the identity has been assigned, the requests will be
     * executed in order of their request ids.
     */
    Hashtable m_deferredRequests = new Hashtable();

    /**
     * Stores requests that are executing or are eligible for execution and have
     * not yet been completed.
     */
    Hashtable m_pendingRequests = new Hashtable();

    /**
     * Only stores the context and builds the monitor. Receivers, the dispatcher thread and the
     * HTTP services are set up in onCreate.
     */
    public BnCloudRequestSvc(final Context ctx) {
        m_ctx = ctx;

        connectionMonitor = new ConnectionMonitor(this);
    }

    /* package */final void abortRequest(final long requestId, final int code) {
        if (INF) {
            Log.d(TAG, "abortRequest(" + requestId + ", " + code + ")");
        }

        // this may be a delayed or deferred execution request. Check both
        // collections
        Request req = null;
        Long id = new Long(requestId);
        Pair stored = null;

        // Removing from the deferred table means a repeated abort of the same id does not abort it
        // from there twice.
        req = (Request) m_deferredRequests.remove(id);

        if (req != null) {
            // request was aborted before registration completion
            if (INF) {
                Log.d(TAG, "aborting deferred request(" + requestId + ")");
            }

            req.abort2(code);
        }

        // A pending entry pairs the executor Future with the Request; the abort goes through the
        // Request.
        stored = (Pair) m_pendingRequests.get(id);

        if (stored != null) {
            req = (Request) stored.second;

            req.abort2(code);

            if (INF) {
                Log.d(TAG, "abortRequest(" + requestId
                        + "): request was not cancelled.");
            }
        }

        if (INF) {
            Log.d(TAG, "abortRequest(" + requestId + "): request not pending.");
        }
    }

    /*
     * Returns true if request should be accepted
     */
    private boolean acceptRequest() {
        boolean accept = false;
        if (acceptRequestFlag) {
            int liveCount = Request.getLiveCount();
            if (liveCount > NUM_REQUESTS_HIGH_WATERMARK) {
                if (DBG)
                    Log.e(TAG, "Resource Recovery --> ON");
                m_resourceRecoveryOn = true;
                // System.gc() is only a hint, and it is called on every request made while above
                // the high watermark.
                System.gc();
            } else if (m_resourceRecoveryOn) {
                if (liveCount < NUM_REQUESTS_LOW_WATERMARK) {
                    if (DBG)
                        Log.e(TAG, "Resource Recovery --> OFF");
                    m_resourceRecoveryOn = false;
                }
            }

            // For example, with recovery on and 700 live requests, requests are still rejected
            // until the count falls below 600.
            if (m_resourceRecoveryOn) {
                if (DBG)
                    Log.e(TAG,
                            "Resource recovery ON: Excessive number of requests ("
                                    + liveCount
                                    + ") in system, pending="
                                    + m_pendingRequests.size() + " deferred="
                                    + m_deferredRequests.size());
            } else {
                accept = true;
            }
        }
        return accept;
    }

    /**
     * contains the implementation of cancel. it posts the abort of a pending
     * or deferred request to the asynchronous dispatcher.
     * <p>
     * 
     * @param requestId
     *            the unique identifier for the request.
     */
    /* package */final void cancelImpl(final long requestId) {
        if (INF) {
            DebugLog.print("Proxy", "cancelling request " + requestId + " ");
        }
        if (INF) {
            Log.d(TAG, "---->cancel(" + requestId + ")");
        }
        if (INF) {
            DebugLog.debug(TAG, "---->cancel(" + requestId + ")");
        }
        // Returns at once; the abort runs later on the dispatcher thread, so the request may
        // complete first.
        m_asyncDispatcher.post(new CancelRunnable(requestId));
    }

    final void cancelTimeout(final Request req) {
        if (VRB)
            Log.d(TAG, "Canceling timeout for " + req);

        // Timeouts are posted with the request as token, so this removes the timeout for req.
        m_asyncDispatcher.removeCallbacksAndMessages(req);
    }

    private ClientCallback clientCallbackFor(final BnCloudRequest request,
            final IBlobCallback blobCallback, final IStreamCallback strmCallback) {
        // At most one callback may be given. With neither, the request is registered with
        // FireNForgetMgr under the returned id.
        if (null != blobCallback && null != strmCallback) {
            throw new IllegalArgumentException("Both Blob(" + blobCallback
                    + ") and Stream(" + strmCallback + ") Callbacks provided");
        }

        if (null != blobCallback) {
            return new BlobClientCallback(blobCallback);
        } else if (null != strmCallback) {
            return new StreamClientCallback(strmCallback);
        } else {
            final long id = FireNForgetMgr.instance().add(request);

            return new FireAndForgetCallback(id);
        }

    }

    private static void dbg_logMemoryState() {
        // Does nothing unless DBG allocated the buffers in the static initializer.
        if (null != s_lowMemDbgMessage) {
            s_lowMemDbgMessage.setLength(0);
            Debug.getMemoryInfo(s_dbgMmemInfo);

            s_lowMemDbgMessage.append("Debug.MemoryInfo\n");
            s_lowMemDbgMessage.append("{\n    dalvikPrivateDirty: ").append(
                    s_dbgMmemInfo.dalvikPrivateDirty);
            s_lowMemDbgMessage.append("\n    dalvikPss: ").append(
                    s_dbgMmemInfo.dalvikPss);
            s_lowMemDbgMessage.append("\n    dalvikSharedDirty: ").append(
                    s_dbgMmemInfo.dalvikSharedDirty);
            s_lowMemDbgMessage.append("\n    nativePss: ").append(
                    s_dbgMmemInfo.nativePss);
            s_lowMemDbgMessage.append("\n    nativeSharedDirty: ").append(
                    s_dbgMmemInfo.nativeSharedDirty);
            s_lowMemDbgMessage.append("\n    otherPrivateDirty: ").append(
                    s_dbgMmemInfo.otherPrivateDirty);
            s_lowMemDbgMessage.append("\n    otherPss: ").append(
                    s_dbgMmemInfo.otherPss);
            s_lowMemDbgMessage.append("\n    otherSharedDirty: ").append(
                    s_dbgMmemInfo.otherSharedDirty);
            s_lowMemDbgMessage.append("\n}");

            s_lowMemDbgMessage.append("\n");
            s_lowMemDbgMessage.append("\nGlobalAllocCount: ").append(
                    Debug.getGlobalAllocCount());
            s_lowMemDbgMessage.append("\nGlobalAllocSize: ").append(
                    Debug.getGlobalAllocSize());
            s_lowMemDbgMessage.append("\nNativeHeapAllocatedSize: ").append(
                    Debug.getNativeHeapAllocatedSize());
            s_lowMemDbgMessage.append("\nNativeHeapFreeSize: ").append(
                    Debug.getNativeHeapFreeSize());
            s_lowMemDbgMessage.append("\nNativeHeapSize: ").append(
                    Debug.getNativeHeapSize());
            s_lowMemDbgMessage.append("\nthreadAllocCount: ").append(
                    Debug.getThreadAllocCount());
            s_lowMemDbgMessage.append("\nthreadAllocSize: ").append(
                    Debug.getThreadAllocSize());
            s_lowMemDbgMessage.append("\nglobalGcInvocationCount: ").append(
                    Debug.getGlobalGcInvocationCount());

            if (DBG) {
                Log.d(TAG, s_lowMemDbgMessage.toString());
            }
        }
    }

    private void deferExecution(final Request req) {
        if (INF) {
            Log.d(TAG, "Scheduling request(" + req.getRequestId()
                    + ") for deferred execution");
        }
        // Keyed by request id so that onRegistrationImpl can sort the requests and run them in id
        // order.
        m_deferredRequests.put(new Long(req.getRequestId()), req);
    }

    /**
     * Dispatches a request for execution, if allowed.
     * <p>
     * The request is scheduled immediately if it may be synced without user
     * authentication, if its command is exempt from authentication, or if the
     * user is signed in for its command. Otherwise it is deferred until registration completes.
     * 
     * @param req
     *            the activity to be executed.
     * @return true if the request was scheduled or deferred.
     */
    final boolean dispatchRequest(final Request req) {

        // if the BnCloudRequest can be synced without user auth then execute
        // it now
        boolean syncNowIfPossible = req.getRequest().syncWithoutUserAuth();

        boolean ret = false;

        // A request that may not run yet is deferred; onRegistrationImpl runs or aborts it.
        if ((!syncNowIfPossible && !Authentication.isExempt(req.getRequest().command())
                && !Authentication.getInstance().isSignedIn(req.getRequest().command()))) {
            // not allowed to run without user authentication
            deferExecution(req);
            ret = true;
        } else {
            scheduleExecution(req);
            ret = true;
        }
        return ret;
    }

    /**
     * This contains the synchronous implementation of execute. It rejects the
     * request when the service is short of resources and otherwise creates
     * and dispatches it.
     * <p>
     * 
     * @param request
     *            the BnCloudRequest
     * @param blob_callback
     *            the blob callback
     * @param stream_callback
     *            the stream callback
     * @param progress_callback
     *            the progress callback
     * @return the request identity, or a negative value if not dispatched
     */
    /* package */final long executeImpl(final BnCloudRequest request,
            final IBlobCallback blob_callback,
            final IStreamCallback stream_callback,
            final IProgressCallback progress_callback) {
        if (INF) {
            Log.d(TAG, "---->execute(" + request + ")");
        }

        // A resource rejection returns -1000. A request that may not run before registration is
        // deferred and returns its id like a scheduled one.
        if (!acceptRequest()) {
            if (DBG) {
                DebugLog.print("Proxy", "blocking request " + request.command());
            }
            if (DBG)
                Log.e(TAG,
                        "Rejecting request due to insufficient resources");
            return -1000;   // BnCloudRequestStatus.E_UNKNOWN_ERROR
        }

        // now create the callbacks and the Request
        final HttpService http_svc = httpServiceFor(request.priority());
        // Throws IllegalArgumentException if both callbacks are given. The fire-and-forget
        // registration happens here, before dispatch, even if the request is then deferred.
        ClientCallback cb = clientCallbackFor(request, blob_callback,
                stream_callback);

        final ProgressCallbackAdapter pca = new ProgressCallbackAdapter(
                progress_callback);

        // The Request is created before the authentication check, so a deferred request has the id
        // by which it runs, in order, after registration.
        Request req = new Request(m_ctx, request, m_requestProgressMonitor,
                cb, pca, m_prtSettings, http_svc, this, EReaderApp.getDeviceModel2());

        if (dispatchRequest(req)) {
            if (DBG)
                DebugLog.debug(TAG, "Request[" + req.getRequestId()
                        + "] execute(" + request + ")");

            return req.getRequestId();
        }

        // not dispatched
        Request.logCompletion(req.getRequestId(), "NotDispatched");

        return -1;
    }

    private ExecutorService getExecutorForPriority(BnCloudRequest.Priority pri) {
        // Anything other than HIGH, including UNKNOWN and null, goes to the default pool.
        return BnCloudRequest.Priority.HIGH == pri ? m_highPriExe
                : m_defaultPriExe;
    }

    private synchronized HttpService httpServiceFor(BnCloudRequest.Priority pri) {
        return BnCloudRequest.Priority.HIGH == pri ? m_highPriHttpService
                : m_defaultHttpService;
    }

    /* package */static final boolean isErrorCondition(final int requestCode,
            final ResponseStatus respStatus) {
        // A nonzero request code is always an error. With code 0, a null status means no error;
        // otherwise the status decides.
        return (requestCode != 0) ? true : ((null == respStatus) ? false
                : respStatus.hasError());
    }

    /**
     * checks if the status represents a recoverable error condition.
     * <p>
     * if the request code is not 0, return false. if the response status is
     * null, throw IllegalArgumentException. otherwise ask the cloud auth
     * client whether the response status is recoverable.
     * <p>
     * 
     * @param requestCode
     *            request code
     * @param respStatus
     *            response status
     * @return true if the error condition is recoverable.
     */
    /* package */final boolean isRecoverableErrorCondition(
            final int requestCode, final ResponseStatus respStatus) {
        boolean r = false;

        if (requestCode != 0) {
            // error condition. second parameter not applicable.
            r = false;
        } else if (null == respStatus) {
            // not an error condition. the status should exist.
            throw new IllegalArgumentException(
                    "Logic Error: Not an error condtion: " + requestCode + "/"
                            + respStatus);
        } else {
            r = CloudAuthClient.getInstance().isRecoverable(respStatus);
        }

        return r;
    }

    /**
     * reboot the cloud request service by killing its process.
     * 
     * @param reason
     *            reason for reboot.
     */
    public static void reboot(final String reason) {
        if (DBG) {
            Log.e(TAG,
                    "x============================x=================================x\n"
                            + "!!! Internal service reboot. Reason= "
                            + reason
                            + "\n"
                            + "x============================x=================================x");
        }
        // Kills this process at once; nothing after this call runs, and in-flight requests are
        // lost.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /*
     * Reconnect to cloud, even if currently connected
     */
    final synchronized void reconnect() {
        // Disconnects first so that both HTTP services are null and connect() builds fresh ones.
        disconnect();
        connect();
    }

    private final void scheduleExecution(final Request req) {

        if (INF) {
            Log.d(TAG, "Scheduling request(" + req.getRequestId()
                    + ") for immediate execution");
        }

        final Future execution = getExecutorForPriority(
                req.getRequest().priority()).submit(req);

        Long requestId = new Long(req.getRequestId());
        // Stores the (Future, Request) pair so that abortRequest can find an executing request by
        // its id.
        m_pendingRequests.put(new Long(requestId), new Pair(execution, req));
    }

    /**
     * Can be called by worker thread to set a timeout on an existing request
     */
    final void scheduleTimeout(final Request req) {

        if (VRB) {
            Log.d(TAG, req + ": scheduling timeout("
                    + req.getRequest().timeout() + ")");
        }

        // Send the timeout to the dispatcher thread. This reduces the need for
        // more synchronization primitives, since Request is only accessed by
        // one thread at a time.
        final Runnable timeout = new TimeoutRunnable(req);
        // The timeout is in seconds: a timeout of 30 posts the abort 30000 ms later.
        final long timeoutInMillis = (req.getRequest().timeout() * 1000);

        m_asyncDispatcher.postAtTime(timeout, req,
                SystemClock.uptimeMillis() + timeoutInMillis);
    }

    private void shutdownConnection(final HttpClient client) {
        if (null != client) {
            // Shutting down the connection manager releases the client's connections; the client
            // cannot be used afterwards.
            final ClientConnectionManager clientCon = client
                    .getConnectionManager();

            if (null != clientCon) {
                clientCon.shutdown();
            }
        }
    }

    public void clearTokenCache() {
        CloudAuthClient.getInstance().clear();
        SessionManager.clearSession();
    }

    @Override
    public synchronized void connect() {
        if (DBG)
            Log.d(TAG, "Connecting");

        // Only missing services are created, so a second connect() keeps the existing clients.
        if (null == m_highPriHttpService) {
            m_highPriHttpService = new HighPriHttpService();
        }

        if (null == m_defaultHttpService) {
            m_defaultHttpService = new DefaultHttpService();
        }
    }

    @Override
    public synchronized void disconnect() {
        if (DBG)
            Log.d(TAG, "Disconnecting");

        // Each service is set to null after shutdown so that the next connect() recreates it.
        if (null != m_highPriHttpService) {
            shutdownConnection(m_highPriHttpService.getClient());
            m_highPriHttpService = null;
        }

        if (null != m_defaultHttpService) {
            shutdownConnection(m_defaultHttpService.getClient());
            m_defaultHttpService = null;
        }
    }

    public IBinder onBind(final Intent intent) {
        if (INF)
            Log.d(TAG, "onBind(" + intent + ")");

        // The binder is chosen by intent action. An unknown action returns null, and a null action
        // throws NullPointerException.
        if (intent.getAction().equals(m_ctx.getString(R.string.action_iauthutil))) {
            return m_authUtilBinder;
        } else if (intent.getAction().equals(m_ctx.getString(R.string.action_irequesthandler))) {
            return m_requestHandlerBinder;
        }

        return null;
    }

    public void onCreate() {
        if (INF)
            Log.d(TAG, "onCreate(): BnCloudRequestService created.");

        // The receivers registered here are unregistered in onDestroy, so the two places must stay
        // paired.
        m_ctx.registerReceiver(connectionMonitor, new IntentFilter(
                "android.net.conn.CONNECTIVITY_CHANGE"));

        profileSwitchReceiver.setListener(profileSwitchObserver);
        m_ctx.registerReceiver(profileSwitchReceiver, new IntentFilter(
                "bn.ereader.intent.action.INTENT_PROFILE_SWITCHED_BROADCAST"));

        // A single thread handles timeouts and cancels, so those aborts are serialized.
        final HandlerThread asyncDispatcher = new HandlerThread(
                "BnCloudRequestSvcHandler");
        asyncDispatcher.start();
        m_looper = asyncDispatcher.getLooper();
        m_asyncDispatcher = new Handler(m_looper);
        // A Handler built with no arguments uses the calling thread's looper. refreshConnection
        // therefore reconnects on the thread that ran onCreate.
        m_messageHandler = new Handler();
        m_prtSettings = new ProtocolSettings();
        Authentication.initialize(m_ctx);
        Authentication.getInstance().addObserver(m_authObserver);
        Marshaling.initClient();

        FireNForgetMgr.initialize(m_ctx);

        ServiceInitializer.initialize();

        m_asyncDispatcher.post(new StartupRunnable());

        // The HTTP services are built last, after authentication, protocol settings and the
        // dispatcher are ready.
        reconnect();
    }

    public void onDestroy() {
        if (DBG)
            Log.e(TAG, "onDestroy()");

        m_ctx.unregisterReceiver(connectionMonitor);
        m_ctx.unregisterReceiver(profileSwitchReceiver);

        // Stops the dispatcher thread; any queued timeout and cancel runnables are dropped.
        m_looper.quit();

        m_defaultPriExe.shutdownNow();
        m_highPriExe.shutdownNow();
        disconnect();
    }

    public void onLowMemory() {

        if (DBG)
            Log.e(TAG, "onLowMemory()");

        if (DBG)
            dbg_logMemoryState();

        Crittercism.leaveBreadcrumb("CloudService.onLowMemory()");
    }

    public void onRegistrationImpl(final boolean success) {
        // dispatch deferred items first
        Vector itemsToDispatch = new Vector(m_deferredRequests.keySet());
        // Ids sort in ascending order, so deferred requests run in the order their ids were
        // assigned.
        Collections.sort(itemsToDispatch);

        // Iterates over a copy of the keys because entries are removed from the table inside the
        // loop.
        for (Long requestId : (Vector<Long>) itemsToDispatch) {
            Request r = (Request) m_deferredRequests.get(requestId);

            if (success) {
                // The request is removed before scheduling so that it is never in both tables.
                m_deferredRequests.remove(requestId);
                scheduleExecution(r);
            } else {
                // On failure, abortRequest removes the entry itself, so every deferred request
                // ends with E_REGISTRATION.
                abortRequest(requestId.longValue(),
                        BnCloudRequestStatus.E_REGISTRATION);
            }
        }
    }

    public void refreshConnection() {
        // Posted rather than called directly, so reconnect runs on the message handler's thread
        // instead of the caller's.
        m_messageHandler.post(new RefreshConnectionRunnable());
    }

    private class RefreshConnectionRunnable implements Runnable {
        @Override
        public void run() {
            reconnect();
        }
    }

    private class StartupRunnable implements Runnable {

        @Override
        public void run() {
        }
    }

}
