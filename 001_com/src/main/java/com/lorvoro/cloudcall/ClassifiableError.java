package com.lorvoro.cloudcall;

/**
 * Base for errors that can be sorted into a retry category; the user code doubles as the string
 * form.
 */
public abstract class ClassifiableError {

	public abstract Classification classify();
	public abstract String getUserCode();

	@Override
	public String toString() {
		return getUserCode();
	}

	public boolean isPossiblyRecoverableTransportProblem() {
		// True only for the transport category; SERVER_BUSY and UNRECOVERABLE both give false.
		return classify().equals(Classification.POSSIBLY_RECOVERABLE_TRANSPORT_PROBLEM);
	}

	public enum Classification {
		// There might be a transient connectivity problem somewhere in the network that would go away after a retry.
		POSSIBLY_RECOVERABLE_TRANSPORT_PROBLEM,

		// Connected fine, but server is busy.
		SERVER_BUSY,

		// Give up.
		UNRECOVERABLE,
	}
}
