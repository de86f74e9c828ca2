/*
 * Holds a notification's category and raw message bytes, checked once at construction: a negative
 * category or a null message throws IllegalArgumentException. message() returns the same array
 * passed in.
 */
package com.bn.cloud;

public class BnNotification {
	private int _category;
	private byte[] _message;

	public BnNotification(int theCategory, byte[] theMessage) {
		validateCategory(theCategory);
		validateMessage(theMessage);
		this._category = theCategory;
		this._message = theMessage;
	}

	public byte[] message() {
		return _message;
	}

	public int category() {
		return _category;
	}

	@Override
	public String toString() {
		// The message prints as the array's identity, not its bytes.
		return "BnNotification(#" + this.hashCode() + ")[" + this._category + ", " + this._message + "]";
	}

	// ----------------------------------------------------------------------
	// VALIDATION methods
	private static final void validateArgNotNull(Object arg, String argName) {
		if(null == arg) {
			throw new IllegalArgumentException("Invalid argument (null): " + argName);
		}
	}

	// The message must not be null
	private static final void validateMessage(final byte[] arg) {
		validateArgNotNull(arg, "message");
	}
	/**
	 * Zero is accepted; only negative values are rejected.
	 */
	private static final void validateCategory(final int arg) {
		if(0 > arg) {
			throw new IllegalArgumentException("Invalid category: " + arg);
		}
	}
}
