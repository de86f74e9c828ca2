/*
 * Holds fixed connection settings and picks the host: getHost returns the staging host when
 * AppConfigParams reports a staging environment and the production host otherwise, and DATE_FORMAT
 * is the timestamp pattern UserService.getLiveFeed sends.
 */
package com.adobe.core.webapis;

import com.adobe.app.AppConfigParams;

public final class ServerInfo
{
	public final static String PROTOCAL = "https";
	public final static int PORT = 443;
	private final static String HOST = "panelhost.example";
	private final static String STAGING_HOST = "dev.panelhost.example";
	public final static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public final static int TIMEOUT = 45000;

	private ServerInfo() {}

	public static String getHost()
	{
        return AppConfigParams.isStagingEnvironment() ? STAGING_HOST : HOST;
	}
}
