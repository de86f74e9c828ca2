/*
 * Loads the afdrm1 native library once, when the class is first initialized, and records the
 * outcome in a static flag that isNativeCodeLoaded reports. A failed load is logged and tried a
 * second time. Every Throwable is caught, so a missing library leaves the flag false and class
 * initialization still succeeds.
 */
package com.bn.nook.afdrm;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.SystemUtils;

/**
 * This class manages the loading of the afdrm library.
 */
public class NativeLoader {
	private static final String TAG = "NativeLoader";

	/**
	 * False until the static block finishes a load; it is written only in that block.
	 */
	private static boolean sIsNativeLibraryLoaded;

	static {
		try {
			Log.d(TAG, " [DRP]     [LOAD LIBRARY]  afdrm1 ");
			SystemUtils.loadLibrary("afdrm1");
			sIsNativeLibraryLoaded = true;
			Log.d(TAG, " [DRP]     Loaded native afdrm1 library");
		} catch (Throwable t) {
			try {
				Log.d(TAG, " [DRP]     Loading native afdrm1 library failure "
						+ t.getMessage());
				SystemUtils.loadLibrary("afdrm1");
				sIsNativeLibraryLoaded = true;
				Log.d(TAG, " [DRP]     Loaded native afdrm1 library");
			} catch (Throwable t2) {
				Log.d(TAG, " [DRP]     Could not load native afdrm1 library, details: "
						+ t2.getMessage());
				sIsNativeLibraryLoaded = false;
			}
		}
	}

	public static boolean isNativeCodeLoaded() {
		return sIsNativeLibraryLoaded;
	}
}
