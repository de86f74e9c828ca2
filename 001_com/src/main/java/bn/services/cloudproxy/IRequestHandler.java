/*
 * Binder interface through which clients submit a RequestParcel with up to three callbacks and
 * cancel requests by id; Stub is its receiving side. Stub.onTransact unpacks each call, turns
 * every callback binder into an interface with the matching asInterface, and invokes the
 * subclass's method. For cloudExecute it also writes the returned long into the reply. asInterface
 * returns the local object for an in-process binder and RequestHandlerProxy otherwise.
 */
package bn.services.cloudproxy;

import android.os.IInterface;
import android.os.RemoteException;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

public interface IRequestHandler extends IInterface {
	long cloudExecute(RequestParcel request,
			IBlobCallback blobCallback,
			IStreamCallback streamCallback,
			IProgressCallback progressCallback) throws RemoteException;

	void cloudCancel(long requestId) throws RemoteException;

	public abstract class Stub extends Binder implements
			IRequestHandler {
		private static final String DESCRIPTOR = "bn.services.cloudproxy.IRequestHandler";
		static final int TRANSACTION_cloudExecute = 1;
		static final int TRANSACTION_cloudCancel = 2;

		public Stub() {
			attachInterface(this, "bn.services.cloudproxy.IRequestHandler");
		}

		public static IRequestHandler asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface localInterface = binder
					.queryLocalInterface("bn.services.cloudproxy.IRequestHandler");
			if ((localInterface != null)
					&& ((localInterface instanceof IRequestHandler))) {
				return (IRequestHandler) localInterface;
			}
			return new RequestHandlerProxy(binder);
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
				reply.writeString("bn.services.cloudproxy.IRequestHandler");
				return true;
			case 1:
				data
						.enforceInterface("bn.services.cloudproxy.IRequestHandler");
				// Reads follow the sender's write order: a flag int, then the request parcel if
				// the flag is nonzero, then the blob, stream and progress binders. A null binder
				// gives a null callback, so any of the three may be absent.
				long l = cloudExecute(
						(0 != data.readInt()) ? (RequestParcel) RequestParcel.CREATOR
								.createFromParcel(data) : null,
						IBlobCallback$Stub
								.asInterface(data.readStrongBinder()),
						IStreamCallback$Stub
								.asInterface(data.readStrongBinder()),
						IProgressCallback$Stub
								.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				reply.writeLong(l);
				return true;
			case 2:
			}
			// Code 2 falls out of the switch and lands here, where the cancel call reads a single
			// long id.
			data.enforceInterface("bn.services.cloudproxy.IRequestHandler");
			cloudCancel(data.readLong());
			reply.writeNoException();
			return true;
		}
	}
}
