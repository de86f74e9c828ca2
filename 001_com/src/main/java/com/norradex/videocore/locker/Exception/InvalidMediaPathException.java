/*
 * Checked locker exception with a fixed message saying the media path could not be resolved.
 */
package com.norradex.videocore.locker.Exception;

public class InvalidMediaPathException extends LockerException 
{
	public InvalidMediaPathException() {
		super("The Locker could not resolve the Media Path Please check if the corresponding path is correct.");
	}
}
