package com.adobe.mobile_playpanel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.adobe.app.AppManager;
import com.adobe.core.entity.FeaturedGamesInfo;
import com.adobe.core.exception.ConnectionException;
import com.adobe.core.webapis.AppService;
import com.adobe.core.webapis.GamesService;
import com.adobe.core.webapis.UserService;
import com.adobe.core.webapis.Utils;
import com.adobe.mobile.Analytics;
import com.adobe.mobile_playpanel.appwidget.MyGamesWidgetProvider;
import com.adobe.mobile_playpanel.util.FileCache;
import com.adobe.mobile_playpanel.util.FileManager;
import com.adobe.mobile_playpanel.util.FontManager;
import com.adobe.mobile_playpanel.util.PanelLog;
import com.adobe.mobile_playpanel.util.StoredFeaturedGames;

import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * MobilePlay panel leading page.
 */
public class LeadingPageActivity extends Activity implements View.OnClickListener {
	/**
	 * Splash screen that makes sure a set-client call has succeeded for this install and version
	 * before opening MainActivity.
	 */
	public static final String TAG = "LeadingPageActivity";
	public static final String SHARED_PREFERENCES_STRING_TAG = "ADOBE_PLAYPANEL";
	private static final String DND_FILE = "https://status.example/pingcheck/dnd.json";
	public static final String PROPERTY_CLIENT_ID_APP_VERSION = "clientIdVersion";

