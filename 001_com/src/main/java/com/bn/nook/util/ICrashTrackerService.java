/*
 * Defines the binder contract that carries three calls between processes: a feature-flag query, a
 * breadcrumb and a wtf record. Stub is the receiving side, which turns each transaction code into
 * a call on the implementing object and writes back the reply. Proxy is the sending side, which
 * packs the same arguments into a Parcel and waits for that reply. asInterface chooses between the
 * two for a given binder. Both sides must agree on the descriptor, the transaction codes and the
 * order in which arguments are written and read.
 */
package com.bn.nook.util;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of CrashTrackerService, through which the app's other processes leave
 * breadcrumbs and wtf records in the main process's crash tracker and ask it for feature flags.
 */
public interface ICrashTrackerService extends IInterface {
    /**
     * Each proxy call writes this as its interface token, and enforceInterface checks it in
     * onTransact, so a parcel meant for another interface is rejected.
     */
    String DESCRIPTOR = "com.bn.nook.util.ICrashTrackerService";

    boolean isFlagEnabled(int flag) throws RemoteException;

    void leaveBreadcrumb(String event) throws RemoteException;

    void recordWtf(String tag, String errorMsg) throws RemoteException;

    abstract class Stub extends Binder implements ICrashTrackerService {
        /**
         * Codes start at FIRST_CALL_TRANSACTION, and Stub and Proxy read the same constants; for
         * example, recordWtf travels as FIRST_CALL_TRANSACTION + 2 on both sides.
         */
        static final int TRANSACTION_IS_FLAG_ENABLED = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_LEAVE_BREADCRUMB = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_RECORD_WTF = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface finds it when
            // asInterface is handed this binder in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service itself for a binder of this process, otherwise a proxy that sends each call
         * to the binder's process.
         */
        public static ICrashTrackerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from this process yields the Stub itself, so calls run directly with no
            // parceling. A binder from another process yields null here and gets a Proxy instead.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICrashTrackerService) {
                return (ICrashTrackerService) local;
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
                case TRANSACTION_IS_FLAG_ENABLED:
                    data.enforceInterface(DESCRIPTOR);
                    boolean enabled = isFlagEnabled(data.readInt());
                    reply.writeNoException();
                    // The boolean travels as the int 1 or 0, and Proxy turns any nonzero value
                    // back into true.
                    reply.writeInt(enabled ? 1 : 0);
                    return true;
                case TRANSACTION_LEAVE_BREADCRUMB:
                    data.enforceInterface(DESCRIPTOR);
                    leaveBreadcrumb(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_RECORD_WTF:
                    data.enforceInterface(DESCRIPTOR);
                    // The tag is read first because Proxy writes it before errorMsg; reading them
                    // in another order would swap the two strings.
                    String tag = data.readString();
                    recordWtf(tag, data.readString());
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ICrashTrackerService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean isFlagEnabled(int flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(flag);
                    // Flags of 0 make the call synchronous, so transact returns only after the
                    // service has written its reply.
                    mRemote.transact(TRANSACTION_IS_FLAG_ENABLED, data, reply, 0);
                    // Throws here if the reply carries an exception in place of the
                    // writeNoException marker, before any result is read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // The parcels come from a pool through obtain and are returned in finally, so
                    // an exception from transact still releases both.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void leaveBreadcrumb(String event) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(event);
                    mRemote.transact(TRANSACTION_LEAVE_BREADCRUMB, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void recordWtf(String tag, String errorMsg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(tag);
                    data.writeString(errorMsg);
                    mRemote.transact(TRANSACTION_RECORD_WTF, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
