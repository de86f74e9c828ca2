/*
 * Local callback that is given BnCloudRequestProgress updates for a request.
 */
package bn.services.cloudproxy;

public abstract interface IBnCloudProgressHandler {
	public abstract void progress(BnCloudRequestProgress progress);
}
