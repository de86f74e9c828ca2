/*
 * Carries one call, startCommand, across processes. asInterface gives a caller in the service's
 * own process the service object itself, and any other caller a Proxy. The Proxy writes the
 * interface token, a presence flag and the Intent into a Parcel and transacts. On the service
 * side, Stub.onTransact reads them back in that same order and calls startCommand. The flag lets a
 * null Intent arrive as null.
 */
package com.lorvoro.scanner;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of ScannerService: the scan receiver hands each broadcast it gets to the
 * service as a start command.
 */
public interface IScannerService extends IInterface {
    String DESCRIPTOR = "com.lorvoro.scanner.IScannerService";

    void startCommand(Intent intent) throws RemoteException;

    abstract class Stub extends Binder implements IScannerService {
        /**
         * Binder numbers user calls from FIRST_CALL_TRANSACTION upward; Proxy and onTransact must
         * use this same value for a call to reach startCommand.
         */
        static final int TRANSACTION_START_COMMAND = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object
            // when the caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service itself for a binder of this process, otherwise a proxy that sends each call
         * to the binder's process.
         */
        public static IScannerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IScannerService) {
                return (IScannerService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_START_COMMAND:
                    // Checks the token that Proxy wrote first, before anything else is read from
                    // the parcel.
                    data.enforceInterface(DESCRIPTOR);
                    // The int read first is the presence flag: 0 means the caller passed null, any
                    // other value means a parcelled Intent follows.
                    startCommand(data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null);
                    // Writes the no-error header that Proxy's readException reads before it
                    // returns.
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IScannerService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void startCommand(Intent intent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The 1 or 0 written here is the flag onTransact reads to tell an Intent from
                    // null.
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make this a two-way call that waits for the service's reply.
                    mRemote.transact(TRANSACTION_START_COMMAND, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels came from the pool through obtain and go back in finally, also
                    // when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
