/*
 * Holds process-wide constant strings and content URIs, all computed once when the class is first
 * initialized. The package-name aliases all resolve to one value that is read reflectively at
 * startup. The OTA service name, actions and extra are each built by prefixing a partner package
 * chosen from the device mode.
 */
package com.bn.nook.core;

import android.net.Uri;

import com.lorvoro.lib.epdcommon.EpdUtils;

import java.lang.reflect.Field;

public final class Constants {
    /**
     * Every alias below copies this value, so if the reflective read fails they all become
     * "nopackage" together.
     */
    public static final String PACKAGE_MAIN = getMainPackageName();
    public static final String PACKAGE_LIBRARY = PACKAGE_MAIN;
    public static final String PACKAGE_SEARCH = PACKAGE_LIBRARY;
    public static final String PACKAGE_SHOP = PACKAGE_SEARCH;
    public static final String PACKAGE_READER = PACKAGE_SHOP;
    public static final String PACKAGE_QR = PACKAGE_READER;

    public static final String AMV_PACKAGE_NAME = PACKAGE_QR;

    public static final Uri ENTITLMENT_CHANGE_URI = Uri
            .parse("content://com.lorvoro.app.lib.providers.nookdata/entitlements/updatechange");

    public static final Uri CCHASH_EPUB_CONTENT_URI = Uri
             .parse("content://com.lorvoro.app.lib.providers.cchash/cc_hash_data");

    /**
     * Chosen once at class initialization; a later change in appliance mode does not update this
     * value or the OTA strings derived from it.
     */
    public static final String PARTNER_PACKAGE_NAME =
        EpdUtils.isApplianceMode() ? "com.lorvoro.partner" : "com.lorvoro.lcdpartner";

    public static final String OTA_SERVICE_CLASS_NAME = PARTNER_PACKAGE_NAME + ".otamanager.OtaIntentService";
    public static final String ACTION_CHECK_OTA = PARTNER_PACKAGE_NAME + ".otamanager.action.CHECK_OTA";
    public static final String ACTION_OTA_START_DOWNLOAD = PARTNER_PACKAGE_NAME + ".otamanager.action.OTA_START_DOWNLOAD";
    public static final String ACTION_OTA_DOWNLOADING = PARTNER_PACKAGE_NAME + ".otamanager.action.OTA_DOWNLOADING";
    public static final String ACTION_OTA_ERROR = PARTNER_PACKAGE_NAME + ".otamanager.action.OTA_ERROR";
    public static final String EXTRA_OTA_ERROR_CODE = PARTNER_PACKAGE_NAME + ".otamanager.extra.OTA_ERROR_CODE";

    // Reads the app's package name reflectively; falls back when BuildConstants is unavailable.
    private static String getMainPackageName(){
    	try {
    		Class buildConstantsClazz = Class.forName("com.lorvoro.app.BuildConstants");
    		Field field = buildConstantsClazz.getDeclaredField("PACKAGE_NAME");
    		// field.get(null) only works for a static field; a missing class, a missing field or a
    		// failed String cast all land in the catch below.
    		return (String) field.get(null);
    	}catch(Exception e){
    		return "nopackage";    		
    	}
    }
    
}
