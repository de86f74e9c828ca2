/*
 * Checked locker exception whose fixed message says the stream limit was exceeded and playback
 * must stop on other devices.
 */
package com.norradex.videocore.locker.Exception;

public class StreamingPlaybackLimitException extends LockerException 
{
	public StreamingPlaybackLimitException() {
		super("The maximum number of allowed streams has been exceeded."+
				"You must stop playback on your other devices to proceed.");
	}
}
