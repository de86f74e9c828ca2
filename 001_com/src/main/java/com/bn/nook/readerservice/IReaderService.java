/*
 * A Binder interface that carries two calls from a client to a service: one passes a license path,
 * id and key, and one passes a hash string. Clients get an object from asInterface and call it
 * like a local object. In another process that object is a Proxy, which packs the strings into a
 * Parcel and sends them one-way. The Stub on the service side checks the interface token, reads
 * the strings back in the same order and calls the service's own implementation.
 */
package com.bn.nook.readerservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IReaderService extends IInterface {
	/**
	 * Sets the license file with path
	 **/
	void setLicense(String path, String id, String key) throws RemoteException;
	
	/**
	 * Sets hash code
	 **/
	void setCCHash(String hash) throws RemoteException;

	abstract class Stub extends Binder implements IReaderService {
        private static final String DESCRIPTOR = "com.bn.nook.readerservice.IReaderService";
        /**
         * These codes link each Proxy call to its branch in onTransact, so both sides must use the
         * same values: FIRST_CALL_TRANSACTION + 0 for setLicense and + 1 for setCCHash.
         */
        static final int TRANSACTION_setLicense = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_setCCHash = IBinder.FIRST_CALL_TRANSACTION + 1;
        
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * A null binder gives null. If the binder lives in the same process, queryLocalInterface
         * returns the Stub itself and calls skip Parcel packing. Otherwise the binder is wrapped
         * in a new Proxy.
         */
        public static IReaderService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && iin instanceof IReaderService) {
                    return (IReaderService) iin;
                }
                return new Proxy(obj);
            }
        }


        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            // Answers the framework's request for the interface descriptor.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
                
            case TRANSACTION_setLicense:
                // Fails if the caller did not write this descriptor as its token. The three
                // strings are read in the order the Proxy wrote them: path, id, key.
                data.enforceInterface(DESCRIPTOR);
                String path = data.readString();
                String id = data.readString();
                String key = data.readString();
                // No reply is written, because the Proxy sends these calls one-way with no reply
                // Parcel.
                this.setLicense(path, id, key);
                return true;
                
            case TRANSACTION_setCCHash:
                data.enforceInterface(DESCRIPTOR);
                String hash = data.readString();
                this.setCCHash(hash);
                return true;
            }
            // Codes not handled here go to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }
    
        private static class Proxy implements IReaderService {
            private IBinder mRemote;
            Proxy(IBinder remote) {
                    this.mRemote = remote;
            }
            public IBinder asBinder() {
                    return mRemote;
            }

            public void setLicense(String path, String id, String key)
                            throws RemoteException {
                    Parcel data = Parcel.obtain();
                    try {
                            data.writeInterfaceToken(DESCRIPTOR);
                            data.writeString(path);
                            data.writeString(id);
                            data.writeString(key);
                            // FLAG_ONEWAY with a null reply means transact returns without waiting
                            // for the service. Errors thrown in the service are not reported back
                            // to this caller.
                            mRemote.transact(Stub.TRANSACTION_setLicense, data, null, IBinder.FLAG_ONEWAY);
                    } finally {
                            // Inside finally, so the Parcel goes back to the pool even if transact
                            // throws.
                            data.recycle();
                    }
            }
            
            public void setCCHash(String hash)
                            throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeString(hash);
                        mRemote.transact(Stub.TRANSACTION_setCCHash, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                        data.recycle();
                }
            }
        }
    }
}
