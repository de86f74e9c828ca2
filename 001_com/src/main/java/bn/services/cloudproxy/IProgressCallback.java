/*
 * Binder interface that reports progress as a request id plus a message.
 */
package bn.services.cloudproxy;

import android.os.IInterface;
import android.os.RemoteException;

public interface IProgressCallback extends IInterface {
	void progress(long requestId, String message) throws RemoteException;
}
