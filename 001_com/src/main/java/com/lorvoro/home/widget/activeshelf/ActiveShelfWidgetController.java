/*
 * Drives a home-screen widget that shows a grid of library products. The provider forwards its
 * broadcasts and lifecycle calls here, onReceive turns each action into a refresh, a product
 * launch or a status change, and every redraw ends in buildMainRV. The product list, DAO, change
 * counter, sync flag and download callback are static, so all controller instances and every
 * widget id share one cached list. initIfNeed must run before any refresh: it starts the home
 * widget service once, loads sItems, records the database change count as a baseline and registers
 * one download-state callback. That callback turns relevant state changes into refresh broadcasts,
 * and refreshAllWidgets uses the change count and the screen orientation to skip widgets when
 * nothing changed.
 */
package com.lorvoro.home.widget.activeshelf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.Profile.ProfileInfo;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.home.widget.ActiveShelfWidgetProvider;
import com.lorvoro.home.widget.NookHomeWidgetService;
import com.lorvoro.home.widget.ProductUtils;
import com.lorvoro.home.widget.ProductViewBitmapUtil;
import com.lorvoro.home.widget.WidgetConfigUtil;
import com.lorvoro.lib.nookinterfaces.PdiState;
import com.lorvoro.lib.nookinterfaces.PurchaseDownloadInstallCallback;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.AndroidUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class ActiveShelfWidgetController {
    private static final String TAG = ActiveShelfWidgetController.class.getSimpleName();
    /**
     * Product list shared by every widget and by the click handler. It is replaced as a whole by
     * reQuery, and when it is empty buildMainRV draws the empty state instead of the grid.
     */
    public static ArrayList<Product> sItems = new ArrayList<>();
    private ActiveShelfWidgetProvider mProvider;
    /**
     * Static and overwritten by each entry point. sendRefreshAction and the download callback read
     * it, so it holds whichever context arrived last.
     */
    private static Context mContext;
    /**
     * Set to null on deauthorization or provisioning so that initIfNeed builds a new DAO on the
     * same call.
     */
    private static LibraryDao mLibraryDao;
    private ActiveShelfItemManager mManager;
    //last known db change count
    private static int mDatabaseChangeCount;
    //whether library items have been loaded
    private static boolean mIsLibrarySync = false;
    /**
     * EANs whose cached cover bitmap is dropped when a download request, download failure or
     * deletion is reported for them.
     */
    private static HashSet<String> sDownloadEanCache = new HashSet<>();
    /**
     * -1 matches no Configuration orientation value, so the first orientation check always reports
     * a change.
     */
    private static int sLastOrientation = -1;
    /**
     * Set only after startService succeeds, so a failed start is retried on the next initIfNeed
     * call.
     */
    private static boolean mHomeWidgetServiceHasBeenStarted = false;
    private Class mProviderClass;
    private static PurchaseDownloadInstallManager sPdiManager = PurchaseDownloadInstallManager.getInstance();
    private static PurchaseDownloadInstallCallback sPurchaseDownloadInstallCallback;
    /**
     * Becomes true on the first resize broadcast. From then on onAppWidgetOptionsChanged handles
     * only option bundles that carry the extra set by handleTouchWiz.
     */
    private static boolean sIsTouchWiz = false;
    /**
     * Time of the last completed rebuild in onAppWidgetOptionsChanged, used for its 500 ms
     * throttle.
     */
    private static long sLastRefreshTime = 0;
    /**
     * While true, setupHeaderText reads the sign-in status from SystemUtils once.
     * ACTION_SET_USER_STATUS clears it so that its pushed value is not overwritten.
     */
    private static boolean sDoesFirstLoadUserStatus = true;
    private static boolean sIsUserLoggedIn = false;

    public ActiveShelfWidgetController(ActiveShelfWidgetProvider provider, Class classType) {
        mProvider = provider;
        mProviderClass = classType;
    }
    /**
     * Entry point for every broadcast the provider receives. It refreshes state through initIfNeed
     * first, then dispatches on the action string. Actions that match no branch only run
     * initialization.
     */
    public void onReceive(Context context, Intent intent) {
        // Defaults to 0 when the extra is missing. refreshWidget never pushes views for id 0.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        String action = intent.getAction();
        mContext = context;

        // Dropping the DAO before initIfNeed forces a new LibraryDao to be built within this same
        // call.
        if (action.equals("com.bn.nook.intent.action.ACTION_APP_DEAUTHORIZATION") ||
                action.equals("com.lorvoro.action.PROVISIONED")) {
            mLibraryDao = null;
        }
        initIfNeed(context);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        Log.d(TAG, "onReceive appWidgetId = " + appWidgetId + " action = " + action);

        // Without reloadItems, a synced widget is redrawn only if the orientation or the database
        // change count differs.
        if (action.equals("com.lorvoro.home.widget.ACTION_REFRESH")) {
            refreshAllWidgets(context);
        } else if (action.equals("com.lorvoro.lib.library.action.DELETE_PRODUCT") || action.equals("com.bn.nook.filedownloadservice.ACTION_FILE_DOWNLOAD_SERVICE_READY")
                || action.equals("com.lorvoro.home.widget.ACTION_ORIENTATION_CHANGE")) {
            // With reloadItems, each widget is redrawn, and the list is requeried first only if
            // the database change count differs.
            refreshAllWidgets(context, true);
        } else if (action.equals("com.lorvoro.lib.library.action.MOVE_PRODUCT")) {
            String ean = intent.getStringExtra("com.lorvoro.lib.library.action.move.product.ean");
            // A moved product's cached cover bitmap is dropped before the refresh, so the cover is
            // drawn again.
            if (ean != null) {
                ProductViewBitmapUtil.removeCacheFromEan(ean);
            }
            refreshAllWidgets(context, true);
        } else if (action.equals("com.lorvoro.home.widget.ACTION_UNKNOWN_CHANGE")
                || action.equals("com.lorvoro.home.widget.ACTION_SHARE_PREFERENCE_CHANGE")
                || action.equals("com.lorvoro.home.widget.ACTION_DATABASE_CHANGE")
                || action.equals("com.bn.nook.intent.action.VODLaunched")
                || action.equals("com.lorvoro.home.widget.ACTION_COVER_READY")
                || action.equals("com.lorvoro.home.widget.ACTION_DOWNLOAD_BOOK")
                || action.equals("com.bn.nook.intent.action.ACTION_APP_DEAUTHORIZATION")) {
            // Setting the counter to -1 makes the next comparison in refreshAllWidgets see a
            // change, unless the DAO itself reports -1, so a preference change requeries the list.
            if (action.equals("com.lorvoro.home.widget.ACTION_SHARE_PREFERENCE_CHANGE")) {
                //reset change counter
                mDatabaseChangeCount = -1;
            }
            refreshAllWidgets(context, true);
        } else if (action.startsWith("com.lorvoro.home.widget.activeshelf.ENTRY")) {
            String entry = intent.getStringExtra("com.lorvoro.home.widget.activeshelf.entry");
            ProductUtils.launchActivity(context, entry);
        } else if (action.startsWith("com.lorvoro.home.widget.activeshelf.CLICK_BOOK")) {
            // When the extra is missing, the index is -1, which only works if the EAN lookup below
            // succeeds.
            int index = intent.getIntExtra("com.lorvoro.home.widget.activeshelf.bookid", -1);
            String ean = intent.getStringExtra("com.lorvoro.home.widget.activeshelf.ean");
            Product info;
            // The EAN is tried first because sItems may have been requeried since the grid was
            // drawn, and then the clicked position no longer matches. The index is only a
            // fallback.
            info = getProductFromEan(ean);
            if (info == null) {
                // If the index is out of range for the current list, the list is requeried and the
                // same index is read again. A second failure is not caught here.
                try {
                    info = sItems.get(index);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, " items may expired requery items index = " + index);
                    sItems = mManager.reQuery(true);
                    info = sItems.get(index);
                }
            }

            // Recommended products open their details page by EAN. Owned products are reported as
            // opened and then launched.
            if (info.getIsRecommendProduct()) {
                LaunchUtils.showProductDetails(context, info.getEan(), null);
            } else {
                LocalyticsUtils.reportDeviceHome("LaunchProduct");
                LocalyticsUtils.reportWidgetViewed(LocalyticsUtils.WidgetType.LIBRARY,
                        LocalyticsUtils.WidgetAction.OPEN, info);
                ProductUtils.launchProduct(context, info);
            }

            // Broadcasting UNKNOWN_CHANGE sends the app back through onReceive, which rebuilds all
            // widgets with reloadItems set after the launch.
            sendRefreshAction("com.lorvoro.home.widget.ACTION_UNKNOWN_CHANGE");
        } else if (action.equals("com.lorvoro.action.PROVISIONED")) {
            // On provisioning, empty-state content is written into each widget's RemoteViews
            // instance returned by the provider.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(mContext.getPackageName(), mProviderClass.getName()));

            for (int id : appWidgetIds) {
                setupEmptyState(context, appWidgetId, mProvider.getRemoteViewInstanceIfNeed(context, id));
            }
        } else if (action.contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
            // The resize broadcast carries the new cell spans, which handleTouchWiz saves and then
            // applies.
            handleTouchWiz(context, intent);
        } else if (action.equals("com.lorvoro.home.widget.ACTION_PV2_BITMAP_READY")) {
            Log.d(TAG, "Got ACTION_PV2_BITMAP_READY, refresh");
            refreshAllWidgets(context, true);
        }  else if (action.equals("com.lorvoro.home.widget.ACTION_SET_USER_STATUS")) {
            // Defaults to false when the extra is missing. Clearing the first-load flag keeps
            // setupHeaderText from replacing this value with the provisioning check.
            sIsUserLoggedIn = intent.getBooleanExtra(SystemUtils.IS_USER_LOGGED_IN, false);
            sDoesFirstLoadUserStatus = false;
        }
    }

    /**
     * Linear scan of sItems that returns the first product whose EAN equals the argument, or null.
     * A null ean matches nothing, because equals(null) is false.
     */
    private Product getProductFromEan(String ean) {
        Product info = null;
        //try to find from items
        for (Product object : sItems) {
            if (object.getEan().equals(ean)) {
                info = object;
                break;
            }
        }
        return info;
    }

    /**
     * Rebuilds and pushes every listed widget without comparing change counts. The orientation
     * result is ignored, but the check still records the current orientation, so a later
     * refreshAllWidgets does not count this rotation as a change.
     */
    public void onUpdate(Context context, int[] appWidgetIds)
    {
        mContext = context;
        Log.d(TAG, "onUpdate widget size = " + appWidgetIds.length);

        initIfNeed(context);

        checkOrientationChangeAndChangeBooksNumber(context);

        for (int i = 0; i < appWidgetIds.length; i++) {
            Log.d(TAG, "onUpdate id = " + appWidgetIds[i]);
            RemoteViews remoteViews = buildMainRV(context, appWidgetIds[i]);
            mProvider.updateRemoteViews(mContext, appWidgetIds[i], remoteViews);
        }
    }

    /**
     * Applies a size or options change to one widget, subject to a time throttle and, once the
     * resize broadcast has been seen, to the flag set by handleTouchWiz.
     */
    public void onAppWidgetOptionsChanged(Context context,
                                          int widgetId,
                                          Bundle newOptions) {
        Log.d(TAG, "onAppWidgetOptionsChanged");


        //ignore intensive call
        if ((System.currentTimeMillis() - sLastRefreshTime) < 500) {
            return;
        }

        LocalyticsUtils.reportWidgetResized(LocalyticsUtils.WidgetType.LIBRARY, newOptions);

        mContext = context;
        initIfNeed(context);

        //on TouchWiz, only handle the option change that is triggered by resize action.
        if (sIsTouchWiz && !newOptions.getBoolean("com.lorvoro.home.widget.extra_is_touch_wiz", false)) {
            return;
        }

        RemoteViews remoteViews = buildMainRV(context, widgetId);
        mProvider.updateRemoteViews(context, widgetId, remoteViews);

        // The timestamp is set only after a rebuild, so calls that return early do not extend the
        // throttle window.
        sLastRefreshTime = System.currentTimeMillis();
    }
    /**
     * Clearing the sync flag after initIfNeed makes refreshAllWidgets skip both change checks and
     * redraw every widget without requerying.
     */
    public void onEnabled(Context context) {
        mContext = context;
        initIfNeed(context);
        mIsLibrarySync = false;
        refreshAllWidgets(mContext);
    }

    /**
     * The views are built even for id 0, but only a nonzero id is pushed to the provider.
     */
    public void refreshWidget(Context context, int appWidgetId) {
        RemoteViews remoteViews = buildMainRV(context, appWidgetId);
        Log.d(TAG, "update widget id = " + appWidgetId);

        if (appWidgetId != 0) {
            mProvider.updateRemoteViews(context, appWidgetId, remoteViews);
        }
    }

    private void sendRefreshAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        AndroidUtils.sendBroadcastForO(mContext, intent);
    }

    /**
     * Reports whether the orientation differs from the previous call and stores the current one,
     * so each change is reported to one caller only. With two widgets after a rotation, the first
     * sees true and the second sees false.
     */
    private boolean checkOrientationChangeAndChangeBooksNumber(Context context) {
        Configuration config = context.getResources().getConfiguration();
        boolean isChange = false;
        if (config.orientation != sLastOrientation) {
            isChange = true;
        }

        Log.d(TAG, "orientation = " + config.orientation + " sLastOrientation = " + sLastOrientation + " isChange = " + isChange);
        sLastOrientation = config.orientation;
        return isChange;
    }

    /**
     * Saves the spans from the resize broadcast under keys suffixed with the widget id. They are
     * saved only when the id and both spans are positive. It then forces an options update.
     */
    private void handleTouchWiz(Context context, Intent intent) {
        sIsTouchWiz = true;
        //save new size
        int appWidgetId = intent.getIntExtra("widgetId", 0);
        int oldSpanX = intent.getIntExtra("widgetspanx", 0);
        int oldSpanY = intent.getIntExtra("widgetspany", 0);
        Log.d(TAG, "Widget " + "spanx=" + oldSpanX + ", " + "width spany=" + oldSpanY);

        if (appWidgetId > 0 && oldSpanX > 0 && oldSpanY > 0) {
            // setupNormalState checks for the stored width key, and its presence selects the
            // alternate flip layouts in landscape.
            SharedPreferences settings = context.getApplicationContext().getSharedPreferences("active_shelf_preference",
                    Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("active_shelf_cell_width" + appWidgetId, oldSpanX);
            editor.putInt("active_shelf_cell_height" + appWidgetId, oldSpanY);
            // commit writes synchronously, so the spans are stored before the options update below
            // rebuilds the layout.
            editor.commit();
        }

        // This extra lets the update pass the check in onAppWidgetOptionsChanged. The 500 ms
        // throttle can still drop it.
        Bundle options = new Bundle();
        options.putBoolean("com.lorvoro.home.widget.extra_is_touch_wiz", true);
        onAppWidgetOptionsChanged(context, appWidgetId, options);
    }

    /**
     * Replaces the shared list with a fresh query for the given widget, then broadcasts so that
     * the shelf activity can redraw as well.
     */
    private void changeRecommends(boolean reloadItems, int widgetId) {
        Log.d(TAG, "recommends changes");
        //When books number changes, we should ask ActiveShelfItemManager to do requery work
        if (sItems != null) {
            // Clears the old list object in place before the reference is replaced.
            sItems.clear();
        }
        sItems = mManager.reQuery(reloadItems, widgetId);

        //refresh ActiveshelfActivity UI if necessary
        Intent intent = new Intent("com.bn.nook.widget.REFRESH_ACTIVESHELF_ACTIVITY");
        AndroidUtils.sendBroadcastForO(mContext, intent);
    }

    private void refreshAllWidgets(Context context) {
        refreshAllWidgets(context, false);
    }

    /**
     * Redraws every widget of this provider class. It returns at once when none are placed. The
     * reloadItems flag chooses which change checks force a requery.
     */
    private void refreshAllWidgets(Context context, boolean reloadItems) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), mProviderClass.getName()));
        Log.d(TAG, "id size = " + appWidgetIds.length);
        if (appWidgetIds.length <= 0) {
            return;
        }

        // If the change-count query throws, dbChanged stays true, so a failed query leads to a
        // refresh rather than a skipped one.
        boolean dbChanged = true; //default is true, prevent counter error
        //compare change counter
        if (mIsLibrarySync) {
            try {
                // Compares against the baseline stored by initIfNeed. When the sync flag is false,
                // this check is skipped and dbChanged stays true.
                int changeCount = mLibraryDao.queryProviderChangeCount();
                if (changeCount == mDatabaseChangeCount) {
                    Log.d(TAG, "Database no change, skip load DB.");
                    dbChanged = false;
                } else {
                    Log.d(TAG, "Database changed, reload, changeCount:" + changeCount);
                    dbChanged = true;
                }
            } catch (Exception e) {
                Log.d(TAG, "load recent fail. Db may not be created", e);
            }
        }

        // Per-widget rules: when not synced, the widget is always redrawn without a requery. When
        // synced with reloadItems, it is requeried only if the database changed and then redrawn.
        // When synced without reloadItems, it is requeried and redrawn if the orientation or the
        // database changed, and otherwise skipped.
        for (int id : appWidgetIds) {
            // do refresh work
            if (mIsLibrarySync) {
                boolean orientationChanged = checkOrientationChangeAndChangeBooksNumber(context);
                if (reloadItems) {
                    //When db changes, we need refresh items and notify widget refresh
                    if (dbChanged) {
                        changeRecommends(true, id);
                    }
                } else {
                    Log.d(TAG, "refresh");
                    //if orientation or db changes, we have to requery and notify widget refresh
                    if (orientationChanged || dbChanged) {
                        changeRecommends(false, id);
                    } else {
                        //otherwise, when db and orientation are not changed, skip this widget
                        continue;
                    }
                }
            }

            refreshWidget(context, id);
        }
    }

    /**
     * Lazily sets up the shared state on every entry point. Each step checks its own static field,
     * so repeated calls only redo the list load when the list is empty, plus the sync-flag update.
     */
    private void initIfNeed(Context context) {
        if (!mHomeWidgetServiceHasBeenStarted) {
            try {
                Intent homeWidgetIntent = new Intent(context, NookHomeWidgetService.class);
                homeWidgetIntent.putExtra("refresh_active_shelf", true);
                context.startService(homeWidgetIntent);
                mHomeWidgetServiceHasBeenStarted = true;
            } catch (Exception e) {
                // service start failed; try again next time
            }
        }

        if (mManager == null) {
            // The item manager is built from NookApplication's context, not from the context
            // passed in.
            mManager = ActiveShelfItemManager.getInstance(NookApplication.getContext());
        }

        if (mLibraryDao == null) {
            mLibraryDao = new LibraryDao(context, true);
        }

        // Loads the list only when it is missing or empty, and records the change count as the
        // baseline that refreshAllWidgets compares against. If loading fails, the list stays as it
        // was and the sync flag below follows it.
        if (sItems == null || sItems.size() == 0) {
            try {
                sItems = mManager.reQuery(true);
                //update local counter
                mDatabaseChangeCount = mLibraryDao.queryProviderChangeCount();
                Log.d(TAG, "First time load db, DB change count:" + mDatabaseChangeCount);
            } catch (Exception e) {
                Log.d(TAG, "load recent fail. Db may not be created", e);
            }
        }

        String itemInfo = "sItems = " + sItems + ((sItems != null) ? (", size:" + sItems.size()) : "");
        Log.d(TAG, itemInfo);

        // The sync flag simply mirrors whether the list has any items after loading.
        if (sItems != null && sItems.size() > 0 ) {
            mIsLibrarySync = true;
        } else {
            mIsLibrarySync = false;
        }

        sPdiManager = PurchaseDownloadInstallManager.getInstance();
        // Only one callback is ever registered, because the static field stays non-null once it is
        // set. It listens to every EAN and then filters against sItems itself.
        if (sPurchaseDownloadInstallCallback == null) {
            Log.d(TAG, "register callback");
            sPurchaseDownloadInstallCallback = new PurchaseDownloadInstallCallback() {
                @Override
                public void onStateChanged(String ean, PdiState state) {
                    Log.d(TAG, "onStateChanged");

                    boolean isContained = false;
                    try {
                        // Null products, null product EANs and a null ean are all skipped. The
                        // loop does not stop at the first match.
                        for (Product product : sItems) {
                            if (product != null && (product.getEan() != null) && ean != null) {
                                if (product.getEan().equals(ean)) {
                                    isContained = true;
                                }
                            }
                        }

                        Log.d(TAG, "state = " + state);

                        if (isContained) {
                            // Only a download request, a download failure or a deletion triggers a
                            // refresh. Every other state is only logged.
                            if (state == PdiState.DOWNLOAD_REQUESTED || state == PdiState.DOWNLOAD_FAILED
                                    || state == PdiState.DELETED) {
                                if (sDownloadEanCache.contains(ean)) {
                                    //remove cache
                                    ProductViewBitmapUtil.removeCacheFromEan(ean);
                                    //remove from cache
                                    sDownloadEanCache.remove(ean);
                                }

                                // ACTION_DOWNLOAD_BOOK falls in onReceive's reload group, so
                                // widgets are requeried when the database count has moved.
                                sendRefreshAction("com.lorvoro.home.widget.ACTION_DOWNLOAD_BOOK");
                                Log.d(TAG, "state = " + state + " sendRefresh");
                            }
                        }
                    } catch (Exception e) {
                        //on failure, fall back to a full refresh
                        sendRefreshAction("com.lorvoro.home.widget.ACTION_REFRESH");
                    }

                }
            };

            sPurchaseDownloadInstallCallback.setInterestedInAllEans();
            sPdiManager.registerCallback(context, sPurchaseDownloadInstallCallback);
            Log.d(TAG, "register");
        }
    }

    /**
     * Picks the normal or empty state from the contents of sItems, not from the sync flag, and
     * sets the header text and library button in both cases.
     */
    private RemoteViews buildMainRV(Context context, int appWidgetId) {
        RemoteViews rv = mProvider.getRemoteViewInstanceIfNeed(context, appWidgetId);

        Log.d(TAG, "buildLayout sync = " + mIsLibrarySync);

        if (sItems != null && sItems.size() > 0) {
            setupNormalState(context, appWidgetId, rv);
        } else {
            //setup not synced state
            setupEmptyState(context, appWidgetId, rv);
        }

        setupHeaderText(context, rv);

        setupLibraryButton(context, appWidgetId, rv);

        return rv;
    }

    private void setupNormalState(Context context, int appWidgetId, RemoteViews rv) {

        rv.setViewVisibility(R.id.root_layout, View.VISIBLE);
        rv.setViewVisibility(R.id.init_layout, View.GONE);

        // Old children are removed first, so repeated rebuilds replace the grid layout instead of
        // stacking copies of it.
        rv.removeAllViews(R.id.root_layout);

        // A value from 1 to 5 selects a numbered layout. Any other value keeps the default layout,
        // or the base alternate flip layout inside the first branch.
        int booksPerRow = WidgetConfigUtil.computeBooksPerRow(context, appWidgetId);
        int layoutId = R.layout.activeshelf_layout;

        SharedPreferences extraSettings = context.getApplicationContext().getSharedPreferences("active_shelf_preference",
                Context.MODE_MULTI_PROCESS);

        // The alternate flip set is used only when density is DENSITY_TV, a cell width was saved
        // for this widget by handleTouchWiz, and the screen is landscape. For example, 3 books per
        // row then gives the flip_layout3 variant of that set.
        if (context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_TV
                && extraSettings.getInt("active_shelf_cell_width" + appWidgetId, -1) != -1
                && context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            //samsung
            layoutId = R.layout.activeshelf_samsung_flip_layout;
            if (booksPerRow == 5) {
                layoutId = R.layout.activeshelf_samsung_flip_layout5;
            } else if (booksPerRow == 4) {
                layoutId = R.layout.activeshelf_samsung_flip_layout4;
            } else if (booksPerRow == 3) {
                layoutId = R.layout.activeshelf_samsung_flip_layout3;
            } else if (booksPerRow == 2) {
                layoutId = R.layout.activeshelf_samsung_flip_layout2;
            } else if (booksPerRow == 1) {
                layoutId = R.layout.activeshelf_samsung_flip_layout1;
            }
        } else {
            if (booksPerRow == 5) {
                layoutId = R.layout.activeshelf_flip_layout5;
            } else if (booksPerRow == 4) {
                layoutId = R.layout.activeshelf_flip_layout4;
            } else if (booksPerRow == 3) {
                layoutId = R.layout.activeshelf_flip_layout3;
            } else if (booksPerRow == 2) {
                layoutId = R.layout.activeshelf_flip_layout2;
            } else if (booksPerRow == 1) {
                layoutId = R.layout.activeshelf_flip_layout1;
            }
        }

        RemoteViews contentViews = new RemoteViews(context.getPackageName(), layoutId);

        rv.addView(R.id.root_layout, contentViews);


        Intent intent = new Intent(context, ActiveShelfWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Setting the data URI from the intent's own URI makes intents that differ only in the
        // widget id extra unequal under Intent.filterEquals, so each widget gets its own adapter.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setRemoteAdapter(R.id.grid, intent);

        // Intent for book click
        Intent clickIntent = new Intent(context, mProviderClass);
        clickIntent.setAction("com.lorvoro.home.widget.activeshelf.CLICK_BOOK");
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The per-widget data URI keeps the request-code-0 PendingIntents of different widgets
        // apart, so FLAG_UPDATE_CURRENT does not overwrite another widget's template.
        clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));

        PendingIntent clickPI = PendingIntent.getBroadcast(context,
                0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        rv.setPendingIntentTemplate(R.id.grid,
                clickPI);

    }

    /**
     * Hides the grid and shows the initial layout with a greeting and description. Tapping either
     * one sends an ENTRY broadcast for the shop.
     */
    private void setupEmptyState(Context context, int appWidgetId, RemoteViews rv) {
        if (mContext == null) {
            mContext = context;
        }

        rv.setViewVisibility(R.id.root_layout, View.GONE);
        rv.setViewVisibility(R.id.init_layout, View.VISIBLE);

        String description = context.getString(R.string.default_description);
        rv.setTextViewText(R.id.description, description);

        ProfileInfo profileInfo = Profile.getCurrentProfileInfo(mContext.getContentResolver());

        String hiMsg;
        String firstName;

        // Profile id 0 gets a greeting of a single space. Any other profile gets the formatted
        // greeting, where a null first name becomes an empty string.
        if (profileInfo.getId() == 0) {
            hiMsg = " ";
        } else {
            firstName = profileInfo.getFirstName();
            if (firstName == null) firstName = "";
            hiMsg = String.format(context.getString(R.string.hi_message), firstName);
        }
        rv.setTextViewText(R.id.hi_message, hiMsg);

        // Intent for Entry
        Intent intent = new Intent(context, mProviderClass);
        intent.setAction("com.lorvoro.home.widget.activeshelf.ENTRY");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.lorvoro.home.widget.activeshelf.entry", "entry_shop");

        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.hi_message, pi);
        rv.setOnClickPendingIntent(R.id.description, pi);
    }

    /**
     * Chooses the personalized header only when the user counts as logged in and the profile has a
     * first name. Otherwise it uses the generic library title.
     */
    private void setupHeaderText(Context context, RemoteViews rv) {
        String firstName = null;
        String headerText = null;

        // The provisioning check runs once per process unless ACTION_SET_USER_STATUS has already
        // supplied the status.
        if (sDoesFirstLoadUserStatus) {
            sIsUserLoggedIn = SystemUtils.isProvisionedDueToSignIn(context);
            sDoesFirstLoadUserStatus = false;
        }

        Log.d(TAG,"sIsUserLoggedIn = " + sIsUserLoggedIn);

        ProfileInfo profileInfo = Profile.getCurrentProfileInfo(context.getContentResolver());
        firstName = profileInfo.getFirstName();
        if (sIsUserLoggedIn && firstName != null) {
            headerText = String.format(context.getString(R.string.someone_nook_library), firstName);
        } else {
            headerText = context.getString(R.string.nook_library);
        }
        rv.setTextViewText(R.id.welcome_text, headerText);
    }

    /**
     * Makes the library icon send an ENTRY broadcast for the library and sets its accessibility
     * description.
     */
    private void setupLibraryButton(Context context, int appWidgetId, RemoteViews rv) {
        // Intent for Entry
        Intent intent = new Intent(context, mProviderClass);
        intent.setAction("com.lorvoro.home.widget.activeshelf.ENTRY");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.lorvoro.home.widget.activeshelf.entry", "entry_library");

        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.library_icon, pi);
        rv.setContentDescription(R.id.library_icon,
                context.getResources().getString(R.string.accessibility_go_to_library));
    }

    public void onDisabled(Context context)
    {
    }

    /**
     * Clears the sync flag, so the next refreshAllWidgets redraws without change checks, and
     * unregisters the shared download callback.
     */
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        mIsLibrarySync = false;
        sPdiManager.unregisterCallback(sPurchaseDownloadInstallCallback);
    }
}
