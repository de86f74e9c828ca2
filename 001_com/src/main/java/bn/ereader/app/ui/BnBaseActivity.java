/*
 * Base activity that every screen extending it uses to share lifecycle wiring, deep-link handling,
 * sign-out and sync follow-up. onCreate registers with ActivityTracker, creates the process-wide
 * media mount receiver once, points the three broadcast receivers at this instance and reads the
 * launch intent's data URI. onResume registers those receivers, the configuration receiver and the
 * profile content observer, and onPause unregisters every one of them, so the two must stay
 * paired. The progress dialog is static and so is shared by all instances, while `dialog` belongs
 * to one activity and is refreshed or resumed from sync and lifecycle callbacks.
 */
package bn.ereader.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.lorvoro.app.lib.R;
import bn.ereader.analytics.cloud.CloudAnalytics;
import bn.ereader.analytics.core.Analytics;
import bn.ereader.app.AccountSignOut;
import bn.ereader.app.AppFlags;
import bn.ereader.app.CloudServiceListener;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.SessionManager;
import bn.ereader.dialogs.AppDialog;
import bn.ereader.myLibrary.ui.LibraryActivity;
import bn.ereader.profile.adapters.ProfileAdapter;
import bn.ereader.profile.providers.ProfileProvider;
import bn.ereader.receivers.CloudReceiver;
import bn.ereader.receivers.LockerSyncReceiver;
import bn.ereader.receivers.MediaMountReceiver;
import bn.ereader.receivers.MessageListener;
import bn.ereader.receivers.ProfileSwitchReceiver;
import bn.ereader.receivers.StorageListener;
import bn.ereader.receivers.SyncStateListener;
import bn.ereader.util.ActivityTracker;
import bn.ereader.util.AnalyticsParams;
import bn.ereader.util.AppAnalytics;
import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;
import bn.ereader.util.Preferences;
import bn.ereader.util.SessionTracker;
import bn.ereader.util.SideloadUtils;

import java.io.File;
import java.io.IOException;

public class BnBaseActivity extends Activity implements CloudServiceListener, SyncStateListener, StorageListener, MessageListener {
    /**
     * Each receiver is owned by one instance; its listener is set in onCreate, it is registered in
     * onResume and unregistered in onPause.
     */
    private final CloudReceiver cloudReceiver = new CloudReceiver();

    private final ProfileSwitchReceiver profileSwitchReceiver = new ProfileSwitchReceiver();

    private final LockerSyncReceiver lockerSyncReceiver = new LockerSyncReceiver();

	private final ContentObserver profileObserver;

	private final BroadcastReceiver configurationReceiver;

	/**
	 * Static, so at most one progress dialog is tracked across all activities; any new one
	 * replaces the old one through dismissProgressDialog.
	 */
	public static ProgressDialog progressDialog;

	public AppDialog dialog;

	public static Analytics analytics;

	/**
	 * Created by the first onCreate in the process and then reused, being attached to whichever
	 * activity resumes and detached on pause.
	 */
	private static MediaMountReceiver mediaMountReceiver = null;

	/**
	 * Read and cleared in onSyncFinished, so the startup task is posted at most once per time the
	 * flag is set.
	 */
	public static boolean startupTaskPending = false;

