/*
 * Checked locker exception with a fixed message saying the supplied authentication data was wrong.
 */
package com.norradex.videocore.locker.Exception;

public class InvalidAuthenticationException extends LockerException 
{
	public InvalidAuthenticationException() {
		super("The Authentication data provided is wrong. Please check whether you have the right Locker Credentials.");
	}
}
