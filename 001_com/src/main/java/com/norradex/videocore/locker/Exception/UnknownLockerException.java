/*
 * Locker exception for errors without a dedicated type, built empty, with a message, or with a
 * message and a wrapped cause.
 */
package com.norradex.videocore.locker.Exception;

public class UnknownLockerException extends LockerException 
{
	public UnknownLockerException() {
		super();
	}

	public UnknownLockerException(String detailedDefaultMessage) {
		super(detailedDefaultMessage);
	}

	public UnknownLockerException(String detailedDefaultMessage, Throwable innerException) {
		super(detailedDefaultMessage, innerException);
	}
}
