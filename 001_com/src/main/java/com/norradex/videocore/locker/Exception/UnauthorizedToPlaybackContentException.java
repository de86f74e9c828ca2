/*
 * Fixed-message exception for insufficient media rights; it extends Exception directly, not
 * LockerException.
 */
package com.norradex.videocore.locker.Exception;

public class UnauthorizedToPlaybackContentException extends Exception 
{
	public UnauthorizedToPlaybackContentException() {
		super("The user does not have sufficient media right to playback the content.");
	}
}
