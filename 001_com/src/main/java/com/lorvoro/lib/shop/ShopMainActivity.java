/*
 * Base screen for the shop: it registers one broadcast receiver for in-store Wi-Fi, locker-cache
 * and profile-switch actions, wraps each subclass's content layout in the hub's main layout, and
 * sets up the action bar and WebView debugging. On every resume it checks whether the internet is
 * reachable and, if not, asks the subclass whether to open the get-connected screen. Subclasses
 * supply the content layout id, a hook run after that layout is inflated, the in-store state
 * callback and the connection requirement. The receiver is registered in onCreate and removed in
 * onDestroy, so the two must stay paired.
 */
package com.lorvoro.lib.shop;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.ConnectivityWatcher;
import com.bn.nook.util.InStoreUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;
import com.lorvoro.encore.D;
import com.lorvoro.lib.hub.HubActivityHelper;
import com.lorvoro.lib.hub.HubActivityInterface;
import com.lorvoro.styleutils.NookStyle;

import java.text.NumberFormat;

public abstract class ShopMainActivity extends ShopCloudRequestActivity implements HubActivityInterface {
    /**
     * Created in onCreate with the no-argument constructor, so it is bound to the looper of the
     * thread running onCreate, which is the UI thread.
     */
    protected Handler mUiHandler;
    protected ConnectivityWatcher mConnectivityWatcher;

    protected HubActivityHelper mHubHelper;

    /**
     * One instance is made with the activity so that the object registered in onCreate is the same
     * one unregistered in onDestroy.
     */
    private MainReceiver mMainReceiver = new MainReceiver();
    /**
     * Stays null until getNumberFormatInstance first runs.
     */
    private NumberFormat mNumberFormat;

