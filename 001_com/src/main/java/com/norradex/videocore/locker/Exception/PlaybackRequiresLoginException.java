/*
 * Checked locker exception with a fixed message saying the user must log in before playback.
 */
package com.norradex.videocore.locker.Exception;

public class PlaybackRequiresLoginException extends LockerException 
{
	public PlaybackRequiresLoginException() {
		super("The user must be logged in tpo the locker before this media can be played.");
	}
}
