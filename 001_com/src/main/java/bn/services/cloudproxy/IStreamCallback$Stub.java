/*
 * Receiving end of a binder callback that carries a request status and one byte array. Subclasses
 * implement handle, which onTransact calls after unpacking each call. asInterface returns the
 * local object for an in-process binder and wraps remote ones in StreamCallbackProxy.
 */
package bn.services.cloudproxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IStreamCallback$Stub extends Binder implements
		IStreamCallback {
	private static final String DESCRIPTOR = "bn.services.cloudproxy.IStreamCallback";
	static final int TRANSACTION_handle = 1;

	public IStreamCallback$Stub() {
		attachInterface(this, "bn.services.cloudproxy.IStreamCallback");
	}

	public static IStreamCallback asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		}
		IInterface localInterface = binder
				.queryLocalInterface("bn.services.cloudproxy.IStreamCallback");
		if ((localInterface != null)
				&& ((localInterface instanceof IStreamCallback))) {
			return (IStreamCallback) localInterface;
		}
		return new StreamCallbackProxy(binder);
	}

	public IBinder asBinder() {
		return this;
	}

	public boolean onTransact(int code, Parcel data,
			Parcel reply, int flags) throws RemoteException {
		switch (code) {
		default:
			return super.onTransact(code, data, reply,
					flags);
		case 1598968902:
			reply.writeString("bn.services.cloudproxy.IStreamCallback");
			return true;
		case 1:
		}
		// Code 1 leaves the switch and lands here. A nonzero int flag means a RequestStatusParcel
		// follows and zero means null; the data array is read after it.
		data.enforceInterface("bn.services.cloudproxy.IStreamCallback");
		handle(
				(0 != data.readInt()) ? (RequestStatusParcel) RequestStatusParcel.CREATOR
						.createFromParcel(data) : null,
				data.createByteArray());
		reply.writeNoException();
		return true;
	}
}
