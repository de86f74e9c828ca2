/*
 * Checked locker exception with a fixed message saying the user is disabled in the locker.
 */
package com.norradex.videocore.locker.Exception;

public class UserDisabledException extends LockerException 
{
	public UserDisabledException() {
		super("The user has been disabled in the Locker. Please call customer service.");
	}
}
