package com.lorvoro.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.bn.nook.cloud.iface.Log;

/**
 * Receives the scan, download, provisioning and storage broadcasts that ScannerServiceApplication
 * registers, and hands each one to ScannerService as a start command. Until the service is bound a
 * broadcast is only logged.
 */
public class ScannerIntentReceiver extends BroadcastReceiver {
    private static final String TAG = "ScannerIntentReceiver";

    private IScannerService mScannerService;
    private IExternalStorageSyncService mExternalStorageSyncService;

    public void setScannerService(IScannerService scannerService) {
        mScannerService = scannerService;
    }

    public void setExternalStorageSyncService(IExternalStorageSyncService externalStorageSyncService) {
        mExternalStorageSyncService = externalStorageSyncService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive " + intent.getAction());
        if (mScannerService == null) {
            Log.d(TAG, "scanner service not bound yet");
            return;
        }
        try {
            mScannerService.startCommand(intent);
        } catch (RemoteException e) {
            Log.e(TAG, "startCommand failed", e);
        }
    }
}
