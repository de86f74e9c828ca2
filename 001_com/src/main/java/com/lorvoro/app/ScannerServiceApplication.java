/*
 * Hooks the scanner and external-storage sync services into the app lifecycle as a NookApplication
 * sub-app. onCreate binds both services with auto-create. As each service connects, its AIDL
 * interface is handed to one shared ScannerIntentReceiver. That receiver is then registered for
 * the app's own scan, sample, guide and provisioning actions and for system media and
 * external-application broadcasts. onDestroy undoes the bindings and the registration, and it
 * relies on onCreate having set mApp first.
 */
package com.lorvoro.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.bn.nook.app.NookApplication;
import com.bn.nook.util.ActivityHelper;
import com.lorvoro.scanner.ExternalStorageSyncService;
import com.lorvoro.scanner.IExternalStorageSyncService;
import com.lorvoro.scanner.IScannerService;
import com.lorvoro.scanner.ScannerIntentReceiver;
import com.lorvoro.scanner.ScannerService;

public class ScannerServiceApplication implements NookApplication.SubApp
{
    public static final String TAG = "ScannerServiceApplication";

    private Application mApp;
    /**
     * One receiver instance serves all five filters below and also receives both service
     * interfaces.
     */
    private ScannerIntentReceiver mReceiver = new ScannerIntentReceiver();

    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log.i(TAG, "onServiceConnected");
            // Converts the raw binder into the scanner interface the receiver calls.
            IScannerService scannerService = IScannerService.Stub.asInterface(service);
            mReceiver.setScannerService(scannerService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only logs, so the receiver keeps the interface it was last given.
            Log.i(TAG, "onServiceDisconnected");
        }

    };

    private ServiceConnection mExternalStorageSyncServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log.i(TAG, "onServiceConnected");
            IExternalStorageSyncService scannerService = IExternalStorageSyncService.Stub.asInterface(service);
            mReceiver.setExternalStorageSyncService(scannerService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.i(TAG, "onServiceDisconnected");
        }

    };

    @Override
    public void onCreate(Application app)
    {
        Intent intent = new Intent();
        intent.setClass(app, ScannerService.class);
        // The same Intent is reused: setClass on the next line replaces its target before the
        // second bind.
        app.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        intent.setClass(app, ExternalStorageSyncService.class);
        app.bindService(intent, mExternalStorageSyncServiceConnection, Context.BIND_AUTO_CREATE);

        mApp = app;

        IntentFilter f = new IntentFilter();
        f.addAction("com.bn.nook.intent.GUIDE_DOWNLOAD_COMPLETED");
        f.addAction("com.bn.nook.intent.SAMPLE_DOWNLOAD_COMPLETED");
        f.addAction("com.bn.nook.intent.SAMPLE_DELETED");
        f.addAction("com.bn.nook.intent.SCAN_SIDELOAD_FILE");
        f.addAction("com.lorvoro.action.PROVISIONED");
        f.addAction("com.bn.nook.intent.action.init.sync");
        f.addAction("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT");
        f.addAction("com.bn.nook.intent.GUIDE_GENERATE_GUIDE_COVER");
        f.addAction("com.lorvoro.intent.ACTION_ADE_ACSM_EXTRACT");
        f.addAction("com.bn.nook.intent.UPDATE_FILE_DOWNLOAD_TIME");
        ActivityHelper.registerReceiver(app, mReceiver, f);

        f = new IntentFilter();
        // Media broadcasts carry a file URI as data. A filter with an action but no data scheme
        // does not match intents that have data, so each media filter adds the "file" scheme.
        f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        f.addDataScheme("file");
        ActivityHelper.registerReceiver(app, mReceiver, f);

        f = new IntentFilter();
        f.addDataScheme("file");
        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        ActivityHelper.registerReceiver(app, mReceiver, f);

        f = new IntentFilter();
        f.addDataScheme("file");
        f.addAction(Intent.ACTION_MEDIA_MOUNTED);
        ActivityHelper.registerReceiver(app, mReceiver, f);

        f = new IntentFilter();
        // This broadcast carries no data, so its filter has no scheme.
        f.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        ActivityHelper.registerReceiver(app, mReceiver, f);

        com.bn.nook.cloud.iface.Log.i(TAG, "register scan receiver");
    }

    @Override
    public void onDestroy()
    {
        if (mServiceConnection != null)
        {
            try
            {
                mApp.unbindService(mServiceConnection);
                // Cleared only when unbind succeeds, so a repeated onDestroy skips it. If unbind
                // throws, the error is logged and the field is kept.
                mServiceConnection = null;
            }
            catch (Exception e)
            {
                com.bn.nook.cloud.iface.Log.e(TAG, "unbindFailed e " + e.toString());
            }
        }
        if (mExternalStorageSyncServiceConnection != null)
        {
            try
            {
                mApp.unbindService(mExternalStorageSyncServiceConnection);
                mExternalStorageSyncServiceConnection = null;
            }
            catch (Exception e)
            {
                com.bn.nook.cloud.iface.Log.e(TAG, "unbindFailed e " + e.toString());
            }
        }
        if (mReceiver != null)
        {
            // Unregistering removes every filter registered for this receiver. Nulling the field
            // stops a second onDestroy from trying again.
            mApp.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
