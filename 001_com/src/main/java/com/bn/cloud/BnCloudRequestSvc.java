/*
 * Binder calls to execute give each request a new id and queue its work on a small thread pool.
 * The id is returned at once. The worker builds and posts the envelope, then reports through
 * complete, which both cancel and every outcome of perform share. complete clears the request's
 * entries from both maps, so the client's callback is called at most once per id.
 */
package com.bn.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bn.gpb.GpbCommons;
import com.bn.gpb.notification.Notification;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The cloud request service. Each request goes to the cloud URL as an HTTP POST of a request
 * envelope, with the queued outbound notifications and the authentication the command needs, and
 * the response envelope's payload and error reach the client's callback. Transport failures reach
 * it as negative status codes, an HTTP error status as -100.
 */
public class BnCloudRequestSvc extends Service {

    /**
     * At most four requests run at the same time; further ones wait in the pool's queue.
     */
    private final ExecutorService m_executor = Executors.newFixedThreadPool(4);
    /**
     * Ids start at 1 and are unique only within this service instance.
     */
    private final AtomicLong m_nextRequestId = new AtomicLong(1);
    /** Requests not yet answered, with their callbacks, by request id. */
    private final Map<Long, Future<?>> m_pending = new ConcurrentHashMap<>();
    /**
     * Holds an entry only when the client passed a blob or stream callback. Without one, complete
     * finds nothing here and the result is dropped.
     */
    private final Map<Long, ClientCallback> m_callbacks = new ConcurrentHashMap<>();

    private final IRequestHandler.Stub m_binder = new IRequestHandler.Stub() {
        @Override
        public long execute(final RequestParcel request, IBlobCallback blobCallback, IStreamCallback streamCallback,
                IProgressCallback progressCallback) {
            final long requestId = m_nextRequestId.getAndIncrement();
            ClientCallback callback = null;
            // When a client passes both callbacks, the blob callback wins and the stream callback
            // is ignored.
            if (blobCallback != null) {
                callback = new DirectClientCallback(blobCallback);
            } else if (streamCallback != null) {
                callback = new StreamClientCallback(streamCallback);
            }
            if (callback != null) {
                m_callbacks.put(requestId, callback);
            }
            final IBnCloudProgressHandler progressHandler = progressCallback == null ? null
                    : new ClientProgressHandler(progressCallback);
            // Wrapping the work in a FutureTask gives cancel a handle with which to interrupt it.
            FutureTask<Void> task = new FutureTask<>(new Runnable() {
                @Override
                public void run() {
                    perform(requestId, request.request, progressHandler);
                }
            }, null);
            // The task is recorded before it is queued. A request that finished quickly would
            // otherwise run complete's remove first, and the entry would stay in the map for good.
            m_pending.put(requestId, task);
            m_executor.execute(task);
            return requestId;
        }

        @Override
        public void cancel(long requestId) {
            // Removing first makes cancel a no-op for a request that already completed. The
            // callback is also removed by complete here, so if the interrupted task later
            // completes, nothing more is delivered.
            Future<?> future = m_pending.remove(requestId);
            if (future != null) {
                future.cancel(true);
                complete(requestId, null, BnCloudRequestStatus.E_REQUEST_CANCELLED, null, null);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The singletons are initialized only when absent, so re-creating the service does not
        // replace them.
        if (Authentication.instance() == null) {
            Authentication.initialize(getApplicationContext());
        }
        if (OutboundNotificationMgr.instance() == null) {
            OutboundNotificationMgr.initialize(getApplicationContext());
        }
        Marshaling.initialize();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return m_binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the service, it is not restarted for start requests.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts running tasks and drops the ones still queued.
        m_executor.shutdownNow();
        super.onDestroy();
    }

    private void complete(long requestId, BnCloudRequest request, int errorCode, byte[] payload, byte[] error) {
        m_pending.remove(requestId);
        ClientCallback callback = m_callbacks.remove(requestId);
        if (callback != null) {
            callback.handleResponse(new RequestStatusParcel(requestId, errorCode,
                    request == null ? null : request.identifier()), payload, error);
        }
    }

    private void perform(final long requestId, final BnCloudRequest request, IBnCloudProgressHandler progressHandler) {
        if (progressHandler != null) {
            progressHandler.progress(new BnCloudRequestProgress(requestId,
                    BnCloudRequestProgress.BnCloudRequestStage.COMMUNICATING_WITH_CLOUD));
        }
        // Queued outbound notifications ride along in this request's envelope; a null from the
        // manager counts as none.
        List<NotificationDatabase.Entry> notifications = OutboundNotificationMgr.instance().get();
        if (notifications == null) {
            notifications = new ArrayList<>();
        }
        HttpURLConnection connection = null;
        // Set only once a response code has been read, so any exception before that point reports
        // the notifications to the manager as not sent.
        boolean sent = false;
        try {
            byte[] body = Marshaling.marshal(request.message(), request.command(), request.version(),
                    DeviceUtils.getTwoDigitSoftwareVersionFromManifest(this), notifications);
            connection = (HttpURLConnection) new URL(DeviceUtils.getCloudServiceUrl(this)).openConnection();
            // The timeout is converted from seconds to milliseconds and capped at the int range:
            // 30 becomes 30000.
            int timeoutMillis = (int) Math.min(Integer.MAX_VALUE, request.timeout() * 1000L);
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Bn-Command", request.command());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Any status of 400 or above is reported as E_CLOUD, with no payload or error body.
            int httpStatus = connection.getResponseCode();
            sent = true;
            if (httpStatus >= 400) {
                Log.e("BnCloudRequest-Svc", request.command() + " HTTP " + httpStatus);
                complete(requestId, request, BnCloudRequestStatus.E_CLOUD, null, null);
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                // The unmarshal handler completes the request with the envelope's own error code,
                // or with E_OK plus its payload and error bytes. The response header is ignored,
                // and received notifications are only logged.
                Marshaling.unmarshal(in, new Marshaling.IUnmarshalHandler() {
                    @Override
                    public void handleError(int responseCode) {
                        complete(requestId, request, responseCode, null, null);
                    }

                    @Override
                    public void handleResponse(byte[] payload, byte[] error, GpbCommons.Error responseHeader) {
                        complete(requestId, request, BnCloudRequestStatus.E_OK, payload, error);
                    }

                    @Override
                    public void handleNotifications(List<Notification.notificationV1> received) {
                        Log.d("BnCloudRequest-Svc", request.command() + ": " + received.size() + " notifications");
                    }
                });
            }
        } catch (IOException e) {
            Log.e("BnCloudRequest-Svc", request.command() + " failed", e);
            complete(requestId, request, mapToErrorCode(e), null, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on success, HTTP error and exception alike, so every notification taken for
            // this request is reported back, with sent telling whether the exchange got a
            // response.
            for (NotificationDatabase.Entry entry : notifications) {
                OutboundNotificationMgr.instance().update(entry.id(), sent);
            }
        }
    }

    /**
     * The cloud API's codes for transport failures; more specific exception types first.
     */
    private static int mapToErrorCode(IOException e) {
        // A SocketTimeoutException is also an InterruptedIOException, so because it is tested
        // first it yields -132 and never -130.
        if (e instanceof SocketTimeoutException) {
            return -132;
        } else if (e instanceof InterruptedIOException) {
            return -130;
        } else if (e instanceof MalformedURLException) {
            return -112;
        } else if (e instanceof UnknownHostException) {
            return -114;
        } else if (e instanceof SocketException) {
            return -113;
        }
        // Any other IOException, such as a failed write, yields -121.
        return -121;
    }
}
