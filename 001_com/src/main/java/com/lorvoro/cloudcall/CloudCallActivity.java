/*
 * Keeps an activity's connection to the cloud request service. connectService asks the service to
 * connect with this activity as listener; the connected callback stores the service and calls
 * onServiceReady, while a failed connect or a disconnect calls onServiceFailed. The stored service
 * stays null until connected and is set back to null by releaseService, which onDestroy calls.
 */
package com.lorvoro.cloudcall;

import androidx.appcompat.app.AppCompatActivity;

import com.bn.cloud.CloudRequestService;

import com.bn.cloud.ServiceUnavailableException;

public abstract class CloudCallActivity extends AppCompatActivity implements CloudRequestService.ServiceListener {
    private CloudRequestService service;

    protected CloudRequestService getService() {
        return this.service;
    }

    protected boolean isServiceUnavailable() {
        return this.service == null;
    }

    protected void connectService() {
        try {
            CloudRequestService.connect(this, this);
        } catch (ServiceUnavailableException e) {
            // A connect that throws is reported through the same onServiceFailed path as a later
            // disconnect.
            e.printStackTrace();
            onServiceFailed();
        }
    }

    protected abstract void onServiceFailed();

    protected abstract void onServiceReady();

    @Override
    public void onServiceConnectedBnCloudRequestSvc(CloudRequestService service) {
        this.service = service;
        onServiceReady();
    }

    @Override
    public void onServiceDisconnectedBnCloudRequestSvc() {
        onServiceFailed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseService();
    }

    public void releaseService() {
        if (this.service != null) {
            try {
                this.service.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared in finally so isServiceUnavailable reports true even if disconnect
                // threw, and a second call does nothing.
                this.service = null;
            }
        }
    }
}
