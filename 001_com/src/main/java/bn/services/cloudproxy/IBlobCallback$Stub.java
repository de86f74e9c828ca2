/*
 * Receiving end of a binder callback that carries a request status and two byte arrays. Subclasses
 * implement handle, which onTransact calls after unpacking each call. asInterface returns the
 * local object when the binder lives in this process and wraps remote binders in
 * BlobCallbackProxy.
 */
package bn.services.cloudproxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IBlobCallback$Stub extends Binder implements
		IBlobCallback {
	private static final String DESCRIPTOR = "bn.services.cloudproxy.IBlobCallback";
	static final int TRANSACTION_handle = 1;

	public IBlobCallback$Stub() {
		attachInterface(this, "bn.services.cloudproxy.IBlobCallback");
	}

	public static IBlobCallback asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		}
		IInterface localInterface = binder
				.queryLocalInterface("bn.services.cloudproxy.IBlobCallback");
		if ((localInterface != null)
				&& ((localInterface instanceof IBlobCallback))) {
			return (IBlobCallback) localInterface;
		}
		return new BlobCallbackProxy(binder);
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
			reply.writeString("bn.services.cloudproxy.IBlobCallback");
			return true;
		case 1:
			data.enforceInterface("bn.services.cloudproxy.IBlobCallback");
			// A nonzero int flag means a RequestStatusParcel follows and zero means null; the
			// payload array and then the error array are read next, an order the sender must
			// match.
			handle(
					(0 != data.readInt()) ? (RequestStatusParcel) RequestStatusParcel.CREATOR
							.createFromParcel(data) : null,
					data.createByteArray(),
					data.createByteArray());
			reply.writeNoException();
		}
		return true;
	}
}
