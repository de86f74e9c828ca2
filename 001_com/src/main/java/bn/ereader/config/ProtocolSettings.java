/*
 * Builds the cloud service, preference servlet and access-code URLs from a short server name,
 * falling back to the production name bncs when none is given. Debug builds (DebugLog.DEBUG) let
 * the server come from the CLOUD_SERVER preference or the private CLOUD_SERVER field, and
 * getServerPrefUrl writes its choice back to Preferences. getServerUrl caches its answer in
 * m_serverUrl, and getServerName maps the stored BNCLOUD_URL preference back to a name through the
 * CloudUrl entries in overrideCloudUrls.
 */
package bn.ereader.config;

import app.common.util.text.StringUtil;

import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;
import bn.ereader.util.Preferences;

import java.util.ArrayList;

public class ProtocolSettings 
{
	/** 
	 * All the cloud service hosts we will allow to be set via "prefs" on device.
	 * <br/><br/>
	 * Note: This is only enabled in DEBUG mode.
	 */
	public static ArrayList overrideCloudUrls = new ArrayList(); 

	/**
	 * Server name override, read only in debug builds and only when non-empty; it starts empty.
	 */
	private static String CLOUD_SERVER = "";

    //these are the production servers
	public static final String prodServer = "bncs";
    public static final String prodTestServer = "bncs-b";

	public final static String cspeServer = "bncspe";
	
	//below are the servers considered alternates to production server(s) above
	public final static String devServer = "csdev";
	public final static String qaServer = "csqa";
	public final static String qa2Server = "csqa2";
	
	public final static String BN_REFERRER_NAME = "ereader.ebookstore.example";
	
	/**
	 * Cache for getServerUrl; once non-empty it is returned directly, so later changes to
	 * BNCLOUD_URL or CLOUD_SERVER are not seen there.
	 */
	private static String m_serverUrl = "";
	
	/**
	 * a cloud url to cloudName, fileName pair mapping entry class to
	 * be used by in Debug mode to find a URL specified in the on device
	 * prefs file
	 */
	public static class CloudUrl
	{
		public String name;
		public String fileName;
		public String cloudUrl;
		public String server;
		
		public CloudUrl( String cloudName, String preferenceName, String server ) {
			name = cloudName;
			fileName = preferenceName;
			this.server = server;
			cloudUrl = getCloudUrl(server);
		}
	}
	
    /**
     * An empty server falls back to prodServer; getPrefUrl builds the same host with a prefServlet
     * path instead.
     */
    public static String getCloudUrl( String server ) {
        return "https://" + (StringUtil.isEmpty(server)?prodServer:server) + ".ebookstore.example/bncloud/serviceD?version=1";
    }

    private static String getPrefUrl(String server) {
        return "https://" + (StringUtil.isEmpty(server)?prodServer:server) + ".ebookstore.example/bncloud/prefServlet" ;
    }

    /** Access code login server */
    public static String getAccessCodeUrl() {
        // In debug builds the CLOUD_SERVER preference picks the host: empty gives the default, qa
        // and dev names match case-insensitively, and any other name such as bncs falls through to
        // the default below.
        if(DebugLog.DEBUG) {
            String server = Preferences.getString("CLOUD_SERVER", "");
            if (StringUtil.isEmpty(server)) {
                return "http://www.readerhome.example";
            } else if (qaServer.equalsIgnoreCase(server)) {
                return "http://us.qa.readerhome.example";
            } else if (devServer.equalsIgnoreCase(server)) {
                return "http://us.dev.readerhome.example";
            }
        }
        return "http://www.readerhome.example";
    }


    public static String getServerPrefUrl() {
        if(DebugLog.DEBUG) {
            String server = Preferences.getString("CLOUD_SERVER", "");
            // A stored preference wins, then the CLOUD_SERVER field (copied into the preference),
            // else bncs is stored so the next call takes this first branch.
            if (!StringUtil.isEmpty(server)) {
                return getPrefUrl(server);
            } else if(CLOUD_SERVER.length() > 0) {
                Preferences.put("CLOUD_SERVER", CLOUD_SERVER);
                return getPrefUrl(CLOUD_SERVER);
            } else {
                Preferences.put("CLOUD_SERVER", prodServer);
            }
        }
        return getPrefUrl(prodServer);
    }

    public static String getServerUrl() {
		
        // The cache is checked first, so the debug override below only applies before any URL is
        // cached.
        if(!StringUtil.isEmpty(m_serverUrl)) {
            return m_serverUrl;
        } else if(DebugLog.DEBUG && CLOUD_SERVER.length() > 0) {
            m_serverUrl = getCloudUrl(CLOUD_SERVER);
            return m_serverUrl;
        }
        
		// BNCLOUD_URL holds a full URL, not a server name, and this read is not gated on DEBUG.
		m_serverUrl = Preferences.getString("BNCLOUD_URL", getCloudUrl(prodServer) );
		return m_serverUrl;
	}

    public String deviceVersion()
    {
		return AppUtils.getDeviceVersion();
    }
    
	public static String getServerName()
	{
        if(DebugLog.DEBUG) {
            String cloudUrl = Preferences.getString("BNCLOUD_URL", "");
            // Each element must be a CloudUrl or the cast throws; with no case-insensitive match
            // the raw stored URL is returned, empty when the preference is unset.
            for (Object overrideCloudUrl : overrideCloudUrls) {
                CloudUrl url = (CloudUrl) overrideCloudUrl;
                if (url.cloudUrl.equalsIgnoreCase(cloudUrl))
                    return url.name;
            }
    
            return cloudUrl;
        } else {
            return "";
        }
	}

}
