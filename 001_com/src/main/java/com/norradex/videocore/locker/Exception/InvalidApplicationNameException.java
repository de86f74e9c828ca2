package com.norradex.videocore.locker.Exception;

/**
 * Signals that the Application Name was invalid
 */
public class InvalidApplicationNameException extends LockerException 
{
	/**
	 * Thrown for the locker error code InvalidApplicationName, with a fixed message.
	 */
	public InvalidApplicationNameException() {
		super("The Application Name provided is invalid.");
	}
}
