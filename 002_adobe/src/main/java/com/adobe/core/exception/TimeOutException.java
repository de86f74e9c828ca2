/*
 * Another ConnectionException subtype, caught by the same handlers; its four constructors forward
 * the message and cause unchanged up the chain.
 */
package com.adobe.core.exception;

public class TimeOutException extends ConnectionException {
	
	private static final long serialVersionUID = 8000968280906074029L;

	public TimeOutException() {
		super();
	}

	public TimeOutException(String detailMessage) {
		super(detailMessage);
	}

	public TimeOutException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}

	public TimeOutException(Throwable cause) {
		super(cause);
	}

}
