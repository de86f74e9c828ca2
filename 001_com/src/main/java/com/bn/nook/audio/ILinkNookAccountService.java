/*
 * Carries one call, linkNookAccount, with a user name and password across a binder. The Proxy
 * writes the interface token and both strings into a parcel and waits; Stub.onTransact checks the
 * token, reads the strings back in the same order and calls the service's linkNookAccount.
 */
package com.bn.nook.audio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of the audiobook app's account-link service, in the form that the aidl tool
 * generates: the service side extends Stub, a client gets a proxy from Stub.asInterface.
 */
public interface ILinkNookAccountService extends IInterface {

    void linkNookAccount(String username, String password) throws RemoteException;

    abstract class Stub extends Binder implements ILinkNookAccountService {
        private static final String DESCRIPTOR = "com.bn.nook.audio.ILinkNookAccountService";
        /**
         * The only call this interface carries, numbered from the first code that applications may
         * use.
         */
        static final int TRANSACTION_linkNookAccount = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILinkNookAccountService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ILinkNookAccountService) {
                return (ILinkNookAccountService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_linkNookAccount) {
                data.enforceInterface(DESCRIPTOR);
                linkNookAccount(data.readString(), data.readString());
                // Writes the no-exception header, so readException in the Proxy returns normally.
                reply.writeNoException();
                return true;
            }
            // Other codes, such as the interface queries the system sends, go to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ILinkNookAccountService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void linkNookAccount(String username, String password) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(username);
                    data.writeString(password);
                    // Flags 0 make this a two-way call that waits for the service's reply.
                    mRemote.transact(TRANSACTION_linkNookAccount, data, reply, 0);
                    // Rethrows on this side an exception the service wrote into the reply.
                    reply.readException();
                } finally {
                    // Recycled in finally so both parcels return to the pool even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
