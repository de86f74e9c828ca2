/*
 * A subtype of ConnectionException, so a handler for ConnectionException or IOException also
 * catches it; its constructors only forward the message and cause to the parent.
 */
package com.adobe.core.exception;

public class NoConnectionException extends ConnectionException {

	private static final long serialVersionUID = -4017918208153585294L;

	public NoConnectionException() {
		super();
	}

	public NoConnectionException(String detailMessage) {
		super(detailMessage);
	}

	public NoConnectionException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}

	public NoConnectionException(Throwable cause) {
		super(cause);
	}

}
