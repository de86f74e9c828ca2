/*
 * Asks the service's sync manager to refresh one sync category when a refresh-category broadcast
 * arrives, taking the category from the intent's integer "category" extra.
 */
package bn.services.cloudservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bn.ereader.config.CloudServiceConfig;

import com.bn.protocol.sync.SyncCategory;

public class CloudService$RefreshSyncCategoryReceiver extends BroadcastReceiver
{
	final CloudService	service;

	public CloudService$RefreshSyncCategoryReceiver(CloudService service)
	{
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{

		if (intent != null)
		{
			String action = intent.getAction();

			if (CloudServiceConfig.D)
				CloudLog.debug("CloudService", "RefreshSyncCategoryReceiver: onReceive: " + action);

			if (action.equalsIgnoreCase("com.bn.nook.intent.action.sync.refresh_category"))
			{
				// A missing extra is read as -1. Whenever fromValue yields null, the request is
				// only logged and the sync manager is not called.
				SyncCategory category = SyncCategory.fromValue(intent.getIntExtra("category", -1));
				if(category != null)
				{
					service.syncManager.refreshCategory(category);
				}
				else
				{
					if (CloudServiceConfig.D)
						CloudLog.debug("CloudService", "RefreshSyncCategoryReceiver: invalid category value !!!!!!!!!!!!!!!");
				}

			}

		}
	}
}
