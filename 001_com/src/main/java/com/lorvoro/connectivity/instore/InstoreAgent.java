/*
 * Works out which store the device is in on a background thread and reports back on the thread
 * that created the agent. getLocation() replaces any running InstoreAgentThread; the thread checks
 * that the device was provisioned by sign-in, reads user and device tokens, fetches a store id
 * over HTTP with retries and, when started without a store id, reports the device to a status
 * service and stamps a session id. Status moves through IDLE, RUNNING, STORE_FOUND and
 * STATUS_UPDATED, or ends at UNPROVISIONED or FAILED, and agentFinished is posted when the run
 * ends. The agent's getters read the current thread's fields.
 */
package com.lorvoro.connectivity.instore;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.DeviceData;
import com.bn.authentication.UserData;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.DeviceManagerInterface;
import com.lorvoro.connectivity.utils.Retry;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class InstoreAgent {

    /**
     * Gates only the info and debug logging; error logs in run and getDeviceUserData are written
     * regardless.
     */
    private static boolean LOCAL_LOG = true;
    private final static String TAG = InstoreAgent.class.getSimpleName();

    private Context mContext;
    private InstoreAgentCallback mCallback;
    private InstoreAgentThread mThread;
    /**
     * Created with the constructing thread's Looper, so agentFinished is delivered on that thread.
     */
    private Handler mHandler = new Handler();

    public static enum Status {
        IDLE,
        RUNNING,
        STORE_FOUND,
        STATUS_UPDATED,
        UNPROVISIONED,
        FAILED
    }

    /**
     * Provides a callback on the main thread when the agent has finished
     */
    public interface InstoreAgentCallback {
        void agentFinished(final InstoreAgent agent);
    }

    public InstoreAgent(Context context, InstoreAgentCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Starts a new InstoreAgentThread
     * @param storeId: set to null to start a new one or to the current storeId to use that store
     */
    public void getLocation(String storeId) {
        // Interrupting the old thread marks it cancelled; its later callback is dropped because
        // mThread no longer points to it.
        if (mThread != null && mThread.isAlive()) mThread.interrupt();
        mThread = new InstoreAgentThread();
        // Set before start so run sees the given id when deciding whether a new store id is
        // wanted.
        mThread.setStoreId(storeId);
        mThread.start();
    }

    public void cancel() {
        if (mThread != null && mThread.isAlive()) mThread.interrupt();
    }

    public Status getStatus() {
        return mThread == null ? Status.IDLE : mThread.getStatus();
    }

    /**
     * These getters dereference mThread, so getLocation must have been called first; they return
     * whatever the latest thread has set so far.
     */
    public long getSessionId() { return mThread.getSessionId(); }

    public String getStoreId() { return mThread.getStoreId(); }

    public String getDeviceToken() { return mThread.mDeviceToken; }

    public String getUserToken() { return mThread.mUserToken; }

    private class InstoreAgentThread extends Thread {

        private Status mStatus = Status.IDLE;
        private String mStoreId = null;
        private String mDeviceToken;
        private String mUserToken;
        private long mSessionId = 0;
        /**
         * Volatile so that interrupt(), called from another thread, is seen by run.
         */
        private volatile boolean cancelled = false;

        public InstoreAgentThread() {
            super(InstoreAgentThread.class.getSimpleName());
        }

        /**
         * Marks the thread as cancelled before interrupting it
         */
        @Override
        public void interrupt() {
            if (LOCAL_LOG) Log.i(TAG, "Cancelled");
            cancelled = true;
            super.interrupt();
        }

        @Override
        public void run() {
            // A thread interrupted before it started does nothing and posts no callback, since the
            // finally block is never reached.
            if (cancelled) return;

            try {
                if (LOCAL_LOG) Log.d(TAG, "RUNNING");
                setStatus(Status.RUNNING);

                // A null or empty starting id means this run looks up a fresh store, which also
                // triggers the status update and new session id below.
                boolean getNewStoreId = TextUtils.isEmpty(getStoreId());

                // only get store info if the device was provisioned through sign-in
                if (!SystemUtils.isProvisionedDueToSignIn(mContext)) {
                    setStatus(Status.UNPROVISIONED);
                } else {

                    // Missing tokens are only logged; the store lookup goes on regardless.
                    if (!getDeviceUserData()) {
                        if (LOCAL_LOG) Log.d(TAG, " ERROR get device and user data.");
                    }

                    // Throws when the fetch fails or the response reports failure, which lands in
                    // the catch below and marks FAILED.
                    obtainStoreId();

                    setStatus(Status.STORE_FOUND);

                    if (getNewStoreId) {
                        updateStoreStatus();
                        setSessionId();
                        setStatus(Status.STATUS_UPDATED);
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, e.toString());
                // Only a run that got past the provisioning check is marked FAILED; UNPROVISIONED
                // stays as it is.
                if (statusIs(Status.RUNNING) || statusIs(Status.STORE_FOUND)) {
                    setStatus(Status.FAILED);
                }
            } finally {
                // cancel() leaves this thread as mThread, so its callback still fires; a thread
                // replaced by getLocation fails the check on the handler thread and stays silent.
                if (cancelled) {
                    // if we were cancelled do not update status
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mThread == InstoreAgentThread.this) mCallback.agentFinished(InstoreAgent.this);
                        }
                    });
                }
                else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.agentFinished(InstoreAgent.this);
                        }
                    });

                }
            }
        }

        private String getContent(final String request) throws Exception {
            // Fetches the URL through Retry.attempt with the arguments 4 and 2000; each attempt
            // logs its error and rethrows so Retry sees the failure.
            return Retry.attempt(new Callable<String>() {
                @Override
                public String call() throws Exception {

                    InputStream stream = null;
                    HttpURLConnection con = null;
                    try {
                        con = (HttpURLConnection) (new URL(request)).openConnection();
                        // Each attempt allows 20 seconds to connect and 20 seconds between reads.
                        con.setConnectTimeout(20000);
                        con.setReadTimeout(20000);
                        con.connect();

                        stream = con.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                        StringBuilder buffer = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Lines are rejoined with \n, so a body "a\r\nb" comes back as
                            // "a\nb\n".
                            buffer.append(line + "\n");
                        }

                        return buffer.toString();

                    } catch (Exception e) {
                        if (LOCAL_LOG) Log.e(TAG, "getContent: " + e.toString());
                        throw e;
                    } finally {
                        // Closes the stream and disconnects after every attempt, whether it
                        // succeeded or threw.
                        if (stream != null) stream.close();
                        if (con != null) con.disconnect();
                    }
                }
            }, 4, 2000);
        }

        private void obtainStoreId() throws Exception {
            if (LOCAL_LOG) Log.i(TAG, "Obtaining store id...");
            String response;
            try {
                response = getContent("http://store.example/ebooks/getstoreid.xml");
                // An empty response leaves the store id untouched and is not treated as an error.
                if (!TextUtils.isEmpty(response)) {
                    if (LOCAL_LOG) Log.i(TAG, " response: " + response);
                    parseStoreIdResponse(response);
                }
            } catch (Exception e) {
                if (LOCAL_LOG) Log.e(TAG, "obtainStoreId: " + e.toString());
                throw e;
            }
        }

        private void parseStoreIdResponse(String response) throws Exception {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new ByteArrayInputStream(response.getBytes()), "UTF-8");

            int eventType = parser.getEventType();
            // Scans start tags in order: a success element whose text is not Y in any case clears
            // the id and throws, and the first storeId element's text becomes the id and ends the
            // scan. For <success>y</success><storeId>12</storeId> the id becomes 12; with no
            // storeId element the previous id is kept.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("success")) {
                        if (!parser.nextText().equalsIgnoreCase("Y")) {
                            if (LOCAL_LOG) Log.d(TAG, "ERROR: Cannot verify store ID");
                            setStoreId(null);
                            throw new Exception("Cannot verify store ID");
                        }
                    } else if (parser.getName().equalsIgnoreCase("storeId")){
                        setStoreId(parser.nextText());
                        break;
                    }
                }
                eventType = parser.next();
            }
        }

        private void updateStoreStatus() throws Exception {
            if (LOCAL_LOG) Log.i(TAG, "Updating Store Status...");

            String envId = "001";
            final String REST_URL = "http://status.example/ebooks/UpdateInStoreStatus.xml?";
            String deviceId;

            String updateStoreURL = REST_URL;

            // envId is the constant 001 here, so the query always begins envId=001& and is
            // followed by deviceID and storeId.
            if (!TextUtils.isEmpty(envId)) {
                updateStoreURL += "envId=" + envId + "&";
            }

            deviceId = DeviceManagerInterface.getSerialNumber(mContext);
            updateStoreURL += "deviceID=" + deviceId;
            updateStoreURL += "&storeId=" + getStoreId();

            try {
                // The response body is ignored; only a failure after retries matters, and it
                // propagates to run.
                getContent(updateStoreURL);
            } catch (Exception e) {
                if (LOCAL_LOG) Log.e(TAG, "updateStoreStatus: " + e.toString());
                throw e;
            }
        }

        /**
         * Reads the user and device tokens from AuthenticationManager, stopping at the first
         * missing or not-OK piece; on a false result some fields may be unset, so a missing device
         * token leaves mUserToken set but mDeviceToken null.
         */
        private boolean getDeviceUserData() throws Exception {
            AuthenticationManager authManager = new AuthenticationManager(mContext);
            UserData userData = authManager.getUserData();
            if (userData == null) {
                Log.e(TAG, "Unexpected: User Auth data is null");
                return false;
            }
            if (!userData.isOK()) {
                Log.e(TAG, "Unexpected: User Auth data is 'not OK'");
                return false;
            }
            mUserToken = userData.getToken();
            // The token is stored before this check, so an invalid account still leaves mUserToken
            // holding whatever getToken returned.
            if (mUserToken == null || !userData.isValidAccountID()) {
                Log.e(TAG, "No valid User Auth");
                return false;
            }

            DeviceData deviceData = authManager.getDeviceData();
            if (deviceData == null) {
                Log.e(TAG, "Unexpected: device auth data is null");
                return false;
            }
            if (!deviceData.isOK()) {
                Log.e(TAG, "Unexpected: device auth data is 'not OK'");
                return false;
            }
            mDeviceToken = deviceData.getToken();
            if (mDeviceToken == null) {
                Log.e(TAG, "No valid Device Auth");
                return false;
            }

            return true;
        }

        /**
         * Used by the catch block in run to decide whether the run should end as FAILED.
         */
        synchronized boolean statusIs(Status st) {
            return st.equals(mStatus);
        }

        private Status getStatus() {
            return mStatus;
        }

        private void setStatus(Status status) {
            if (LOCAL_LOG) Log.d(TAG, "Status changed from " + mStatus + " to " + status);
            mStatus = status;
        }

        private long getSessionId() {
            return mSessionId;
        }

        private void setSessionId() {
            // The session id is the wall-clock time in milliseconds when the status update
            // succeeded; otherwise it stays 0.
            mSessionId = System.currentTimeMillis();
        }

        private String getStoreId() {
            return mStoreId;
        }

        private void setStoreId(String guid) {
            mStoreId = guid;
        }

    }

}
