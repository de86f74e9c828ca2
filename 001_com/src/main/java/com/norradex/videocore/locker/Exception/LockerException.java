package com.norradex.videocore.locker.Exception;

/**
 * Base of most locker errors. Its constructors are protected, so only subclasses create instances.
 * UnauthorizedToPlaybackContentException does not extend it.
 */
public class LockerException extends Exception {

	/**
	 * Default Constructor
	 */
	protected LockerException() {
	}

	/**
	 * Constructor with calling object supplied detailed error message
	 * @param detailedDefaultMessage The detailed default message provided by the calling object
	 */
	protected LockerException(String detailedDefaultMessage) {
		super(detailedDefaultMessage);
	}

	/**
	 * Constructor with caught and wrapped native exception.
	 * @param innerException The native exception wrapped.
	 */
	protected LockerException(Throwable innerException) {
		super(innerException);
	}

	/**
	 * Constructor with calling object supplied detailed error message and caught native exception.
	 * @param detailedDefaultMessage The detailed default message provided by the calling object
	 * @param innerException The native exception wrapped.
	 */
	protected LockerException(String detailedDefaultMessage, Throwable innerException) {
		super(detailedDefaultMessage, innerException);
	}
}
