/*
 * Runs the cloud sync service. Start intents are dispatched by action to the sync, download,
 * purchase, lend, profile and hash managers held in fields, and notification broadcasts reach the
 * same methods through the two receiver classes. Work that a manager refuses by returning false is
 * wrapped in a request object, added to pendingRequests, and a delayed handler message is posted.
 * Static state (cloudServiceState, initialized, syncFailedPending) is shared with receivers and
 * other callers, and cloudServiceState exists only after onCreate. A shutdown intent drains the
 * queue and then signs out; onDestroy unregisters receivers and tears the managers down.
 */
package bn.services.cloudservice;

import static bn.ereader.config.CloudServiceConfig.D;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.lorvoro.app.lib.R;
import bn.ereader.app.AccountSignOut;
import bn.ereader.app.AuthServiceBinding;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.SessionManager;
import bn.ereader.config.CloudServiceConfig;
import bn.ereader.config.Constants;
import bn.ereader.receivers.SyncCompleteObserver;
import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;
import bn.services.cloudproxy.BnCloudRequestManager;
import bn.services.cloudproxy.IBnCloudRequestHandler;
import bn.services.cloudproxy.ServiceUnavailableException;
import bn.services.cloudservice.managers.CchHashManager;
import bn.services.cloudservice.managers.CloudServiceCallbacks;
import bn.services.cloudservice.managers.ConnectionMonitor;
import bn.services.cloudservice.managers.ContentType;
import bn.services.cloudservice.managers.DownloadManager;
import bn.services.cloudservice.managers.LendManager;
import bn.services.cloudservice.managers.ProfileManager;
import bn.services.cloudservice.managers.PurchaseManager;
import bn.services.cloudservice.managers.SyncManager;

