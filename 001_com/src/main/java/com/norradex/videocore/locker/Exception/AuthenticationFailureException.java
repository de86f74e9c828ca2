/*
 * Checked locker exception with a fixed message reporting failed credential authentication.
 */
package com.norradex.videocore.locker.Exception;

public class AuthenticationFailureException extends LockerException
{
	public AuthenticationFailureException() {
		super("Authentication Failed. Please check Locker Credentials.");
	}
}
