/*
 * Reads and writes named values in the platform settings tables through a ContentResolver. The two
 * wifi keys in SECURE_SETTINGS go to the secure table and every other name to the system table.
 * Reads query the "value" column by name, while writes and URIs go through the inherited helpers
 * of Settings.NameValueTable.
 */
package com.bn.nook.reader.commonui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

public class BrightnessSettings extends Settings.NameValueTable{
	public static final String WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON = "wifi_networks_available_notification_on";
	public static final String WIFI_DISABLED = "wifi_disabled"; 
	public static final String SCREEN_BRIGHTNESS = "screen_brightness";
	
	public static final int MAX_BRIGHTNESS = 255;
	public static final int MIN_BRIGHTNESS = 30;

    private static final Uri SYSTEM_URI = android.provider.Settings.System.CONTENT_URI;
    private static final Uri SECURE_URI = android.provider.Settings.Secure.CONTENT_URI;
    private static final String[] SECURE_SETTINGS = new String[] { WIFI_DISABLED, WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON};


    private static final String TAG = BrightnessSettings.class.getName();

    /**
     * A missing row or failed query yields null, and Integer.parseInt(null) throws
     * NumberFormatException. So both that case and a non-numeric value surface as
     * SettingNotFoundException.
     */
    public static int getInt(ContentResolver cr, String name)throws Settings.SettingNotFoundException {
        String v = getStringValueOrNull(cr, name);
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException nfe) {
            throw new Settings.SettingNotFoundException(name);
        }
    }
    /**
     * Returns def in those cases instead of throwing.
     */
    public static int getInt(ContentResolver cr, String name, int def) {
        int v;
        try {
            v = getInt(cr, name);
        } catch (Settings.SettingNotFoundException snfe) {
            v = def;
        }
        return v;
    }
    /**
     * Matches names exactly and case-sensitively against SECURE_SETTINGS; unlisted names go to the
     * system table.
     */
    private static Uri getContentProviderUriForKey(String key)
    {
    	Uri ret = SYSTEM_URI;
    	for (String secure: SECURE_SETTINGS)
    	{
    		if (secure.equals(key))
    		{
    			ret = SECURE_URI;
    			break;
    		}
    	}
    	
    	return ret;
    }
    
    /**
     * Reads the first matching row only. Any exception, including one from a null cursor, gives
     * null, and the cursor is closed in every case.
     */
    public static String getStringValueOrNull(ContentResolver cr, String name)
    {
    	String value = null;
    	Cursor c = null;
        Uri property = getContentProviderUriForKey(name);
    	try
    	{
    		c = cr.query(property, new String[] { "value" }, "name=?",
    				new String[] { name }, null);
    		if (c.moveToNext())
    			value = c.getString(0);
    	}
    	catch (Exception e)
    	{
    		value = null;
    	}
    	finally
    	{
    		if (c != null)
    			c.close();
    	}
    	
    	return value;
    }
    
    public static Uri getUriFor(String name)
    {
    	return getUriFor(getContentProviderUriForKey(name), name);
    }
    
    /**
     * Stores the decimal text of the value, which getInt parses back.
     */
    public static boolean putInt(ContentResolver cr, String name, int value) {
        return putString(cr, name, Integer.toString(value));
    }
    
    public static boolean putString(ContentResolver cr, String name, String value)
    {
    	return putString(cr, getContentProviderUriForKey(name), name, value);
    }
    
}
