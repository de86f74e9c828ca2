package com.bn.nook.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.bn.nook.util.DeviceUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;

public class PlatformIface {
	
	public static boolean isDemoMode(final Context context) {
		return DeviceUtils.getCurrentDevice().isDemoMode();
	}
	
	/**
	 * The preference is written only on Avatar or LCD hardware, and the call does nothing
	 * elsewhere. commit() writes synchronously.
	 */
	public static void setDemoModeAvatarOrLcd(final Context context, final boolean value) {
		if (DeviceUtils.isHardwareAvatar() || DeviceUtils.isHardwareLCD()) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("enable_demo_mode", value).commit();
		}
	}
	
	public static boolean nookReadsEnabled(final Context context) {
		return DeviceUtils.isCountryOfResidenceUS(context);
	}

	/**
	 * A set environment variable always wins, and the default path is used only when the variable
	 * is absent.
	 */
	static File getDirectory(final String envKey, final String defaultDirectory) {
		String dir = System.getenv(envKey);
		final File file;
		if (dir == null) {
			file = new File(defaultDirectory);
		}
		else {
			file = new File(dir);
		}
		
		return file;
	}
	
	/**
	 * Resolved once at class load, so later changes to the environment variable are not seen.
	 */
	private static final File EXTERNAL_SDCARD_STORAGE_DIRECTORY = getDirectory("SDCARD_STORAGE", "/storage/sdcard1");
	
	public static File getRemovableUserStorageDirectory() {
		return EXTERNAL_SDCARD_STORAGE_DIRECTORY;
	}

	public static File getBuiltinUserStorageDirectory() {
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * The mount state of the built-in user storage, as Environment gives it ("mounted", "shared", ...).
	 */
	public static String getBuiltinUserStorageState() {
		return Environment.getExternalStorageState();
	}

	/**
	 * The mount state of the removable (SD card) storage, as Environment gives it for that path.
	 */
	public static String getRemovableUserStorageState() {
		return Environment.getExternalStorageState(getRemovableUserStorageDirectory());
	}

	/**
	 * Get the webview cache directory
	 * @param context The context
	 * @return The path of the cache directory for web views
	 */
	public static String getWebApplicationCacheDir(Context context) {
		// getDir creates the private "webview" directory if needed. The "Application Cache"
		// subdirectory is only named here, not created.
		File baseDir = context.getDir("webview", Context.MODE_PRIVATE);
        baseDir = new File(baseDir, "Application Cache");
        return baseDir.getAbsolutePath();
	}
	

	/**
	 * Returns a URL for the given string; unlike new URL, this will never throw - null might be returned instead
	 */
    public static URL getUrlSquelchException(final String url) {
    	// Any failure, including a malformed string, is logged as a stack trace and turned into
    	// null, so callers must check for null.
    	try {
    		URL retVal = new URL(url);
    		return retVal;
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Reflection is used because these fields are not part of the public SDK. Where they are
     * absent, getField throws and the call quietly does nothing.
     */
    public static void disableMultiWindow(final Activity activity) {
        try {
            // Get private flag of disable multi-window by reflection 
            Field disableMultiWindow = WindowManager.LayoutParams.class.getField("PRIVATE_FLAG_DISABLE_MULTI_WINDOW_TRAY_BAR");
            Field privateFlags = WindowManager.LayoutParams.class.getField("privateFlags");
            WindowManager.LayoutParams wl = activity.getWindow().getAttributes();
            int origPrivateFlags = privateFlags.getInt(wl);
            
            // Disable multi-window by adding private flag
            privateFlags.setInt(wl, origPrivateFlags | disableMultiWindow.getInt(null));
        } catch(Exception e) {
            // Something went wrong, just catch it gracefully
        }
    }
    
    public static String getANDROID_ID(final Context context) {
    	  return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
    	}
    
    
}
