package com.lorvoro.scanner;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The binder interface of ExternalStorageSyncService. The app binds the service at start and keeps
 * the handle in the scan receiver; no call is made through it.
 */
public interface IExternalStorageSyncService extends IInterface {
    String DESCRIPTOR = "com.lorvoro.scanner.IExternalStorageSyncService";

    abstract class Stub extends Binder implements IExternalStorageSyncService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service itself for a binder of this process, null for any other.
         */
        public static IExternalStorageSyncService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IExternalStorageSyncService ? (IExternalStorageSyncService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
