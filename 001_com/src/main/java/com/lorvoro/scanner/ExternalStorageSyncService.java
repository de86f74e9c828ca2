package com.lorvoro.scanner;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The bound service that ScannerServiceApplication starts beside ScannerService; it hands out its
 * binder interface.
 */
public class ExternalStorageSyncService extends Service {

    private final IExternalStorageSyncService.Stub binder = new IExternalStorageSyncService.Stub() {
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
