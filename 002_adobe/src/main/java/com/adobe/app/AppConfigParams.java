/*
 * Supplies the app's configuration values through static methods. When the class loads, it reads
 * the application's manifest meta-data once into mMetadata, using the Context from
 * AppManager.getInstance(). The server base URL is different: it reads the meta-data again on each
 * call and falls back to the host from ServerInfo. The other getters return fixed values, and the
 * ads fetch interval is kept in minutes and turned into milliseconds on request.
 */
package com.adobe.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.adobe.core.webapis.ServerInfo;

public class AppConfigParams {
    
    public static final boolean IS_TEST_ENVIRONMENT = false;
    
    private static final String PROPERTY_STAGING_ENV            = "stagingEnvironment";
    private static final String PROPERTY_API_LEVEL              = "apiLevel";
    private static final String PROPERTY_LOGGING_ENABLE         = "enableLogging";
    private static final String PROPERTY_MAX_APPS_SUPPORTED     = "maxAppSupported";
    private static final String PROPERTY_ADS_FETCH_INTERVAL     = "adsFetchInterval";
    private static final String PROPERTY_SERVER_BASE_URL        = "serverBaseUrl";
    
    /**
     * Set once in the static block; it is null if the lookup threw or the application declares no
     * meta-data.
     */
    private static final Bundle mMetadata;
    
    private static Boolean  sIsStaging          = null;
    private static String   sAPILevel           = null;
    private static Boolean  sIsLoggingEnabled   = null;
    private static int      sMaxAppSupported    = -1;
    private static int      sAdsFetchInterval   = -1;
    
    private static boolean IS_STAGING_DEFAULT                   = true;
    
    private static String API_LEVEL_DEFAULT                     = "1.6";
    
    private static boolean IS_LOGGING_ENABLED                   = true;
    
    private static int MAX_SUPPORTED_APPS_DEFAULT               = 400;
    private static int MAX_SUPPORTED_APPS_DEFAULT_TESTING       = 40;
    
    private static int ADS_FETCH_INTERVAL_DEFAULT               = 5*60; // minutes
    private static int ADS_FETCH_INTERVAL_DEFAULT_TESTING       = 30; // minutes
    
    static {
        Bundle temp = null;
        try {
            // Runs on first use of the class, so AppManager must already be able to return a
            // Context by then; any exception leaves temp null.
            Context context = AppManager.getInstance();
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            temp = ai.metaData;
        } catch (final Exception e) {
            // No metadata source!    
        }
        
        mMetadata = temp;
    }
    
    public static boolean isStagingEnvironment() {
        // Returns false whatever the meta-data holds.
        return false;
    }
    
    /**
     * The games web API's base URL, ending with a slash: the manifest's "serverBaseUrl" meta-data,
     * else the host in ServerInfo. The meta-data is read on every call, from the running
     * application, so a changed value takes effect at once.
     */
    public static String getServerBaseUrl() {
        String url = null;
        try {
            Context context = AppManager.getInstance();
            Bundle metadata = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            url = metadata != null ? metadata.getString(PROPERTY_SERVER_BASE_URL) : null;
        } catch (final Exception e) {
            // No metadata source: the default host is used.
        }
        // An empty string counts as missing, so an empty meta-data entry still gives the
        // ServerInfo host.
        if (url == null || url.isEmpty()) {
            return ServerInfo.PROTOCAL + "://" + ServerInfo.getHost() + "/";
        }
        // Appends a slash only when absent, so "a/b" and "a/b/" both become "a/b/" and paths can
        // be joined directly.
        return url.endsWith("/") ? url : url + "/";
    }

    public static String getApiLevel() {
        return API_LEVEL_DEFAULT;
    }
    
    public static boolean isLoggingEnabled() {
        return false;
    }
    
    public static int getMaxSupportedApps() {
        return MAX_SUPPORTED_APPS_DEFAULT;
    }
    
    public static int getAdsFetchInterval() {
        // Counted in minutes: 5*60 gives 300 minutes, which is five hours.
        return ADS_FETCH_INTERVAL_DEFAULT;
    }
    
    public static long getAdsFetchIntervalInMiliSec() {
        // The cast makes the multiplication use long arithmetic: 300 minutes gives 300*60*1000 =
        // 18,000,000 ms.
        return (long)getAdsFetchInterval()*60*1000;
    }
    
    

}
