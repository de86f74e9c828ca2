/*
 * Local callback that receives a request status together with payload and error bytes.
 */
package bn.services.cloudproxy;

public abstract interface IBnCloudCallbackHandler {
	public abstract void handle(BnCloudRequestStatus status,
			byte[] payload, byte[] error);
}
