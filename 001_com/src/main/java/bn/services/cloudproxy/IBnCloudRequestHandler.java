/*
 * Contract for submitting cloud requests and cancelling them by a long id. The cloudExecute
 * overloads differ in how results come back: a byte-array callback, a stream callback, optional
 * progress reporting, or no handler at all. Two raw forms take protocol, request type, data and
 * priority instead of a BnCloudRequest. Each overload returns a long and may throw
 * ServiceUnavailableException, and IUser receives either a ready handler or a failure call.
 */
package bn.services.cloudproxy;

public abstract interface IBnCloudRequestHandler {
	public static final long INVALID_REQUEST_ID = 0L;
	public static final long ALL_REQUEST_ID = -1L;
	public static final long REQUEST_REJECTED_INSUFFICIENT_RESOURCES = -1000L;
	/**
	 * Values for the int requestPriority parameter of the raw overloads.
	 */
	public static final int DEFAULT_REQUEST_PRIORITY = 0;
	public static final int HIGH_REQUEST_PRIORITY = 1;
	public static final int GPB_PROTOCOL = 0;

	public abstract long cloudExecute(BnCloudRequest request,
			IBnCloudCallbackHandler callbackHandler,
			IBnCloudProgressHandler progressHandler)
			throws ServiceUnavailableException;

	public abstract long cloudExecute(BnCloudRequest request)
			throws ServiceUnavailableException;

	public abstract long cloudExecute(BnCloudRequest request,
			IBnCloudCallbackHandler callbackHandler)
			throws ServiceUnavailableException;

	public abstract long cloudExecute(BnCloudRequest request,
			IBnCloudStreamCallbackHandler streamHandler)
			throws ServiceUnavailableException;

	/**
	 * The two raw overloads order their parameters differently: this one puts the callback before
	 * locale and priority, the next puts priority before the callback.
	 */
	public abstract long cloudExecute(int protocol, String requestType, byte[] data,
			long subscriptionRequestId,
			IBnCloudCallbackHandler callbackHandler, String localeString,
			int requestPriority) throws ServiceUnavailableException;

	public abstract long cloudExecute(int protocol, String requestType,
			String requestProtocolVersion, byte[] data,
			long subscriptionRequestId, int requestPriority,
			IBnCloudCallbackHandler callback)
			throws ServiceUnavailableException;

	public abstract long cloudExecute(BnCloudRequest request,
			IBnCloudStreamCallbackHandler streamHandler,
			IBnCloudProgressHandler progressHandler)
			throws ServiceUnavailableException;

	public abstract void cloudCancel(long requestId)
			throws ServiceUnavailableException;

	public abstract void shutdown();

	/**
	 * bnCloudRequestHandlerReady receives the handler itself, while bnCloudRequestHandlerFailure
	 * carries no data.
	 */
	public abstract interface IUser {
		public abstract void bnCloudRequestHandlerReady(IBnCloudRequestHandler handler);

		public abstract void bnCloudRequestHandlerFailure();
	}
}
