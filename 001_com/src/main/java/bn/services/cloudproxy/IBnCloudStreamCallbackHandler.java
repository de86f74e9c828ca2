/*
 * Local callback that receives a request status, an InputStream and error bytes.
 */
package bn.services.cloudproxy;

import java.io.InputStream;

public abstract interface IBnCloudStreamCallbackHandler {
	public abstract void handle(BnCloudRequestStatus status,
			InputStream stream, byte[] error);
}
