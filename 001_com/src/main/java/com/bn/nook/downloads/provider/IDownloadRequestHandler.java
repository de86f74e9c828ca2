package com.bn.nook.downloads.provider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The download service's binder: update() has it read the downloads table again and start what is
 * ready. The service runs in the app's process, so asInterface hands out the local binder.
 */
public interface IDownloadRequestHandler extends IInterface {
    String DESCRIPTOR = "com.bn.nook.downloads.provider.IDownloadRequestHandler";

    void update() throws RemoteException;

    abstract class Stub extends Binder implements IDownloadRequestHandler {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDownloadRequestHandler asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDownloadRequestHandler ? (IDownloadRequestHandler) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