    public class MainReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if (D.D) Log.i("Nook", "SMA onReceive."+"action="+action);
            // Both in-store actions take the same path: the intent's contents are not read, and
            // the current Wi-Fi state is queried fresh from InStoreUtils.
            if (    "com.lorvoro.lib.shop.action.instore.connected".equals(action)
                 || "com.lorvoro.lib.shop.action.instore.disconnected".equals(action)) {
            	onInStoreSessionStateChange(InStoreUtils.inStoreWifiConnected());
            } else if ("com.bn.nook.locker.ean.cache.refreshed".equals(action)) {
                onLockerCacheRefreshed();
    		} else if ("com.bn.nook.intent.ACTION_PROFILE_SWITCHED".equals(intent.getAction())) {
                // When registration delivers a stored sticky profile-switch intent, this returns
                // early so the activity does not close on start; any later switch finishes the
                // activity.
                if (isInitialStickyBroadcast()) {
                    // This is just the current state, so don't need to do anything.
                    return;
                }
                ShopMainActivity.this.finish();

            }
    	}
    }
    /**
     * Nothing happens for a SUCCESS resolution; otherwise the error is logged in debug builds and
     * a dialog is shown only when showDialog is true, passing the cloud error code, which may be
     * null.
     */
    public final void processError(CloudRequestError err, boolean showDialog) {
        CloudRequestExecutor.Resolution resolution = err.getResolution();
        if (resolution != CloudRequestExecutor.Resolution.SUCCESS) {
            if (D.D) Log.i("Nook", "SMA processError = " + err+" showDialog="+showDialog);
            if (showDialog) {
                LaunchUtils.launchErrorDialog(this, null, null, 0, err.getCloudErrorCodeOrNull(), null);
            }
        }
    }
    @Override
    protected void onDestroy() {
    	if (D.D) Log.i("Nook", "SMA onDestroy");
    	unregisterReceiver(mMainReceiver);
    	super.onDestroy();
    }
    @Override
    public void onCreate(Bundle icicle) {
    	if (D.D) Log.i("Nook", "SMA onCreate");
        // Runs first, before styling and before super.onCreate.
        SystemUtils.startOobeIfOobeHasNeverRun(this, this, true);

        // Applied before super.onCreate and before any view is built.
        NookStyle.apply(this);

    	super.onCreate(icicle);

    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.lorvoro.lib.shop.action.instore.connected");
        filter.addAction("com.lorvoro.lib.shop.action.instore.disconnected");
        filter.addAction("com.bn.nook.locker.ean.cache.refreshed");
        filter.addAction("com.bn.nook.intent.ACTION_PROFILE_SWITCHED");
    	// This registration has no condition, which is why onDestroy can unregister without
    	// checking.
    	registerReceiver(mMainReceiver, filter);
        mUiHandler = new Handler();

        mHubHelper = HubActivityHelper.getHubHelper(this);


        // A layout id of zero or less skips the hub setup and the content inflation entirely, so
        // the subclass gets no content view from here.
        if (getContentLayoutId() > 0) {
            mHubHelper.onCreate(icicle);

            View v = mHubHelper.setView(R.layout.main_layout);
            LinearLayout contentLayout = (LinearLayout) v.findViewById(R.id.main_content);
            // With attachToRoot set to true, the subclass layout becomes a child of main_content;
            // onContentViewAdded runs only after the views exist.
            getLayoutInflater().inflate(getContentLayoutId(), contentLayout, true);
            onContentViewAdded(icicle);
        }


        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        // The home button is always enabled, but the up arrow is hidden only for
        // WebStorefrontActivity.
        actionBar.setDisplayHomeAsUpEnabled(!(this instanceof WebStorefrontActivity));
        // WebView debugging is on for debuggable builds, or when the preference is set; the
        // preference defaults to false.
        SystemUtils.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                || PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_enable_webview_debugging", false));
        // Created last; showGetConnectedIfNecessary checks for null before using it.
        mConnectivityWatcher = new ConnectivityWatcher(this);
    }

    protected abstract int getContentLayoutId();

    protected abstract void onContentViewAdded(Bundle icicle);

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NookStyle.applyActionBarTypeface(this);
        // The action bar typeface is reapplied after the configuration change, and then the hub
        // helper is told about it.
        mHubHelper.onConfigurationChanged(newConfig);
    }

    @Override
    public void onNewIntent(Intent intent) {
    	// Replacing the intent means later getIntent calls, such as the search-query lookup, see
    	// the newest intent.
    	setIntent(intent);
    }

    /**
     * Built once and reused; the integer instance rounds values, so formatting 2.5 gives "2" under
     * half-even rounding.
     */
    final NumberFormat getNumberFormatInstance() {
    	if (mNumberFormat == null)
    		mNumberFormat = NumberFormat.getIntegerInstance();
    	return mNumberFormat;
    }

    /**
     * This is called when an 'In Store connected' or 'In Store disconnected' notification is received.
     * @param connected whether the in-store Wi-Fi is currently connected.
     */
    protected abstract void onInStoreSessionStateChange(boolean connected);

    @Override
    public void onResume() {
    	super.onResume();
    	// Because the check runs on every resume, coming back from the get-connected screen
    	// triggers it again.
    	showGetConnectedIfNecessary();
    }

    /**
     * This is called when the locker EAN cache is refreshed.
     */
    protected void onLockerCacheRefreshed() {
        // Default to nothing.
    }
    /**
     * Subclasses must override this method to return TRUE to force a connection to
     * be available.
     */
    protected abstract boolean requiresConnectionNow();

    /**
     * When the main activity resumes, we check to see if the internet is
     * reachable and if not, we see if the subclass implementation wants to 
     * 'launch' the getConnected activity.
     */
    protected void showGetConnectedIfNecessary() {
    	if (D.D) Log.d("Nook", "showGetConnectedIfNecessary");
    	if (mConnectivityWatcher != null) {
    		// Connected means only that the watcher does not report the internet as unreachable.
    		boolean connected = !mConnectivityWatcher.isInternetUnreachable();
    		if (D.D) Log.d("Nook", "showGetConnectedIfNecessary: connected = "+connected);
    		if (!connected) {
    			// The launch happens only when the subclass says a connection is needed right now.
    			if (requiresConnectionNow()) {
					CommonLaunchUtils.launchGetConnectedActivity(this, getString(R.string.app_label_nook_shop));
    			}
    		}
    	}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any launched activity that returns result code 100 closes this one; the result is still
        // passed to super.
        if (resultCode == 100) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search closes the drawer and reopens search using the USER_QUERY extra of the current
        // intent, which is null when absent.
        if (item.getItemId() == R.id.action_search) {
            mHubHelper.closeNavigationDrawer();
            String query = getIntent().getStringExtra(SearchManager.USER_QUERY); // get query from previous search intent
            onSearchRequested(query);
            return true;
        } else if (mHubHelper.onOptionsItemSelected(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public HubActivityHelper getHubHelper() {
        return mHubHelper;
    }
}
