package com.lorvoro.app.social.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.CloudRequestService;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.app.lib.R;
import com.lorvoro.view.SafeToast;

/**
 * The base of the social screens that send one cloud request: it connects to the cloud request
 * service while the screen exists, loads the screen's product once the connection is up, and
 * sends a request built by a RequestCallback, whose response comes back on the main thread.
 */
public abstract class CloudRequestActivity extends BaseAppCompatActivity implements CloudRequestService.ServiceListener {
    private static final String TAG = "CloudRequestActivity";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private CloudRequestService mCloudRequestHandler;

    /** Builds the request to send and handles its response payload. */
    public abstract static class RequestCallback {
        public abstract BnCloudRequest buildRequest();

        public abstract void handleResponse(byte[] response);
    }

    /** Called once the cloud request service is connected. */
    protected abstract void loadProduct();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            CloudRequestService.connect(this, this);
        } catch (Exception e) {
            Log.e(TAG, "cloud request service unavailable", e);
        }
    }

    @Override
    public void onServiceConnectedBnCloudRequestSvc(CloudRequestService service) {
        if (isDestroyed()) {
            service.shutdown();
            return;
        }
        mCloudRequestHandler = service;
        loadProduct();
    }

    @Override
    public void onServiceDisconnectedBnCloudRequestSvc() {
        mCloudRequestHandler = null;
    }

    public CloudRequestService getCloudRequestHandler() {
        return mCloudRequestHandler;
    }

    /**
     * Sends the callback's request. A request that fails, or that cannot be sent, shows the
     * generic error; only a successful one reaches handleResponse.
     */
    protected void executeRequest(final RequestCallback callback) {
        CloudRequestService service = mCloudRequestHandler;
        if (service == null) {
            showMessage(R.string.error_form_title);
            return;
        }
        try {
            service.execute(callback.buildRequest(), (status, payload, error) -> mMainHandler.post(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (status.isOk() && payload != null) {
                    callback.handleResponse(payload);
                } else {
                    Log.e(TAG, "request failed: " + status);
                    showMessage(R.string.error_form_title);
                }
            }));
        } catch (Exception e) {
            Log.e(TAG, "request not sent", e);
            showMessage(R.string.error_form_title);
        }
    }

    protected void showMessage(int resId) {
        SafeToast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        if (mCloudRequestHandler != null) {
            mCloudRequestHandler.shutdown();
            mCloudRequestHandler = null;
        }
        super.onDestroy();
    }
}
