package com.norradex.videocore.locker.Exception;

/**
 * Signals that more number of downloads have been requested than allowed. 
 */
public class DownloadPlaybackLimitException extends LockerException 
{
	/**
	 * processResponseForCommonErrors lets UnauthorizedOverMaxDownloads through rather than
	 * throwing this.
	 */
	public DownloadPlaybackLimitException() {
		super("The maximum number of allowed downloads has been exceeded.");
	}
}
