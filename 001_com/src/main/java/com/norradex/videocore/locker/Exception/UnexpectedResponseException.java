package com.norradex.videocore.locker.Exception;

/**
 * Signals an unexpected Locker Response.
 */
public class UnexpectedResponseException extends LockerException {

	/**
	 * Default Constructor
	 */
	public UnexpectedResponseException() {
		super();
	}
	
	/**
	 * Constructor with caught and wrapped native exception.
	 * @param innerException The native exception wrapped.
	 */
	public UnexpectedResponseException(Throwable innerException) {
		// There is no message-only constructor. With only a cause, Throwable takes the message
		// from the cause's toString.
		super(innerException);
	}

	/**
	 * Constructor with detailed error message and caught, wrapped native exception.
	 * @param detailedDefaultMessage The detailed default message provided by the calling object
	 * @param innerException The native exception wrapped.
	 */
	public UnexpectedResponseException(String detailedDefaultMessage, Throwable innerException) {
		super(detailedDefaultMessage, innerException );
	}
}