import com.bn.protocol.sync.SyncType;
import com.crittercism.app.a_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CloudService extends Service implements CloudServiceCallbacks
{
	/**
	 * Static access to the account id. It throws NullPointerException if called before any
	 * onCreate, because cloudServiceState starts null.
	 */
	public static String getAccountId()
	{
		return cloudServiceState.getAccountId();
	}

	/**
	 * Sync path used by the notification receivers and by start intents; it always passes
	 * syncWithoutAuth as false.
	 */
	private void requestSync(int categoryNum, int syncTypeValue)
	{
		if (D)
			CloudLog.debug("CloudService", "doSync  categoryNum :" + categoryNum + "  syncTypeValue :" + syncTypeValue);

		doSync(categoryNum, syncTypeValue, false);
	}

	/**
	 * Starts a sync for the given category. The request is queued when the
	 * sync manager is busy, or when it does not exist yet and the category is
	 * device content (13).
	 * 
	 * @param categoryNum
	 *            , sync category, -1 if not known
	 * @param syncTypeValue
	 *            , SyncType value indicating the type of request
	 * @param syncWithoutAuth
	 *            , perform sync request without looking if user has authenticated or not
	 */
	private void doSync(int categoryNum, int syncTypeValue, boolean syncWithoutAuth)
	{
		if (D)
			CloudLog.debug("CloudService", "doSync  categoryNum :" + categoryNum + "  syncTypeValue :" + syncTypeValue + " syncWithoutAuth : "
					+ syncWithoutAuth);

		// A false result from startSync means the request was not taken now, so it is queued for a
		// retry; a true result needs nothing more.
		if (syncManager != null && syncManager.startSync(categoryNum, syncTypeValue, syncWithoutAuth) == false)
		{
			if (DebugLog.enabled)
				DebugLog.print("SignOut", "Queueing sync");

			queueRequest(new SyncRequest(this, categoryNum, syncTypeValue, syncWithoutAuth));
		}
		else if (syncManager == null && categoryNum == 13)
		{
			if (DebugLog.enabled)
				DebugLog.print("SignOut", "Queueing DC sync");

			queueRequest(new SyncRequest(this, categoryNum, syncTypeValue, syncWithoutAuth));
		}
	}

	/*
	 * Dispatches a start command by its action. Auto sync requests that come
	 * within a minute of the last one are ignored.
	 */
	private void handleCommand(final Intent intent2)
	{
		long lastAutoSyncTime;
		boolean isAuto;
		boolean allowSync;

		// A null intent (which a sticky restart delivers), a null action, or init_sync all end
		// here with only debug logging.
		if ((intent2 == null) || (intent2.getAction() == null) || (intent2.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.init_sync")))
		{
			if (D)
				CloudLog.debug("CloudService", "onStartCommand: initializing sync");

			if (D)
				CloudLog.debug("CloudService", "doInit called");

			return;
		}

		// Every branch runs inside one catch of Throwable, so a bad extra or a failing manager
		// call ends only this command, not the service.
		try
		{
			// Sync requests are honoured only with an active session; otherwise this branch is
			// skipped with no log.
			if ((intent2.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.do_sync"))
					&& (SessionManager.isSessionActive() == true))
			{
				if (syncManager != null)
				{
					// Only SCHEDULED syncs count as automatic and are rate-limited. Any other type
					// value, including a missing one read as -1, bypasses the limit.
					isAuto = (intent2.getIntExtra("com.bn.ereader.intent.extra.do_sync_type", -1) == SyncType.SCHEDULED.getValue());
					String syncId = intent2.getStringExtra("com.bn.ereader.intent.extra.do_sync_id");
					allowSync = true;
					if (isAuto)
					{
						lastAutoSyncTime = cloudServiceState.getLastAutoSyncTime();
						// Uses the elapsed-realtime clock, so time in deep sleep counts toward the
						// gap. Example: last auto sync at 100000 ms and a request at 130000 ms
						// gives 30000 < 60000, so it is ignored; a request at 170000 ms gives
						// 70000, runs, and becomes the new reference time.
						if ((SystemClock.elapsedRealtime() - lastAutoSyncTime) < 60000)
						{
							allowSync = false;

							if (D)
								CloudLog.debug("CloudService", "handleCommand: auto sync request is sooner than 60000 = "
										+ (SystemClock.elapsedRealtime() - lastAutoSyncTime) + " ignoring !!!!!!!!!!!!!");
						}
						else
						{
							if (D)
								CloudLog.debug("CloudService", "handleCommand: ms difference between this & last auto sync request = "
										+ (SystemClock.elapsedRealtime() - lastAutoSyncTime));

							// The reference time moves only for allowed syncs, so ignored requests
							// do not extend the window.
							cloudServiceState.setLastAutoSyncTime(SystemClock.elapsedRealtime());
						}
					}
					if (allowSync)
					{
						if (DebugLog.enabled)
							DebugLog.print("SignOut", "Starting sync " + syncId + " " + new Date().toLocaleString());

						if (D)
							CloudLog.debug("CloudService",
									"handleCommand: kicking off sync isAuto = " + isAuto + " syncTypeValue = "
											+ intent2.getIntExtra("com.bn.ereader.intent.extra.do_sync_type", -1));

						   requestSync(intent2.getIntExtra("com.bn.ereader.intent.extra.do_sync_category", -1),
                               intent2.getIntExtra("com.bn.ereader.intent.extra.do_sync_type", -1));
					}
				}
				else
				{
					// A do_sync that arrives before the sync manager exists only sets this flag;
					// the request itself is not queued.
					initInProgress = true;
				}
			}
			
			 // This starts a new if chain, so it is tested even after the do_sync branch above has
			 // run. For the device-content category it calls doSync with sync type 0 and
			 // syncWithoutAuth true, with no session check. All the remaining actions are else
			 // branches of this test.
			 if (intent2.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.do_sync") && intent2.getIntExtra("com.bn.ereader.intent.extra.do_sync_category", -1) == SyncManager.CATEGORY_DEVICE_CONTENT)
		        {
		            if (D) CloudLog.debug("CloudService", "onStartCommand: Sync Device Content");
		            doSync(intent2.getIntExtra("com.bn.ereader.intent.extra.do_sync_category", -1),0,true);
		        }
			
			 else if (intent2.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.do_purchase"))
				{
					if (purchaseManager != null)
					{
						long[] list = null;
						if (D)
							CloudLog.debug("CloudService",
									"handleCommand: kicking off purchase of "
											+ intent2.getStringExtra("com.bn.ereader.intent.extra.do_purchase_ean"));
						if (D)
							CloudLog.debug("YK",
									"handleCommand: delayed kicking off purchase of "
											+ intent2.getStringExtra("com.bn.ereader.intent.extra.do_purchase_ean"));

						// The profile id list is null when the extra is absent and is passed on as
						// is.
						list = intent2.getLongArrayExtra("com.bn.intent.extra.do.purchase.profileId.list");
						purchaseManager.purchase(intent2.getStringExtra("com.bn.ereader.intent.extra.do_purchase_ean"), list,
								intent2.getBooleanExtra("com.bn.ereader.intent.extra.do_purchase_send_email", false));
					}
					else if (D)
						CloudLog.error("CloudService", "handleCommand: purchase request ignored. NOT READY YET!!!!!!!");
				}
				else if (intent2.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.do_download"))
				{
					if (downloadManager != null)
					{
						if (D)
							CloudLog.debug("CloudService", "handleCommand: kicking off download of "
									+ intent2.getStringExtra("com.bn.ereader.intent.extra.do_download_ean"));

						if (D)
							CloudLog.debug("YK", "handleCommand: kicking off download of "
									+ intent2.getStringExtra("com.bn.ereader.intent.extra.do_download_ean"));

						// Defaults when extras are missing: product type 1, content type the
						// ordinal of PURCHASED_LIB_ITEM, and no file-size check.
						downloadManager.queueDownload(intent2.getStringExtra("com.bn.ereader.intent.extra.do_download_ean"),
								intent2.getStringExtra("com.bn.ereader.intent.extra.do_download_product_ean"),
								intent2.getStringExtra("com.bn.ereader.intent.extra.do_download_product_title"),
								intent2.getIntExtra("com.bn.ereader.intent.extra.do_download_product_type", 1),
								intent2.getIntExtra("com.bn.ereader.intent.extra.do_download_content_type",
										ContentType.PURCHASED_LIB_ITEM.ordinal()),
								intent2.getBooleanExtra("com.bn.ereader.intent.extra.do_download_check_filesize", false));
					}
					else if (D)
						CloudLog.error("CloudService", "handleCommand: download request ignored. NOT READY YET!!!!!!!");
				}
				else if (intent2.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.cancel_download"))
				{
					if (downloadManager != null)
					{
						if (D)
							CloudLog.debug("CloudService", "handleCommand: canceling download of "
									+ intent2.getStringExtra("com.bn.ereader.intent.extra.do_download_ean"));

						// cancelDownload is static, but it is still called only once a download
						// manager instance exists.
						DownloadManager.cancelDownload(intent2.getStringExtra("com.bn.ereader.intent.extra.do_download_ean"));
					}
					else if (D)
						CloudLog.error("CloudService", "handleCommand: cancel download request ignored. NOT READY YET!!!!!!!");
				}
				else if (intent2.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.do_lend"))
				{
					if (lendManager != null)
					{
						if (D)
							CloudLog.debug("CloudService", "handleCommand: kicking off lend to "
									+ intent2.getStringExtra("com.bn.ereader.intent.extra.do_lend_recepient"));

						lendManager.lend(intent2.getStringExtra("com.bn.ereader.intent.extra.do_lend_ean"),
								intent2.getStringExtra("com.bn.ereader.intent.extra.do_lend_recepient"),
								intent2.getStringExtra("com.bn.ereader.intent.extra.do_lend_msg"));
					}
					else if (D)
						CloudLog.error("CloudService", "handleCommand: lend request ignored. NOT READY YET!!!!!!!");
				}
				else if (intent2.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.do_accept_lend"))
				{
					if (lendManager != null)
					{
						if (D)
							CloudLog.debug("CloudService", "onStartCommand: kicking off accept lend of "
									+ intent2.getStringExtra("com.bn.ereader.intent.extra.do_lend_ean"));

						lendManager.acceptLend(intent2.getStringExtra("com.bn.ereader.intent.extra.do_lend_ean"));
					}
					else if (D)
						CloudLog.error("CloudService", "handleCommand: accept lend request ignored. NOT READY YET!!!!!!!");
				}
				else if (intent2.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.do_reject_lend"))
				{
					if (lendManager != null)
					{
						if (D)
							CloudLog.debug("CloudService", "handleCommand: kicking off reject lend of "
									+ intent2.getStringExtra("com.bn.ereader.intent.extra.do_lend_ean"));

						lendManager.rejectLend(intent2.getStringExtra("com.bn.ereader.intent.extra.do_lend_ean"));
					}
					else if (D)
						CloudLog.error("CloudService", "handleCommand: accept lend request ignored. NOT READY YET!!!!!!!");
				}
				else if (intent2.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.do_return_lend"))
				{
					if (lendManager != null)
					{
						if (D)
							CloudLog.debug("CloudService", "handleCommand: kicking off return lend of "
									+ intent2.getStringExtra("com.bn.ereader.intent.extra.do_lend_ean"));

						lendManager.returnLend(intent2.getStringExtra("com.bn.ereader.intent.extra.do_lend_ean"));
					}
					else if (D)
						CloudLog.error("CloudService", "handleCommand: accept lend request ignored. NOT READY YET!!!!!!!");
				}
				else if (intent2.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.create_profile"))
				{
					if (profileManager != null)
					{
						if (D)
							CloudLog.debug("CloudService", "onStartCommand: kicking off create profile request for type = "
									+ intent2.getStringExtra("com.bn.intent.extra.create.profile.fname"));

						// The profile type defaults to 0 when its extra is missing; its key uses
						// the action prefix, while the name extras use the extra prefix.
						profileManager.createProfile(intent2.getIntExtra("com.bn.ereader.intent.action.create.profile.type", 0),
								intent2.getStringExtra("com.bn.intent.extra.create.profile.fname"),
								intent2.getStringExtra("com.bn.intent.extra.create.profile.lname"));
					}
					else if (D)
						CloudLog.error("CloudService", "handleCommand: CREATE_PROFILE request ignored. NOT READY YET!!!!!!!");
				}
				else if (intent2.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.fetch_cchash"))
				{
					if (cchHashManager != null)
					{
						doFetchCCHash(true);
					}
					else if (D)
						CloudLog.error("CloudService", "handleCommand: DO_FETCH_CCHASH ignored. NOT READY YET!!!!!!!");
				}
				else if (intent2.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.do_sync_upgrade_request"))
				{
					if (DebugLog.enabled)
						DebugLog.print("CloudService", "UpgradeSyncService");

					// The upgrade request goes to the queue rather than running directly, and only
					// while isUpgradePending() is false.
					if (syncManager != null && !syncManager.isUpgradePending())
					{
						if (D)
							CloudLog.debug("CloudService", "adding upgrade request to Queue");

						queueRequest(new UpgradeSyncRequest(this));
					}
				}
				else if (intent2.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.do_get_read_position"))
				{
					if (syncManager != null)
					{
						// Read positions are fetched only when the state reports that other
						// clients need syncing; otherwise the request is only logged.
						if (syncWithOtherClientsNeeded())
						{
							if (D)
								CloudLog.debug("CloudService", "handleCommand: kicking off get read position of "
										+ intent2.getStringExtra("com.bn.intent.extra.getreadposition.ean"));

							syncManager.getReadPosition(intent2.getStringExtra("com.bn.intent.extra.getreadposition.ean"));
						}
						else if (D)
							CloudLog.debug("CloudService", "handleCommand: Ignring get read position of "
									+ intent2.getStringExtra("com.bn.intent.extra.getreadposition.ean")
									+ " There are no other Clients to sync with");
					}
					else if (D)
						CloudLog.error("CloudService", "handleCommand: get read position request ignored. NOT READY YET!!!!!!!");
				}
				else if (intent2.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.do_set_read_position"))
				{
					if (syncManager != null)
					{

						// A false result queues the same ean, offset and timestamp as a
						// SetReadPositionRequest. A missing timestamp is read as 0.
						if ((syncManager.setReadPosition(intent2.getStringExtra("com.bn.intent.extra.setreadposition.ean"),
								intent2.getStringExtra("com.bn.intent.extra.setreadposition.rmsdkoffset"),
								intent2.getLongExtra("com.bn.intent.extra.setreadposition.timestamp", 0)) == false))
						{
							if (D)
								CloudLog.error("CloudService", "Adding setReadPosition to Queue.");
							queueRequest(new SetReadPositionRequest(this, intent2
									.getStringExtra("com.bn.intent.extra.setreadposition.ean"), intent2
									.getStringExtra("com.bn.intent.extra.setreadposition.rmsdkoffset"), intent2
									.getLongExtra("com.bn.intent.extra.setreadposition.timestamp", 0)));
						}
					}
					else if (D)
						CloudLog.error("CloudService", "handleCommand: DO_SET_READ_POSITION ignored. NOT READY YET!!!!!!!");
				}
				else if (intent2.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.add_samples_to_locker"))
				{
					if (syncManager != null)
					{
						// A missing profile id is passed as -1.
						syncManager.addSamples(intent2.getStringArrayListExtra("com.bn.intent.extra.samples.ean.list"),intent2.getLongExtra("com.bn.intent.extra.profile.id", -1));
					}
				}
				else if (intent2.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.add_entitlements"))
				{
					ArrayList<String> entitlementList = null;
					// Here the default for a missing extra is 0, and the entitlement list is read
					// only when the id is 0. Any other id leaves the list null.
					long profileId = intent2.getLongExtra("com.bn.intent.extra.entitlement.all.profile.id", 0);
					if(profileId == 0)
					{/*Valid entitlement list will be present only if the profile id is not all profiles*/
						entitlementList= ((ArrayList<String>) intent2.getSerializableExtra("com.bn.intent.extra.entitlement.list"));
					}				
					boolean isRemoveExisting = intent2.getBooleanExtra("com.bn.intent.extra.entitlement.remove.existing", false);
					boolean isRemoveExistingOnProfile = intent2.getBooleanExtra("com.bn.intent.extra.entitlement.remove.existing.on.profile", 
							false);
					if (syncManager != null)
					{
						syncManager.addEntitlements(entitlementList,isRemoveExisting,isRemoveExistingOnProfile,profileId);
					}
				}
				else if (intent2.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.add_remove_entitlements"))
				{
					ArrayList<String> addEntitlementList = null;
					ArrayList<String> removeEntitlementList = null;
					// Both lists are read unconditionally and may be null; lastChunk defaults to
					// false.
					addEntitlementList = ((ArrayList<String>) intent2.getSerializableExtra("com.bn.intent.extra.add.entitlement.list"));
					removeEntitlementList = ((ArrayList<String>) intent2.getSerializableExtra("com.bn.intent.extra.remove.entitlement.list"));
					boolean lastChunk = intent2.getBooleanExtra("com.bn.intent.extra.entitlement.last.chunk",false);
					if (syncManager != null)
					{
						syncManager.addRemoveEntitlements(addEntitlementList, removeEntitlementList, lastChunk);
					}
				}
				else if (intent2.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.shutdown_sync"))
				{
					// The shutdown steps run in this order: silence error messages, refuse new
					// intents, pause downloads, limit sync to outgoing items, flush the outgoing
					// items, wait for the queue, then sign out. Each step has its own try, so one
					// failure does not skip the rest.
					try
					{
						if (DebugLog.enabled)
							DebugLog.print("SignOut", "1) Disabling cloud error messages");

						CloudServiceReceiver.disableErrorMessages();
					}
					catch (Exception e)
					{
						/* so that we don't end the service shutdown process. */
					}
					try
					{
						if (DebugLog.enabled)
							DebugLog.print("SignOut", "2) Stop accepting new cloud intents");

						CloudServiceReceiver.stopAcceptingIntents();
					}
					catch (Exception e)
					{

					}

					try
					{
						if (DebugLog.enabled)
							DebugLog.print("SignOut", "3) Disconnect downloads");

						DownloadManager.pauseAll();
					}
					catch (Exception e)
					{

					}
					try
					{
						if (DebugLog.enabled)
							DebugLog.print("SignOut", "3) Set sync manager to only process outgoing items and ignore incoming items");

						// If syncManager is null, this call and the count below throw
						// NullPointerException. The catches absorb it and shutdown continues to
						// the wait loop.
						syncManager.setOutgoingOnly();
					}
					catch (Exception e)
					{

					}
					try
					{
						int outgoingCount = syncManager.outgoingCount();
						// A final user-initiated sync over all categories (-1) runs only when the
						// device is online and there is something to send.
						if (AppUtils.isOnline() && outgoingCount > 0)
						{
							if (DebugLog.enabled)
								DebugLog.print("SignOut", "4) There are " + outgoingCount + " outgoing items.  Performing a last minute sync.");
							requestSync(-1, SyncType.USER_INITIATED.getValue());
						}
						else
						{
							if (DebugLog.enabled)
								DebugLog.print("SignOut", "4) There are no outgoing items.");
						}
					}
					catch (Exception e)
					{

					}
					// The loop waits while requests remain queued and the auth service binding
					// reports active connections. It exits as soon as either runs out, or after
					// 60000 ms. Example: entered at uptime 5000, a check at 65100 gives 60100 >
					// 60000 and ends the wait. It sleeps 100 ms per pass on the thread running
					// handleCommand.
					boolean keepLooping;
					long enterTime = SystemClock.uptimeMillis();
					do
					{
						try
						{
							if (!pendingRequests.isEmpty() && EReaderApp.serviceConnection.getActiveCount() > 0)
								keepLooping = true;
							else
								keepLooping = false;

							if (keepLooping)
							{
								Thread.sleep(100);

								if ((SystemClock.uptimeMillis() - enterTime) > 60000)
								{
									if (DebugLog.enabled)
										DebugLog.print("SignOut", "5a) Sync and Request queues timed out.");

									keepLooping = false;
								}
							}

						}
						catch (InterruptedException e)
						{
							// An interrupt repeats the check instead of ending the wait; the 60000
							// ms limit still applies on later passes.
							keepLooping = true;
							e.printStackTrace();
						}
					}
					while (keepLooping);

					if (DebugLog.enabled)
						DebugLog.print("SignOut", "5b) Sync and Request queues are empty.");

					// The callback is given this service; sign-out is the last shutdown step.
					final SignOutCallback signOutCallback = new SignOutCallback(this);
					if (DebugLog.enabled)
						DebugLog.print("SignOut", "6) Signingout from cloud");
					AccountSignOut.signOut(getApplicationContext(), signOutCallback);
					return;
				}
				else if (intent2.getAction().equalsIgnoreCase("com.bn.ereader.intent.action.download_failed"))
				{
					if (downloadManager != null)
					{
						if (D)
							CloudLog.debug("CloudService", "handleCommand: kicking off download failed of "
									+ intent2.getStringExtra("com.bn.nook.download.downloaded_ean"));

						// A missing failure status is passed as 0.
						downloadManager.onDownloadFailed(intent2.getIntExtra("com.bn.nook.download.FAILED_STATUS", 0),
								intent2.getStringExtra("com.bn.nook.download.downloaded_ean"),
								intent2.getStringExtra("com.bn.nook.download.req_base_url"));
					}
					else if (D)
						CloudLog.error("CloudService", "handleCommand: download failed request ignored. NOT READY YET!!!!!!!");
				}

		}
		catch (Throwable e)
		{
			// Any throwable is passed to a_2.a together with the intent's string form; the stack
			// trace is printed only when D is set.
			a_2.a("CloudService.handleCommand(): " + intent2);
			a_2.a(e);
			if (D)
				e.printStackTrace();
		}
	}

	/**
	 * Each call adds one entry to pendingRequests and posts message code 3 with a 3000 ms delay,
	 * so several queued requests leave several delayed messages. Vector is synchronized, so adds
	 * from different threads do not corrupt it.
	 */
	private void queueRequest(Object request)
	{
		if (D)
			CloudLog.debug("CloudService", "SyncManager is busy. Queuing request to try again in 1 sec");
		pendingRequests.add(request);
		handler.sendEmptyMessageDelayed(3, 3000);
	}

	/**
	 * Static, so it outlives a single service instance; each onCreate replaces it with a new
	 * state.
	 */
	static CloudServiceState	cloudServiceState	= null;

	public static void setAccountId(String accountId)
	{
		cloudServiceState.setAccountId(accountId);
	}

	/**
	 * Does nothing until cchHashManager exists. forceFetch is true for explicit requests and false
	 * for connectivity changes.
	 */
	final void doFetchCCHash(final boolean forceFetch)
	{
		if (D)
			CloudLog.debug("CloudService", "doFetchCCHash : forceFetch = " + forceFetch);

		if (cchHashManager != null)
			cchHashManager.fetch(forceFetch);
	}

	/**
	 * Returns false when the state is missing or the check throws, so callers such as the
	 * do_get_read_position branch then skip their work.
	 */
	public static boolean syncWithOtherClientsNeeded()
	{
		if (cloudServiceState != null)
		{
			try
			{

				if (D)
					CloudLog.debug("CloudService", "syncWithOtherClientsNeeded " + cloudServiceState.needsSyncWithOtherClients());

				return cloudServiceState.needsSyncWithOtherClients();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Static flag, set both by the sync-failed broadcast and by markSyncFailed.
	 */
	static boolean	syncFailedPending	= false;

	public static void markSyncFailed()
	{
		if (D)
			CloudLog.debug("CloudService", "onReceive : got sync failed...so setting boolean to trigger sync when get connectivity next");
		syncFailedPending = true;
	}

	final void destroyManagers()
	{
		// Cleared first so the connectivity receiver stops starting work while the managers are
		// torn down.
		initialized.set(false);

		if (D)
			CloudLog.debug("CloudService", "destroyManagers called");

		if (syncManager != null)
		{
			syncManager.shutdown();
			syncManager = null;
		}
		if (lendManager != null)
		{
			lendManager.shutdown();
			lendManager = null;
		}
		if (downloadManager != null)
		{
			downloadManager.destroy();
			downloadManager = null;
		}
		if (purchaseManager != null)
		{
			purchaseManager.shutdown();
			purchaseManager = null;
		}
		if (cchHashManager != null)
		{
			// The hash manager is cleared through a static call, not through the instance.
			CchHashManager.clear();
			cchHashManager = null;
		}
	}

	/**
	 * Nothing happens when syncManager is null; otherwise a refused batch is queued whole as a
	 * SyncListRequest.
	 */
	public final void processSyncItems(final List items)
	{
		if (syncManager != null)
			if (syncManager.processItems(items) == false)
				queueRequest(new SyncListRequest(this, items));
	}

	public final void processSyncItemsWithExtra(final List items, final int eventType, final String extra)
	{
		if (DebugLog.enabled)
			DebugLog.print("CloudService", "doProcessSyncItems   extra : " + ((extra != null) ? extra : "n/a"));

		if (syncManager != null)
			if (syncManager.processItemsWithExtra(items, eventType, extra) == false)
			{
				if (D)
					CloudLog.debug("CloudService", "SyncManager is busy, putting item in queue");

				queueRequest(new SyncItemsRequest(this, items, eventType, extra));
			}
	}

	public final void processSyncItemsWithObserver(final List items, final SyncCompleteObserver observer)
	{
		if (DebugLog.enabled)
			DebugLog.print("CloudService", "doProcessSyncItems  SyncCompleteObserver extra : n/a");

		if (syncManager != null)
			if (syncManager.processItemsWithObserver(items, observer) == false)
			{
				if (D)
					CloudLog.debug("CloudService", "SyncManager is busy, putting item in queue");

				// the observer is not carried over to the queued request
				queueRequest(new SyncItemsRequest(this, items, 1, null));
			}
	}
	
	public final void processSyncItemsAndDownload(final List items, final List downloadItems, final com.google.protobuf.ByteString downloadOptions, final String mediaType, final SyncCompleteObserver observer)
	{
		if (D)
			CloudLog.debug("CloudService", "doProcessSyncItemsAndDownload  SyncCompleteObserver mediaType :"+mediaType);

		if (D)
			CloudLog.debug("YK", "doProcessSyncItemsAndDownload  SyncCompleteObserver mediaType :"+mediaType);
		
		// The queued request carries downloadItems and downloadOptions rather than the mediaType
		// and observer that the direct call uses.
		if (syncManager != null)
			if (syncManager.processItemsForMedia(items,mediaType, observer) == false)
				queueRequest(new SyncDownloadRequest(this, items, downloadItems, downloadOptions));
	}

	public final void handleSyncTimeNotification(byte[] data)
	{
		if (D)
			CloudLog.debug("CloudService", "handleSyncTimeNotifcationResponse starting");
		// Each notification gets its own new thread, so the calling receiver returns at once.
		new SyncTimeNotifThread(this, "SWOCNotifThread", data).start();
	}

	@Override
	public final void resumeDownloads()
	{
		// Here and in pauseDownloads the instance only serves as a readiness test; resumeAll and
		// pauseAll are static.
		if (downloadManager != null)
			DownloadManager.resumeAll();
	}

	@Override
	public final void pauseDownloads()
	{
		if (downloadManager != null)
			DownloadManager.pauseAll();
	}

	/**
	 * Binder that onBind hands out for the matching action; one instance per service.
	 */
	private final ICloudService$Stub	binder				= new BinderImpl(this);

	/**
	 * Static and atomic because receivers and other threads read it; destroyManagers sets it to
	 * false.
	 */
	static public AtomicBoolean	initialized			= new AtomicBoolean(false);

	SyncManager					syncManager			= null;
	DownloadManager				downloadManager		= null;
	LendManager					lendManager			= null;
	PurchaseManager				purchaseManager		= null;
	CchHashManager				cchHashManager		= null;
	ProfileManager				profileManager		= null;
	/**
	 * Set when do_sync arrives before the sync manager exists; clearInitInProgress resets it.
	 */
	boolean						initInProgress		= false;

	IBnCloudRequestHandler		requestHandler		= null;
	/**
	 * Request objects for work that a manager refused; onDestroy replaces the vector rather than
	 * clearing it.
	 */
	Vector						pendingRequests		= new Vector(2);

	/**
	 * registerForNotifications registers notifReceiver with the filters below; each
	 * registerReceiver call adds one more filter to that same receiver.
	 */
	IntentFilter				syncFilter			= new IntentFilter("com.bn.cloud.notification.HANDLE_NOTIFICATION.SYNC");
	IntentFilter				syncAnFilter		= new IntentFilter("com.bn.cloud.notification.HANDLE_NOTIFICATION.SYNC_AN");
	IntentFilter				syncBoFilter		= new IntentFilter("com.bn.cloud.notification.HANDLE_NOTIFICATION.SYNC_BO");
	IntentFilter				syncRpFilter		= new IntentFilter("com.bn.cloud.notification.HANDLE_NOTIFICATION.SYNC_RP");
	IntentFilter				syncLoFilter		= new IntentFilter("com.bn.cloud.notification.HANDLE_NOTIFICATION.SYNC_LO");
	private IntentFilter		abcFilter			= new IntentFilter("com.bn.cloud.notification.HANDLE_NOTIFICATION.ABC");
	private IntentFilter		refreshCrFilter		= new IntentFilter("com.bn.cloud.notification.HANDLE_NOTIFICATION.REFCR");
	private IntentFilter		lrfrFilter			= new IntentFilter("com.bn.cloud.notification.HANDLE_NOTIFICATION.LRFR");
	private IntentFilter		sfFilter			= new IntentFilter("com.bn.cloud.notification.HANDLE_NOTIFICATION.SF");
	IntentFilter				entitlementFilter		= new IntentFilter("com.bn.cloud.notification.HANDLE_NOTIFICATION.ENTITLEMENT");
	IntentFilter				userProfilesFilter		= new IntentFilter("com.bn.cloud.notification.HANDLE_NOTIFICATION.USERPROFILES");
	IntentFilter				syncTimeFilter		= new IntentFilter("com.bn.cloud.notification.HANDLE_NOTIFICATION.SYNC_TIME");
	IntentFilter				cchFilter			= new IntentFilter("com.bn.cloud.notification.HANDLE_NOTIFICATION.CCH");
	IntentFilter				connectivityFilter	= new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
	IntentFilter				refreshCategoryFilter	= new IntentFilter("com.bn.nook.intent.action.sync.refresh_category");
	IntentFilter				syncFailedFilter	= new IntentFilter("com.bn.ereader.intent.action.sync.failed");
	private IntentFilter		syncLstFilter		= new IntentFilter("com.bn.cloud.notification.HANDLE_NOTIFICATION.SYNC_LST");

	private ConnectionMonitor	connectionMonitor	= null;

	/**
	 * Passed to BnCloudRequestManager.getRequestHandler as the user callback.
	 */
	IBnCloudRequestHandler.IUser	requestUser = new UserCallback(this);

	/**
	 * Receives the numbered messages posted in this class: 2 from onCreate, 3 after queueing, and
	 * 6 on connectivity.
	 */
	Handler	handler	= new ServiceHandler(this);

	/**
	 * Static bridge so the receiver classes can reach the private requestSync.
	 */
	static void dispatchSync(CloudService service, int categoryNum, int syncTypeValue)
	{
		service.requestSync(categoryNum, syncTypeValue);
	}

	static void obtainBnCloudRequestHandler(CloudService service)
	{
		if (D)
			CloudLog.debug("CloudService", "obtainBnCloudRequestHandler called");
		try
		{
			// The return value is not kept here; only the service and requestUser are passed in.
			BnCloudRequestManager.getRequestHandler(service, service.requestUser);
		}
		catch (ServiceUnavailableException e)
		{
			// An unavailable proxy service is only logged; no retry is scheduled here.
			if (D)
				CloudLog.logException("CloudService", "obtainBnCloudRequestHandler: exception", e);
		}
	}

	static void initManagers(CloudService service)
	{
		if (D)
			CloudLog.debug("CloudService", "initManagers called");
		// The managers are built on a separate thread, so they can still be null for a while after
		// this returns.
		new InitManagersThread(service, "InitManagerThread").start();
	}

	static void registerForNotifications(CloudService service)
	{
		if (D)
			CloudLog.debug("CloudService", "registerForNotifications called");
		// The flags keep registration from repeating; onDestroy unregisters the receivers and
		// resets the flags.
		if (!service.notifRegistered)
		{
			service.registerReceiver(service.notifReceiver, service.syncFilter);
			service.registerReceiver(service.notifReceiver, service.syncAnFilter);
			service.registerReceiver(service.notifReceiver, service.syncBoFilter);
			service.registerReceiver(service.notifReceiver, service.syncRpFilter);
			service.registerReceiver(service.notifReceiver, service.syncLoFilter);
			service.registerReceiver(service.notifReceiver, service.entitlementFilter);
			service.registerReceiver(service.notifReceiver, service.userProfilesFilter);
			service.registerReceiver(service.notifReceiver, service.syncTimeFilter);
			service.registerReceiver(service.notifReceiver, service.cchFilter);
			service.registerReceiver(service.notifReceiver, service.connectivityFilter);
			service.registerReceiver(service.notifReceiver, service.syncFailedFilter);
			service.notifRegistered = true;
		}
		if (!service.refreshRegistered)
		{
			service.registerReceiver(service.refreshCategoryReceiver, service.refreshCategoryFilter);
			service.refreshRegistered = true;
		}
	}

	static CloudService getService(CloudService service)
	{
		return service;
	}

	/**
	 * Always returns false, whatever the flag held before.
	 */
	static boolean clearInitInProgress(CloudService service)
	{
		service.initInProgress = false;
		return false;
	}

	/**
	 * Both receivers hold this service. They are created with the instance but registered only by
	 * registerForNotifications.
	 */
	CloudService$CloudNotifReceiver	notifReceiver		= new CloudService$CloudNotifReceiver(this);
	CloudService$RefreshSyncCategoryReceiver refreshCategoryReceiver = new CloudService$RefreshSyncCategoryReceiver(this);

	boolean				notifRegistered		= false;
	boolean				refreshRegistered	= false;

	@Override
	public IBinder onBind(Intent intent)
	{
		if (DebugLog.enabled)
			DebugLog.printInfo("CloudService", "onBind called");

		// Only the action from R.string.action_icloudservice gets the binder; any other bind gets
		// null.
		if (intent.getAction().equalsIgnoreCase(getString(R.string.action_icloudservice)))
		{
			return binder;
		}

		return null;
	}

	volatile boolean	shuttingDown	= false;

	@Override
	public void onCreate()
	{
		if (D)
			CloudLog.debug("CloudService", "onCreate called");
		try
		{
			// All notifications from the app context are cancelled at startup. A failure here is
			// ignored so that creation continues.
			NotificationManager notificationManager = (NotificationManager) EReaderApp.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null)
			{
				notificationManager.cancelAll();
			}
		}
		catch (Exception e)
		{
			// Ignored
		}

		// Must come before anything reads cloudServiceState; the static account getters and
		// syncWithOtherClientsNeeded depend on it.
		cloudServiceState = new CloudServiceState(this, this);

		// sendEmptyMessage only posts message 2; it is handled later through handler.
		handler.sendEmptyMessage(2);
		if (D)
			CloudLog.debug("CloudService", "Clear Notifications");
		File uploadFile = new File(Constants.UPGRADE_SOURCE_ID_FILE);
		// Whether the upgrade file exists alone decides the source id flag: true when present,
		// false otherwise.
		if (uploadFile.exists())
		{
			try
			{
				DebugLog.printInfo("CloudService", "Upgrade file exists " + Constants.UPGRADE_SOURCE_ID_FILE);
				Constants.setSourceId(true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		else
		{
			DebugLog.printInfo("CloudService", "Upgrade file does not exists " + Constants.UPGRADE_SOURCE_ID_FILE);
			Constants.setSourceId(false);
		}

		// The auth binding is static on EReaderApp, so it is bound once per process and reused by
		// later service instances; the shutdown wait loop reads its active count.
		if (EReaderApp.serviceConnection == null)
		{
			AuthServiceConnection serviceConnection = new AuthServiceConnection(this);
			EReaderApp.serviceConnection = new AuthServiceBinding(serviceConnection);
			Intent i = new Intent(getString(R.string.action_iauthutil));
			getApplicationContext().bindService(i, EReaderApp.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		connectionMonitor = new ConnectionMonitor(this);
		// Registered on the application context; onDestroy unregisters it from that same context,
		// as Android requires.
		getApplicationContext().registerReceiver(connectionMonitor, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}

	@Override
	public void onDestroy()
	{
		if (D)
			CloudLog.debug("CloudService", "Cloud Service onDestroy called");
		if (notifRegistered == true)
		{
			// One unregisterReceiver call removes the receiver from every filter it was registered
			// with.
			unregisterReceiver(notifReceiver);
			notifRegistered = false;
		}

		if (refreshRegistered== true)
		{
			unregisterReceiver(refreshCategoryReceiver);
			refreshRegistered = false;
		}

		// Runs after the receivers are gone, so no broadcast reaches a manager that is being
		// destroyed.
		destroyManagers();

		// A fresh vector drops all queued requests.
		pendingRequests = new Vector(2);

		if (requestHandler != null)
			requestHandler.shutdown();

		// Unregistered unconditionally, matching the unconditional registration in onCreate.
		getApplicationContext().unregisterReceiver(connectionMonitor);
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		if (CloudServiceConfig.D)
			CloudLog.debug("CloudService", "onStart called");

		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (CloudServiceConfig.D)
			CloudLog.debug("CloudService", "onStartCommand called");

		handleCommand(intent);
		// START_STICKY_COMPATIBILITY lets the system restart the service after it is killed,
		// though a restart is not guaranteed. Restarts arrive with a null intent, which
		// handleCommand ignores.
		return START_STICKY_COMPATIBILITY;
	}

}
