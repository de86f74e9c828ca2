/*
 * Runs a home-screen shop promotion widget by turning broadcasts and widget lifecycle calls into a
 * RemoteViews layout for each widget id. The layout depends on the current profile, the
 * connectivity flags and a JSON promo payload cached in the "app_data" preferences. Refresh-type
 * actions go through onReceive to updateAppWidget, which picks a STATE and pushes views only when
 * that state changes or a redraw is forced. Missing or stale JSON sends a GET_GPB broadcast, and
 * the GET_GPB_DONE reply is cached and fed back into onReceive as a refresh. Per-widget index and
 * state, the alarm and the rotation schedule are static, so every controller instance in the
 * process shares them.
 */
package com.lorvoro.home.widget.discovery;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.core.Constants;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.home.widget.NookHomeWidgetService;
import com.lorvoro.home.widget.ShopWidgetProviderBase;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.AndroidUtils;
import com.lorvoro.viewutils.MultiClickListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopWidgetController {
    private static final String TAG = "ShopWidgetController";

    private static final Boolean DEBUG = D.D;
    /**
     * These three are reloaded from integer resources on every onReceive and onUpdate. The switch
     * and refresh intervals are added to or compared with millisecond clocks, while this one is
     * only compared with the switch interval in startAlarm.
     */
    public static int NOOKHOME_WIDGET_REFRESH_INTERVAL;
    public static int SHOP_PROMO_REFRESH_INTERVAL;
    public static int SHOP_PROMO_SWITCH_INTERVAL; 
    private ShopWidgetProviderBase mProvider;
    private Class mProviderClass;
    private ShopWidgetLayoutGenerator mViewGenerator;

    /**
     * Set at the start of onReceive and onUpdate, and read by the static downloadCovers and by
     * setNextAlarm, so one of those entry points must have run first.
     */
    static Context mContext;

    // Hidden trigger easter egg, click 3 times consecutively to refresh data here
    private static MultiClickListener mHiddenTrigger = new MultiClickListener(3);

    /**
     * Shared by all widgets and re-parsed from the cached JSON on every JSON-state update;
     * getNextPDIndex on it drives the rotation.
     */
    private static ShopPromotionModel mShopPromotionModel = new ShopPromotionModel();

    private static AlarmManager mAlarmManager;
    private static PendingIntent mAlarmIntent;
    /**
     * Static guard so startAlarm arms the rotation alarm once per process; onDisabled clears it so
     * the alarm can be armed again.
     */
    private static boolean mIsAlarmStarted = false;
    /**
     * Last orientation recorded by checkOrientation; it is handed to ContentProperty.handleClick
     * on widget clicks.
     */
    private static int mLastRotation; 

    /**
     * Per instance, so each new controller tries to start the service once even if an earlier
     * instance already did.
     */
    private boolean mIsServiceStart  = false;

    /**
     * Wall-clock millisecond time of the next promo rotation, persisted as
     * shop_promo_next_switch_time. initIfNeed seeds it with -1 when nothing is stored, so the
     * first JSON render of a new WidgetInfo rotates at once.
     */
    static long mNextWidgetSwitchTime; 
    /**
     * Set when a GPB download reports an error; the next CONNECTIVITY_ACTION that finds an active
     * connection clears it and refreshes every widget.
     */
    static boolean mPendingNetworkUpdate;

    /**
     * Keyed by app widget id; entries are created lazily by getWidgetInfo and removed in
     * onDeleted.
     */
    private static SparseArray<WidgetInfo> mWidgetInfos = new SparseArray<WidgetInfo>(); 
    /**
     * Comes from the ACTION_CONNECTIVITY extra and stays false until such a broadcast arrives.
     */
    private static boolean mNoConnectivity;

    /**
     * Only stores the collaborators; configuration, service and alarm setup wait for the first
     * onReceive or onUpdate.
     */
    public ShopWidgetController(ShopWidgetProviderBase provider,Class providerClass, ShopWidgetLayoutGenerator viewGenerator) {
        if (DEBUG) {
            Log.d(TAG, "ShopWidgetController constructor, instance:" + hashCode());
        }
        mProvider = provider;
        mProviderClass = providerClass;
        mViewGenerator = viewGenerator;  
    }

    /**
     * Gives the layout generator the current orientation before any layout is built, and records
     * it in mLastRotation even when the generator is missing.
     */
    private void checkOrientation(Context context) {
        Configuration config = context.getResources().getConfiguration();
        if (mViewGenerator != null) {
            mViewGenerator.setOrientation(config.orientation);     
        } else {
            Log.e(TAG, "Layout info is null!");
        }
        mLastRotation = config.orientation;
    }

    /**
     * Never returns null: an unknown id gets a fresh entry with index 0, state NONE and the
     * current mNextWidgetSwitchTime, stored before it is returned.
     */
    private WidgetInfo getWidgetInfo(int widgetId) {
        WidgetInfo widgetInfo = mWidgetInfos.get(widgetId);
        if (widgetInfo == null) {
            widgetInfo  = new WidgetInfo();
            mWidgetInfos.put(widgetId, widgetInfo);
        }
        return widgetInfo;
    }

    public void onReceive(final Context context, Intent intent) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // 0 is the default when the extra is absent; the refresh branch treats 0 as "every widget
        // of this provider".
        int currentWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        String action = intent.getAction();
        // The context and configuration are refreshed on each broadcast because the static helpers
        // below read mContext and the interval fields.
        mContext = context;
        loadConfigurations();
        Log.d(TAG, "intent received: " + action +", controller instance:" + hashCode());

        if ((action.equals("com.lorvoro.home.widget.ACTION_REFRESH"))|| 
                (action.equals("com.android.launcher.action.INSTALL_SHORTCUT")) || 
                      (action.equals("com.lorvoro.home.widget.NEXT_CLICKED")) || 
                      (action.equals("com.lorvoro.home.widget.ACTION_ORIENTATION_CHANGE"))) {
            Log.d(TAG, "Refresh!! orientation:"+ mLastRotation +", widgetID:" + currentWidgetId);
            
            int[] allWidgetIds  = widgetManager.getAppWidgetIds(new ComponentName(mContext.getPackageName(),
                    mProviderClass.getName()));
            for (int appWidgetId : allWidgetIds) {
                boolean isOrientationChanged = false; 
                // A targeted refresh updates only the matching id; for example, extra 7 among
                // widgets 5 and 7 updates only 7.
                if ((currentWidgetId == 0)|| (currentWidgetId == appWidgetId)) {
                    WidgetInfo widgetInfo = getWidgetInfo(appWidgetId);
                    Log.d(TAG, "Update widget with id:"+ appWidgetId + ", current Index:" +widgetInfo.currentIndex);
                    // An orientation change forces a push even when the computed state is the same
                    // as before.
                    if ((action.equals("com.lorvoro.home.widget.ACTION_ORIENTATION_CHANGE"))) {
                        isOrientationChanged = true; 
                    }
                    
                    // Only the clicked widget advances. Its switch time is pushed a full interval
                    // ahead so automatic rotation does not follow straight after, and
                    // incrementNextSwitchTime also re-arms the alarm.
                    if (action.equals("com.lorvoro.home.widget.NEXT_CLICKED") && (appWidgetId==currentWidgetId)) {
                        // If next clicked, we should step to next index and update widget
                        widgetInfo.currentIndex = mShopPromotionModel.getNextPDIndex(widgetInfo.currentIndex);
                        Log.d(TAG, "Click shop next, new index:" + widgetInfo.currentIndex);
                        incrementNextSwitchTime();
                        widgetInfo.nextSwitchTime = mNextWidgetSwitchTime;
                        isOrientationChanged = true; 
                    }
                    updateAppWidget(context, appWidgetId, isOrientationChanged);
                }
            }
        } else if ("com.lorvoro.home.widget.WIDGET_CLICKED".equals(action)) {
            LocalyticsUtils.reportDeviceHome("Search");
            LocalyticsUtils.reportPromoWidgetClicked(intent.getStringExtra("shop_promo_title"));
            // The ContentProperty was put into the intent as a Serializable by
            // setupClickWidgetIntent, and the handler gets the same intent plus the last
            // orientation.
            ShopPromotionModel.ContentProperty prop = (ShopPromotionModel.ContentProperty)intent.getSerializableExtra(
                    "extra_widget_type");
            prop.handleClick(mContext, intent, mLastRotation) ;
        } else if ("com.lorvoro.home.widget.ACTION_CONNECTIVITY".equals(action))
        {
            // A missing extra counts as reachable; the synthesized refresh carries no widget id,
            // so every widget is updated.
            mNoConnectivity = intent.getBooleanExtra("com.lorvoro.home.widget.extra_internet_unreachable", false);
            Intent it = new Intent();
            it.setAction("com.lorvoro.home.widget.ACTION_REFRESH");
            if (DEBUG) {
                Log.d(TAG, "Connectivity change, has connection:"+ !mNoConnectivity);
            }
            onReceive(context, it);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
        {
            // Connectivity broadcasts are ignored unless a failed download left an update pending,
            // and the flag is kept until a connection is actually active.
            if (mPendingNetworkUpdate) {
                boolean isConnected = isConnected(context);
                
                Log.i(TAG, "isConnected=" + isConnected);
                
                if (isConnected) {
                    mPendingNetworkUpdate = false; 
                    if (DEBUG) {
                        Log.d(TAG, "Got CONNECTIVITY_ACTION, pending network update case");
                    }
                    
                    // we have network again, refresh the widget  
                    Intent it = new Intent();
                    it.setAction("com.lorvoro.home.widget.ACTION_REFRESH");
                    onReceive(context, it); 
                }
            }
        } else if ("com.lorvoro.home.widget.GET_GPB_DONE".equals(action)) {
            // On error an update is left pending for the next connection, and an error layout is
            // shown only when there is no cached JSON at all; with a cache, the current views stay
            // as they are.
            if (intent.getBooleanExtra("extra_gpb_error", false)) {
                Log.i(TAG, "json GPB download failed");
                WidgetInfo widgetInfo  = getWidgetInfo(currentWidgetId);
                mPendingNetworkUpdate = true; 
                
                String jsonStr = mContext.getSharedPreferences("app_data", Context.MODE_PRIVATE)
                        .getString("shop_promo", "");

                if (mNoConnectivity && (TextUtils.isEmpty(jsonStr))) {
                    // if there is no network & json cache is empty. We should show network unavailable   
                    Log.i(TAG, "no internet connectivity and no cached data");
                    // isStateChange records the new state and returns true only on a transition,
                    // so repeated failures push the error layout once.
                    if (widgetInfo.isStateChange(STATE.NO_CONNECTION_STATE)) {
                        RemoteViews errorViews = mViewGenerator.setupNoConnectLayout(currentWidgetId);
                        mProvider.updateRemoteViews(mContext, currentWidgetId, errorViews);
                    }
                } else if (TextUtils.isEmpty(jsonStr)){
                    Log.i(TAG, "wifi connected but GPB REQ failed");
                    if (widgetInfo.isStateChange(STATE.GPB_DOWNLOAD_FAIL_STATE)) {
                        RemoteViews errorViews = mViewGenerator.setupDownloadFailLayout(currentWidgetId);
                        mProvider.updateRemoteViews(mContext, currentWidgetId, errorViews);
                    }
                }
            } else {
                // We get response from GPB
                try {
                    String data = intent.getStringExtra("extra_shop_widget_data");

                    // The payload is stored with a fresh timestamp before the refresh, so
                    // checkUpdate in that refresh reads it as current and does not request it
                    // again.
                    saveJsonObject(new JSONObject(data));
                    Intent it = new Intent(); 
                    it.setAction("com.lorvoro.home.widget.ACTION_REFRESH");
                    it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, currentWidgetId);
                    onReceive(context, it); // we don't need to do work in onUpdate(), just update the only widget in this cast. 
                } catch (JSONException e) {
                    Log.e(TAG, "intent INTENT_GET_GPB_DONE process failed: " + e);
                }
            }
        } else if ("com.lorvoro.home.widget.EASTER_CLICKED".equals(action)){
            // Only acts once the listener reports the multi-click complete; earlier clicks fall
            // through with no effect.
            if (mHiddenTrigger.onClick()) {
                Toast.makeText(mContext, "Refreshed", Toast.LENGTH_LONG).show();
                Log.i(TAG, "Easter Egg triggered, refresh widget data from cloud");
                // Blanking shop_promo and zeroing its time makes the next checkUpdate return null
                // and request a download; the skip-OOBE keys are cleared too.
                SharedPreferences.Editor editor = mContext.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit();
                editor.putString("shop_promo", "");
                editor.putLong("shop_promo_time", 0);
                editor.putInt("shop_promo_right_index", 0);
                editor.putString("skip_oobe_text", "");
                editor.putString("skip_oobe_image_url", "");
                editor.putString("skip_oobe_action", "");
                editor.putLong("skip_oobe_cached_time", 0);
                editor.putLong("skip_oobe_bg_cached_time", 0);
                editor.putString("skip_oobe_bg_cached_url", "");
                editor.commit();
                
                // Notify Service to download shop info JSON, and refresh in
                // onReceive()
                int[] allWidgetIds  = widgetManager.getAppWidgetIds(new ComponentName(mContext.getPackageName(),
                        mProviderClass.getName()));
                for (int appWidgetId : allWidgetIds) {
                    WidgetInfo widgetInfo  = getWidgetInfo(appWidgetId);
                    if (widgetInfo != null) {
                        // NONE is never chosen by updateAppWidget, so resetting to it makes the
                        // next computed state count as a change and forces a push.
                        widgetInfo.state = STATE.NONE; // set back to NONE state to force refresh.
                        widgetInfo.currentIndex = 0;
                    }
                }
                // Only the clicked widget is refreshed here. Because the cache is now empty, it
                // falls back to the default layout and sends GET_GPB.
                Intent it = new Intent("com.lorvoro.home.widget.ACTION_REFRESH").putExtra(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, currentWidgetId);
                onReceive(mContext, it); // we don't need to do work in
                                         // onUpdate(), just update the only
                                         // widget in this cast.
            }
            
        } else if ("com.lorvoro.home.widget.ALARM_REFRESH".equals(action)) { 
            // The alarm is one-shot, so it is re-armed before every widget is refreshed.
            setNextAlarm(); // reschedule next alarm.
            Intent it = new Intent("com.lorvoro.home.widget.ACTION_REFRESH");
            onReceive(mContext, it);
        }

        
    }
    
    /**
     * Builds the WIDGET_CLICKED intent that onReceive unpacks; the title feeds the click analytics
     * and the JSON string travels as extra_json.
     */
    public static Intent setupClickWidgetIntent(ShopPromotionModel.ContentProperty type, ShopPromotionModel.PromoDescription pd) {
        Intent intent = new Intent("com.lorvoro.home.widget.WIDGET_CLICKED");
        intent.putExtra("extra_widget_type", type);
        intent.putExtra("shop_promo_title", pd.getTitle());
        intent.putExtra("extra_json", pd.getDataJson().toString());
        return intent; 
    }
    
    /**
     * Carries the widget id so the easter-egg refresh targets only the widget that was clicked.
     */
    public static Intent setupEasterEggIntent(int appid) {
        Intent mIntent = new Intent("com.lorvoro.home.widget.EASTER_CLICKED");
        mIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appid);
        return mIntent;
    }
    
    /**
     * Opens the system Wi-Fi settings; the widget id extra travels along with it.
     */
    public static Intent setupWifiSettingIntent(int appid) {
        Intent mIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        mIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appid);
        return mIntent;
    }    
    /**
     * Opens the storefront activity in a new task, clearing any activities above an existing
     * instance.
     */
    public static Intent setupLaunchShopIntent() 
    {
        Intent launchIntent = new Intent();
        launchIntent.setClassName(
                Constants.PACKAGE_SHOP,
                "com.lorvoro.lib.shop.WebStorefrontActivity");
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtra("user_product_type", 0);
        return launchIntent;
    }

    /**
     * A bare broadcast intent with the DOWNLOAD_SKIP_OOBE_INFO action and no extras.
     */
    public static Intent setupDownloadOobeInfoIntent()
    {
        Intent it = new Intent();
        it.setAction("com.lorvoro.home.widget.DOWNLOAD_SKIP_OOBE_INFO");
        return it;       
    }
    
    /**
     * Asks the widget service for a shop refresh; the flag is set only after startService returns.
     */
    private void startService(Context context) {
        if (mIsServiceStart == false) {
            try {
                Intent it = new Intent(context, NookHomeWidgetService.class);
                it.putExtra("refresh_shop", true);
                context.startService(it);
                mIsServiceStart = true;
            } catch (Exception e) {
                // ignored, the service start is retried on the next call
            }
        }
    }
    
    /**
     * Arms the rotation alarm only when promos switch faster than the widget update interval, for
     * example a switch of 30000 against an update of 1800000.
     */
    private void startAlarm() {

        if ((!mIsAlarmStarted) && (SHOP_PROMO_SWITCH_INTERVAL < NOOKHOME_WIDGET_REFRESH_INTERVAL )){
            Log.i(TAG, "add Alarm");
            setNextAlarm();
            mIsAlarmStarted = true;
        }
    }
    
    /**
     * Schedules a one-shot ELAPSED_REALTIME alarm, which does not wake the device. The intent and
     * request code 0 are always the same, so FLAG_UPDATE_CURRENT reuses one PendingIntent and set
     * replaces any earlier alarm; at elapsed 100000 with a 30000 interval, it fires at 130000.
     */
    private void setNextAlarm() {
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);    
        Intent it = new Intent(mContext, mProviderClass);
        it.setAction("com.lorvoro.home.widget.ALARM_REFRESH");   
        mAlarmIntent = PendingIntent.getBroadcast(mContext, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME, 
                SystemClock.elapsedRealtime() + SHOP_PROMO_SWITCH_INTERVAL, 
                mAlarmIntent);        
    }
    
    /**
     * Requires mContext to be set already; the orientation is checked on each call, so layouts
     * follow rotation without a restart.
     */
    private void loadConfigurations() {
        checkOrientation(mContext);
        NOOKHOME_WIDGET_REFRESH_INTERVAL = mContext.getResources().getInteger(R.integer.widget_update_interval);
        SHOP_PROMO_REFRESH_INTERVAL = mContext.getResources().getInteger(R.integer.shop_promo_refresh_interval);
        SHOP_PROMO_SWITCH_INTERVAL = mContext.getResources().getInteger(R.integer.shop_promo_switch_interval);
    }
    
    /**
     * Runs on every onUpdate. The service start and the alarm are guarded by their flags, but the
     * switch time is reloaded from preferences each time.
     */
    private void initIfNeed(Context context) {
        startService(context); 
        mNextWidgetSwitchTime = mContext.getSharedPreferences("app_data", Context.MODE_PRIVATE).getLong("shop_promo_next_switch_time", -1);
        startAlarm(); 
    }
    
    public void onDisabled(Context context) {
        Log.i(TAG, "onDisabled");
        // The PendingIntent is rebuilt, so an alarm armed before a process restart is cancelled too.
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent it = new Intent(context, mProviderClass);
        it.setAction("com.lorvoro.home.widget.ALARM_REFRESH");
        mAlarmIntent = PendingIntent.getBroadcast(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.cancel(mAlarmIntent);
        // Lets a later startAlarm arm the alarm again once a widget is re-added.
        mIsAlarmStarted = false;
    }

    /**
     * Forgets per-widget state; if the same id shows up again, getWidgetInfo rebuilds it at index
     * 0.
     */
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(TAG, "onDeleted");
        for (int appWidgetId : appWidgetIds) {
            mWidgetInfos.remove(appWidgetId);
         }
    }

    /**
     * Each listed widget gets a forced push through the public overload, whatever its previous
     * state.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate is called");
        mContext = context; 
        loadConfigurations();
        initIfNeed(context);

        // Update each of the widgets with the remote adapter
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetId);
        }
    }
    
    public void updateAppWidget(Context context, int appWidgetId) {
        updateAppWidget(context, appWidgetId, true);
    }

    /**
     * The checks run in order: no profile leads to no-connection or skip-OOBE, a child profile to
     * the kid layout, and otherwise the JSON path. When JSON is missing or fails to parse,
     * launcherViews stays null and the default layout is pushed.
     */
    private void updateAppWidget(Context context, int appWidgetId,  boolean orientationChange) {
        Log.d(TAG, "updateRemoteViews for widget id:" + appWidgetId + ", forceUpdate:"  + orientationChange);
        // this default layout is only used to generate RemoteViews object, RemoteViews may end in 6 different states. 
        //1. Launcher state, 2.GPB download fail state 3.no connect state 4.kid state 5. skip Oobe state 6.JSON state(The normal state)    
        WidgetInfo widgetInfo  = getWidgetInfo(appWidgetId);
        STATE newState = STATE.INIT_STATE; 
        RemoteViews launcherViews = null;
        RemoteViews defaultViews = mViewGenerator.setupDefaultLayout(appWidgetId);
        // OK, first check if there is no user,
        Profile.ProfileInfo profile = Profile.getCurrentProfileInfo(mContext.getContentResolver());
        // A profile id of 0 is the no-profile case logged below.
        if (profile.getId() == 0) {
            Log.i(TAG, "No profile found");
            SharedPreferences prefs = mContext.getSharedPreferences("app_data", Context.MODE_PRIVATE);
            String action = prefs.getString("skip_oobe_action", "");
            
            boolean isConnected = isConnected(context);
            Log.d(TAG,"action = " + action + " mNoConnectivity = " + mNoConnectivity + ", is Connect = "+isConnected );

            // No-connection is shown only when the flag is set and either no skip-OOBE action is
            // cached or there is no active network. With the flag set, an action cached and a
            // connection, skip-OOBE wins.
            if (mNoConnectivity && ( (TextUtils.isEmpty(action)) ||(!isConnected)) ) {     
                newState = STATE.NO_CONNECTION_STATE;
                Log.i(TAG, "no connectivity & no cache");
                launcherViews = mViewGenerator.setupNoConnectLayout(appWidgetId);
            } else {
                newState = STATE.SKIP_OOBE_STATE; 
                launcherViews = mViewGenerator.setupSkipOobeLayout(appWidgetId);
            }
    	} else if (profile.isChild()){
    	    Log.i(TAG, "Kid profile, show KID text");
    	    newState = STATE.KID_STATE; 
            launcherViews = mViewGenerator.setupChildLayout();
        } else { 
            // normal case. Get JSON from cache or cloud
            JSONObject jsonObj = checkUpdate(appWidgetId);
            // without cached JSON the default layout is used
    	    if (jsonObj != null) {
                Log.i(TAG, "JSON case");
                newState = STATE.JSON_STATE; 
                try {
                    mShopPromotionModel.parseJsonObject(jsonObj);
                    long currentTime = System.currentTimeMillis(); 
                    Log.i(TAG,  "cur time:  " + currentTime);
                    Log.i(TAG, "next time: " + mNextWidgetSwitchTime);
                    // Rotation is due when the wall clock passes this widget's switch time. A
                    // stored -1 always qualifies, so it advances once and forces a push.
                    if (currentTime > widgetInfo.nextSwitchTime) {
                        widgetInfo.currentIndex = mShopPromotionModel.getNextPDIndex(widgetInfo.currentIndex);
                        incrementNextSwitchTime();
                        widgetInfo.nextSwitchTime = mNextWidgetSwitchTime;
                        orientationChange = true;
                    }
                    // this RemoteViews object shows proper layout for shop promo cards
                    launcherViews = mViewGenerator.setupLayoutFromPDList(mShopPromotionModel, widgetInfo.currentIndex, appWidgetId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
    	    }
    	}    
        // Tell the AppWidgetManager to perform an update on the current app widget
        if ((!orientationChange) && (!widgetInfo.isStateChange(newState))) {
            Log.d(TAG, "update RemoteView is not necessary");
        } else {
            Log.d(TAG, "updateRemoteView");
            if (launcherViews != null) {
                mProvider.updateRemoteViews(context, appWidgetId, launcherViews);                               
            } else {
                mProvider.updateRemoteViews(context, appWidgetId, defaultViews);
            }
        }
    
    }
    
    private boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as disconnected.
        return (networkInfo == null) ? false : networkInfo.isConnected();
    }
    
    // Returns the cached JSON, if any, and requests a new download when
    // there is no cache or the cache is stale
    private  JSONObject checkUpdate(int appWidgetId) {
        
    	SharedPreferences prefs = mContext.getSharedPreferences("app_data", Context.MODE_PRIVATE);
    	String jsonStr = prefs.getString("shop_promo", "");
    	Long jsonObjTime = prefs.getLong("shop_promo_time", 0);
        JSONObject jsonObj = null;    	
        if (!TextUtils.isEmpty(jsonStr)) {
			try {
	            Log.i(TAG, "use cached JSON obj");
				jsonObj = new JSONObject(jsonStr);
			} catch (JSONException e) {
				jsonObj = null;
			}
		}
    	long currentTime = System.currentTimeMillis();
    	// A download is requested when the cache is absent or unparsable, older than the refresh
    	// interval, or stamped in the future. For example, a cache saved at 1000 with an interval
    	// of 60000 expires once now passes 61000.
    	if ((jsonObj == null) ||
    	        ((currentTime - jsonObjTime) > SHOP_PROMO_REFRESH_INTERVAL) ||
    	        ((currentTime - jsonObjTime) < 0))  {//jsonStr:null, or expired time, or GPB time corrupt    
    	    downloadInitialPayloadByGPB(appWidgetId);
    	}
    	return jsonObj;
    }
    
    // send broadcast asking for the shop promo data
    private void downloadInitialPayloadByGPB(int id) {
    	
    	Log.d(TAG, "downloadInitialPayloadByGPB");
        Intent intent = new Intent();
        intent.setAction("com.lorvoro.home.widget.GET_GPB");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The widget id goes with the request; onReceive reads the same extra from GET_GPB_DONE to
        // choose the widget to redraw.
        AndroidUtils.sendBroadcastForO(mContext, intent);
    }    
    
    // Save shop promo json object and fetch timestamp to cache
    private void saveJsonObject(JSONObject jsonObj) {
        String JsonStr = jsonObj.toString();
        SharedPreferences.Editor editor = mContext.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit();
        editor.putString("shop_promo", JsonStr);
        // checkUpdate measures the cache age from this timestamp, and commit writes it at once so
        // the refresh that follows sees it.
        editor.putLong("shop_promo_time", System.currentTimeMillis());
        editor.commit();
    }
    /**
     * Sets the shared next switch to now plus the interval minus 2000 ms, for example T + 28000
     * for a 30000 interval. The alarm at +30000 then finds the time already passed and rotates;
     * the value is persisted and the alarm re-armed.
     */
    private void incrementNextSwitchTime() {
        mNextWidgetSwitchTime = System.currentTimeMillis()+SHOP_PROMO_SWITCH_INTERVAL-2000; //Add some error time
        SharedPreferences.Editor editor = mContext.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit();
        editor.putLong("shop_promo_next_switch_time", mNextWidgetSwitchTime); 
        editor.commit();
        setNextAlarm(); 
        Log.i(TAG, "set next switch time: " + mNextWidgetSwitchTime);
    }
    
    /**
     * Per-widget rotation position, last pushed state and next switch time; it is an inner class
     * so its constructor can read mNextWidgetSwitchTime.
     */
    private class WidgetInfo {
        public int currentIndex;
        public STATE state; 
        public long nextSwitchTime;
        public WidgetInfo() {
            currentIndex = 0;
            state = STATE.NONE;
            nextSwitchTime = mNextWidgetSwitchTime;
        }
        /**
         * Not a pure query: it also stores newState, so each call changes what the next call
         * compares against.
         */
        public boolean isStateChange(STATE newState) {
            if (newState != this.state) {
                Log.d(TAG, "State change, old state:" + this.state + ", new state:" + newState);
                this.state = newState; 
                return true;
            } else {
                Log.d(TAG, "new state:" + newState + " is the same as old state, don't update");
                return false;
            }
            
        }
        
    }
    
    /**
     * Called once all of a widget's cover images have been fetched, with their local file paths.
     */
    public interface CoverDownloadInterface {
      public abstract void onCoverReady(final RemoteViews views, ArrayList<String> imagePaths, int widgetId, boolean hasApp, boolean currentLandscape);
    }
    
    /**
     * Shows the progress bar, then starts one downloader per URL using the static mContext. Paths
     * are collected in the order they finish; an empty array shows the spinner and never calls
     * back.
     */
    protected static void downloadCovers(final RemoteViews views, final String[] urls, final int widgetId,final CoverDownloadInterface downloadInterface,boolean hasApp, boolean currentLandscape ) {
        if (urls == null) {
                   return;
               }
        final ArrayList<String> imagesPath = new ArrayList<String>();
        views.setViewVisibility(R.id.load_image_progressBar, View.VISIBLE);

        for (String url : urls) {
            new ShopWidgetBitmapDownloader(url, mContext, false){
                @Override
                protected void main_onFileAcquired(String file, Bitmap cover) {
                    imagesPath.add(file);
                    Log.d(TAG, "cover ready, pathSize:" + imagesPath.size() + ", url length:" + urls.length);
                    
                    // Fires on the download that completes the set, so the callback runs once when
                    // every file has arrived.
                    if (imagesPath.size() == urls.length) {
                        downloadInterface.onCoverReady(views, imagesPath, widgetId, hasApp, currentLandscape);
                    }
                }
            }.execute();
      }
 
    }
    
    /**
     * NONE is only the initial or reset value and is never computed by updateAppWidget, so any
     * computed state after a reset counts as a change.
     */
    private enum STATE {
        NONE,
        INIT_STATE,
        SKIP_OOBE_STATE,
        NO_CONNECTION_STATE,
        KID_STATE,
        GPB_DOWNLOAD_FAIL_STATE,
        JSON_STATE
    }
    
    
}
