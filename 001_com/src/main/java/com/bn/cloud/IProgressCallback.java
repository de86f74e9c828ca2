/*
 * Declares the callback that reports, by stage name, how far a request has got, within this
 * process; ProgressCallbackHolder subclasses Stub and turns each call into a
 * BnCloudRequestProgress for the client.
 */
package com.bn.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Delivers the stage a request has reached, by name, in this process.
 */
interface IProgressCallback extends IInterface {
    void progress(long requestId, String stage) throws RemoteException;

    abstract class Stub extends Binder implements IProgressCallback {
        private static final String DESCRIPTOR = "com.bn.cloud.IProgressCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IProgressCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Returns the callback only when its own Stub registered this descriptor; any other
            // binder, remote ones included, gives null.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IProgressCallback) ? (IProgressCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
