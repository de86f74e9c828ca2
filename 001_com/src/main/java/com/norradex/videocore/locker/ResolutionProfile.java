package com.norradex.videocore.locker;

/**
 * This Enum is used to convey the desired resolution of the Streamed Content.
 */
public enum ResolutionProfile
{
	/**
	 * Each value holds a vertical pixel count, e.g. HD is 720.
	 */
	SD(480), HD(720), HDX(1080);
	private int heightInPixels;

	private ResolutionProfile(int heightInPixels)
	{
		this.heightInPixels = heightInPixels;
	}
}
