package com.norradex.videocore.locker.Exception;

/**
 * Signals that the requested device is not registered with the locker 
 */
public class DeviceNotAuthorizedException extends LockerException 
{
	/**
	 * Thrown for the locker error code DeviceNotRegistered, with a fixed message.
	 */
	public DeviceNotAuthorizedException() {
		super("This device has not bee authorized for Playback.");
	}
}
