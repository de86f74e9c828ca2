/*
 * Binder interface that receives a request status with payload and error bytes.
 */
package bn.services.cloudproxy;

import android.os.IInterface;
import android.os.RemoteException;

public interface IBlobCallback extends IInterface {
	void handle(RequestStatusParcel status,
			byte[] payload, byte[] error)
			throws RemoteException;
}
