/*
 * Turns broadcast intents into explicit service intents for CloudService. onReceive matches the
 * incoming action, ignoring case, against a fixed else-if chain of action strings. It then checks
 * and copies the relevant extras, renames keys where the service expects different ones, and calls
 * startService. A partial wake lock is taken before dispatch and handed at the end to a background
 * thread that releases it about ten seconds later, so the CPU stays awake while the service
 * starts. The PowerManager used for this is cached in a static field shared by every instance.
 * Video actions are considered only when NookApplication reports feature 3.
 */
package com.bn.nook.cloud.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bn.gpb.sync.SyncGPB;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.service.CloudService;
import com.bn.nook.core.Constants;
import com.lorvoro.encore.D;

import java.util.ArrayList;

/**
 * The only state is the cached PowerManager. Each broadcast is handled entirely within one
 * onReceive call, and the actual work is left to the started service.
 */
public class CloudServiceReceiver extends BroadcastReceiver  {
    private static final String TAG = CloudServiceReceiver.class.getSimpleName();
    /**
     * Fetched lazily from the first Context that reaches grabPartialWakeLock and reused after
     * that. It is static so later receiver instances skip the system service lookup.
     */
    private static PowerManager s_pm = null;

    /**
     * Each branch builds a new intent and targets CloudService by class name, so only that
     * component receives it. The outgoing action uses underscores where the incoming one used
     * dots, for example "do.sync" in becomes "do_sync" out. Because the chain is else-if, the
     * first matching action wins and at most one service intent is started per broadcast. An
     * action that matches nothing starts no service. Branches that reject their input only log and
     * then reach the delayed wake lock release at the end.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Taken before any branch runs so the CPU cannot sleep between this broadcast and the
        // service start. It is released either by the delayed thread at the end, or directly
        // before each of the two exceptions thrown in the samples branch.
        final WakeLock wakeLock = grabPartialWakeLock(context);
        if (D.D) Log.d(TAG, "onReceive : " + action);

        if (action.equalsIgnoreCase("com.bn.nook.intent.action.init.sync")) {
            Log.d(TAG, "Sync Action : ACTION_BN_INIT_SYNC");

            // No extras are carried over from the incoming broadcast for the initial sync.
            Intent serviceIntent = new Intent("com.bn.nook.intent.action.init_sync");
            serviceIntent.setClassName(Constants.PACKAGE_MAIN,
                    CloudService.class.getName());
            context.startService(serviceIntent);
        } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.do.sync")) {
            // the sync type is chosen in this order: user initiated, book closed, scheduled (auto),
            // then app initiated when a category is given

            int category = intent.getIntExtra("com.bn.intent.extra.do.sync.category", -1);
            boolean isUserIniatedSync = intent.getBooleanExtra("com.bn.intent.extra.do.sync.user.initiated", false);
            boolean isReaderIntiatedSync = intent.getBooleanExtra("com.bn.intent.extra.do.sync.reason.bookclosed", false);

            // This test runs before the type is chosen. So a book-closed request is dropped
            // whenever CloudService reports no sync with other clients is needed, even if the
            // user-initiated flag is also set.
            if (isReaderIntiatedSync && !CloudService.syncWithOtherClientsNeeded()) {
            	Log.d(TAG, "Sync Action : ACTION_BN_DO_SYNC: Ignoring sync request because of book closed because sync with other clients is not needed");
            } else {
	            // Stays 0 when no flag is set and no category was given. For example, user flag
	            // true gives USER_INITIATED even with book closed also true. Only category 4 set
	            // gives APP_INITIATED. No extras at all sends type 0 with category -1.
	            int type = 0;
	            if (isUserIniatedSync) {
	                type = SyncGPB.SyncType.USER_INITIATED.getNumber();
	            } else if (isReaderIntiatedSync) {
	                type = SyncGPB.SyncType.READER_INITIATED.getNumber();
	            } else {
	                // The auto flag is read only when neither the user nor the book-closed flag
	                // was set, so it cannot override either of them.
	                boolean isAutoSync = intent.getBooleanExtra("com.bn.intent.extra.do.sync.auto", false);
	                if (isAutoSync) {
	                    type = SyncGPB.SyncType.SCHEDULED.getNumber();
	                } else if (category != -1) {
	                    // a category was given, so this sync was requested by the app
	                    type = SyncGPB.SyncType.APP_INITIATED.getNumber();
	                }
	            }
	
	            if (D.D) Log.d(TAG, "Sync Action : ACTION_BN_DO_SYNC: category = " + category + "; type = " + type + "; user initiated = " + isUserIniatedSync + "; reasonBookClosed = " + isReaderIntiatedSync);
	
	            Intent serviceIntent = new Intent("com.bn.nook.intent.action.do_sync");
	            serviceIntent.setClassName(Constants.PACKAGE_MAIN,
	            		CloudService.class.getName());
	            // The category is forwarded as read, including -1 when the sender gave none.
	            serviceIntent.putExtra("com.bn.nook.intent.extra.do_sync_category", category);
	            serviceIntent.putExtra("com.bn.nook.intent.extra.do_sync_type", type);
	            context.startService(serviceIntent);
            }
        } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.do.sync.test")) {
            // The value is forwarded unchanged under the same key, with 0 when it is absent. This
            // branch does no range check.
            int intervalSec = intent.getIntExtra("com.bn.intent.extra.do.sync.test.delay.min", 0);
            Log.d(TAG, "ACTION_BN_DO_SYNC_TEST: received...starting service with delay = " + intervalSec);

            Intent serviceIntent = new Intent("com.bn.nook.intent.action.do_sync_test");
            serviceIntent.putExtra("com.bn.intent.extra.do.sync.test.delay.min", intervalSec);
            serviceIntent.setClassName(Constants.PACKAGE_MAIN,
            		CloudService.class.getName());
            context.startService(serviceIntent);
        } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.sync.event")) {
            // sync events need no handling here
        } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.do.purchase")) {
            String ean = intent.getStringExtra("com.bn.intent.extra.do.purchase.ean");
            int rentalDays = intent.getIntExtra("com.bn.intent.extra.do.purchase.rental.days", 0);
            // Only a null ean is rejected here, so an empty string is still forwarded, unlike the
            // sample download branch.
            if (ean != null) {
                if (D.D) Log.d(TAG, "onReceive : kicking off cloud service to do purchase ean = " + ean + " rentalDays = " + rentalDays);

                Intent serviceIntent = new Intent("com.bn.nook.intent.action.do_purchase");
                serviceIntent.putExtra("com.bn.nook.intent.extra.do_purchase_ean", ean);
                // The profile list and the rental days are attached only when supplied, or when
                // non-zero for rental days. The service therefore sees a missing extra rather than
                // null or 0.
                long[] profileIdList = intent.getLongArrayExtra("com.bn.intent.extra.do.purchase.profileId.list");
                if (profileIdList != null) {
                	serviceIntent.putExtra("com.bn.intent.extra.do.purchase.profileId.list", profileIdList);
                }
                if (rentalDays != 0) {
                	serviceIntent.putExtra("com.bn.intent.extra.do.purchase.rental.days", rentalDays);
                }
                serviceIntent.setClassName(Constants.PACKAGE_MAIN,
                		CloudService.class.getName());
                context.startService(serviceIntent);
            } else {
                Log.d(TAG, "onReceive : ignoring purchase intent because ean is null");
            }
        } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.do.sample.download")) {
        	String ean = intent.getStringExtra("com.bn.intent.extra.do.sample.download.ean");
			// TextUtils.isEmpty rejects both null and "", so an empty ean never reaches the
			// service on this path.
			if (!TextUtils.isEmpty(ean)) {
                if (D.D) Log.d(TAG, "onReceive : kicking off cloud service to do sample ean = " + ean);

                Intent serviceIntent = new Intent("com.bn.nook.intent.action.do_sample_download");
                serviceIntent.putExtra("com.bn.nook.intent.extra.do_sample_download_ean", ean);
                serviceIntent.setClassName(Constants.PACKAGE_MAIN,
                		CloudService.class.getName());
                context.startService(serviceIntent);
            } else {
                Log.d(TAG, "onReceive : ignoring sample download intent because ean is null");
            }
        } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.do.download")) {
            String ean = intent.getStringExtra("com.bn.intent.extra.do.download.ean");
            if (ean != null) {
            	boolean isAppUpdate = intent.getBooleanExtra("com.bn.intent.extra.do.download.app.update", false);
            	// The save path may be null and is forwarded as is. The product type below
            	// defaults to 1 when the sender omits it, while the app update flag defaults to
            	// false.
            	String appSavePath = intent.getStringExtra("com.bn.intent.extra.do.download.app.path");
                if (D.D) Log.d(TAG, "onReceive : kicking off sync service to do download for ean = " + ean + " app update = " + isAppUpdate);

                Intent serviceIntent = new Intent("com.bn.nook.intent.action.do_download");
                serviceIntent.putExtra("com.bn.nook.intent.extra.do_download_ean", ean);
                serviceIntent.putExtra("com.bn.nook.intent.extra.do_download_product_type", intent.getIntExtra("com.bn.intent.extra.do.download.product.type", 1));
                serviceIntent.putExtra("com.bn.nook.intent.extra.do_download_app_update", isAppUpdate);
                serviceIntent.putExtra("com.bn.nook.intent.extra.do_download_path", appSavePath);
                serviceIntent.setClassName(Constants.PACKAGE_MAIN,
                		CloudService.class.getName());
                context.startService(serviceIntent);
            } else {
                Log.d(TAG, "onReceive : ignoring download intent because ean is null");
            }
        } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.create.profile")) {
            Intent serviceIntent = new Intent("com.bn.nook.intent.action.create_profile");
            // The type defaults to 2, and missing names are replaced by fixed placeholder strings
            // before forwarding. The service therefore always receives non-null names on this
            // path.
            int type = intent.getIntExtra("com.bn.nook.intent.action.create.profile.type", 2);
            String fName = intent.getStringExtra("com.bn.intent.extra.create.profile.fname");
            String lName = intent.getStringExtra("com.bn.intent.extra.create.profile.lname");
            if (fName == null) {
                fName = "TestFName";
            }
            if (lName == null) {
                lName = "TestLName";
            }

            if (D.D) Log.d(TAG, "onReceive : kicking off sync service to do create profile type = " + type + " name = " + fName + " " + lName);	
            serviceIntent.putExtra("com.bn.nook.intent.action.create.profile.type", type);
            serviceIntent.putExtra("com.bn.intent.extra.create.profile.fname", fName);
            serviceIntent.putExtra("com.bn.intent.extra.create.profile.lname", lName);
            serviceIntent.setClassName(Constants.PACKAGE_MAIN,
            		CloudService.class.getName());
            context.startService(serviceIntent);
        } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.instore.read.test")) {
            // This test variant forwards the ean without any check, so a null ean is passed on.
            String ean = intent.getStringExtra("com.bn.intent.extra.instore.read.ean");
            Intent serviceIntent = new Intent("com.bn.nook.intent.action.do_instore_read_test");
            serviceIntent.putExtra("com.bn.nook.intent.extra.do_in_store_read_ean", ean);
            if (D.D) Log.d(TAG, "onReceive : kicking off cloud service to test in store download for ean = " + ean);
            serviceIntent.setClassName(Constants.PACKAGE_MAIN,
            		CloudService.class.getName());
            context.startService(serviceIntent);
        } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.instore.read")) {
            String ean = intent.getStringExtra("com.bn.intent.extra.instore.read.ean");
            long readSecs = intent.getLongExtra("com.bn.intent.extra.instore.read.seconds", 0);
            long sessionID = intent.getLongExtra("com.bn.intent.extra.instore.session.id", 0);
            // All three values must be present, and the two numbers must be positive. For example,
            // sessionID 0 with the ean set and readSecs 30 is logged and ignored, and so is
            // sessionID 5 with readSecs 0.
            if (sessionID > 0 && ean != null && readSecs > 0) {
                Intent serviceIntent = new Intent("com.bn.nook.intent.action.do_instore_read");
                serviceIntent.putExtra("com.bn.nook.intent.extra.do_in_store_read_ean", ean);
                // The seconds and the session id go out under keys with underscores where the
                // incoming keys used dots.
                serviceIntent.putExtra("com.bn.intent.extra.instore_read_seconds", readSecs);
                serviceIntent.putExtra("com.bn.intent.extra.instore_session_id", sessionID);
                if (D.D) Log.d(TAG, "onReceive : kicking off cloud service to do in store read for ean = " + ean + " for " + readSecs + " seconds");
                serviceIntent.setClassName(Constants.PACKAGE_MAIN,
                		CloudService.class.getName());
                context.startService(serviceIntent);
            } else {
                Log.d(TAG, "onReceive : IGNORING IN STORE READ BECAUSE SESSION ID (" + sessionID + ") IS INVALID OR EAN (" + ean + ") IS NULL OR READ SECS IS 0 (" +readSecs + ") !!!!!!!!!!");
            }   
        } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.fetch.cchash")) {
            Intent serviceIntent = new Intent("com.bn.nook.intent.action.fetch_cchash");
            Log.d(TAG, "onReceive : kicking off cloud service to fetch cc hash");	
            serviceIntent.setClassName(Constants.PACKAGE_MAIN,
            		CloudService.class.getName());
            context.startService(serviceIntent);
        } else if (action.equalsIgnoreCase("com.lorvoro.action.PROVISIONED")) {
            Log.d(TAG, "onReceive : kicking off sync because of ACTION_PROVISIONED");	
            // Provisioning starts a sync of type INITIAL. Unlike the do.sync branch, no category
            // extra is added.
            Intent serviceIntent = new Intent("com.bn.nook.intent.action.do_sync");
            serviceIntent.setClassName(Constants.PACKAGE_MAIN,
            		CloudService.class.getName());
            serviceIntent.putExtra("com.bn.nook.intent.extra.do_sync_type", SyncGPB.SyncType.INITIAL.getNumber());
            context.startService(serviceIntent);
        } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.do.check.forupdates")) {
            Intent  serviceIntent = new Intent("com.bn.nook.intent.action.do_check_forupdates");
            Log.d(TAG, "onReceive : kicking off cloud service to check for updates");
            serviceIntent.setClassName(Constants.PACKAGE_MAIN,
            		CloudService.class.getName());
            context.startService(serviceIntent);
        } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.do.get.readposition")) {
            Intent  serviceIntent = new Intent("com.bn.nook.intent.action.do_get_read_position");
            // Only the ean is copied, and it is null if the sender omitted it.
            serviceIntent.putExtra("com.bn.intent.extra.getreadposition.ean", intent.getStringExtra("com.bn.intent.extra.getreadposition.ean"));
            if (D.D) Log.d(TAG, "onReceive : kicking off cloud service to get read position for ean = " + intent.getStringExtra("com.bn.intent.extra.getreadposition.ean"));
            serviceIntent.setClassName(Constants.PACKAGE_MAIN,
            		CloudService.class.getName());
            context.startService(serviceIntent);           
        } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.do.set.readposition")) {
            Intent  serviceIntent = new Intent("com.bn.nook.intent.action.do_set_read_position");
            // Each read-position extra is copied under its own key, with 0, false or null filling
            // in any that are missing. The service therefore cannot tell an omitted page number or
            // timestamp from a real 0.
            serviceIntent.putExtra("com.bn.intent.extra.setreadposition.ean", intent.getStringExtra("com.bn.intent.extra.setreadposition.ean"));
            serviceIntent.putExtra("com.bn.intent.extra.setreadposition.bookdna", intent.getIntExtra("com.bn.intent.extra.setreadposition.bookdna", 0));
            serviceIntent.putExtra("com.bn.intent.extra.setreadposition.rmsdkoffset", intent.getStringExtra("com.bn.intent.extra.setreadposition.rmsdkoffset"));
            serviceIntent.putExtra("com.bn.intent.extra.setreadposition.timestamp", intent.getLongExtra("com.bn.intent.extra.setreadposition.timestamp", 0));
            serviceIntent.putExtra("com.bn.intent.extra.setreadposition.profileid", intent.getLongExtra("com.bn.intent.extra.setreadposition.profileid", 0));
            serviceIntent.putExtra("com.bn.intent.extra.setreadposition.pagenumber", intent.getIntExtra("com.bn.intent.extra.setreadposition.pagenumber", 0));
            serviceIntent.putExtra("com.bn.intent.extra.setreadposition.markasread", intent.getBooleanExtra("com.bn.intent.extra.setreadposition.markasread", false));
            if (D.D) Log.d(TAG, "onReceive : kicking off cloud service to set read position for ean = " + intent.getStringExtra("com.bn.intent.extra.setreadposition.ean"));
            serviceIntent.setClassName(Constants.PACKAGE_MAIN,
            		CloudService.class.getName());
            context.startService(serviceIntent);
        } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.do.sync_upgrade.request")) {
        	Intent serviceIntent = new Intent("com.bn.nook.intent.action.do_sync_upgrade_request");
            // Like the heart beat branch below, this request carries no extras from the incoming
            // broadcast.
            if (D.D) Log.d(TAG, "onReceive : kicking off cloud service to do sync upgrade request");
            serviceIntent.setClassName(Constants.PACKAGE_MAIN,
            		CloudService.class.getName());
            context.startService(serviceIntent);
        } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.do.heart_beat")) {
        	Intent serviceIntent = new Intent("com.bn.nook.intent.action.do_heart_beat");
        	serviceIntent.setClassName(Constants.PACKAGE_MAIN,
            		CloudService.class.getName());
            context.startService(serviceIntent);
        } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.do.delete")) {
        	String ean = intent.getStringExtra("com.bn.intent.extra.delete.ean");
            if (D.D) Log.d(TAG, "onReceive : kicking off cloud service to delete for ean = " + ean);	
            // The ean is read a second time from the incoming intent rather than reusing the
            // local, with the same result.
            Intent deleteIntent = new Intent("com.bn.nook.intent.action.do_delete");
            deleteIntent.putExtra("com.bn.intent.extra.delete.ean", intent.getStringExtra("com.bn.intent.extra.delete.ean"));
            deleteIntent.setClassName(Constants.PACKAGE_MAIN,
            		CloudService.class.getName());
            context.startService(deleteIntent);       
        } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.add.samples.to.locker")) {
        	ArrayList<String> eans = intent.getStringArrayListExtra("com.bn.intent.extra.samples.ean.list");
        	long profileID = intent.getLongExtra("com.bn.intent.extra.profile.id", -1);
        	// -1 marks a missing profile id. The wake lock is released before throwing because the
        	// exception skips the release at the end of onReceive.
        	if (profileID == -1) {
        		wakeLock.release();
        		throw new RuntimeException("onReceive : no profile id found!!!!!!!");
        	}
        	
        	// test hook: force a fixed set of eans
        	if (intent.getStringExtra("com.bn.intent.extra.test") != null) {
        		// A non-null test extra replaces whatever list was sent with two fixed eans. This
        		// runs before the null check, so a test broadcast works without any list.
        		eans = new ArrayList<String>();
        		eans.add("2940000220115");
        		eans.add("2940000220146");
        		if (D.D) Log.d(TAG, "onReceive : test forcing add of: " + eans);
        	}
 
        	// The same release-before-throw order is needed here, since this exception also
        	// bypasses the delayed release.
        	if (eans == null) {
        		wakeLock.release();
        		throw new RuntimeException("onReceive : no eans found");
        	}
        	if (D.D) Log.d(TAG, "onReceive : kicking off cloud service to add samples count = " + eans.size() + " for profileId = " + profileID);	
        	Intent samplesIntent = new Intent("com.bn.nook.intent.action.add_samples_to_locker");
        	samplesIntent.putStringArrayListExtra("com.bn.intent.extra.samples.ean.list", eans);
        	samplesIntent.putExtra("com.bn.intent.extra.profile.id", profileID);
        	// The from-OOBE flag is forwarded, with false as the default.
        	samplesIntent.putExtra("com.bn.intent.extra.from.oobe", intent.getBooleanExtra("com.bn.intent.extra.from.oobe", false));
        	samplesIntent.setClassName(Constants.PACKAGE_MAIN, CloudService.class.getName());
            context.startService(samplesIntent);     
        } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.add.entitlements")) {
        	Intent entitlementsIntent = new Intent("com.bn.nook.intent.action.add_entitlements");
        	// Exactly one way of naming entitlements is forwarded, in this order: a non-zero
        	// all-profile id, else a non-zero manage profile id plus its ean string, else the
        	// serialized list, which may be null. For example, all id 0 and manage id 7 sends only
        	// the manage id and its eans.
        	long profileID = intent.getLongExtra("com.bn.intent.extra.entitlement.all.profile.id", 0); // profile id whose entitlements are all to be added
        	if (profileID != 0) {
        		entitlementsIntent.putExtra("com.bn.intent.extra.entitlement.all.profile.id", profileID);
        	} else {
        		profileID = intent.getLongExtra("com.bn.intent.extra.entitlement.manage.profile.id", 0); // profile id with a specific list of eans
        		if (profileID != 0) {
        			entitlementsIntent.putExtra("com.bn.intent.extra.entitlement.manage.profile.id", profileID);
        			entitlementsIntent.putExtra("com.bn.intent.extra.entitlement.manage.eans", intent.getStringExtra("com.bn.intent.extra.entitlement.manage.eans"));
        		} else { // explicit entitlement list
        			ArrayList<?> eans = (ArrayList<?>)intent.getSerializableExtra("com.bn.intent.extra.entitlement.list");
        			entitlementsIntent.putExtra("com.bn.intent.extra.entitlement.list", eans);
        		}
        	}
        	// These two flags are added after the entitlement choice, so every path forwards them,
        	// each defaulting to false.
        	entitlementsIntent.putExtra("com.bn.intent.extra.entitlement.remove.existing", intent.getBooleanExtra("com.bn.intent.extra.entitlement.remove.existing", false));
        	entitlementsIntent.putExtra("com.bn.intent.extra.entitlement.not.new", intent.getBooleanExtra("com.bn.intent.extra.entitlement.not.new", false));
        	entitlementsIntent.setClassName(Constants.PACKAGE_MAIN, CloudService.class.getName());
            context.startService(entitlementsIntent);     
        } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.download.all")) {
        	Intent addDefaultCCIntent = new Intent("com.bn.nook.intent.action.download_all");
        	addDefaultCCIntent.setClassName(Constants.PACKAGE_MAIN, CloudService.class.getName());
            context.startService(addDefaultCCIntent);     
        } else if (action.equalsIgnoreCase("com.bn.nook.download.FAILED_DOWNLOAD")) {
            // The status defaults to 0 when absent, which processFailedDownload drops.
            int status = intent.getIntExtra("com.bn.nook.download.FAILED_STATUS", 0);
            processFailedDownload(context, intent, status);
        } else if (action.equalsIgnoreCase("com.bn.nook.app_install_COMPLETED")) {
        	// The default of 0 means an intent without a result code counts as a success, and
        	// nothing is sent.
        	int rc = intent.getIntExtra("com.bn.stallation_RESULT_CODE", 0);
        	// negative result codes mean the install failed
        	if (rc < 0) {
        		Intent installFailedIntent = new Intent("com.bn.nook.intent.action.install_failed");
        		// The ean comes from the FAILED_EAN extra of the incoming broadcast and is passed
        		// on under the downloaded_ean key, the same key the failed download path uses.
        		installFailedIntent.putExtra("com.bn.nook.download.downloaded_ean", intent.getStringExtra("com.bn.nook.download.FAILED_EAN"));
        		installFailedIntent.putExtra("com.bn.stallation_RESULT_CODE", rc);
        		installFailedIntent.setClassName(Constants.PACKAGE_MAIN, CloudService.class.getName());
    			context.startService(installFailedIntent);     
        	}
        } else if (NookApplication.hasFeature(3)) {
        	// DO VIDEO
            if (action.equalsIgnoreCase("com.bn.nook.intent.action.video.authorize")) {
            	// Reached only when NookApplication.hasFeature(3) is true. Because that check sits
            	// at the end of the else-if chain, every action matched above takes precedence,
            	// and video actions start nothing when the feature is absent.
            	Intent authIntent = new Intent("com.bn.nook.intent.action.video_authorize");
            	authIntent.setClassName(Constants.PACKAGE_MAIN, CloudService.class.getName());
                context.startService(authIntent);     
            } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.video.get.authorized.clients")) {
            	Intent getAuthClientsIntent = new Intent("com.bn.nook.intent.action.video_get_authorized_clients");
            	if (intent.getFlags() == 3101) { // pass the flags through only for this marker value
            		getAuthClientsIntent.setFlags(intent.getFlags());
            	} 
            	getAuthClientsIntent.setClassName(Constants.PACKAGE_MAIN, CloudService.class.getName());
                context.startService(getAuthClientsIntent);     
            } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.video.deauthorize")) {
            	Intent deAuthIntent = new Intent("com.bn.nook.intent.action.video_deauthorize");
            	deAuthIntent.putExtra("com.bn.intent.extra.deauthorize.deviceid", intent.getStringExtra("com.bn.intent.extra.deauthorize.deviceid"));
            	deAuthIntent.setClassName(Constants.PACKAGE_MAIN, CloudService.class.getName());
                context.startService(deAuthIntent);     
            } else if (action.equalsIgnoreCase("com.lorvoro.video.VOD_ERROR")) {
            	// -1 marks a missing error type. The error type and title ean are forwarded under
            	// the same keys they arrived with.
            	int errorType = intent.getIntExtra("ErrorType", -1);
            	String failedVideoEan = intent.getStringExtra("Title_EAN");
            	Intent videoFailedIntent = new Intent("com.bn.nook.action.video_failed");
            	videoFailedIntent.putExtra("ErrorType", errorType);
            	videoFailedIntent.putExtra("Title_EAN", failedVideoEan);
            	videoFailedIntent.setClassName(Constants.PACKAGE_MAIN, CloudService.class.getName());
        		context.startService(videoFailedIntent);     
            } else if (action.equalsIgnoreCase("com.bn.nook.intent.action.video.authorize.clients.done")) {
            	Intent videoAuthListIntent = new Intent("com.bn.nook.video.action.list_authorized_clients");
            	videoAuthListIntent.putExtra("com.bn.intent.extra.get.authorized.failed", intent.getBooleanExtra("com.bn.intent.extra.get.authorized.failed", false));
            	// The authorized client list is copied as whatever Serializable the sender
            	// attached, with no type check, alongside the failure flag that defaults to false.
            	videoAuthListIntent.putExtra("com.bn.intent.extra.authorized.clients", intent.getSerializableExtra("com.bn.intent.extra.authorized.clients"));
            	videoAuthListIntent.setClassName(Constants.PACKAGE_MAIN, CloudService.class.getName());
        		context.startService(videoAuthListIntent);     
            }
        } 

        // Returns at once, and the release happens later on another thread, so onReceive finishes
        // without blocking for the hold time.
        releasePartialWakeLock(wakeLock);
    }

	/**
	 * Forwards only failures whose status is exactly 404 or 499. Every other status, including the
	 * 0 default from onReceive, is dropped.
	 */
	private void processFailedDownload(Context cntx, Intent failedDownloadIntent, int status) {
		// only some failure statuses are passed on to the service
        if (status == 404 || status == 499) {
            Intent downloadFailedIntent = new Intent("com.bn.nook.intent.action.download_failed");
            downloadFailedIntent.putExtra("com.bn.nook.download.downloaded_ean", failedDownloadIntent.getStringExtra("com.bn.nook.download.FAILED_EAN"));
            // The request base URL and the status are forwarded alongside the ean, so the service
            // has the details of the failed request.
            downloadFailedIntent.putExtra("com.bn.nook.download.req_base_url", failedDownloadIntent.getStringExtra("com.bn.nook.download.req_base_url"));
            downloadFailedIntent.putExtra("com.bn.nook.download.FAILED_STATUS", status);
            downloadFailedIntent.setClassName(Constants.PACKAGE_MAIN, CloudService.class.getName());
			cntx.startService(downloadFailedIntent);     
        }
	}
    
