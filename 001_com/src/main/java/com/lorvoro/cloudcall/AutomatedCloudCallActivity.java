/*
 * Gives a cloud-call screen a fixed start-up sequence. onCreate sets the content view from
 * createView or, if that returns null, from getScreenLayout, then connects to the cloud request
 * service unless isAutoConnectDisabled returns true. When the base class reports the service
 * ready, createRequest builds an executor from the connected service and runs it at once, and
 * retryAutomatedRequest repeats that same step.
 */
package com.lorvoro.cloudcall;

import android.os.Bundle;
import android.view.View;

import com.bn.cloud.CloudRequestService;

public abstract class AutomatedCloudCallActivity extends CloudCallActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = createView();
        if (view != null) {
            setContentView(view);
        } else {
            int screenLayout = getScreenLayout();
            // -1 is what getScreenLayout returns when not overridden, so reaching it means neither
            // view hook was supplied.
            if (screenLayout == -1) {
                throw new RuntimeException("Subclass must override either createView or getScreenLayout.");
            }
            setContentView(screenLayout);
        }
        if (!isAutoConnectDisabled()) {
            connectService();
        }
    }

    protected View createView() {
        return null;
    }

    protected int getScreenLayout() {
        return -1;
    }

    protected abstract CloudRequestExecutor createRequest(CloudRequestService service);

    protected boolean isAutoConnectDisabled() {
        return false;
    }

    @Override
    protected void onServiceReady() {
        runAutomatedRequest();
    }

    private void runAutomatedRequest() {
        CloudRequestExecutor createRequest = createRequest(getService());
        // A subclass may return null to skip the call, and then nothing is executed.
        if (createRequest != null) {
            createRequest.execute();
        }
    }

    protected void retryAutomatedRequest() {
        runAutomatedRequest();
    }
}
