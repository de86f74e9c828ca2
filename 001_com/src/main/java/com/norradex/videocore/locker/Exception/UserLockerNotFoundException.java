/*
 * Checked locker exception with a fixed message saying the user's locker was not found.
 */
package com.norradex.videocore.locker.Exception;

public class UserLockerNotFoundException extends LockerException 
{
	public UserLockerNotFoundException() {
		super("The user's locker was not found.");
	}
}
