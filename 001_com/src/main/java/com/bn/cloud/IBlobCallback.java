/*
 * Declares the callback that hands a request's status, response payload and error payload to the
 * client within this process; the client subclasses Stub and the service calls handle on it.
 */
package com.bn.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Delivers a request's status with its response and error payloads, in this process.
 */
interface IBlobCallback extends IInterface {
    void handle(RequestStatusParcel status, byte[] payload, byte[] error) throws RemoteException;

    abstract class Stub extends Binder implements IBlobCallback {
        private static final String DESCRIPTOR = "com.bn.cloud.IBlobCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBlobCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Finds the object only if its Stub constructor attached this descriptor; a binder
            // from another process yields null, since there is no proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IBlobCallback) ? (IBlobCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
