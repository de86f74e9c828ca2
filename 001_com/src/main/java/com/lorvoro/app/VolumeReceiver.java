/*
 * Keeps the stored SD card and adaptive-storage state in step with system storage broadcasts and
 * the app's APP_INIT action. Mounts record the path and refresh the mount state. Unmounts clear
 * the path, the root and the saved folder URI. External-application changes set adaptive-storage
 * availability.
 */
package com.lorvoro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.settings.SettingsHelper;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.ServerEnvironment;
import com.lorvoro.lib.epdcommon.EpdUtils;

public class VolumeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();

		if(Intent.ACTION_MEDIA_MOUNTED.equals(action)){

		    // Remember the mount point of non-emulated volumes
		    if (intent.getDataString() != null && !intent.getDataString().contains("emulated") && !EpdUtils.isEpd())
		    {
		        ServerEnvironment.setSdCardMountPath(intent.getDataString());
		    }

			// Check against the current mounted mount name and decide whether to update or not
			ServerEnvironment.updateMountState(context);

			if(!EpdUtils.isEpd())
			{
				// On non-EPD devices, the library opens when the settings say this mount should be
				// announced.
				final boolean mountNotifyUser = AppSettingsUtils.shouldNotifyMount(context, intent.getDataString());
				if(mountNotifyUser)
				{
					ActivityHelper.launchLibrary(context, false, "launch_sideload");
				}
			}
		} else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
			ServerEnvironment.clearSdCardMountPath();

	        ServerEnvironment.setSdCardRoot(context, null);

	        // Clear the SD card Nook folder content uri
	        SettingsHelper.putString(context,  "contentUriNookFolderSDCard", "");
		} else if("com.lorvoro.action.APP_INIT".equals(action)) {
			// Check against the current mounted mount name and decide whether to update or not
			ServerEnvironment.updateMountState(context);
		}
		else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action) || Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action))
		{
			String[] pkgList =
			    intent.getStringArrayExtra(
			            Intent.EXTRA_CHANGED_PACKAGE_LIST);
			// A broadcast with no package list returns here, before the mount state refresh below.
			if (pkgList == null) {
			        return;
			}
			boolean needUpdateDb = false;
			for (String pkgName : pkgList) {
				// Any package name containing "adaptivestoragesupport" makes the change relevant,
				// and the first match ends the scan.
				if (pkgName.contains("adaptivestoragesupport")) {
				    needUpdateDb = true;
				    break;
				}
			}
			if(needUpdateDb)
            {
                if (intent.getAction().equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE))
                {
                    ServerEnvironment.setAdaptiveStorageAvailable(context, true, null);
                } else if (intent.getAction().equals(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)) {
                    ServerEnvironment.setAdaptiveStorageAvailable(context, false, null);
                }
            }
            // Runs for every broadcast that has a package list, whether or not adaptive storage
            // changed.
            ServerEnvironment.updateMountState(context);
		}
	}
}
