package bn.services.cloudproxy;

import android.os.IInterface;
import android.os.RemoteException;

public interface IRequestHandler extends IInterface {
	/**
	 * Any of the three callbacks arrives null when the sender passed a null binder.
	 */
	long cloudExecute(RequestParcel request,
			IBlobCallback blobCallback,
			IStreamCallback streamCallback,
			IProgressCallback progressCallback) throws RemoteException;

	void cloudCancel(long requestId) throws RemoteException;
}
