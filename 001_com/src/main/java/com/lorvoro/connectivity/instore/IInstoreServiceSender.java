/*
 * Defines a Binder interface with a single call, sendValue(int). Stub is the receiving side:
 * asInterface returns the local object when the binder belongs to this process, otherwise it wraps
 * the binder in Proxy, which writes the int into a Parcel and sends transaction 1. Stub.onTransact
 * reads the int back and calls the implementation's sendValue. Default is a no-op implementation
 * whose asBinder returns null.
 */
package com.lorvoro.connectivity.instore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInstoreServiceSender extends IInterface {

    public static abstract class Stub extends Binder implements IInstoreServiceSender {

        private static class Proxy implements IInstoreServiceSender {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void sendValue(int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // This token must match the descriptor that onTransact checks with
                    // enforceInterface, or the receiver rejects the call.
                    data.writeInterfaceToken("com.lorvoro.connectivity.instore.IInstoreServiceSender");
                    data.writeInt(type);
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows here any exception the receiving side recorded in the reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "com.lorvoro.connectivity.instore.IInstoreServiceSender");
        }

        public static IInstoreServiceSender asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.lorvoro.connectivity.instore.IInstoreServiceSender");
            // No matching local object means the binder lives in another process, so calls must go
            // through Proxy.
            if (iin == null || !(iin instanceof IInstoreServiceSender)) {
                return new Proxy(obj);
            }
            return (IInstoreServiceSender) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only call codes in this range carry the interface token; other codes reach the
            // default branch unchecked.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.lorvoro.connectivity.instore.IInstoreServiceSender");
            }
            switch (code) {
                case 1:
                    sendValue(data.readInt());
                    reply.writeNoException();
                    return true;
                // Answers an interface-descriptor query by writing the descriptor string, with no
                // token check.
                case 1598968902:
                    reply.writeString("com.lorvoro.connectivity.instore.IInstoreServiceSender");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    public static class Default implements IInstoreServiceSender {
        @Override
        public void sendValue(int type) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    void sendValue(int i) throws RemoteException;
}
