/*
 * Declares the callback that gives a request's status together with the cookie under which the
 * response body is served, rather than the body itself, within this process; the client subclasses
 * Stub and the service calls handle.
 */
package com.bn.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Delivers a request's status with the cookie under which its response body is served, in this
 * process.
 */
interface IStreamCallback extends IInterface {
    void handle(RequestStatusParcel status, byte[] cookie) throws RemoteException;

    abstract class Stub extends Binder implements IStreamCallback {
        private static final String DESCRIPTOR = "com.bn.cloud.IStreamCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IStreamCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Only a binder whose Stub attached this descriptor resolves; anything else, remote or
            // of another interface, gives null.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IStreamCallback) ? (IStreamCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
