/*
 * Turns cloud notification broadcasts into work on the owning CloudService. Each per-category
 * action becomes a server-initiated sync through CloudService.dispatchSync. The SYNC and SYNC_TIME
 * actions pass their "notification" byte payload on, CCH forces a hash fetch, a connectivity
 * change starts work once the service is initialized, and a sync-failed broadcast sets a static
 * flag. Actions are matched case-insensitively, except the connectivity action, which uses exact
 * equals. After a handled cloud notification the sticky broadcast is removed, so it is not
 * delivered again to later registrations.
 */
package bn.services.cloudservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import bn.ereader.config.CloudServiceConfig;

import com.bn.protocol.sync.SyncCategory;
import com.bn.protocol.sync.SyncType;

public class CloudService$CloudNotifReceiver extends BroadcastReceiver
{
	/**
	 * Owning service. Every branch reads its managers, handler or static state through this
	 * reference.
	 */
	final CloudService	service;

	public CloudService$CloudNotifReceiver(CloudService service)
	{
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent notificationIntent)
	{
		// Starts true so any matched notification action unsticks its broadcast; branches that
		// must keep the broadcast, or that match nothing, set it to false.
		boolean doUnsticky = true;
		String notificationAction = notificationIntent.getAction();
		if (CloudServiceConfig.D)
			CloudLog.debug("CloudService", "CloudNotifReceiver: onReceive: " + notificationAction);
		if ((notificationAction.equalsIgnoreCase("com.bn.cloud.notification.HANDLE_NOTIFICATION.SYNC")))
		{
			if (CloudServiceConfig.D)
				CloudLog.debug("CloudService", "onReceive : triggering sync with other clients notification handling");
			// The payload is null if the sender put no "notification" extra; it is handed on
			// unchanged to handleSyncTimeNotification, which starts a thread for it.
			byte[] notificationByte = notificationIntent.getByteArrayExtra("notification");

			service.handleSyncTimeNotification(notificationByte);
		}
		else if (notificationAction.equalsIgnoreCase("com.bn.cloud.notification.HANDLE_NOTIFICATION.SYNC_AN"))
		{
			// Each category action below follows one pattern: the category's value and
			// SERVER_INITIATED go through the static bridge to the service's private requestSync,
			// which starts the sync, queues it, or drops it when no sync manager exists.
			CloudService.dispatchSync(service, SyncCategory.ANNOTATION.getValue(), SyncType.SERVER_INITIATED.getValue());
		}
		else if (notificationAction.equalsIgnoreCase("com.bn.cloud.notification.HANDLE_NOTIFICATION.SYNC_BO"))
		{
			CloudService.dispatchSync(service, SyncCategory.BOOKMARK.getValue(), SyncType.SERVER_INITIATED.getValue());
		}
		else if (notificationAction.equalsIgnoreCase("com.bn.cloud.notification.HANDLE_NOTIFICATION.SYNC_RP"))
		{
			CloudService.dispatchSync(service, SyncCategory.READPOSITION.getValue(), SyncType.SERVER_INITIATED.getValue());
		}
		else if (notificationAction.equalsIgnoreCase("com.bn.cloud.notification.HANDLE_NOTIFICATION.LRFR"))
		{
			CloudService.dispatchSync(service, SyncCategory.LENDREQUEST.getValue(), SyncType.SERVER_INITIATED.getValue());
		}
		else if (notificationAction.equalsIgnoreCase("com.bn.cloud.notification.HANDLE_NOTIFICATION.SYNC_LO"))
		{
			CloudService.dispatchSync(service, SyncCategory.LIBRARYOBJECT.getValue(), SyncType.SERVER_INITIATED.getValue());
		}
		else if (notificationAction.equalsIgnoreCase("com.bn.cloud.notification.HANDLE_NOTIFICATION.SYNC_DC"))
		{
			CloudService.dispatchSync(service, SyncCategory.DEVICECONTENT.getValue(), SyncType.SERVER_INITIATED.getValue());
		}
		else if (notificationAction.equalsIgnoreCase("com.bn.cloud.notification.HANDLE_NOTIFICATION.ENTITLEMENT"))
		{
			CloudService.dispatchSync(service, SyncCategory.ENTITLEMENT.getValue(), SyncType.SERVER_INITIATED.getValue());
		}
		else if (notificationAction.equalsIgnoreCase("com.bn.cloud.notification.HANDLE_NOTIFICATION.USERPROFILES"))
		{
			CloudService.dispatchSync(service, SyncCategory.USERPROFILES.getValue(), SyncType.SERVER_INITIATED.getValue());
		}
		else if (notificationAction.equalsIgnoreCase("com.bn.cloud.notification.HANDLE_NOTIFICATION.CCH"))
		{
			// true forces the fetch, unlike the connectivity branch below, which passes false.
			service.doFetchCCHash(true);
		}
		else if (notificationAction.equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			if (CloudServiceConfig.D)
				CloudLog.debug("CloudService", "onReceive : ConnectivityManager.CONNECTIVITY_ACTION");
			final ConnectivityManager manager = (ConnectivityManager) service.getApplicationContext().getSystemService(
					Context.CONNECTIVITY_SERVICE);
			final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			// Connectivity broadcasts are never removed here, whether or not the network is up.
			doUnsticky = false;
			// All three conditions must hold: a network exists, it is connected, and initialized
			// is set. On disconnect, or before the managers are ready, nothing is triggered.
			if (networkInfo != null && networkInfo.isConnected() && CloudService.initialized.get())
			{
				if (CloudServiceConfig.D)
					CloudLog.debug("CloudService", "onReceive : network appears to be connected & service initialized...");
				service.doFetchCCHash(false);
				// Posts message code 6 to the service's handler right after the non-forced hash
				// fetch request.
				service.handler.sendEmptyMessage(6);
				doUnsticky = false;
			}
		}
		else if (notificationAction.equalsIgnoreCase("com.bn.cloud.notification.HANDLE_NOTIFICATION.SYNC_TIME")
				&& service.syncManager != null)
		{
			if (CloudServiceConfig.D)
				CloudLog.debug("CloudService", "onReceive : triggering sync time notification handling");
			byte[] notificationByte = notificationIntent.getByteArrayExtra("notification");
			service.syncManager.handleSyncTime(notificationByte);
		}
		else if (notificationAction.equalsIgnoreCase("com.bn.ereader.intent.action.sync.failed"))
		{
			if (CloudServiceConfig.D)
				CloudLog.debug("CloudService", "onReceive : got sync failed...so setting boolean to trigger sync when get connectivity next");
			// Only a static flag is set here; no sync starts from this branch.
			CloudService.syncFailedPending = true;
		}
		else
		{
			// Unknown actions leave their broadcast in place.
			doUnsticky = false;
		}

		if (doUnsticky == true)
		{
			try
			{
				// Removing a sticky broadcast needs a sticky-broadcast permission. Without it the
				// SecurityException is swallowed, so the handling above still counts as done.
				service.removeStickyBroadcast(notificationIntent);
			}
			catch (SecurityException e)
			{
			}
		}
	}
}