    /**
     * Grab a partial wakelock.
     *
     * @param ctx Context to pull PowerManager from if necessary
     * @return Held wakelock.
     */
    private WakeLock grabPartialWakeLock(Context ctx) {
        // The system service is looked up only on the first call and cached in s_pm for all later
        // calls.
        if (s_pm == null) {
        	s_pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        }

        Log.d(TAG, "grabPartialWakeLock: accquiring partial wakelock");
        // A new lock is created on each call, so each broadcast holds its own lock and releasing
        // one does not affect another broadcast still in flight. acquire is given no timeout, so
        // the lock stays held until release is called.
        WakeLock r = s_pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        r.acquire();
        return r;
    }

    /**
     * Release a wakelock after a delay, giving the service a chance to start.
     *
     * @param w Wakelock to release.
     */
    private void releasePartialWakeLock(final PowerManager.WakeLock w) {
        // The thread sleeps twice for 5000 ms, about 10 s in total, before releasing. Changing how
        // long the CPU is kept awake means changing these sleeps.
        new Thread("Wakelock Release Delay") {
        
    	    @Override
    	    public void run() {
                Log.d(TAG, "Holding on to wakelock to give CS a chance to start");
                // On Android a positive value lowers the thread's priority below the default of 0,
                // which suits a thread that only waits.
                Process.setThreadPriority(13);
                SystemClock.sleep(5000L);
                SystemClock.sleep(5000L);
                w.release();
            }
            
        }.start();
    }
}
