/*
 * Receiving end of a binder callback that carries progress for a request as an id and a message
 * string. Subclasses implement progress, which onTransact calls after unpacking each call.
 * asInterface returns the local object for an in-process binder and wraps remote ones in
 * ProgressCallbackProxy.
 */
package bn.services.cloudproxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IProgressCallback$Stub extends Binder implements
		IProgressCallback {
	private static final String DESCRIPTOR = "bn.services.cloudproxy.IProgressCallback";
	static final int TRANSACTION_progress = 1;

	public IProgressCallback$Stub() {
		attachInterface(this, "bn.services.cloudproxy.IProgressCallback");
	}

	public static IProgressCallback asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		}
		IInterface localInterface = binder
				.queryLocalInterface("bn.services.cloudproxy.IProgressCallback");
		if ((localInterface != null)
				&& ((localInterface instanceof IProgressCallback))) {
			return (IProgressCallback) localInterface;
		}
		return new ProgressCallbackProxy(binder);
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
			reply.writeString("bn.services.cloudproxy.IProgressCallback");
			return true;
		case 1:
			data
					.enforceInterface("bn.services.cloudproxy.IProgressCallback");
			// The long id is read before the string, so the sender must write them in that order
			// or the parcel is misread.
			progress(data.readLong(), data.readString());
			reply.writeNoException();
		}
		return true;
	}
}
