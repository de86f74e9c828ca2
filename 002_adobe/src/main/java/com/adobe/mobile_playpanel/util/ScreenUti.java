/*
 * Converts between dp, sp and pixels and reports the screen size, with density and size taken from
 * one DisplayMetrics object cached in a static field by whichever getScreenMetrics overload runs
 * first. sp conversions read scaledDensity fresh each time, and getSettingItemHeight measures the
 * display on its own.
 */
package com.adobe.mobile_playpanel.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * methods for device Screen information
 */
public class ScreenUti {
	/**
	 * Once set, this object is kept for the life of the class and shared by every method that
	 * reads density or size.
	 */
	static DisplayMetrics metric = null;

	public static DisplayMetrics getScreenMetrics(Activity activity) {
		if (metric == null) {
			metric = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		}
		return metric;
	}

	public static DisplayMetrics getScreenMetrics(Context context) {
		if (metric == null) {
			metric = context.getResources().getDisplayMetrics();
		}
		return metric;
	}

	public static int getSettingItemHeight(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int dHeight = dm.heightPixels;
		float density = dm.density;
		int dpi = 640;
		int screenHeightDp = (int) (dHeight / density);
		// Doubles dpi from 640 until it reaches the screen height in dp. For 1920 px at density 3,
		// the height is 640 dp, dpi stays 640, and 1920*1920*60/(640*640*3) gives 180.
		while (dpi < screenHeightDp) {
			dpi *= 2;
		}
		return (int) ((dHeight * dHeight * 60) / (dpi * 640 * density));
	}

	public static int getScreenHeightPX(Context context) {
		if (metric == null) {
			metric = getScreenMetrics(context);
		}
		return metric.heightPixels;
	}

	public static int getScreenWidthPX(Context context) {
		if (metric == null) {
			metric = getScreenMetrics(context);
		}
		return metric.widthPixels;
	}

	/**
	 * Dip to px
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = getScreenMetrics(context).density;
		// Adding 0.5 before the int cast rounds positive values to the nearest integer: 10 dp at
		// density 2.0 gives 20.5, which becomes 20, and 10.75 dp gives 22.
		return (int) (dipValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = getScreenMetrics(context).density;
		return (int) (pxValue / scale + 0.5f);
	}

	public static int px2sp(Context context, float pxValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / fontScale + 0.5f);
	}

	public static int sp2px(Context context, float spValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}
}
