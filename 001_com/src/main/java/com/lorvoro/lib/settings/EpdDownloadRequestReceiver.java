/*
 * Turns download and OTA broadcasts into toasts about OTA progress, completion and errors, and
 * starts an OTA check when onClicked is called. The constructor registers the receiver for four
 * actions through ActivityHelper. onReceive tracks download progress in mOtaProgress, and
 * onClicked reads the same field. While it is still -1, no download has been seen, so onClicked
 * also shows a "checking" toast. The completion message depends on the battery level and on
 * whether the device is charging.
 */
package com.lorvoro.lib.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.Toast;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ActivityHelper;

import com.lorvoro.view.SafeToast;

import com.lorvoro.app.lib.R;

public class EpdDownloadRequestReceiver extends BroadcastReceiver {

	private static final String TAG = "EpdDownloadRequestReceiver";
	/**
	 * -1 means no download request or OTA_DOWNLOADING broadcast has arrived yet; after one arrives
	 * the value is 0, and after that it is the percent from "ota" progress broadcasts.
	 */
	private int mOtaProgress = -1;
	/**
	 * A battery level that must be strictly exceeded for isAllowOta; the same value is also
	 * formatted into the pending-OTA message.
	 */
	final int BAT_THRESHOLD = 50;

	public EpdDownloadRequestReceiver(Activity activity){
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.bn.nook.download.DOWNLOAD_REQUEST");
        filter.addAction("com.bn.nook.download.broadcast_progress");
		filter.addAction("com.lorvoro.partner.otamanager.action.OTA_DOWNLOADING");
        filter.addAction("com.lorvoro.partner.otamanager.action.OTA_ERROR");
        ActivityHelper.registerReceiver(activity, this, filter);
	}
	
	/**
	 * Returns the "available" message when isAllowOta holds; otherwise it joins the pending title
	 * and the pending message, formatted with BAT_THRESHOLD, using "; ".
	 */
	private String getDLCompleteMsg(Context ctx) {
		boolean isAllowOta = isAllowOta(ctx);
		return isAllowOta ? ctx.getString(R.string.ota_available_message)
						  : ctx.getString(R.string.title_nook_pending_ota) + "; " + ctx.getString(R.string.msg_nook_pending_ota, BAT_THRESHOLD);
	}
	
	/**
	 * True only when capacity is above 50 and status is charging or full; for example 50% while
	 * charging gives false, and 80% while discharging gives false.
	 */
	private boolean isAllowOta(Context ctx) {
		BatteryManager batteryManager = (BatteryManager)ctx.getSystemService(Context.BATTERY_SERVICE);
		int bat_lv = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
		int batteryStatus = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
		boolean isCharging =  BatteryManager.BATTERY_STATUS_CHARGING == batteryStatus
				           || BatteryManager.BATTERY_STATUS_FULL == batteryStatus;
		Log.d(TAG, "isAllowOta: bat-lv = " + bat_lv + " / isCharging = " + isCharging);
		return BAT_THRESHOLD < bat_lv && isCharging;
	}
	
	public void onClicked(Activity activity) {
		Intent intent = new Intent("com.lorvoro.partner.otamanager.action.CHECK_OTA");
		intent.putExtra("com.lorvoro.partner.otamanager.extra.CHECK_OTA_OPTION", -1);
		intent.setComponent(new ComponentName("com.lorvoro.partner", "com.lorvoro.partner.otamanager.OtaIntentService"));
		ActivityHelper.startService(activity, intent);
		// The toast appears only before any download has been seen, so it is not shown while a
		// download is running.
		if (mOtaProgress == -1)
			SafeToast.createFromResource(activity, R.string.ota_check_message, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "onReceive: " + action);
		if (action.equals("com.bn.nook.download.DOWNLOAD_REQUEST")
		   || action.equals("com.lorvoro.partner.otamanager.action.OTA_DOWNLOADING")) {
			int productType = intent.getIntExtra("com.bn.nook.download.req_product_type", -1);
			// Moves progress from -1 to 0 so later downloading toasts show 0% and onClicked stops
			// showing the check toast.
			if (mOtaProgress == -1) mOtaProgress = 0;
			Log.d(TAG, "onReceive: productType = " + productType);
			// Only OTA_DOWNLOADING or product type 3000 shows a toast; other download requests
			// only change progress from -1 to 0.
			if (action.equals("com.lorvoro.partner.otamanager.action.OTA_DOWNLOADING")
			 || productType == 3000) {
				// Shows the downloading percent unless either the stored progress or this intent's
				// percent is 100, in which case it shows the completion message.
				SafeToast.createFromText(
					context
				  , mOtaProgress != 100 
				 && intent.getIntExtra("com.bn.nook.download.downloading_percent", 0) != 100 
					? String.format(context.getString(R.string.ota_downloading_message), mOtaProgress) 
					: getDLCompleteMsg(context)
				  , Toast.LENGTH_LONG).show();
			}
		} else if (action.equals("com.lorvoro.partner.otamanager.action.OTA_ERROR")) {
			int errorCode = intent.getIntExtra("com.lorvoro.partner.otamanager.extra.OTA_ERROR_CODE", 0);
			Log.d(TAG, "onReceive: errorCode = " + errorCode);
			// Codes of 0 or below show nothing; 504 shows "no available update" and any other
			// positive code shows the generic error.
			if (errorCode > 0)
				SafeToast.createFromResource(context
					, 504 != errorCode ? R.string.ota_error_message : R.string.ota_no_available_update_message
					, Toast.LENGTH_LONG).show();
		} else if ("com.bn.nook.download.broadcast_progress".equals(action)) {
			// Progress from downloads whose ean is not "ota" is ignored.
			if ("ota".equals(intent.getStringExtra("com.bn.nook.download.downloading_ean"))) {
				mOtaProgress = intent.getIntExtra("com.bn.nook.download.downloading_percent", 0);
				Log.d(TAG, "mOtaProgress = " + mOtaProgress);
				// Completion is announced here as well, when the progress broadcast itself reaches
				// 100.
				if (mOtaProgress == 100)
					SafeToast.createFromText(
							context
                          , getDLCompleteMsg(context)
                          , Toast.LENGTH_LONG).show();
			}
		}
	}
}
