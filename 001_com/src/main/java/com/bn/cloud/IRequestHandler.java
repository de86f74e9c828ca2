package com.bn.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The interface of the cloud request service. The service runs in the app's own process, so its
 * binder is the handler itself and calls are direct.
 */
interface IRequestHandler extends IInterface {
    /**
     * Queues the request and returns its id; any callback may be null.
     */
    long execute(RequestParcel request, IBlobCallback blobCallback, IStreamCallback streamCallback,
            IProgressCallback progressCallback) throws RemoteException;

    void cancel(long requestId) throws RemoteException;

    abstract class Stub extends Binder implements IRequestHandler {
        private static final String DESCRIPTOR = "com.bn.cloud.IRequestHandler";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null unless the binder is a handler of this process.
         */
        public static IRequestHandler asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IRequestHandler) ? (IRequestHandler) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
