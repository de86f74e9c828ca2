/*
 * Keeps the home-screen app widgets current by turning outside events into refresh broadcasts
 * aimed at particular widget provider classes. Content observers on four provider URIs, a receiver
 * for sync, download-service, provisioning, shop-data and audio playback actions, a package
 * receiver and a connectivity watcher all feed sendRefreshAsync, which builds and sends each
 * intent on a fresh thread. Timestamps kept by isBurstRefresh and isSlowRefresh throttle repeated
 * triggers, and mIsSyncCompelete, set by sync events, widens which data changes cause a full
 * refresh. Shop widget data is answered with a GET_GPB_DONE broadcast, taken from a disk file, a
 * bundled asset or a cloud request whose service is bound in the background during onCreate.
 */
package com.lorvoro.home.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.bn.gpb.targeting.GpbAssemble.AssembleRequestV1;
import com.bn.gpb.targeting.GpbAssemble.AssembleResponseV1;
import com.bn.cloud.CloudRequestService;
import com.bn.cloud.BnCloudRequest;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.ConnectivityWatcher;
import com.lorvoro.home.widget.currently.CurrentlyReadingWidgetProvider;
import com.lorvoro.home.widget.purchase.RecentPurchaseWidgetProvider;
import com.lorvoro.home.widget.shortcut.CurrentReadWidgetProvider;
import com.lorvoro.home.widget.shortcut.LastReadWidgetProvider;
import com.lorvoro.home.widget.shortcut.NookShortcutWidgetProvider;

import app.model.EntitlementChecker;
import com.bn.nook.model.profile.Profiles;
import app.model.ProfileHelper;
import network.UrlFactory;
import com.bn.cloud.ServiceUnavailableException;
import com.lorvoro.util.IOUtils;
import com.lorvoro.cloudcall.CloudRequestExecutor;
import com.lorvoro.cloudcall.Downloader;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.app.lib.R;
import com.lorvoro.home.widget.settings.HomeSettings;

import io.audioengine.mobile.AudioEngine;
import io.audioengine.mobile.PlaybackEngine;

import java.io.File;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most receivers, observers and the connectivity watcher registered in onCreate are released in
 * onDestroy, so adding one on either side needs the matching call on the other.
 */
