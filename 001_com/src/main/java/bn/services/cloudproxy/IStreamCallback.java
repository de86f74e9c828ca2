/*
 * Binder interface that delivers a request status together with one byte array of data.
 */
package bn.services.cloudproxy;

import android.os.IInterface;
import android.os.RemoteException;

public interface IStreamCallback extends IInterface {
	void handle(RequestStatusParcel status,
			byte[] data) throws RemoteException;
}
