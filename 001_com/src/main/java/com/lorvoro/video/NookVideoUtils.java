/*
 * Static helpers for video playback: they build the locker configuration from device-manager
 * properties and build values, report network connectivity, remove stored DRM rights and start the
 * sign-out flow. hasVideoTokens checks the same six values that getLockerConfig then reads, so
 * getLockerConfig gives either a fully filled LockerConfig or null.
 */
package com.lorvoro.video;

import android.content.Context;
import android.content.Intent;
import android.drm.DrmManagerClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.bn.nook.cloud.iface.Log;
import com.norradex.videocore.locker.LockerConfig;
import com.lorvoro.app.DeviceManagerInterface;

public class NookVideoUtils {
	/**
	 * Returns -1 unless removal runs; otherwise it returns the result of
	 * DrmManagerClient.removeAllRights, and the client is released afterwards.
	 */
	static public int deleteRights(Context ctx) {
		int err = -1;
		DrmManagerClient client = new DrmManagerClient(ctx);
		if(client == null) {
			Log.e("NookVideoUtils", "Create DrmManagerClient failed!");
		} else {
			err = client.removeAllRights();
			client.release();
		}
		return err;
	}

	/** Deletes what the device keeps to play the account's videos: its DRM rights. */
	static public void DeleteVODTokens(Context ctx) {
		deleteRights(ctx);
	}

	static public String getCustomProperty(Context ctx, String name) {
		return DeviceManagerInterface.getDMProperty(ctx, name);
	}

	static public boolean hasVideoTokens(Context ctx) {
		// The three persist.nook.cust values plus the OS release, model number and manufacturer
		// must all be non-null; one missing value makes the result false.
		return getCustomProperty(ctx, "persist.nook.cust.DL_3_PI_ENV") != null &&
			getCustomProperty(ctx, "persist.nook.cust.X-D3-API-KEY") != null &&
			getCustomProperty(ctx, "persist.nook.cust.D3-APP-SRC") != null &&
			Build.VERSION.RELEASE != null && 
			DeviceManagerInterface.getModelNumber(ctx) != null &&
			DeviceManagerInterface.getManufacturerNook(ctx) != null;
	}

	static public void showSignOutDialog(Context ctx) {
		Intent intent = new Intent("com.lorvoro.app.action.SIGNOUT_WITH_RESTART_OOBE");
		// The extra marks this sign-out as requested for video.
		intent.putExtra("IS_SIGNOUT_FOR_VIDEO", true);
		ctx.startActivity(intent); 
	}

	static public LockerConfig getLockerConfig(Context ctx) {
		LockerConfig lockerConfig = null;
		// A false result here returns null, which NookVideoStreamingUtil turns into
		// InvalidAPIKeyException.
		if (!hasVideoTokens(ctx)) {
			// Log bad configuration
			Log.e("NookVideoUtils", "Invalid configuration found from the system properties");
		}
		else {
			lockerConfig = new LockerConfig();
			lockerConfig.setLockerApiBasePath(NookVideoUtils.getCustomProperty(ctx, "persist.nook.cust.DL_3_PI_ENV"));
			lockerConfig.setApiKey(NookVideoUtils.getCustomProperty(ctx, "persist.nook.cust.X-D3-API-KEY"));
			lockerConfig.setApplicationSource(NookVideoUtils.getCustomProperty(ctx, "persist.nook.cust.D3-APP-SRC"));
			// The platform type takes the manufacturer value and the platform version takes the
			// model number.
			lockerConfig.getDeviceProperties().setPlatFormType(DeviceManagerInterface.getManufacturerNook(ctx));
			lockerConfig.getDeviceProperties().setPlatformVersion(DeviceManagerInterface.getModelNumber(ctx));
			lockerConfig.getDeviceProperties().setOSVersion(Build.VERSION.RELEASE);
		}
		return lockerConfig;
	}

	/**
	 * This function checks whether an active network connection exists or not.
	 */
	static public boolean isNetworkAvailable(Context context) {
		// True only when an active network is reported and it is connected.
		boolean bConnected = false;
		ConnectivityManager connectivityManager
								= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when there is no default network, hence the null check
	    // below.
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    if (null != activeNetworkInfo && activeNetworkInfo.isConnected()) {
	    	bConnected = true;
	    }
	    return bConnected;
	}
}