public class NookHomeWidgetService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener,
        ConnectivityWatcher.ChangeListener, CloudRequestService.ServiceListener {

    /**
     * DataObserver compares the changed URI to this one with equals, so a change reported for a
     * descendant path does not match it even though observers are registered with
     * notifyForDescendants set.
     */
    public static final Uri DOCS_URI = Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/docs/sdcard");
    public static final Uri HOME_ITEMS_URI = Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/home_items");

    /**
     * Each listener object is created once with the service so the same instance can be
     * unregistered later.
     */
    private DataObserver mDataObserver = new DataObserver();
    private SyncReceiver mSyncReceiver = new SyncReceiver();
    private PackageReceiver mPackageReceiver = new PackageReceiver();

    /**
     * Created in onCreate with this service as its listener, so state changes arrive in
     * onStateChanged; unregistered in onDestroy.
     */
    protected ConnectivityWatcher stateHelper;

    /**
     * Null until a provisioned broadcast arrives; each later one replaces it after unregistering
     * the previous instance.
     */
    private HomeSettings mHomeSettings;

    /**
     * Guards registerDataObservers against registering the same observer twice.
     */
    private boolean mObserverRegistered = false;
    /**
     * Starts true; a sync event with status 2 sets it false, and while it is false every observed
     * content change triggers the full five-widget refresh.
     */
    private boolean mIsSyncCompelete = true;
    /**
     * A value of -1 means no refresh has been recorded yet, so the first call to the matching
     * throttle check never suppresses.
     */
    private long mLastBurstRefreshTime = -1;
    private long mLastSlowRefreshTime = -1;
    /**
     * Starts at 0, the undefined orientation, so the first configuration change reporting portrait
     * or landscape counts as an orientation change.
     */
    private int mOrientation = 0;
    /**
     * Only ever moves from false to true, set from a start intent extra, and gates forwarding sync
     * and download-ready events to the shortcut widget.
     */
    private boolean mRefreshShortcut = false;

    private static final String TAG = "NookHomeWidgetService";

    /**
     * Stays null until the cloud service connects; the shop data request checks it before sending
     * anything to the server.
     */
    private CloudRequestService bnCloudService;

    /**
     * Static and single-threaded, so every instance shares it and cloud binding and audio polling
     * run one task at a time.
     */
    private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    /**
     * Bound to the looper of the thread that constructs the service, which is where the periodic
     * refresh runs.
     */
    private Handler handler = new Handler();
    /**
     * With the 30 second delay below, the periodic refresh runs six times: once at once and then
     * every 30 seconds, the last 150 seconds after start.
     */
    public static int MAX_REFRESH_COUNT = 6;
    private int refreshCount = 0;

    /**
     * Only the recent purchase and currently reading widgets receive this database change notice.
     */
    private void notifyDatabaseChangeWidgets() {
        sendRefreshAsync(RecentPurchaseWidgetProvider.class, "com.lorvoro.home.widget.ACTION_DATABASE_CHANGE");
        sendRefreshAsync(CurrentlyReadingWidgetProvider.class, "com.lorvoro.home.widget.ACTION_DATABASE_CHANGE");
    }
    /**
     * Polls every second while the audio engine reports playing, paused or buffering, refreshing
     * the current-read widget each time; the chain ends on the first run where none of these hold.
     */
    private final Runnable audioRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            sendRefreshAsync(CurrentReadWidgetProvider.class, "com.lorvoro.home.widget.ACTION_REFRESH");
            // while audio player is running
            if (isAudioPlayingNow()) {
                executor.schedule(audioRefreshRunnable, 1000, TimeUnit.MILLISECONDS);
            }
        }
    };

    /**
     * Trace: startPeriodicRefresh sets refreshCount to 0; runs raise it to 1 through 6, and only
     * while it is below MAX_REFRESH_COUNT is the next run posted.
     */
    private Runnable periodicRefreshRunnable = new Runnable() {

        @Override
        public void run() {
            notifyDatabaseChangeWidgets();
            refreshCount++;
            if (refreshCount < MAX_REFRESH_COUNT)
                handler.postDelayed(this, 30000);
        }
    };

    /**
     * A single observer instance watches all four URIs, including descendants, so onChange must
     * tell the sources apart by the URI it receives.
     */
    private void registerDataObservers() {
        if (mObserverRegistered)
            return;
        try {
            getContentResolver().registerContentObserver(EntitlementChecker.getContentUri(), true,
                    mDataObserver);
            getContentResolver().registerContentObserver(DOCS_URI, true, mDataObserver);
            getContentResolver().registerContentObserver(Profiles.CONTENT_URI, true, mDataObserver);
            getContentResolver().registerContentObserver(HOME_ITEMS_URI, true, mDataObserver);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "register observer fail");
        }
        mObserverRegistered = true;
    }

    private void sendConnectivityChange(final Class<?> clazz,
            boolean internetUnreachable) {
        // An explicit intent to the given provider class, carrying whether the internet is
        // unreachable.
        Intent intent = new Intent(this, clazz);
        intent.setAction("com.lorvoro.home.widget.ACTION_CONNECTIVITY");
        intent.putExtra("com.lorvoro.home.widget.extra_internet_unreachable", internetUnreachable);

        ActivityHelper.sendBroadcast(this, intent);
    }

    private void sendGpbResult(int widgetId, boolean error, String data) {
        // No component is set, so any receiver registered for GET_GPB_DONE gets it; failures send
        // the error flag with empty data.
        Intent intent = new Intent();
        intent.setAction("com.lorvoro.home.widget.GET_GPB_DONE");
        intent.putExtra("extra_gpb_error", error);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("extra_shop_widget_data", data);

        ActivityHelper.sendBroadcast(this, intent);
    }

    private void sendOrientationChange(final Class<?> clazz) {
        sendRefreshAsync(clazz, "com.lorvoro.home.widget.ACTION_ORIENTATION_CHANGE");
    }

    private void sendRefreshAsync(final Class<?> clazz, String action) {
        // Each call gets its own thread, so refreshes sent back to back carry no ordering between
        // them.
        new Thread(() -> sendRefreshIntent(clazz, action)).start();
    }

    private void unregisterDataObservers() {
        // One call removes the observer from all four URIs it was registered on.
        getContentResolver().unregisterContentObserver(mDataObserver);
        mObserverRegistered = false;
    }

    private void startPeriodicRefresh() {
        // Removing pending posts before posting again keeps a single chain running, and resetting
        // the count gives it a full six runs.
        refreshCount = 0;
        handler.removeCallbacks(periodicRefreshRunnable);
        handler.post(periodicRefreshRunnable);
    }

    private void fetchSkipOobeJson() {
        // Mode 0 is private mode, matching the preferences the download writes back to.
        final SharedPreferences mDefaultSharedPreferences = this.getSharedPreferences(
                "app_data", 0);
        long cachedTime = mDefaultSharedPreferences.getLong("skip_oobe_cached_time",
                0L);
        String cachedAction = mDefaultSharedPreferences.getString("skip_oobe_action",
                "");
        // A negative difference, from a cached time in the future, fails the positive check and
        // forces a download.
        long timeDiff = System.currentTimeMillis() - cachedTime;
        int skipOobeRefreshInterval = getResources().getInteger(
                R.integer.skip_oobe_refresh_interval);
        // Uses the cache only when an action is stored and the entry is younger than the resource
        // interval; with an interval of 3600000 ms, an entry cached ten minutes ago is reused and
        // one cached two hours ago is refetched.
        if (!TextUtils.isEmpty(cachedAction) && timeDiff < skipOobeRefreshInterval
                && timeDiff > 0) {
            Log.d(TAG, "use cached skip oobe json");
            return;
        }

        new Downloader.ToJson("NookHomeWidgetService",
                UrlFactory.createUrl("http://www.ebookstore.example/services/cms/doc/promo/widget.json")) {
            @Override
            protected void main_resolutionSuccess(JSONObject response) {
                try {
                    // The promo object is chosen by the avatar key; if it or any of the three
                    // strings is missing, getString or getJSONObject throws and nothing is saved
                    // or refreshed.
                    JSONObject avatarPromo = response.getJSONObject(AppSettingsUtils.getAvatarKey());

                    String imageurl = avatarPromo.getString("imageurl");
                    String text = avatarPromo.getString("defaulttext");
                    String callToAction = avatarPromo.getString("calltoaction");

                    SharedPreferences.Editor editor = NookHomeWidgetService.this.getSharedPreferences(
                            "app_data", MODE_PRIVATE).edit();
                    editor.putString("skip_oobe_text", text);
                    editor.putString("skip_oobe_image_url", imageurl);
                    editor.putString("skip_oobe_action", callToAction);
                    // Stamping the time here is what lets later calls within the interval skip the
                    // download.
                    editor.putLong("skip_oobe_cached_time", System.currentTimeMillis());
                    // commit writes synchronously, so the values are stored before the refresh
                    // broadcasts below go out.
                    editor.commit();

                    sendRefreshAsync(ActiveShelfWidgetProvider.class, "com.lorvoro.home.widget.ACTION_REFRESH");
                    sendRefreshAsync(LastReadWidgetProvider.class, "com.lorvoro.home.widget.ACTION_REFRESH");
                    sendRefreshAsync(CurrentReadWidgetProvider.class, "com.lorvoro.home.widget.ACTION_REFRESH");
                    sendRefreshAsync(ShopWidgetProvider.class, "com.lorvoro.home.widget.ACTION_REFRESH");
                } catch (JSONException e) {
                    Log.d(TAG, "EAN setupWidget failed: " + e);
                }
            }

            @Override
            protected void main_resolutionException(Exception exception) {
                Log.d(TAG, "skip oobe json download failed: " + exception);
            }
        }.execute();
    }

    private boolean isAudioPlayingNow(){
        // Any exception, such as the engine not being set up, is treated as not playing.
        try{
            AudioEngine engine = AudioEngine.Companion.getInstance();
            if (engine != null) {
                PlaybackEngine pe = engine.getPlaybackEngine();
                if (pe.isPlaying() || pe.isPaused() || pe.isBuffering()) {
                    return true;
                }
            }
            return false;
        }catch(Exception e){
            return false;
        }
    }
    /**
     * The timestamp is updated on every call, so a steady stream keeps being suppressed: events at
     * 0, 300 and 700 ms give false, true (300 below 500) and true (400 below 500).
     */
    private boolean isBurstRefresh() {
        // Shared by DataObserver and SyncReceiver, so an event from one source can suppress a
        // refresh from the other.
        boolean burstRefresh = mLastBurstRefreshTime != -1 && System.currentTimeMillis()
                - mLastBurstRefreshTime < 500;
        mLastBurstRefreshTime = System.currentTimeMillis();
        return burstRefresh;
    }

    /**
     * Same sliding scheme with a 10 second window, used only for sync-in-progress events; events
     * at 0, 6 and 14 seconds give false, true and true.
     */
    private boolean isSlowRefresh() {
        boolean slowRefresh = mLastSlowRefreshTime != -1 && System.currentTimeMillis()
                - mLastSlowRefreshTime < 10000;
        mLastSlowRefreshTime = System.currentTimeMillis();
        return slowRefresh;
    }

    /**
     * Runs on the static executor; if binding fails the cloud field stays null and shop data
     * requests answer with an error.
     */
    private void initBnCloud() {
        try {
            CloudRequestService.bindService(this, this);
        } catch (ServiceUnavailableException e) {
            e.printStackTrace();
        }
        // Covers audio already playing when the service starts, since no play broadcast would
        // arrive to begin polling.
        if (isAudioPlayingNow()) {
            executor.schedule(audioRefreshRunnable, 5, TimeUnit.SECONDS);
        }
    }

    private void sendRefreshIntent(final Class<?> clazz, String action) {
        // Boxed so it can stay null: for providers not listed below the has-items extra is left
        // off the intent entirely.
        Boolean hasItems = null;
        if (clazz == ShopWidgetProvider.class) {
            // The shop, active shelf and last read widgets always receive false.
            hasItems = false;
        } else if (clazz == ActiveShelfWidgetProvider.class) {
            hasItems = false;
        } else if (clazz == LastReadWidgetProvider.class) {
            hasItems = false;
        } else if (clazz == RecentPurchaseWidgetProvider.class) {
            // True only when the device is provisioned and the provider reports at least one item.
            hasItems = AppSettingsUtils.isDeviceProvisioned(this)
                    && RecentPurchaseWidgetProvider.getItemCount() > 0;
        } else if (clazz == CurrentlyReadingWidgetProvider.class) {
            hasItems = AppSettingsUtils.isDeviceProvisioned(this)
                    && CurrentlyReadingWidgetProvider.getItemCount() > 0;
        } else {
            Log.d(TAG, "sendRefresh " + clazz + ": hasItems not pre-calculated");
        }

        Intent intent = new Intent(this, clazz);
        intent.setAction(action);
        // Only the database change and orientation change actions carry a WidgetAction extra;
        // other actions go out with just the action string.
        if (action.equals("com.lorvoro.home.widget.ACTION_DATABASE_CHANGE")) {
            intent.putExtra("extra_widget_action", WidgetAction.DATABASE_CHANGE);
        } else if (action.equals("com.lorvoro.home.widget.ACTION_ORIENTATION_CHANGE")) {
            intent.putExtra("extra_widget_action", WidgetAction.ORIENTATION_CHANGE);
        }
        if (hasItems != null)
            intent.putExtra("extra_widget_has_items", hasItems);

        ActivityHelper.sendBroadcast(this, intent);
    }

    /**
     * Passing a null handler means onChange is called on a binder thread rather than the main
     * thread.
     */
    private class DataObserver extends ContentObserver {

        public DataObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            Log.d(TAG, "uri = " + uri);
            // Inside the 500 ms burst window nothing is sent for any URI.
            if (!isBurstRefresh()) {
                // While a sync is in progress every watched URI refreshes all five widgets; after
                // sync only the docs URI does, profile changes refresh three, and entitlement or
                // home item changes send nothing.
                if (!mIsSyncCompelete || uri.equals(DOCS_URI)) {
                    sendRefreshAsync(ActiveShelfWidgetProvider.class, "com.lorvoro.home.widget.ACTION_DATABASE_CHANGE");
                    sendRefreshAsync(LastReadWidgetProvider.class, "com.lorvoro.home.widget.ACTION_REFRESH");
                    sendRefreshAsync(CurrentReadWidgetProvider.class, "com.lorvoro.home.widget.ACTION_REFRESH");
                    sendRefreshAsync(RecentPurchaseWidgetProvider.class, "com.lorvoro.home.widget.ACTION_DATABASE_CHANGE");
                    sendRefreshAsync(CurrentlyReadingWidgetProvider.class, "com.lorvoro.home.widget.ACTION_DATABASE_CHANGE");
                } else if (uri.equals(Profiles.CONTENT_URI)) {
                    sendRefreshAsync(ActiveShelfWidgetProvider.class, "com.lorvoro.home.widget.ACTION_REFRESH");
                    sendRefreshAsync(LastReadWidgetProvider.class, "com.lorvoro.home.widget.ACTION_REFRESH");
                    sendRefreshAsync(CurrentReadWidgetProvider.class, "com.lorvoro.home.widget.ACTION_REFRESH");
                }
            }
        }

    }

    private class SyncReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles every action in the filter built in onCreate, telling them apart by action
            // string.
            String action = intent.getAction();
            Log.d(TAG, "action = " + action);
            if (action.equalsIgnoreCase("com.bn.nook.intent.action.sync.event")) {
                // A missing status extra reads as 0 and is treated as a completed sync.
                int status = intent.getIntExtra(
                        "com.bn.intent.extra.sync.event.status", 0);
                // Statuses 0 and 1 mark sync complete and 2 marks it in progress; any other value
                // changes nothing and is only logged.
                if (status == 1
                        || status == 0) {
                    mIsSyncCompelete = true;
                    if (!isBurstRefresh()) {
                        sendRefreshAsync(ActiveShelfWidgetProvider.class, "com.lorvoro.home.widget.ACTION_REFRESH");
                        sendRefreshAsync(LastReadWidgetProvider.class, "com.lorvoro.home.widget.ACTION_REFRESH");
                        sendRefreshAsync(CurrentReadWidgetProvider.class, "com.lorvoro.home.widget.ACTION_REFRESH");

                        if (mRefreshShortcut) {
                            // The shortcut widget gets the sync action itself rather than a
                            // refresh action.
                            Intent i = new Intent(NookHomeWidgetService.this, NookShortcutWidgetProvider.class);
                            i.setAction("com.bn.nook.intent.action.sync.event");
                            ActivityHelper.sendBroadcast(NookHomeWidgetService.this, i);
                        }
                    }
                } else if (status == 2) {
                    mIsSyncCompelete = false;
                    if (!isSlowRefresh()) {
                        sendRefreshAsync(ActiveShelfWidgetProvider.class, "com.lorvoro.home.widget.ACTION_REFRESH");
                        sendRefreshAsync(LastReadWidgetProvider.class, "com.lorvoro.home.widget.ACTION_REFRESH");
                        sendRefreshAsync(CurrentReadWidgetProvider.class, "com.lorvoro.home.widget.ACTION_REFRESH");
                    }
                }
                Log.d(TAG, "mIsSyncCompelete = " + mIsSyncCompelete);
            } else if (action.equals("com.bn.nook.filedownloadservice.ACTION_FILE_DOWNLOAD_SERVICE_READY")) {
                Log.d(TAG, "download manager ready");
                // Waits five seconds before telling the active shelf, and the shortcut widget when
                // enabled, that the download service is ready.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(NookHomeWidgetService.this, ActiveShelfWidgetProvider.class);
                        intent.setAction("com.bn.nook.filedownloadservice.ACTION_FILE_DOWNLOAD_SERVICE_READY");
                        ActivityHelper.sendBroadcast(NookHomeWidgetService.this, intent);

                        if (mRefreshShortcut) {
                            Intent i = new Intent(NookHomeWidgetService.this, NookShortcutWidgetProvider.class);
                            i.setAction("com.bn.nook.filedownloadservice.ACTION_FILE_DOWNLOAD_SERVICE_READY");
                            ActivityHelper.sendBroadcast(NookHomeWidgetService.this, i);
                        }
                    }
                }, DateUtils.SECOND_IN_MILLIS * 5);

            } else if (action.equals("com.lorvoro.action.PROVISIONED")) {
                Log.d(TAG, "register Home Setting change");
                // The old instance is unregistered first so it stops calling back once replaced.
                if (mHomeSettings != null)
                    mHomeSettings.unregisterListener(NookHomeWidgetService.this);

                // Settings are tied to the current profile id at the time of this broadcast.
                mHomeSettings = new HomeSettings(getApplicationContext(), ProfileHelper.getCurrentProfile(
                        getContentResolver()).getId());
                mHomeSettings.registerListener(NookHomeWidgetService.this);
                sendRefreshAsync(ShopWidgetProvider.class, "com.lorvoro.home.widget.ACTION_REFRESH");
            } else if (action.equals("com.lorvoro.home.widget.GET_GPB")) {
                // Defaults to widget id 0 when the extra is missing; the id is echoed back in the
                // result.
                int mWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

                Log.d(TAG, "try read json from disk");
                // Lookup order is a file on disk, then a bundled asset, then the server; the first
                // source that yields bytes answers and returns.
                byte[] buf = IOUtils.getFileAsBytes(context, new File("/data/local/", "shop_widget.json"), true);
                if (buf == null) {
                    Log.d(TAG, "try read json from assets");
                    buf = AppSettingsUtils.readAssetBytes(context, "shop_widget.json", true);
                    if (buf != null) {
                        // new String uses the platform default charset, which is UTF-8 on Android.
                        sendGpbResult(mWidgetId, false, new String(buf));
                        return;
                    }
                } else {
                    sendGpbResult(mWidgetId, false, new String(buf));
                    return;
                }

                // return error if no assemble object
                if (bnCloudService == null) {
                    Log.d(TAG, "mBnCloudRequestSvcManager not ready");
                    sendGpbResult(mWidgetId, true, "");
                    return;
                }

                Log.d(TAG, "try read json from server");
                // The answer arrives through GpbAssembleRequest, which sends a success or error
                // result for the same widget id.
                new GpbAssembleRequest("/pods", "storeCode=dignkstore&includeEanDetails=true", mWidgetId).execute();
            } else if (action.equals("com.lorvoro.home.widget.DOWNLOAD_SKIP_OOBE_INFO")) {
                fetchSkipOobeJson();
            } else if (action.equals("com.bn.nook.intent.action.VODLaunched")) {
                // The launch action is forwarded unchanged as the refresh action.
                sendRefreshAsync(ActiveShelfWidgetProvider.class, "com.bn.nook.intent.action.VODLaunched");
            } else if (action.equals("com.bn.nook.intent.ACTION_PROFILE_SWITCHED") || action.equals("com.lorvoro.home.widget.ACTION_SHOW_DOWNLOADS_CHANGE")) {
                // Both a profile switch and a change to showing downloads reach the active shelf
                // as a preference change.
                sendRefreshAsync(ActiveShelfWidgetProvider.class, "com.lorvoro.home.widget.ACTION_SHARE_PREFERENCE_CHANGE");
            } else if (action.equals("com.lorvoro.bnaudiobooksdk.play")) {
                // Starts audio polling after five seconds; each play broadcast schedules a chain
                // of its own.
                executor.schedule(audioRefreshRunnable, 5, TimeUnit.SECONDS);
            } else if (action.equals("com.lorvoro.bnaudiobooksdk.pause")) {
                // Pause and stop each send one refresh instead of polling.
                sendRefreshAsync(CurrentReadWidgetProvider.class, "com.lorvoro.home.widget.ACTION_REFRESH");
            } else if (action.equals("com.lorvoro.bnaudiobooksdk.stop")) {
                sendRefreshAsync(CurrentReadWidgetProvider.class, "com.lorvoro.home.widget.ACTION_REFRESH");
            }
        }
    }

    private class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_PACKAGE_ADDED) ||
                    action.equals(Intent.ACTION_PACKAGE_REPLACED) ||
                    action.equals(Intent.ACTION_PACKAGE_INSTALL)) {
                // Any install, add or replace waits three seconds and then refreshes the shop
                // widget.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        sendRefreshAsync(ShopWidgetProvider.class, "com.lorvoro.home.widget.ACTION_REFRESH");
                    }
                }, DateUtils.SECOND_IN_MILLIS * 3);
            }
        }
    }

    @Override
    public void onCreate() {

        // An action that SyncReceiver handles but is missing from this filter never reaches it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bn.nook.intent.action.sync.event");
        intentFilter.addAction("com.bn.nook.filedownloadservice.ACTION_FILE_DOWNLOAD_SERVICE_READY");
        intentFilter.addAction("com.lorvoro.home.widget.GET_GPB");
        intentFilter.addAction("com.lorvoro.home.widget.DOWNLOAD_SKIP_OOBE_INFO");
        intentFilter.addAction("com.bn.nook.intent.action.VODLaunched");
        intentFilter.addAction("com.lorvoro.action.PROVISIONED");
        intentFilter.addAction("com.bn.nook.intent.ACTION_PROFILE_SWITCHED");
        intentFilter.addAction("com.lorvoro.home.widget.ACTION_SHOW_DOWNLOADS_CHANGE");
        intentFilter.addAction("com.lorvoro.bnaudiobooksdk.play");
        intentFilter.addAction("com.lorvoro.bnaudiobooksdk.pause");
        intentFilter.addAction("com.lorvoro.bnaudiobooksdk.stop");
        ActivityHelper.registerReceiver(this, mSyncReceiver, intentFilter, true);

        IntentFilter packageIntentFilter = new IntentFilter();
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package URI as data, and a filter without this scheme would
        // not match them.
        packageIntentFilter.addDataScheme("package");
        ActivityHelper.registerSystemReceiver(this, mPackageReceiver, packageIntentFilter);

        registerDataObservers();

        stateHelper = new ConnectivityWatcher(this, this);
        // The shop widget gets the connectivity state at once rather than waiting for the first
        // change.
        sendConnectivityChange(ShopWidgetProvider.class, stateHelper.isInternetUnreachable());

        // Binding to the cloud service is moved off the calling thread onto the shared executor.
        executor.submit(() -> {
            initBnCloud();
        });

        super.onCreate();
        Log.d(TAG, "WidgetService: onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind restarts the six-run periodic refresh; the returned Binder offers no
        // interface.
        startPeriodicRefresh();
        return new Binder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // An orientation change refreshes the active shelf and shop widgets and restarts periodic
        // refresh; any other configuration change sends an unknown-change refresh to the active
        // shelf only.
        if (mOrientation != newConfig.orientation) {
            sendOrientationChange(ActiveShelfWidgetProvider.class);
            sendOrientationChange(ShopWidgetProvider.class);

            startPeriodicRefresh();
        } else {
            sendRefreshAsync(ActiveShelfWidgetProvider.class, "com.lorvoro.home.widget.ACTION_UNKNOWN_CHANGE");
        }

        // Stored after the comparison so the next change is measured against this one.
        mOrientation = newConfig.orientation;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterDataObservers();
        unregisterReceiver(mSyncReceiver);
        unregisterReceiver(mPackageReceiver);
        if (mHomeSettings != null)
            mHomeSettings.unregisterListener(this);

        // Assigned in onCreate, so this relies on onCreate having run first.
        stateHelper.unregister();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onServiceConnectedBnCloudRequestSvc(CloudRequestService service) {
        Log.d(TAG, "bnCloudRequestHandlerReady");
        // The disconnect callback below only logs, so this field keeps its last value after a
        // disconnect.
        bnCloudService = service;
    }

    @Override
    public void onServiceDisconnectedBnCloudRequestSvc() {
        Log.d(TAG, "bnCloudRequestHandlerFailure");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged");
        sendRefreshAsync(ActiveShelfWidgetProvider.class, "com.lorvoro.home.widget.ACTION_SHARE_PREFERENCE_CHANGE");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "WidgetService: onStartCommand");

        // Once the flag is true, later start intents cannot clear it; a null intent, as on a
        // restart, leaves it unchanged.
        if (intent != null && !mRefreshShortcut) {
            mRefreshShortcut = intent.getBooleanExtra("refresh_shortcut", false);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStateChanged(boolean isOffline) {
        Log.d(TAG, "onStateChanged: " + isOffline);
        sendConnectivityChange(ShopWidgetProvider.class, isOffline);
    }

    /**
     * Captures bnCloudService at construction, so it must be created only after the null check in
     * the receiver.
     */
    private class GpbAssembleRequest extends CloudRequestExecutor<AssembleResponseV1> {
        protected final String path;
        protected final String params;
        private final int widgetId;

        public GpbAssembleRequest(String path, String params, int widgetId) {
            super(bnCloudService);
            this.path = path;
            this.params = params;
            this.widgetId = widgetId;
        }

        @Override
        protected BnCloudRequest main_createRequest() {
            AssembleRequestV1.Builder builder = AssembleRequestV1.newBuilder().setPath(path);
            // The params field is left unset when the string is empty.
            if (!TextUtils.isEmpty(params)) {
                builder.setParams(params);
            }

            // The request body is the serialized protobuf, sent as a high-priority Assemble
            // version 1 call.
            return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "Assemble", "1",
                    builder.build().toByteArray(), 60L, BnCloudRequest.Priority.HIGH);
        }

        @Override
        protected void main_post() {
            super.main_post();
        }

        @Override
        protected void main_processError(CloudRequestError serviceError) {
            Log.d(TAG, "main_processError Assembler GPB Error: "
                    + serviceError.toString());
            sendGpbResult(widgetId, true, "");
        }

        @Override
        protected AssembleResponseV1 binder_parseResponse(byte[] bytes) throws com.google.protobuf.InvalidProtocolBufferException {
            return AssembleResponseV1.parseFrom(bytes);
        }

        @Override
        protected void main_processResponse(AssembleResponseV1 response) {
            String body = response.getBody();
            String responseParam = response.getParams();
            // Converts seconds to milliseconds, 300 giving 300000, and uses 0 for zero or negative
            // values; the result is only logged.
            long timeToCacheInMs = response.getTimeToCacheInSeconds() > 0 ? response.getTimeToCacheInSeconds() * 1000 : 0;

            Log.d(TAG, "AssembleResponseV1 -- has data: "
                    + !TextUtils.isEmpty(body) + "; params: " + responseParam
                    + ", timeToCacheInMs: " + timeToCacheInMs);

            // The body is sent as success even when it is empty, so the widget must handle empty
            // data without the error flag.
            sendGpbResult(widgetId, false, body);
        }
    }
}
