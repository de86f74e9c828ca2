package com.norradex.videocore.locker;

/**
 * The Enum that describes the actions an application should take after calling
 * the UpdatePlayStatus() API.
 */
public enum UpdatePlayStateActions
{
	/**
	 * Each constant keeps a description; toString() still returns the constant name.
	 */
	Continue("The Application can continue to Stream Content"), Stop(
			"The Application must Stop. Playback");

	private String value;

	private UpdatePlayStateActions(String value)
	{
		this.value = value;
	}
}