	/**
	 * Stores deep-link targets in preferences for later screens. The splash screen first wipes
	 * values from earlier launches so stale targets are not replayed.
	 */
	private void handleIntent(Intent intent) {

		if (this instanceof SplashActivity) {
			// Clear previous values
			Preferences.deleteKey("uriDataPathRedeem");
			Preferences.deleteKey("uriDataPathProductOpen");
			Preferences.deleteKey("uriDataPathProductDetails");
			Preferences.deleteKey("filePathProductOpen");
		}

		Uri data = (intent != null) ? intent.getData() : null;

		if (data != null) {
			String host = data.getHost();
			String scheme = data.getScheme();
			String path = data.getPath();
			// Returns before any work when either part is empty, so a URI with no path stores
			// nothing.
			if (AnalyticsParams.isEmpty(scheme) || AnalyticsParams.isEmpty(path)) {
				return; // no scheme or path.
			}

			// contains() matches any scheme that includes "file"; the path is stored only if the
			// file exists.
			if (scheme.contains("file")) {
				File openFile = new File(path);
				if (openFile.exists()) {
					String filePath = null;
					try {
						// The canonical path resolves "." and ".." parts; on IOException filePath
						// stays null and no key is written.
						filePath = openFile.getCanonicalPath();
					} catch (IOException e) {
						DebugLog.error(getClass().getName(), "failed to file canonical path");
					}
					if (!AnalyticsParams.isEmpty(filePath)) {
						Preferences.put("filePathProductOpen", filePath);
					}
				}
			}
			else if (scheme.contains("http")) {

				if(!AnalyticsParams.isEmpty(host))  { // only http/https urls.

					if ("/app/library".equalsIgnoreCase(path)) {
						if (!(this instanceof LibraryActivity)) {
							Intent libraryIntent = new Intent(this, LibraryActivity.class);
							startActivity(libraryIntent);
						}
					}
					else {
						// all other http and https URIs go through here
						SessionTracker.handleUrlPath(path);
					}
				}
			}
		}
	}

	/**
	 * Both objects are built here because their fields are final. The observer's Handler binds to
	 * the looper of the thread that constructs the activity, so profile change callbacks arrive
	 * there.
	 */
	public BnBaseActivity() {

		configurationReceiver = new ConfigurationReceiver(this);

		profileObserver = new ProfileObserver(this, new Handler());
	}


	@Override
	public void onCloudReady() {
	}

	@Override
	public void onSyncStarted() {
	}


	@Override
	public void onStorageSpaceLow(long l, long l2) {
		// Both limits are passed on only when free space is already below l2; the low-storage
		// screen opens in either case.
		if (EReaderApp.getBookAccess().availableBytes < l2) {
			EReaderApp.setTimeSync(l, l2);
		}
		startActivity(new Intent(this, AppUtils.lowStorageActivityClass()));
	}

	@Override
	public void onCloudMessage(String message) {

		if (dialog != null) {
			dialog.content.showMessage(message);
		}
	}

	@Override
	public void onSyncFinished(boolean foregroundSync, int eansUploaded, int eansDownloaded) {

		// Nothing runs unless an account is active and a profile is selected (id above 0).
		if (SessionManager.hasActiveAccount() && ProfileAdapter.getCurrentProfileId() > 0L) {

			if (startupTaskPending) {
				// The flag is cleared right after the task is posted 100 ms later, so a second
				// sync does not post it again.
				AnalyticsParams.runAfterDelay(100, new StartupTask(this));
				startupTaskPending = false;
			}
			// Foreground syncs always reassign sideloaded items. Background syncs do so only until
			// the preference is first set to true.
			if (foregroundSync || !Preferences.getBoolean ("assignSideloadedToProfilesIn3.4.1", false)) { 
				SideloadUtils.assignSideloadedToProfiles();
				Preferences.put ("assignSideloadedToProfilesIn3.4.1", true);
			}

			if (dialog != null) {
				dialog.content.refresh();
			}

			if (EReaderApp.pending != null && EReaderApp.pending.size() > 0) {
				PendingSamplesTask task = new PendingSamplesTask(this);
				task.execute();
			}

			// The shared list is sent once, tagged with the current profile id, and is then
			// emptied and dropped so the next sync does not resend it.
			if (EReaderApp.sharedList != null && EReaderApp.sharedList.size() > 0) {
				
				Context context = getApplicationContext();
				Intent intent = new Intent ("com.bn.ereader.intent.action.add.samples.to.locker");
				intent.putExtra ("com.bn.intent.extra.do.add.samples.eans", EReaderApp.sharedList);
				intent.putExtra ("com.bn.intent.extra.do.add.samples.profile.id", ProfileAdapter.getCurrentProfileId());
				context.sendBroadcast(intent);
				EReaderApp.sharedList.clear();
				EReaderApp.sharedList = null;
			}
		}
	}

