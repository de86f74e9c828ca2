package com.norradex.videocore.locker;

import com.norradex.videocore.DeviceProperties;

/**
 * This Class contains the configuration necessary to call the Locker APIs.
 */
public final class LockerConfig
{
	/**
	 * The strings start empty rather than null, so getters return "" until set; setters store null
	 * as given.
	 */
	private String lockerApiBasePath = "";
	private String applicationSource = "";
	private String apiKey = "";
	private DeviceProperties deviceProperties = new DeviceProperties();

	/**
	 * @return the DeviceProperties used for this VideoCore Instance.
	 * @see DeviceProperties
	 */
	public DeviceProperties getDeviceProperties()
	{
		// The same instance is returned each time, so changes made through it stay in this config.
		return deviceProperties;
	}

	/**
	 * @return the Locker API Base Path that is used to communicate to the Locker Server.
	 */
	public String getLockerApiBasePath()
	{
		return lockerApiBasePath;
	}

	public LockerConfig setLockerApiBasePath(String lockerApiBasePath)
	{
		this.lockerApiBasePath = lockerApiBasePath;
		return this;
	}

	/**
	 * @return The textual name of the calling Application.
	 */

	public String getApplicationSource()
	{
		return applicationSource;
	}

	public LockerConfig setApplicationSource(String applicationSource)
	{
		this.applicationSource = applicationSource;
		return this;
	}

	/**
	 * @return The APIKey that is used for this session
	 */

	public String getApiKey()
	{
		return apiKey;
	}

	public LockerConfig setApiKey(String apiKey)
	{
		this.apiKey = apiKey;
		return this;
	}
}
