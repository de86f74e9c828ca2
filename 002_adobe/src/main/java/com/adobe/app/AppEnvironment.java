/*
 * Holds constants shared across the app: time spans in milliseconds, intent action names, storage
 * paths built from the package name, login endpoint fragments and client keys. It also reports the
 * device language. All members are static and the constructor is private, so the class is never
 * instantiated.
 */
package com.adobe.app;

import java.util.Locale;

/**
 * Application environment helper class
 * 
 */
public final class AppEnvironment {
    
    private AppEnvironment() {}
    
    public static final long ONE_SECOND = 1000;
    public static final long ONE_MINUTE = 60 * ONE_SECOND;
    public static final long ONE_HOUR   = 60 * ONE_MINUTE;
    public static final long ONE_DAY    = 24 * ONE_HOUR;
    /**
     * Uses a fixed 30-day month, 2,592,000,000 ms, rather than calendar months.
     */
    public static final long ONE_MONTH  = 30 * ONE_DAY;
    /**
     * Twelve 30-day months, so a "year" here is 360 days, not 365.
     */
    public static final long ONE_YEAR   = 12 * ONE_MONTH;
    
    public static final String LOGIN_ACTIVITY_ACTION    = "COM.ADOBE.LOGIN_ACTIVITY.ACTION";
    public static final String LOGIN_BROADCAST_ACTION   = "COM.ADOBE.MOBILE_PLAYPANEL.LOGIN";
    
    public static final String AppPackageName = "com.adobe.mobile_playpanel";
    
    /**
     * These are relative paths such as "com.adobe.mobile_playpanel/cache" with no leading slash,
     * so callers must resolve them against a base directory.
     */
    public static final  String MobileCachePath         = AppEnvironment.AppPackageName + "/cache";
    public static final  String MobileDownloadPath      = AppEnvironment.AppPackageName + "/download";
    /**
     * The package id is expected to be appended right after "id=".
     */
    public static final  String GooglePlayURL           = "https://play.google.com/store/apps/details?id=";
    
    public static final String Platform  = "android";
    
    // Connection endpoints
    public static final String IMSAuthrorize            = "ims/authorize/v1/";
    // Endpoint per env
    public static final String IMSEnvEndpoint           = "https://ims-na1.adobelogin.com/";
    
    // IMS rest endpoints
    public static final String IMSLogout  				= "ims/logout/v1/";
    
    /* Keys for consumer server connection */
    public static final String IMSClientId      = "YOUR_IMS_CLIENT_ID";
    public static final String ClientID         = "YOUR_CLIENT_ID";

    /* Facebook App Keys */
    public static final String FBAppId          = "YOUR_FACEBOOK_APP_ID";
    
    /**
     * @return Device locale 
     */
    public static String getDeviceLocale() {
        // Returns only the language code of the default locale, such as "en", without a country
        // part.
        return Locale.getDefault().getLanguage();
    }
}
