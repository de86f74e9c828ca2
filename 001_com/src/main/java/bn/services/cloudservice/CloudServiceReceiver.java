/*
 * Relays ereader broadcasts to the cloud service. Each recognised inbound action is matched and
 * then either restarted as a service intent or re-sent as a locker-sync status broadcast. The
 * inbound extras are copied, usually under different keys, into the outgoing intent, and requests
 * that lack required extras are logged and dropped. Two static flags hold state for the whole
 * process and change how later broadcasts are handled. setShuttingDown() makes the receiver ignore
 * every action from then on. suppressFailures() turns sync failures into COMPLETED broadcasts and
 * stops download-failure handling.
 */
package bn.services.cloudservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bn.ereader.config.CloudServiceConfig;
import bn.ereader.util.AppUtils;
import bn.ereader.util.Preferences;
import bn.services.cloudservice.managers.ContentType;

import com.bn.protocol.sync.SyncCategory;
import com.bn.protocol.sync.SyncType;

import java.util.ArrayList;
import java.util.Date;

public class CloudServiceReceiver extends BroadcastReceiver
{
	/**
	 * Static, so the flag applies to every instance of this receiver in the process. Nothing in
	 * this class clears it again once it is set.
	 */
	private static boolean isShuttingDown = false;
	/**
	 * Also static and one-way. When set, it changes only the sync.failed and FAILED_DOWNLOAD
	 * branches.
	 */
	private static boolean isFailureSuppressed = false;

	/**
	 * After this call, each later onReceive only logs the action and returns without starting any
	 * service.
	 */
	public static void setShuttingDown()
	{
		isShuttingDown = true;
	}

