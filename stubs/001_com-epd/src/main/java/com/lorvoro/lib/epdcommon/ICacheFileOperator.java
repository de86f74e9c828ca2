package com.lorvoro.lib.epdcommon;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Stand-in for the interface of the e-paper device's OTA service, which the device's partner app
 * provides to write system update packages into the cache partition. No such service runs here:
 * asInterface gives an implementation only for a binder of this process (a Stub), and null for any
 * other, so a download of an update package finds no service.
 */
public interface ICacheFileOperator extends IInterface {
    String DESCRIPTOR = "com.lorvoro.lib.epdcommon.ICacheFileOperator";

    long getFileLength(String filename) throws RemoteException;

    ParcelFileDescriptor getParcelFileDescriptor(String filename, int mode) throws RemoteException;

    void closeParcelFileDescriptor() throws RemoteException;

    abstract class Stub extends Binder implements ICacheFileOperator {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICacheFileOperator asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ICacheFileOperator ? (ICacheFileOperator) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
