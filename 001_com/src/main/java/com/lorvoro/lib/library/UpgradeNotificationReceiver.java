/*
 * On a broadcast, deletes the cached covers directory and starts a background thread that sends a
 * device status request to the cloud service. The thread binds to CloudRequestService, polls until
 * the connection callback has stored the service, then sends one status message built from
 * manifest version data. If no service appears within the retry limit, or the send fails, it only
 * logs.
 */
package com.lorvoro.lib.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bn.cloud.CloudRequestService;
import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.ImageSizeUtils;

import proto.DeviceStatus;

import java.io.File;

import kotlin.io.FilesKt;

public class UpgradeNotificationReceiver extends BroadcastReceiver {


    public class CloudStatusThread extends Thread implements CloudRequestService.ServiceListener {

        private static final String TAG = "UpgradeNotificationReceiver";

        /**
         * Written by the connection callback and read by the polling loop in run, so volatile
         * keeps the write visible to the loop.
         */
        private volatile CloudRequestService cloudRequestService;
        private Context context;

        public CloudStatusThread(Context ctx){
            this.context = ctx;
        }

        private BnCloudRequest buildStatusMessage(Context context) {
            String softwareVersion = DeviceUtils.getTwoDigitSoftwareVersionFromManifest(context);
            String userAgent = DeviceUtils.getVersionNameFromManifest(context);
            String logMsg = "Software version: " + softwareVersion;
            Log.d(TAG, "Message about to be sent is: " + logMsg);
            DeviceStatus.UpdateStatusRequest.Builder cm = DeviceStatus.UpdateStatusRequest.newBuilder();
            cm.setStatusCode(300);
            cm.setStatusMessage(logMsg);
            cm.setVersionName(userAgent);
            return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "UpdateStatus", "1", cm.build().toByteArray(),
                    60L, BnCloudRequest.Priority.DEFAULT);
        }

        private void logCloudUnavailable() {
            Log.d(TAG, "Not able to get cloud request handler.  Will not do status update!");
        }

        @Override
        public void onServiceConnectedBnCloudRequestSvc(CloudRequestService cloudRequestSvc) {
            this.cloudRequestService = cloudRequestSvc;
        }

        @Override
        public void onServiceDisconnectedBnCloudRequestSvc() {
            // Disconnection only logs; the field keeps the last service it was given.
            this.logCloudUnavailable();
        }

        @Override
        public void run() {
            try {
                // A connect failure is only printed; the loop below still waits out all retries
                // and then logs.
                CloudRequestService.connect(this.context, this);
            } catch (ServiceUnavailableException e) {
                e.printStackTrace();
            }
            int retries = 0;
            // Polls every 300 ms; retries run from 0 to 10, allowing eleven sleeps, about 3.3 s,
            // before giving up.
            while (this.cloudRequestService == null && retries <= 10) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // An interrupted sleep is printed and the count still advances.
                    e.printStackTrace();
                }

               retries++;
            }

            if (this.cloudRequestService != null) {
                try {
                    // Each thread sends its status request once; a failure is only logged.
                    this.cloudRequestService.execute(this.buildStatusMessage(this.context));
                } catch (ServiceUnavailableException e) {
                    logCloudUnavailable();
                }
            } else {
                logCloudUnavailable();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("UpgradeNotificationReceiver", "" + intent.getAction());
        // The cover cache is wiped on each broadcast this receiver gets.
        File cachedCovers = new File(ImageSizeUtils.getCachedCoversPath(context));
        FilesKt.deleteRecursively(cachedCovers);
        // The application context is passed because the thread keeps running after onReceive
        // returns.
        new CloudStatusThread(context.getApplicationContext()).start();
    }
}
