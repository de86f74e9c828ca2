package bn.services.cloudproxy;

/**
 * Told either that a handler is ready or that obtaining one failed.
 */
public abstract interface IBnCloudRequestHandler$IUser {
	public abstract void bnCloudRequestHandlerReady(IBnCloudRequestHandler handler);

	public abstract void bnCloudRequestHandlerFailure();
}