	@Override
	public void onAccountUpdated(String s) {
	}

	/**
	 * Shows the progress dialog first when asked, so it is visible while AppAnalytics.signOut
	 * runs.
	 */
	final public void signOut(boolean showProgress) {
		if (DebugLog.enabled) {
			DebugLog.debug(getClass().getName(), "signOut");
		}
		CloudAnalytics.logEvent("Settings", "sign_out", null);
		if (showProgress) {
			dismissProgressDialog();
			progressDialog = AccountSignOut.showProgressDialog(this, this.getResources().getString(R.string.signing_out));
		}

		AppAnalytics.signOut();
	}

	protected void clearDeferredSignIn() { 
	    Preferences.put("DEFERRED_SIGN_IN_MODE", false);
	}

	/**
	 * Only swaps in a "resetting" progress dialog here; it is removed by onCloudShutdownComplete,
	 * onPause or a later dialog.
	 */
	final public void resetDevice() {

		dismissProgressDialog();
		progressDialog = AccountSignOut.showProgressDialog(this, this.getResources().getString(R.string.resetting));
	}

	@Override
	public void onCloudShutdownComplete() {

		if (DebugLog.enabled) {
			DebugLog.debug(getClass().getName(), "cloudServiceShutdownComplete");
		}

		dismissProgressDialog();
		if (dialog != null) {
			AnalyticsParams.dismissDialogSafely(dialog);
			dialog = null;
		}
		AppAnalytics.launchStartScreen((Context) this);

		if (!(this instanceof SplashActivity)) {
			finish();
		}
	}


	@Override
	protected void finalize() throws Throwable {
		// Pairs with the register call in onCreate, but runs only when the object is
		// garbage-collected.
		ActivityTracker.unregister(this);
		super.finalize();
	}

	@Override
	public void onProfileListChanged() {
	}

	@Override
	public void onProfileSwitched() {
	}

	/**
	 * With at least one child profile, the dialog adds the switch-to-adult text, uses Later/Yes
	 * buttons and also marks the child-passcode prompt as shown. With none, it uses the short
	 * message and Cancel/Profiles buttons. supportProfilesShown is set in both cases.
	 */
	protected final void showSupportProfilesDialog() {
		boolean switchToDefaultProfile = 0 < ProfileAdapter.getChildProfileCount();

		Preferences.put("supportProfilesShown", true);
		if (switchToDefaultProfile) 
			Preferences.put("setChildProfilePasscodeShown", true);

		String title = this.getResources().getString(R.string.nook_support_profiles);
		String message = this.getResources().getString(R.string.nook_switch_profile) + "\n\n" +
		this.getResources().getString(R.string.switch_to_adult_profile);
		if (!switchToDefaultProfile) 
			message = this.getResources().getString(R.string.nook_switch_profile);

		String negativeButton = switchToDefaultProfile ? this.getResources().getString(R.string.later) : this.getResources().getString(R.string.button_cancel);
		String positiveButton = switchToDefaultProfile ? this.getResources().getString(R.string.button_yes) : this.getResources().getString(R.string.nook_profiles);


		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setNegativeButton(negativeButton, new LaterClickListener(this))
		.setPositiveButton(positiveButton, new ProfileSwitchPrompt(this, switchToDefaultProfile));
		builder.show();
	}