	private View mWaitCursorView;
	private View mServerConnectionErrorLayout;
	private View mRetryButton;
	private Handler mHandler;
	private boolean mIsOutdatedAPI = false;
	private SetClientAsyncTask mInitAppTask = null;
	private boolean mShowMyGames = true;
	SharedPreferences preferences;
	// Defines a string to contain the key for a flag that indicates
	// whether we have called Set Client
	private final String FIRST_LAUNCH_SC_CALL_SENT = "FirstLaunchScCallSent";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leadingpage);

		FontManager.changeViewFont(
				findViewById(R.id.splash_screen_text),
				FontManager.ROBOTO_THIN);

		// Get values from settings
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Auto delete cache files on launch.
		FileCache fileCache = new FileCache(getApplicationContext());
		FileManager.autoDeleteCache(fileCache.getCacheDir());

		// The launch intent goes through onNewIntent so its extras are handled the same way as
		// those of any later intent.
		onNewIntent(getIntent());

		mServerConnectionErrorLayout = findViewById(R.id.server_connection_error);
		mWaitCursorView = findViewById(R.id.waitCursor);
		mRetryButton = findViewById(R.id.retry_button);
		mRetryButton.setOnClickListener(this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle data = intent.getExtras();
		// Track local notification clicked from Notification tray.
		if (data != null && data.containsKey("msgId")) {
			Analytics.trackState("mobile_playpanel_Action_Notification_Clicked", null);
		}
		// When the extra is absent, My Games stays enabled.
		mShowMyGames = intent.getBooleanExtra("EnableMyGames", true);
	}

	/**
	 * A wrapper function which calls SetClient when this is a new install or
	 * upgrade, or when the client token or id is missing.
	 * 
	 */

	private void setClient() {
		String clientToken = AppManager.getClientToken();
		// Scenarios where client needs to call SC:
		// 1. First launch of the app.
		// 2. App got upgraded.
		// 3. Client token or client id is missing.
		boolean needsClientSet = false;
		if (isFirstLaunchOrUpdate()) {
			needsClientSet = true;
		} else {
			String userID = AppManager.getClientID();
			if (clientToken == null || userID == null || userID.length() == 0) {
				needsClientSet = true;
			}
		}

		if (needsClientSet) {
			// Both onResume and the retry button can reach here, so a running task is cancelled
			// first and at most one set-client sequence delivers a result.
			if (mInitAppTask != null
					&& mInitAppTask.getStatus() == AsyncTask.Status.RUNNING) {
				mInitAppTask.cancel(true);
			}
			mInitAppTask = new SetClientAsyncTask();
			mInitAppTask.execute();
		} else {
			// Go straight on to MainActivity on the UI thread
			runOnUiThread(new Runnable() {
				public void run() {
					toMainActivity();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Start the set-client check after a short delay.
		if (mHandler == null) {
			mHandler = new Handler();
		}
		// A new delayed call is posted on every resume and runs 500 ms later on the main thread.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				setClient();
			}
		}, 500);
		PanelLog.d(TAG, "OnResume");
		Analytics.trackState("mobile_playpanel_Action_Launch", null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onBackPressed() {
		PanelLog.d(TAG, "OnBackPressed");
		// While the wait cursor shows, back only hides it. The task keeps running, and
		// onPostExecute still decides between the error layout and MainActivity.
		if (mWaitCursorView != null && mWaitCursorView.isShown()) {
			// We dont want this backpressed to bring us out of the app. We want
			// the
			// background request to complete.
			mWaitCursorView.setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	/**
	 * Whether no set-client version is stored yet, or the app version is newer
	 * than the stored one.
	 */
	private boolean isFirstLaunchOrUpdate() {
		// Get saved version code. Default to -1 means no SC call exist.
		int registeredVersion = preferences.getInt(
				PROPERTY_CLIENT_ID_APP_VERSION, -1);
		boolean isFirstLaunchOrUpdate = false;
		// -1 means no set-client has stored a version yet. This branch keeps returning true, and
		// keeps restarting the notification timer, until one does.
		if (registeredVersion == -1) {
			if (!preferences.contains(FIRST_LAUNCH_SC_CALL_SENT)) {
				if (!preferences.contains("clientid")) {
					// Track first_launch
					Analytics.trackState(
							"mobile_playpanel_Action_first_Launch", null);
					// set the flag as true.
					SharedPreferences.Editor editor = preferences.edit();
					// This flag makes the first-launch event tracked only once.
					editor.putBoolean(FIRST_LAUNCH_SC_CALL_SENT, true);
					editor.apply();
				} else {
					// app updated from versions that did not have ClientId
					// versioning
					Analytics.trackState(
							"mobile_playpanel_Action_App_Updated", null);
				}
			}
			PollBroadcastReceiver.startNotificationTimer(getApplicationContext()); 
			isFirstLaunchOrUpdate = true;
		} else {
			int currentVersion = AppService.getCurrentAppVersion();
			// Only a strictly newer version counts as an update, so a downgrade does not trigger
			// set-client.
			if (currentVersion > registeredVersion) {
				// track app update
				Analytics.trackState("mobile_playpanel_Action_App_Updated", null);
				isFirstLaunchOrUpdate = true;
			}
		}

		return isFirstLaunchOrUpdate;

	}

	class SetClientAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				PackageManager pm = getPackageManager();

				PackageInfo packInfo = pm
						.getPackageInfo(getPackageName(), 0);
				String clientToken = AppManager.getClientToken();
				// Up to 5 attempts, stopped early on cancel. A failed first attempt checks the DND
				// file instead of sleeping. Later failures sleep (i+1)*1500 ms, for example 3000
				// ms after attempt 1 and 7500 ms after attempt 4.
				for (int i = 0; !isCancelled() && i < 5; i++) {
					String res = AppService.setClient("Android",
							Build.VERSION.RELEASE, packInfo.versionName,
							Build.CPU_ABI, Build.MANUFACTURER, Locale
									.getDefault().toString());
					if (res == null) {
						// If it is the first request to the server, check the
						// DND file
						if (i == 0) {
							try {
								String result = Utils
										.getResponseContent(new URI(DND_FILE));
								// A "value" of true, in any case, stops all retries. Any error
								// fetching or parsing the file is ignored and retrying goes on.
								if (result != null) {
									JSONObject jObj = new JSONObject(result);
									String dondStr = jObj.getString("value");

									// If value=true, stop trying
									if (dondStr
											.equalsIgnoreCase(Boolean.TRUE
													.toString())) {
										break;
									}
								}
							} catch (Exception ex) {
							}
						} else {
							try {
								// Sleep a bit.
								Thread.sleep((i + 1) * 1500);
							} catch (Exception ex) {
							}
						}
						continue;
					} else if (clientToken == null && res.trim().length() > 0) {
						clientToken = res;
						AppManager.setClientToken(clientToken);
					}
					SharedPreferences.Editor editor = preferences.edit();
					int verifiedVersion = preferences.getInt(
							"verifyClientVersion", -1);
					// Check if the device is already verified.
					// UV is the one going to be called from here.
					if (verifiedVersion == -1) {
						String userID = UserService.verify(clientToken,
								AppManager.getClientID());
						if (userID == null) {
							continue;
						} else {
							editor.putInt("verifyClientVersion",
									packInfo.versionCode);
						}
					}
					// Storing the current versionCode makes isFirstLaunchOrUpdate return false on
					// later launches.
					editor.putInt(PROPERTY_CLIENT_ID_APP_VERSION,
							packInfo.versionCode);
					editor.remove(FIRST_LAUNCH_SC_CALL_SENT);
					editor.apply();
					break;
				}
			} catch (PackageManager.NameNotFoundException e) {
				// should not happen;
				PanelLog.e(TAG, "NameNotFoundException");
			} catch (ConnectionException e) {
				PanelLog.e(TAG, "Net not connected");
			} catch (MainActivity.OutdatedAPIException e1) {
				// With this flag set, onPostExecute opens MainActivity even without a token and
				// passes the flag along.
				mIsOutdatedAPI = true;
			}

			// This returns the stored token, so a token saved by an earlier run still counts if
			// this run failed.
			return AppManager.getClientToken();
		}

		@Override
		protected void onPostExecute(String clientToken) {
			if (!isCancelled()) {
				mWaitCursorView.setVisibility(View.GONE);
				int verifiedVersion = preferences.getInt(
						"verifyClientVersion", -1);
				String userID = "p" + AppManager.getClientID();
				// Without a token or verification, the error layout stays up and only the retry
				// button starts set-client again.
				if (!mIsOutdatedAPI
						&& (clientToken == null || userID == null
								|| userID.length() == 0 || verifiedVersion == -1)) {
					mServerConnectionErrorLayout.setVisibility(View.VISIBLE);
				} else {
					toMainActivity();
				}
			}
		}

	}

	/***
	 * Checks if the needed startup data is available either from server
	 * call/cache and redirects to the MainActivity page.
	 */
	public void toMainActivity() {
		if (!mShowMyGames && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			disableWidget();
		}

		try {
			// Creating a WebView needs the main thread. Both callers, onPostExecute and
			// runOnUiThread, run there.
			String userAgentString = new WebView(AppManager.getInstance())
					.getSettings().getUserAgentString();
			Utils.setBrowserUserAgent(userAgentString);
		} catch (Exception e) {
			// Lets not fail; go on without setting the browser user agent.
		}

		// The featured games are checked off the UI thread, which the server call needs; the home
		// screen is opened once the answer is back.
		new AsyncTask<Void, Void, Boolean>() {
		@Override
		protected Boolean doInBackground(Void... params) {
		boolean isAllCategoriesAvailable = false;
		List<FeaturedGamesInfo> storedFeaturedGames = StoredFeaturedGames
				.getInstance(getApplicationContext()).getFeaturedGames();
		// Cached featured games skip the server call. If that call fails, ShowAllTabs stays false.
		if (storedFeaturedGames != null && storedFeaturedGames.size() != 0) {
			isAllCategoriesAvailable = true;
		} else {
			try {
				isAllCategoriesAvailable = GamesService.getFeaturedGames();
			} catch (Exception ex) {
				// Lets not fail for something else.
				PanelLog.e(TAG, ex.toString());
			}
		}
		return isAllCategoriesAvailable;
		}

		@Override
		protected void onPostExecute(Boolean isAllCategoriesAvailable) {
		Intent intent = new Intent(LeadingPageActivity.this,
				MainActivity.class);
		PanelLog.d(TAG, "To MainActivity");
		intent.putExtra("isOutdatedAPI", mIsOutdatedAPI);
		intent.putExtra("EnableMyGames", mShowMyGames);

		// Pass param to main activity if the category is all categories is
		// available
		intent.putExtra("ShowAllTabs", isAllCategoriesAvailable);
		startActivity(intent);
		// Finishing removes the splash from the back stack. The transition is set after
		// startActivity so it applies to this switch.
		finish();
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
		}.execute();
	}

	private void disableWidget() {
		try {
			PackageManager pm = getPackageManager();
			if (pm != null) {
				ComponentName componentName = new ComponentName(
						getBaseContext(), MyGamesWidgetProvider.class);
				pm.setComponentEnabledSetting(componentName,
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
			}
		} catch (Exception ex) {
			// We will not fail anything, because disabling the widget is not
			// critical
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.retry_button) {
			mWaitCursorView.setVisibility(View.VISIBLE);
			setClient();
		}
	}

}
