/*
 * Base checked exception for connection failures; because it extends IOException, IOException
 * handlers also catch it, and each constructor passes its arguments straight to IOException.
 */
package com.adobe.core.exception;

import java.io.IOException;

public class ConnectionException extends IOException {

	private static final long serialVersionUID = 7650361688007149038L;

	public ConnectionException() {
		super();
	}

	public ConnectionException(String detailMessage) {
		super(detailMessage);
	}

	public ConnectionException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}

	public ConnectionException(Throwable cause) {
		super(cause);
	}

}
