package com.norradex.videocore.locker.Exception;

/**
 * Signals that the APIkey was wrong and the app is not authorized.
 */
public class InvalidAPIKeyException extends LockerException 
{
	/**
	 * Thrown for the locker error code ApiKeyInvalid, with a fixed message.
	 */
	public InvalidAPIKeyException() {
		super("The API Key used to authenticate with Locker has been compromised.");
	}
}