	/**
	 * On tablets settings open as a dialog held in `dialog`, and any one already showing is
	 * dismissed first; on phones a separate activity is started from the application context.
	 */
	protected final void showSettingsDialog() {

		if (EReaderApp.isTablet) {
			if (dialog != null && dialog.isShowing()) { 
				dialog.dismiss(); 
			}
			dialog = AppAnalytics.createSettingsDialog(this);
		} else {
			startActivity(new Intent(EReaderApp.appContext, SettingsActivity.class));
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		ActivityTracker.register(this);


		if (mediaMountReceiver == null) {
			mediaMountReceiver = new MediaMountReceiver();
		}

		analytics = Analytics.getInstance();

		cloudReceiver.setListener(this);
		profileSwitchReceiver.setListener(this);
		lockerSyncReceiver.setListener(this);

		// Runs after the listeners are set, so the intent is handled with this instance fully
		// wired.
		handleIntent(getIntent());
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is not called, so getIntent() in onResume still returns the launch intent.
		handleIntent(intent);

	}

	@Override
	public void onPause() {
		super.onPause();

		EReaderApp.activityPaused(this.getClass().getName());
		// unregisterReceiver throws when the receiver is not registered, for example after
		// onResume took the sign-in branch and skipped registration; the catch absorbs that.
		try {
			if (mediaMountReceiver != null) {
				unregisterReceiver(mediaMountReceiver);
				mediaMountReceiver.detach();
			}
		} catch (Exception e) { }

		AnalyticsParams.unregisterSafely(this, cloudReceiver);
		AnalyticsParams.unregisterSafely(this, profileSwitchReceiver);
		AnalyticsParams.unregisterSafely(this, configurationReceiver);
		AnalyticsParams.unregisterSafely(this, lockerSyncReceiver);

		try {
			getContentResolver().unregisterContentObserver(profileObserver);
		} catch (Exception e) { };

		ActivityTracker.update();
		ActivityTracker.flush();
		// The static dialog is tied to this window, so it is dismissed before the activity leaves
		// the foreground.
		dismissProgressDialog();


	}

	@Override
	public void onResume() {
		super.onResume();

		EReaderApp.activityResumed(this.getClass().getName());

		ActivityTracker.update();
		ActivityTracker.flush();


		// Without an active account, keep the requested URL, hand over to the start screen
		// and close this activity (the splash screen is left alone).
		if (!(this instanceof SplashActivity) && !SessionManager.hasActiveAccount() && (AppFlags.requiresSignIn() || !Preferences.getBoolean("DEFERRED_SIGN_IN_MODE", false))) {
			// getDataString() is null for an intent with no data, which clears any earlier pending
			// URL.
			Intent intent = getIntent();
			if (intent != null) {
				SessionTracker.pendingUrl = intent.getDataString();
			}
			if (DebugLog.enabled) {
				DebugLog.debug("BnBaseActivity","onResume, url is " + SessionTracker.pendingUrl);
			}
			AppAnalytics.launchStartScreen((Context) this);
			// Registration below still happens after finish(); the following onPause unregisters
			// everything.
			finish();	
		} else {
			if (mediaMountReceiver != null) {
				mediaMountReceiver.attach(this);
				registerReceiver(mediaMountReceiver, mediaMountReceiver.getIntentFilter());
			}
		}


		// The cloud receiver gets only the shutdown-complete broadcast. The locker-sync receiver
		// handles locker sync plus both profile-creation broadcasts.
		registerReceiver(cloudReceiver, new IntentFilter("bn.ereader.intent.action.INTENT_CLOUD_SHUTDOWN_COMPLETE"));
		registerReceiver(profileSwitchReceiver, new IntentFilter("bn.ereader.intent.action.INTENT_PROFILE_SWITCHED_BROADCAST"));
		registerReceiver(lockerSyncReceiver, new IntentFilter("bn.ereader.intent.action.INTENT_LOCKER_SYNC_BROADCAST"));
		registerReceiver(lockerSyncReceiver, new IntentFilter("com.bn.intent.extra.create.profile.started"));
		registerReceiver(lockerSyncReceiver, new IntentFilter("com.bn.intent.extra.create.profile.completed"));

		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		registerReceiver(configurationReceiver, ifilter);

		// observe the profiles 
		getContentResolver().registerContentObserver(ProfileProvider.PROFILES_URI, true, profileObserver);


		AppUtils.applyWindowSettings(getWindow());

		// Only a dialog that is still on screen has its content resumed.
		if (dialog != null && dialog.isShowing()) {
			dialog.content.resume();
		}
	}


	/**
	 * Static because the field is static. Nulling it makes repeated calls no-ops.
	 */
	private static void dismissProgressDialog() {
		if (progressDialog != null) {
			AnalyticsParams.dismissSafely(progressDialog);
			progressDialog = null;
		}
	}
}
