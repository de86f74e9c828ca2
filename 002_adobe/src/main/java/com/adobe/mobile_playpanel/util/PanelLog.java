package com.adobe.mobile_playpanel.util;

import android.util.Log;

/**
 * for you to deal with the logs
 * 
 */
public class PanelLog {
	/***
	 * open or close the debug log
	 */
	public static boolean isLogDebug = false;

	/***
	 * open or close the error log
	 */
	public static boolean isLogError = true;

	/**
	 * if you are running the debug information, set true, else false
	 */
	public static boolean debugInformation = false;

	/**
	 * Controlled by debugInformation rather than isLogDebug, and logs at error level, not debug.
	 */
	public static void Debug(String usage, String message) {
		if (debugInformation == true)
			Log.e(usage, message);
	}

	public static void d(String tag, String message) {
		if (isLogDebug) {
			Log.d(tag, message);
		}
	}

	public static void e(String tag, String message) {
		if (isLogError) {
			Log.e(tag, message);
		}
	}


	/**
	 * Logs the throwable with its stack trace when error logging is on.
	 */
	public static void printStackTrace(Throwable throwable) {
		if (isLogError) {
			Log.e("PanelLog", Log.getStackTraceString(throwable));
		}
	}
}