	/**
	 * After this call, sync failures are reported as COMPLETED with no error code, and download
	 * failures are no longer passed on to the service.
	 */
	public static void suppressFailures()
	{
		isFailureSuppressed = true;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		// Checked before the action is read, so during shutdown even the init and shutdown actions
		// themselves are ignored.
		if (isShuttingDown)
		{
			if (CloudServiceConfig.D)
				CloudLog.debug("CloudServiceReceiver", "onReceive : " + intent.getAction() + ", but ignoring it (isShuttingDown == TRUE)");
		}
		else
		{
			String action = intent.getAction();
			if (CloudServiceConfig.D)
			{
				CloudLog.debug("CloudServiceReceiver", "onReceive : " + action);
			}

			// Actions are matched without regard to case. The inbound names use dots, while the
			// service actions started here use underscores, so the two kinds of names must not be
			// mixed up when adding a branch.
			if (action.equalsIgnoreCase("com.bn.ereader.intent.action.init.sync"))
			{
				context.startService(new Intent("com.bn.ereader.intent.action.init_sync"));
			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.shutdown.sync"))
			{
				if (CloudServiceConfig.D)
					CloudLog.debug("CloudServiceReceiver", "Shutting down CloudService");
				context.startService(new Intent("com.bn.ereader.intent.action.shutdown_sync"));
			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.do.sync"))
			{
				// A missing category stays -1 and is forwarded as -1. This value also decides
				// whether the request counts as APP_INITIATED below.
				int cat = intent.getIntExtra("com.bn.intent.extra.do.sync.category", -1);
				boolean userInitiated = intent.getBooleanExtra("com.bn.intent.extra.do.sync.user.initiated", false);
				boolean reasonBookClosed = intent.getBooleanExtra("com.bn.intent.extra.do.sync.reason.bookclosed", false);
				String id = intent.getStringExtra("com.bn.intent.extra.do.sync.id");
				if (CloudServiceConfig.D)
				{
					CloudLog.debug("CloudServiceReceiver", "ACTION_BN_DO_SYNC: cat = " + cat + " user initiated = " + userInitiated + " reasonBookClosed = " + reasonBookClosed);
				}

				// A sync request caused by closing a book is dropped when
				// CloudService.syncWithOtherClientsNeeded() returns false. User-initiated requests
				// and other requests without the book-closed flag always go ahead.
				if (reasonBookClosed && !CloudService.syncWithOtherClientsNeeded())
				{
					if (CloudServiceConfig.D)
					{
						CloudLog.debug("CloudServiceReceiver", "Ignoring sync request because of book closed because sync with other clients is not needed");
					}
				}
				else
				{
					// The first matching flag sets the type, in order: user, book closed, auto,
					// then a valid category. For example, userInitiated=true with
					// reasonBookClosed=true gives USER_INITIATED. A request with no flags and
					// cat=-1 keeps type 0.
					int type = 0;

					if (userInitiated)
					{
						type = SyncType.USER_INITIATED.getValue();
					}
					else if (reasonBookClosed)
					{
						type = SyncType.READER_INITIATED.getValue();
					}
					else if (intent.getBooleanExtra("com.bn.intent.extra.do.sync.auto", false))
					{
						type = SyncType.SCHEDULED.getValue();
					}
					else if (cat != -1)
					{
						type = SyncType.APP_INITIATED.getValue();
					}

					// The id may be null; it is forwarded unchanged.
					Intent i = new Intent("com.bn.ereader.intent.action.do_sync");
					i.putExtra("com.bn.ereader.intent.extra.do_sync_category", cat);
					i.putExtra("com.bn.ereader.intent.extra.do_sync_type", type);
					i.putExtra("com.bn.ereader.intent.extra.do_sync_id", id);
					context.startService(i);
				}
			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.sync.started"))
			{
				// Sync start is only re-broadcast as a locker status. No service is started.
				Intent i = new Intent("bn.ereader.intent.action.INTENT_LOCKER_SYNC_BROADCAST");
				i.putExtra("bn.ereader.intent.action.EXTRA_LOCKER_SYNC_BROADCAST_STATUS", "STARTED");
				context.sendBroadcast(i);
			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.sync.completed"))
			{
				// The category and type fall back to -1 when absent, and the initial-sync flag
				// falls back to false. All three are copied into the COMPLETED broadcast.
				int categoryId = intent.getIntExtra("com.bn.intent.extra.do.sync.category", -1);
				boolean isInitialSync = intent.getBooleanExtra("com.bn.intent.extra.sync.initial", false);
				int syncType = intent.getIntExtra("com.bn.intent.extra.do.sync.type", -1);
				if (CloudServiceConfig.D)
				{
					CloudLog.debug("CloudServiceReceiver", "onReceive ACTION_BN_SYNC_COMPLETED: catid " + categoryId + "  InitialSync : " + isInitialSync);
				}
				Intent i = new Intent("bn.ereader.intent.action.INTENT_LOCKER_SYNC_BROADCAST");
				i.putExtra("bn.ereader.intent.action.EXTRA_LOCKER_SYNC_BROADCAST_STATUS", "COMPLETED");
				i.putExtra("bn.ereader.intent.action.EXTRA_LOCKER_SYNC_BROADCAST_INITITAL_SYNC", isInitialSync);
				i.putExtra("bn.ereader.intent.action.EXTRA_LOCKER_SYNC_BROADCAST_SYNC_CATEGORY", categoryId);
				i.putExtra("bn.ereader.intent.action.EXTRA_LOCKER_SYNC_BROADCAST_SYNC_TYPE", syncType);
				context.sendBroadcast(i);
				// The completion time is stored in epoch milliseconds before
				// AppUtils.onSyncCompleted runs, so the stored date is already updated during that
				// call.
				Preferences.put("lastSyncDate", new Date().getTime());
				AppUtils.onSyncCompleted(context);
			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.sync.failed"))
			{
				// Without suppression, a failure becomes a FAILED broadcast. The error code is
				// forwarded under its original key, and only when it is present.
				if (!isFailureSuppressed)
				{
					Intent i = new Intent("bn.ereader.intent.action.INTENT_LOCKER_SYNC_BROADCAST");
					i.putExtra("bn.ereader.intent.action.EXTRA_LOCKER_SYNC_BROADCAST_STATUS", "FAILED");
					final String errorcode = intent.getStringExtra("com.bn.intent.extra.sync.errorcode");
					if (errorcode != null)
					{
						i.putExtra("com.bn.intent.extra.sync.errorcode", errorcode);
					}
					context.sendBroadcast(i);
				}
				else
				{
					// With suppression on, listeners receive COMPLETED instead of FAILED. No
					// category, type or initial-sync extras are added, unlike a real completion.
					Intent i = new Intent("bn.ereader.intent.action.INTENT_LOCKER_SYNC_BROADCAST");
					i.putExtra("bn.ereader.intent.action.EXTRA_LOCKER_SYNC_BROADCAST_STATUS", "COMPLETED");
					context.sendBroadcast(i);
				}
			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.sync.progress"))
			{
				Intent i = new Intent("bn.ereader.intent.action.INTENT_LOCKER_SYNC_BROADCAST");
				i.putExtra("bn.ereader.intent.action.EXTRA_LOCKER_SYNC_BROADCAST_STATUS", "PROGRESS");
				context.sendBroadcast(i);
			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.do.purchase"))
			{
				Intent i = new Intent("com.bn.ereader.intent.action.do_purchase");
				String ean = intent.getStringExtra("com.bn.intent.extra.do.purchase.ean");
				// A null ean ends the branch with only a debug log. The intent built above is then
				// discarded unsent.
				if (ean != null)
				{
					// We can't do a purchase without an ean, so send it along or don't do anything.
					if (CloudServiceConfig.D)
					{
						CloudLog.debug("CloudServiceReceiver", "onReceive : kicking off cloud service to do purchase ean = " + ean);
					}
					i.putExtra("com.bn.ereader.intent.extra.do_purchase_ean", ean);
					long[] profileIds;
					profileIds = intent.getLongArrayExtra("com.bn.intent.extra.do.purchase.profileId.list");
					// The profile list is forwarded only when it is non-null and non-empty, so an
					// empty array looks the same to the service as an absent one.
					if (profileIds != null && profileIds.length != 0)
					{
						i.putExtra("com.bn.intent.extra.do.purchase.profileId.list", profileIds);
					}

					// The send-email flag is always set on the outgoing intent, defaulting to
					// false.
					i.putExtra("com.bn.ereader.intent.extra.do_purchase_send_email", intent.getBooleanExtra("com.bn.intent.extra.do.purchase.send.email", false));

					context.startService(i);
				}
				else
				{
					if (CloudServiceConfig.D)
					{
						CloudLog.debug("CloudServiceReceiver", "onReceive : IGNORING PURCHASE INTENT BECAUSE EAN IS NULL!!!!!!!!!!");
					}
				}
			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.do.download"))
			{
				// Every download extra except the ean is copied even when absent. The two string
				// extras may be forwarded as null.
				Intent i = new Intent("com.bn.ereader.intent.action.do_download");
				String ean = intent.getStringExtra("com.bn.intent.extra.do.download.ean");
				if (ean != null)
				{
					// We can't do a download without an ean, so send it along or don't do anything.
					if (CloudServiceConfig.D)
					{
						CloudLog.debug("CloudServiceReceiver", "onReceive : kicking off sync service to do download for ean = " + ean);
					}
					i.putExtra("com.bn.ereader.intent.extra.do_download_ean", ean);
					i.putExtra("com.bn.ereader.intent.extra.do_download_product_ean", intent.getStringExtra("com.bn.intent.extra.do.download.productEan"));
					i.putExtra("com.bn.ereader.intent.extra.do_download_product_title", intent.getStringExtra("com.bn.intent.extra.do.download.productTitle"));
					// Defaults used when the sender omits them: product type 1, and the ordinal of
					// ContentType.PURCHASED_LIB_ITEM as the content type.
					i.putExtra("com.bn.ereader.intent.extra.do_download_product_type", intent.getIntExtra("com.bn.intent.extra.do.download.product.type", 1));
					i.putExtra("com.bn.ereader.intent.extra.do_download_content_type", intent.getIntExtra("com.bn.intent.extra.do.download.content.type", ContentType.PURCHASED_LIB_ITEM.ordinal()));
					i.putExtra("com.bn.ereader.intent.extra.do_download_check_filesize", intent.getBooleanExtra("com.bn.intent.extra.do.download.check.filesize", false));
					i.putExtra("com.bn.ereader.intent.extra.do_download_url", intent.getStringExtra("com.bn.intent.extra.do.download.url"));

					context.startService(i);
				}
				else
				{
					if (CloudServiceConfig.D)
					{
						CloudLog.debug("CloudServiceReceiver", "onReceive : IGNORING DOWNLOAD INTENT BECAUSE EAN IS NULL!!!!!!!!!!");
					}
				}
			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.cancel.download"))
			{
				// Cancelling reads the same inbound ean key as a download and forwards it under
				// the same download ean key, so the service can match the two requests.
				Intent i = new Intent("com.bn.ereader.intent.action.cancel_download");
				String ean = intent.getStringExtra("com.bn.intent.extra.do.download.ean");
				if (ean != null)
				{
					// We can't cancel a download without an ean, so send it along or don't do anything.
					if (CloudServiceConfig.D)
					{
						CloudLog.debug("CloudServiceReceiver", "onReceive : kicking off sync service to cancel download for ean = " + ean);
					}
					i.putExtra("com.bn.ereader.intent.extra.do_download_ean", ean);

					context.startService(i);
				}
				else
				{
					if (CloudServiceConfig.D)
					{
						CloudLog.debug("CloudServiceReceiver", "onReceive : IGNORING DOWNLOAD INTENT BECAUSE EAN IS NULL!!!!!!!!!!");
					}
				}
			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.create.profile"))
			{
				Intent i = new Intent("com.bn.ereader.intent.action.create_profile");
				// The profile type defaults to 2 when absent.
				int type = intent.getIntExtra("com.bn.ereader.intent.action.create.profile.type", 2);
				String fName = intent.getStringExtra("com.bn.intent.extra.create.profile.fname");
				String lName = intent.getStringExtra("com.bn.intent.extra.create.profile.lname");
				// Missing first or last names are replaced with fixed strings, so the service
				// always receives two non-null names.
				if (fName == null)
					fName = "TestFName";
				if (lName == null)
					lName = "TestLName";

				if (CloudServiceConfig.D)
				{
					CloudLog.debug("CloudServiceReceiver", "onReceive : kicking off sync service to do create profile type = " + type + " name = " + fName + " " + lName);
				}

				i.putExtra("com.bn.ereader.intent.action.create.profile.type", type);
				i.putExtra("com.bn.intent.extra.create.profile.fname", fName);
				i.putExtra("com.bn.intent.extra.create.profile.lname", lName);
				context.startService(i);
			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.add.samples.to.locker"))
			{
				Intent i = new Intent("com.bn.ereader.intent.action.add_samples_to_locker");

				// We'll request the ean list and profile id, then pass them along to the service.

				ArrayList<String> eanList = intent.getStringArrayListExtra("com.bn.intent.extra.do.add.samples.eans");
				long profileId = intent.getLongExtra("com.bn.intent.extra.do.add.samples.profile.id", -1);

				// The request is dropped if the list is null or empty, or if the profile id is
				// negative (absent reads as -1). A profile id of 0 passes.
				if (eanList == null || eanList.size() <= 0 || profileId < 0)
				{
					// Hard error.  We need both an ean list and a profile id.  Just log it.
					if (CloudServiceConfig.D)
					{
						CloudLog.debug("CloudServiceReceiver", "onReceive : IGNORING ADD SAMPLES INTENT BECAUSE LIST OF EANS IS NULL OR PROFILE ID IS INVALID");
					}
				}
				else
				{
					i.putExtra("com.bn.intent.extra.samples.ean.list", eanList);
					i.putExtra("com.bn.intent.extra.profile.id", profileId);
					context.startService(i);
				}
			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.do.lend"))
			{

				String ean = intent.getStringExtra("com.bn.intent.extra.lending.op.ean");
				String recepient = intent.getStringExtra("com.bn.intent.extra.do.lend.recepient");
				// The recipient must have at least four characters. For example, "a@b" (three
				// characters) is rejected, while "ab@c" passes. The message extra is optional and
				// may be forwarded as null.
				if (ean == null || recepient == null || recepient.length() <= 3)
				{
					if (CloudServiceConfig.D)
					{
						CloudLog.debug("CloudServiceReceiver", "onReceive : IGNORING LEND INTENT BECAUSE EAN IS NULL OR RECEPIENT IS NULL OR INVALID!!!!!!!!!!");
					}
				}
				else
				{
					Intent msg = new Intent("com.bn.ereader.intent.action.do_lend");
					msg.putExtra("com.bn.ereader.intent.extra.do_lend_ean", ean);
					msg.putExtra("com.bn.ereader.intent.extra.do_lend_recepient", recepient);
					msg.putExtra("com.bn.ereader.intent.extra.do_lend_msg", intent.getStringExtra("com.bn.intent.extra.do.lend.message"));
					if (CloudServiceConfig.D)
					{
						CloudLog.debug("CloudServiceReceiver", "onReceive : kicking off sync service to do lend for ean = " + ean);
					}
					context.startService(msg);
				}

			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.do.accept.lend"))
			{
				// Accept, reject and return all read the same lending ean key and forward it under
				// the same do_lend_ean key. They differ only in the service action.
				String ean = intent.getStringExtra("com.bn.intent.extra.lending.op.ean");
				if (ean == null)
				{
					if (CloudServiceConfig.D)
					{
						CloudLog.debug("CloudServiceReceiver", "onReceive : IGNORING ACCEPT LEND INTENT BECAUSE EAN IS NULL!!!!!!!!!!");
					}
				}
				else
				{
					Intent msg = new Intent("com.bn.ereader.intent.action.do_accept_lend");
					msg.putExtra("com.bn.ereader.intent.extra.do_lend_ean", ean);
					if (CloudServiceConfig.D)
					{
						CloudLog.debug("CloudServiceReceiver", "onReceive : kicking off sync service to do accept lend for ean = " + ean);
					}
					context.startService(msg);
				}
			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.do.reject.lend"))
			{
				String ean = intent.getStringExtra("com.bn.intent.extra.lending.op.ean");
				if (ean == null)
				{
					if (CloudServiceConfig.D)
					{
						CloudLog.debug("CloudServiceReceiver", "onReceive : IGNORING REJECT LEND INTENT BECAUSE EAN IS NULL!!!!!!!!!!");
					}
				}
				else
				{
					Intent msg = new Intent("com.bn.ereader.intent.action.do_reject_lend");
					msg.putExtra("com.bn.ereader.intent.extra.do_lend_ean", ean);
					if (CloudServiceConfig.D)
					{
						CloudLog.debug("CloudServiceReceiver", "onReceive : kicking off sync service to do reject lend for ean = " + ean);
					}
					context.startService(msg);
				}
			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.lend.return"))
			{
				String ean = intent.getStringExtra("com.bn.intent.extra.lending.op.ean");
				if (ean == null)
				{
					if (CloudServiceConfig.D)
					{
						CloudLog.debug("CloudServiceReceiver", "onReceive : IGNORING RETURN LEND INTENT BECAUSE EAN IS NULL!!!!!!!!!!");
					}
				}
				else
				{
					// A lend return is started under the do_return_lend action, whose name differs
					// from the inbound lend.return action.
					Intent msg = new Intent("com.bn.ereader.intent.action.do_return_lend");
					msg.putExtra("com.bn.ereader.intent.extra.do_lend_ean", ean);
					if (CloudServiceConfig.D)
					{
						CloudLog.debug("CloudServiceReceiver", "onReceive : kicking off sync service to do return lend for ean = " + ean);
					}
					context.startService(msg);
				}
			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.add.samples.to.locker.done"))
			{
				// request a sync of the library objects after samples were added
				Intent msg = new Intent("com.bn.ereader.intent.action.do_sync");
				// After samples are added, the receiver starts an app-initiated sync of only the
				// LIBRARYOBJECT category. Unlike do.sync, this service intent carries no id extra.
				msg.putExtra("com.bn.ereader.intent.extra.do_sync_category", SyncCategory.LIBRARYOBJECT.getValue());
				msg.putExtra("com.bn.ereader.intent.extra.do_sync_type", SyncType.APP_INITIATED.getValue());
				context.startService(msg);
			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.do.get.readposition"))
			{
				Intent i = new Intent("com.bn.ereader.intent.action.do_get_read_position");

				String ean = intent.getStringExtra("com.bn.intent.extra.getreadposition.ean");

				// The ean is passed through as read, with no presence check, and keeps the same
				// key on the outgoing intent.
				i.putExtra("com.bn.intent.extra.getreadposition.ean", ean);

				if (CloudServiceConfig.D)
				{
					CloudLog.debug("CloudServiceReceiver", "onReceive : kicking off cloud service to get read position for ean = " + intent.getStringExtra("com.bn.intent.extra.getreadposition.ean"));
				}

				context.startService(i);

			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.do.set.readposition"))
			{
				Intent i = new Intent("com.bn.ereader.intent.action.do_set_read_position");

				String ean = intent.getStringExtra("com.bn.intent.extra.setreadposition.ean");
				String rmsdkPosition = intent.getStringExtra("com.bn.intent.extra.setreadposition.rmsdkoffset");
				// A missing timestamp is forwarded as 0. All three extras keep their inbound keys.
				long devicetime = intent.getLongExtra("com.bn.intent.extra.setreadposition.timestamp", 0);

				i.putExtra("com.bn.intent.extra.setreadposition.ean", ean);
				i.putExtra("com.bn.intent.extra.setreadposition.rmsdkoffset", rmsdkPosition);
				i.putExtra("com.bn.intent.extra.setreadposition.timestamp", devicetime);

				if (CloudServiceConfig.D)
				{
					CloudLog.debug("CloudServiceReceiver", "onReceive : kicking off cloud service to set read position for ean = " + intent.getStringExtra("com.bn.intent.extra.setreadposition.ean"));
				}

				context.startService(i);

			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.do.sync_upgrade.request"))
			{
				// The intent carries no extras; only the action tells the service what to do.
				Intent i = new Intent("com.bn.ereader.intent.action.do_sync_upgrade_request");

				if (CloudServiceConfig.D)
				{
					CloudLog.debug("CloudServiceReceiver", "onReceive : kicking off cloud service to do sync upgrade request");
				}

				context.startService(i);

			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.add.entitlements"))
			{
				Intent i = new Intent("com.bn.ereader.intent.action.add_entitlements");
				// A non-zero all-profiles id takes the place of the entitlement list. For example,
				// 0 forwards the serialized list, while 7 forwards only the id 7 and leaves the
				// list off.
				long allProfiles = intent.getLongExtra("com.bn.intent.extra.entitlement.all.profile.id", 0);
				if (allProfiles == 0)
					i.putExtra("com.bn.intent.extra.entitlement.list", (ArrayList) intent.getSerializableExtra("com.bn.intent.extra.entitlement.list"));
				else
					i.putExtra("com.bn.intent.extra.entitlement.all.profile.id", allProfiles);

				// Both remove flags are always forwarded, defaulting to false.
				i.putExtra("com.bn.intent.extra.entitlement.remove.existing", intent.getBooleanExtra("com.bn.intent.extra.entitlement.remove.existing", false));
				i.putExtra("com.bn.intent.extra.entitlement.remove.existing.on.profile", intent.getBooleanExtra("com.bn.intent.extra.entitlement.remove.existing.on.profile", false));
				context.startService(i);
			}
			else if (action.equalsIgnoreCase("com.bn.ereader.intent.action.add.remove.entitlements"))
			{

				Intent i = new Intent("com.bn.ereader.intent.action.add_remove_entitlements");

				// Both lists are forwarded as read and may be null. The last-chunk flag is
				// forwarded alongside them, defaulting to false.
				ArrayList listToAddToLocker = (ArrayList) intent.getSerializableExtra("com.bn.intent.extra.add.entitlement.list");
				ArrayList listToRemoveFromLocker = (ArrayList) intent.getSerializableExtra("com.bn.intent.extra.remove.entitlement.list");

				i.putExtra("com.bn.intent.extra.add.entitlement.list", listToAddToLocker);
				i.putExtra("com.bn.intent.extra.remove.entitlement.list", listToRemoveFromLocker);
				i.putExtra("com.bn.intent.extra.entitlement.last.chunk", intent.getBooleanExtra("com.bn.intent.extra.entitlement.last.chunk", false));

				context.startService(i);
			}
			else if (action.equalsIgnoreCase("com.bn.ereader.download.FAILED_DOWNLOAD"))
			{
				int status = intent.getIntExtra("com.bn.nook.download.FAILED_STATUS", 0);
				// Only statuses 404 and 498 are passed on to the service, and only while failures
				// are not suppressed. Any other status, or a missing one (which reads as 0), is
				// ignored.
				if (!isFailureSuppressed && (status == 404 || status == 498))
				{
					Intent i = new Intent("com.bn.ereader.intent.action.download_failed");
					// The failed ean is renamed to the downloaded_ean key, while the base URL and
					// status keep their inbound keys.
					i.putExtra("com.bn.nook.download.downloaded_ean", intent.getStringExtra("com.bn.nook.download.FAILED_EAN"));
					i.putExtra("com.bn.nook.download.req_base_url", intent.getStringExtra("com.bn.nook.download.req_base_url"));
					i.putExtra("com.bn.nook.download.FAILED_STATUS", status);
					context.startService(i);
				}
			}
		}
	}
}
