/*
 * Static helpers that build Android intents for the app's screens (library, shop, settings,
 * profiles, reader, purchase dialogs) and start them, choosing flags by context type and often
 * choosing the action or flags by EpdUtils.isEpdDevice. routeDeepLink parses links of the app's
 * own host under /app and hands each path to one of these helpers, opening the browser for
 * anything it cannot place when asked to. The feedback flow shares static state:
 * writeFileWithAttachmentDialog sets sharing, DiagnosticReportTask writes report files whose
 * content URIs collect in shareUris, sendEmailChooser attaches them, and onPostExecute clears
 * both. Social-share checks all funnel into checkSocialRestriction, which tests feature, profile,
 * product and demo mode in turn.
 */
package com.bn.nook.util;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.UserData;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.lorvoro.app.lib.R;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Products;
import com.draverel.util.AdobeNativeInterface;
import com.lorvoro.app.AccountHelper;
import com.lorvoro.app.CustomDialogFragment;
import com.lorvoro.app.LoadingDialog;
import com.lorvoro.app.share.QuoteOfTheDayActivity;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.WrappedCursorHolder;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsTypes;
import com.lorvoro.usage.AnalyticsUtils;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.usage.ShareIntentListAdapter;
import com.lorvoro.view.SafeToast;

import com.bn.nook.platform.PlatformIface;

import com.lorvoro.util.IOUtils;
import com.lorvoro.util.LocalizationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.bn.nook.cloud.CloudHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.AppConfig;

import com.bn.nook.model.ShopQuery;

import applink.AppLinkHelper;

import com.bn.nook.constants.ShopConstants;

import config.SyncAction;

import app.settings.SettingsHelper;

import com.bn.nook.model.profile.Entitlements;
import app.model.ProfileHelper;

/**
 * Declared abstract and given only static members, so it is never instantiated and acts as a
 * namespace for the launch helpers.
 */
public abstract class CommonLaunchUtils {

    /**
     * Holds the raw text after the first '=' of the query of the last store or audiobook-store
     * search link; it is not URL-decoded and keeps its old value when a link has no such text.
     */
    public static String searchQuery;
    /**
     * True from the feedback message dialog until DiagnosticReportTask.onPostExecute, so a second
     * writeFileWithAttachmentDialog call during that time does nothing.
     */
    private static boolean sharing = false;
    /**
     * Content URIs to attach to the feedback email: created lazily by writeFileWithAttachment,
     * filled by it and by attachFilesInternal, read by sendEmailChooser, and reset to null after
     * each report.
     */
    private static ArrayList shareUris = null;

    /**
     * Reacts only to the screen-off broadcast; any other action delivered to it is ignored.
     */
    private static BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Log.e("CommonLaunchUtils", "restart due to critical low memory");
                // Delegates to restartReader, which sends the finish broadcast with restart set.
                CommonLaunchUtils.restartReader(context);
            }
        }
    };


    /**
     * Keeps the receiver from being registered twice; it is private and never cleared in this
     * class, so after the first call later calls only log.
     */
    private static boolean screenOffReceiverRegistered = false;
    public static void registerScreenOffReceiver(final Context context) {
        Log.e("CommonLaunchUtils", "will restart bnereader after screen off");
        if (!screenOffReceiverRegistered) {
            ActivityHelper.registerReceiver(context, screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }
        screenOffReceiverRegistered = true;
    }

    /**
     * Starts the sign-out-and-restart screen by implicit action with the database extra set;
     * NEW_TASK lets a non-activity context start it and SINGLE_TOP reuses an instance already on
     * top.
     */
    public static void signOutWithRestart(final Context context) {
        final Intent intent = new Intent("com.lorvoro.app.action.SIGNOUT_WITH_RESTART_OOBE");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("IS_SIGNOUT_FOR_DB", true);
        context.startActivity(intent);
    }

    public static void restartApp(final Context context) {
        Log.d("CommonLaunchUtils", "Restart app...");
        openHome(context);

        // Runs only after the home intent has been started, then resets the EPD launch state and
        // the pending launch held by ConfigFlags.
        EpdUtils.setLaunchState("");
        ConfigFlags.setPendingLaunch(null);
    }

    public static void initAnalytics(final Context context) {
        AnalyticsManager.getInstance().create(context);
    }

    /**
     * Reaches the reader by broadcast rather than by an activity reference, so any context that
     * can send broadcasts can use it, the screen-off receiver included.
     */
    public static void restartReader(final Context context) {
        final Intent finishIntent = new Intent();
        finishIntent.setAction("com.bn.intent.action.FINISH_READER");
        finishIntent.putExtra("restart", true);
        ActivityHelper.sendBroadcast(context, finishIntent);
    }
    
    /**
     * Passes -1 for both width and height, which makes reportOrientation ask DeviceUtils for the
     * current screen size.
     */
    public static void updateOrientationAnalytics(final Context context, int orientation) {
        reportOrientation(context, orientation, -1, -1);
    }

    /**
     * Does nothing on non-EPD devices; on EPD it opens the tutorial activity of this package
     * through launchComponent.
     */
    public static void launchEpdTutorial(final Context context) {
        if (EpdUtils.isEpdDevice()) {
            final ComponentName component = new ComponentName(context.getPackageName(),
                    "com.lorvoro.lib.library.EpdTutorialWelcomeActivity");
            CommonLaunchUtils.launchComponent(context, component);
        }
    }

    /**
     * Zero for both the enter and the exit animation resource turns the transition animation off.
     */
    public static void overridePendingTransitionNoAnim(final Activity activity) {
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Same-task launch with no extras; launchActivityWithBundle sets the flags.
     */
    public static void launchComponent(final Context context, final ComponentName componentName) {
        launchActivityWithBundle(context, componentName, false, null);
    }

    public static void launchComponentIntent(final Context context, 
            final ComponentName componentName, final boolean newTask) {
        launchActivityWithBundle(context, componentName, newTask, null);
    }

    /**
     * Builds an explicit intent for the component. With newTask the flags are CLEAR_TOP and
     * NEW_TASK, without it only REORDER_TO_FRONT; REORDER_TO_FRONT is then added in both cases, so
     * an existing instance is brought forward. Extras are copied from a non-null bundle, and when
     * the context is an Activity the transition animation is turned off after the start.
     */
    public static void launchActivityWithBundle(final Context context,
            final ComponentName componentName, final boolean newTask, final Bundle bundle) {
        Intent intent = new Intent();
        if (newTask) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setComponent(componentName);

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        context.startActivity(intent);

        // Only an Activity has a pending transition to override, so other contexts skip this step.
        if (context instanceof Activity) {
            finishTransition((Activity) context);
        }
    }

    /**
     * Same effect as overridePendingTransitionNoAnim; called after each start in
     * launchActivityWithBundle.
     */
    public static void finishTransition(final Activity activity) {
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Implicit settings action with NEW_TASK, so any context can open the content-type page.
     */
    public static void openLibraryContentTypeSettings(final Context context) {
        final Intent intent = new Intent();
        intent.setAction("com.lorvoro.app.settings.action.LIBRARY_SETTINGS_CONTENT_TYPE");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openLibrarySettings(final Context context) {
        final Intent intent = new Intent();
        intent.setAction("com.lorvoro.app.settings.action.LIBRARY_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Picks the EPD or the standard get-connected action, passes the caller's module name, and
     * starts for result with request code 99 so the outcome returns to this activity's
     * onActivityResult; the transition animation is turned off.
     */
    public static void launchGetConnected(final Activity activity, final String moduleName) {
        final String action = EpdUtils.isEpdDevice() ? "com.lorvoro.intent.epd.GET_CONNECTED" : "com.lorvoro.intent.GET_CONNECTED";
        final Intent intent = new Intent(action);
        intent.putExtra("LaunchModuleName", moduleName);
        activity.startActivityForResult(intent, 99);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Explicit settings component in this package; NEW_TASK plus REORDER_TO_FRONT brings an
     * existing settings activity forward instead of stacking another.
     */
    public static void openSettings(final Context context) {
        final Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), "com.lorvoro.lib.settings.SettingsActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Starts with REORDER_TO_FRONT, but setFlags replaces all flags, so from a non-activity
     * context or with appIsForeground the intent carries NEW_TASK alone. The media-type extra is
     * set only for a non-null filter, while the EAN extra is always put, null included. The start
     * goes through ActivityHelper.startActivitySafely.
     */
    public static void openLibraryIntent(final Context context, final String filterType, final boolean appIsForeground, final String productEan) {
        final Intent intent = new Intent("com.encore.intent.action.library");
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!(context instanceof Activity) || appIsForeground) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (filterType != null) {
            intent.putExtra("media.type", filterType);
        }
        intent.putExtra("product_details_ean", productEan);
        ActivityHelper.startActivitySafely(context, intent);
    }

    public static void openLibrary(final Context context, final String filterType, 
            final boolean appIsForeground) {
        openLibraryIntent(context, filterType, appIsForeground, null);
    }
    /**
     * Passes the EPD check as appIsForeground, so on EPD devices the library is always started
     * with NEW_TASK.
     */
    public static void openLibraryDefault(final Context context) {
        openLibrary(context, null, EpdUtils.isEpdDevice());
    }

    /**
     * Neither bottom-bar extra is added on this path.
     */
    public static void openLastReadBook(final Context context, final boolean keyPressed) {
        openLastReadBookFlags(context, keyPressed, false);
    }

    /**
     * Always a new task; EPD devices also set CLEAR_TASK, so the started activity becomes the root
     * of an emptied task. Each boolean adds its extras only when true, and the bottom-bar case
     * also sets launch_from_widget to false explicitly.
     */
    public static void openLastReadBookFlags(final Context context, final boolean keyPressed, final boolean fromBottomBar) {
        final Intent intent = new Intent("com.bn.nook.intent.action.OPEN_LAST_READ_BOOK");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (EpdUtils.isEpdDevice()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        if (keyPressed) {
            intent.putExtra("currentRead_keyPressed", true);
        }
        if (fromBottomBar) {
            intent.putExtra("current_read_from_bottom_bar_icon", true);
            intent.putExtra("launch_from_widget", false);
        }
        context.startActivity(intent);
    }

    /**
     * Joins the application's package name and the runtime class of the context with a slash; e.g.
     * package app.pkg and activity class app.pkg.ui.Main give app.pkg/app.pkg.ui.Main.
     */
    public static String getComponentDescription(final Context context) {
        return context.getApplicationInfo().packageName + "/" + context.getClass().getName();
    }

    /**
     * Explicit activity in this package with the EAN under extra_product_ean; NEW_TASK lets a
     * service or the application context call it.
     */
    public static void openCellularConfirmation(final Context context, final String ean) {
        final Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), "com.lorvoro.lib.library.DownloadOnCellularConfirmationActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_product_ean", ean);
        context.startActivity(intent);
    }

    /**
     * EPD devices go to the system home intent with only REORDER_TO_FRONT, and newTask plays no
     * part; otherwise a signed-in user gets the library main activity through
     * launchComponentIntent with newTask, and a signed-out user is handed to
     * ConfigFlags.restartToOobe.
     */
    public static void launchHome(final Context context, final boolean newTask) {
        if (EpdUtils.isEpdDevice()) {
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        } else if (ProfileHelper.isSignedIn(context)) {
            launchComponentIntent(context, 
                    new ComponentName(context.getPackageName(), "com.lorvoro.lib.library.MainActivity"), newTask);
        } else {
            ConfigFlags.restartToOobe(context, null, false, false);
        }
    }

    /**
     * -1 means no source type, and openWishlistFrom leaves the extra out for it.
     */
    public static void openWishlist(final Context context) {
        openWishlistFrom(context, -1);
    }

    /**
     * Tags the wishlist screen for analytics, then opens shop results for a custom-list ShopQuery
     * labelled with the localized wishlist name; the query's bundle becomes the intent extras. A
     * caller type other than -1 is added as search_from_type, e.g. audiobook-store wishlist links
     * pass 4.
     */
    public static void openWishlistFrom(final Context context, final int bestSellerFromType) {
        AnalyticsManager.getInstance().tagScreen(AnalyticsTypes.ScreenType.WISHLIST);
        final ShopQuery versionedBundle = new ShopQuery(ShopQuery.QueryType.CustomList).setLabel(context.getString(R.string.my_wishlist));
        // The list id is the ordinal of the WishList constant, so reordering the CustomList enum
        // changes the id sent here.
        versionedBundle.setId(ShopConstants.CustomList.WishList.ordinal());
        final Intent putExtras = new Intent().setAction("com.lorvoro.lib.shop.action.show.results").putExtras(versionedBundle.getBundle());
        putExtras.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (bestSellerFromType != -1) {
            putExtras.putExtra("search_from_type", bestSellerFromType);
        }
        context.startActivity(putExtras);
    }

    /**
     * Non-credit purchase; launchPurchaseIntent picks how to start it.
     */
    public static void launchPurchase(final Context context, final String ean, final Product product) {
        launchPurchaseIntent(context, ean, product, false);
    }

    /**
     * Chooses the start by context type: a Service needs NEW_TASK, an Activity starts for result
     * with request code 7562 so the outcome returns to it, and any other context also uses
     * NEW_TASK and gets no result. The credit flag is added only when true, and the product only
     * when Products.getParcelableProduct yields a value.
     */
    public static void launchPurchaseIntent(final Context context, final String ean, final Product product, final boolean isCreditPurchase) {
        final Intent intent = new Intent();
        intent.setAction("com.encore.intent.action.purchase");
        intent.putExtra("product_details_ean", ean);
        if (isCreditPurchase) {
            intent.putExtra("extra_is_credit_purchase", true);
        }
        final Parcelable parcelable = Products.getParcelableProduct(product);
        if (parcelable != null) {
            intent.putExtra("product_details_product", parcelable);
        }
        if (context instanceof Service) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (context instanceof Activity) {
            ((Activity)context).startActivityForResult(intent, 7562);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Packs the purchase details into a nested bundle under the purchasing-info extra and starts
     * the confirmation dialog for result with request code 1560; a non-activity context starts
     * nothing and gets no error.
     */
    public static void launchAudiobookConfirmation(final Context context, final String ean, float price, int credits, final int caller) {
        final Bundle bundle = new Bundle();
        bundle.putString("com.lorvoro.lib.settings.extra.ean", ean);
        bundle.putFloat("com.lorvoro.lib.settings.extra.subscription.price", price);
        bundle.putInt("com.lorvoro.lib.settings.extra.number.of.credits", credits);
        bundle.putInt("com.lorvoro.lib.settings.extra.caller", caller);
        final Intent intent = new Intent();
        intent.putExtra("com.lorvoro.lib.settings.extra.purchasing.info", bundle);
        intent.setAction("com.lorvoro.lib.settings.action.audiobook_confirmation_dialog");
        if (context instanceof Activity) {
            ((Activity)context).startActivityForResult(intent, 1560);
        }
    }
    /**
     * Same dialog and request code as launchAudiobookConfirmation, but the nested bundle holds
     * only the caller value, so the EAN, price and credit keys are absent.
     */
    public static void launchAudiobookConfirmationCaller(final Context context, final int caller) {
        final Bundle bundle = new Bundle();
        bundle.putInt("com.lorvoro.lib.settings.extra.caller", caller);
        final Intent intent = new Intent();
        intent.putExtra("com.lorvoro.lib.settings.extra.purchasing.info", bundle);
        intent.setAction("com.lorvoro.lib.settings.action.audiobook_confirmation_dialog");
        if (context instanceof Activity) {
            ((Activity)context).startActivityForResult(intent, 1560);
        }
    }

    /**
     * Whether the title may not be lent from this device: only a copy that the library holds, and
     * that is not in the cloud only, can be lent.
     */
    public static boolean isLendingBlocked(final Context context, final Product libraryItem, final Product product) {
        // A null libraryItem short-circuits to true before any method is called on it; a copy that
        // is in the library and not archived gives false.
        return libraryItem == null || !libraryItem.isInLibrary() || libraryItem.isArchived();
    }

    /**
     * Exact, case-sensitive comparison with five fully qualified class names, so a subclass or
     * another activity does not count; className must be non-null.
     */
    public static boolean isTopLevelActivity(final String className) {
        return className.equals("com.lorvoro.lib.library.MainActivity") || className.equals("com.lorvoro.lib.shop.WebStorefrontActivity")
                || className.equals("com.lorvoro.webapp.quickreads.QuickReadsActivity")
                || className.equals("com.lorvoro.lib.search.SearchActivity") || className.equals("com.lorvoro.lib.settings.SettingsActivity");
    }

    /**
     * First, without feature 18 a top-level screen goes straight home. Otherwise signed-in users
     * are taken to the library main activity, or home when already there, and signed-out users to
     * the web storefront, or home when already there, so a screen never relaunches itself.
     */
    public static void openStorefrontOrLibrary(final Context context, final String className) {
        if (!NookApplication.hasFeature(18) && !className.equals("com.lorvoro.app.profiles.ProfileV5Activity") && isTopLevelActivity(className)) {
            openHome(context);
            return;
        }
        if (ProfileHelper.isSignedIn(context)) {
            if ("com.lorvoro.lib.library.MainActivity".equals(className)) {
                openHome(context);
            } else {
                launchComponent(context, new ComponentName(context.getPackageName(), 
                        "com.lorvoro.lib.library.MainActivity"));
            }
        } else {
            if ("com.lorvoro.lib.shop.WebStorefrontActivity".equals(className)) {
                openHome(context);
                return;
            }
            launchComponent(context, new ComponentName(context.getPackageName(), 
                    "com.lorvoro.lib.shop.WebStorefrontActivity"));
        }
    }

    /**
     * Passes shop_goto only when given and, on EPD, tab 0. Flags start as REORDER_TO_FRONT, and
     * for a non-activity context setFlags replaces them with NEW_TASK alone. Deep links feed
     * shop_goto with fragments such as #/d/list/123 or path strings such as /store/all.
     */
    public static void openShop(final Context context, final String shopGoto) {
        final Intent intent = new Intent("com.encore.intent.action.shop");
        if (shopGoto != null) {
            intent.putExtra("shop_goto", shopGoto);
        }
        if (EpdUtils.isEpdDevice()) {
            intent.putExtra("tab_selection", 0);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ActivityHelper.startActivitySafely(context, intent);
    }

    /**
     * EPD devices reuse the general shop action and select tab 1 instead of using the audiobook
     * action; the other steps match openShop, including the flag replacement for non-activity
     * contexts.
     */
    public static void openAudiobookShop(final Context context, final String shopGoto) {
        final Intent intent = new Intent(EpdUtils.isEpdDevice() ? "com.encore.intent.action.shop" : "com.encore.intent.action.audiobook");
        if (shopGoto != null) {
            intent.putExtra("shop_goto", shopGoto);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (EpdUtils.isEpdDevice()) {
            intent.putExtra("tab_selection", 1);
        }
        ActivityHelper.startActivitySafely(context, intent);
    }
    /**
     * -1 leaves search_from_type out.
     */
    public static void openSearchResults(final Context context, final ShopQuery shopQuery) {
        openSearchResultsWithType(context, shopQuery, -1);
    }

    /**
     * Copies the query bundle into the extras and adds its keyword as user_query; NEW_TASK with
     * CLEAR_TOP removes activities above an existing results screen in its task so it shows the
     * new query.
     */
    public static void openSearchResultsWithType(final Context context, final ShopQuery searchParams, final int bestSellerFromType) {
        final Intent putExtras = new Intent("com.lorvoro.lib.shop.action.show.results").putExtras(searchParams.getBundle());
        putExtras.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        putExtras.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        putExtras.putExtra("user_query", searchParams.getKeyword());
        if (bestSellerFromType != -1) {
            putExtras.putExtra("search_from_type", bestSellerFromType);
        }
        context.startActivity(putExtras);
    }

    public static void openAudiobookSubscriptionSettings(final Context context) {
        openAudiobookSubscription(context, null);
    }
    /**
     * When web purchase is enabled and a caller component is named, the subscription opens in the
     * browser through LaunchUtils; otherwise the settings screen opens and carries from_component
     * only when it is non-empty. openAudiobookSubscriptionSettings passes null, so it always
     * reaches the settings screen.
     */
    public static void openAudiobookSubscription(final Context context, final String fromComponent) {
        if (DeviceUtils.isPurchaseEnableViaWeb() && !TextUtils.isEmpty(fromComponent)) {
            LaunchUtils.launchAudiobookSubscriptionBrowser(context, true);
        } else {
            final Intent intent = new Intent();
            intent.setAction("com.lorvoro.app.settings.action.AUDIOBOOK_SUBSCRIPTION_SETTINGS");
            if (!TextUtils.isEmpty(fromComponent)) {
                intent.putExtra("from_component", fromComponent);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Starts the error dialog for result with request code 1600, and only from an Activity; the
     * product extra is attached only when a product is given.
     */
    public static void showAudiobookPdpError(final Context context, final Product product) {
        final Intent intent = new Intent("com.lorvoro.lib.shop.action.audiobooks_pdp_error_dialog");
        if (product != null) {
            intent.putExtra("product_details_product", Products.getParcelableProduct(product));
        }
        if (context instanceof Activity) {
            ((Activity)context).startActivityForResult(intent, 1600);
        }
    }

    /**
     * Targets the package named by SyncAction.appPackage rather than the context's package, and
     * sets CLEAR_TOP as its only flag.
     */
    public static void openBarcodeCapture(final Context context) {
        final Intent intent = new Intent();
        intent.setClassName(SyncAction.appPackage, "com.lorvoro.lib.shop.productdetails.BarcodeCaptureActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void openReaderSettings(final Context context) {
        final Intent intent = new Intent();
        intent.setAction("com.bn.nook.reader.intent.action.readersettings");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openDownloadSettings(final Context context) {
        final Intent intent = new Intent();
        intent.setAction("com.lorvoro.app.settings.action.DOWNLOAD_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * EPD devices get their Wi-Fi screen intent from EpdUtils with argument false; other devices
     * get a new intent for the platform Wi-Fi settings action.
     */
    public static Intent createWifiSettingsIntent() {
        Intent intent;
        if (EpdUtils.isEpdDevice()) {
            intent = EpdUtils.getWifiSettingsIntent(false);
        } else {
            intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        }
        return intent;
    }

    /**
     * NEW_TASK is added only on request, while the auto-finish extra is always put.
     */
    public static void openWifiSettings(final Context context, final boolean newTask) {
        final Intent wifiSettingsIntent = createWifiSettingsIntent();
        if (newTask) {
            wifiSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        wifiSettingsIntent.putExtra("wifi_auto_finish_on_connect", true);
        context.startActivity(wifiSettingsIntent);
    }

    /**
     * A null feedbackType leaves the extra out and opens the general feedback screen; deep links
     * pass values such as feedbackBugs.
     */
    public static void openFeedbackSettings(final Context context, final String feedbackType) {
        final Intent intent = new Intent();
        intent.setAction("com.lorvoro.app.settings.action.show.feedback_settings");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (feedbackType != null) {
            intent.putExtra("feedbackType", feedbackType);
        }
        context.startActivity(intent);
    }
    public static void openFaq(final Context context) {
        LegalTerms.launchLegalTerms(context, LegalTerms.FAQ);
    }

    /**
     * Forwards to openFaqSearch with no query.
     */
    public static void openFaqSection(final Context context, final String section) {
        openFaqSearch(context, section, null);
    }

    public static void openFaqSearch(final Context context, final String section, final String query) {
        LegalTerms.launchLegalTerms(context, LegalTerms.FAQ, section);
    }

    public static void openLegalSettings(final Context context) {
        final Intent intent = new Intent();
        intent.setAction("com.lorvoro.app.settings.action.LEGAL_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * -1 goes into selected_tab when no tab is chosen.
     */
    public static void openProfilesDefault(final Context context) {
        openProfilesTab(context, -1);
    }

    /**
     * Puts selected_tab in every case, -1 included; NEW_TASK lets any context open the profile
     * screen.
     */
    public static void openProfilesTab(final Context context, final int tab) {
        final Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), "com.lorvoro.app.profiles.ProfileV5Activity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("selected_tab", tab);
        context.startActivity(intent);
    }

    /**
     * Opens the profile activity with message_tab set; CLEAR_TOP drops screens above an existing
     * instance. Reached from inbox deep links.
     */
    private static void openMessageCenter(final Context context) {
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), 
                "com.lorvoro.app.profiles.ProfileV5Activity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("message_tab", true);
        context.startActivity(intent);
    }

    /**
     * Opens the system app-details page for this package through a package: URI; NO_HISTORY and
     * EXCLUDE_FROM_RECENTS keep that page out of the back stack and the recents list.
     */
    public static void openAppDetailsSettings(final Context context) {
        final Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * setFlags sets NO_HISTORY and SINGLE_TOP; NEW_TASK is added on top of them for non-activity
     * contexts only.
     */
    public static void openProfilesQuickSettings(final Context context) {
        final Intent intent = new Intent("com.lorvoro.profiles.quick_settings");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openManageProfiles(final Context context) {
        final Intent intent = new Intent();
        intent.setAction("com.lorvoro.profiles.MANAGE_PROFILES");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * System home intent with NEW_TASK, usable from any context; several helpers and deep-link
     * routes fall back to it.
     */
    public static void openHome(final Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void launchPurchaseWithBundle(final Context context, final String ean, final Product product, final Bundle bundle) {
        launchPurchaseConfirm(context, ean, product, bundle, false);
    }

    /**
     * The action depends on the device kind, and a Service context then replaces it with the
     * mini-PDP confirm action. A non-null bundle goes under result_data.purchase. Activities start
     * it for result with request code 7562, the same code as launchPurchaseIntent, so one
     * onActivityResult branch receives both.
     */
    public static void launchPurchaseConfirm(final Context context, final String ean, final Product product, final Bundle bundle, final boolean isCreditPurchase) {
        final Intent intent = new Intent();
        intent.setAction(EpdUtils.isEpdDevice() ? "com.lorvoro.lib.shop.action.purchase.confirm.epd" : "com.lorvoro.lib.shop.action.purchase.confirm");
        intent.putExtra("product_details_ean", ean);
        if (bundle != null) {
            intent.putExtra("result_data.purchase", bundle);
        }
        if (isCreditPurchase) {
            intent.putExtra("extra_is_credit_purchase", true);
        }
        final Parcelable parcelable = Products.getParcelableProduct(product);
        if (parcelable != null) {
            intent.putExtra("product_details_product", parcelable);
        }
        if (context instanceof Service) {
            intent.setAction("com.lorvoro.lib.shop.action.purchase.confirm.minipdp");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (context instanceof Activity) {
            ((Activity)context).startActivityForResult(intent, 7562);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * All values go in as given, nulls included; NEW_TASK lets a service show the dialog.
     */
    public static void showPurchaseErrorDialog(final Context context, final String ean, final String subscriptionEan, final String title, final String message, final String errorCode) {
        final Intent intent = new Intent("com.bn.nook.purchase.error.ACTION_SHOW_DIALOG");
        intent.putExtra("com.bn.nook.purchase.error.ean", ean);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("errcode", errorCode);
        intent.putExtra("com.bn.intent.extra.do.purchase.subscription.ean", subscriptionEan);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Same package source as openBarcodeCapture; qr_goto is always put, null included, and
     * CLEAR_TOP with NEW_TASK reuses an existing instance in its task.
     */
    public static void openQuickReads(final Context context, final String destination) {
        final Intent intent = new Intent();
        intent.setClassName(SyncAction.appPackage, "com.lorvoro.webapp.quickreads.QuickReadsActivity");
        intent.putExtra("qr_goto", destination);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns true only after handing a short product link to openProductPage; a null target or
     * any other URL returns false, leaving the intent to the caller. The last path segment is
     * taken as the EAN, e.g. a target ending in /s/9780000000001 gives 9780000000001.
     */
    public static boolean handleAppLink(final Context context, final Intent intent) {
        final Uri targetUrl = AppLinkHelper.getTargetUri(context, intent);
        if (targetUrl != null) {
            Log.i("CommonLaunchUtils", "App Link Target URL: " + targetUrl.toString());
            if (targetUrl.toString().startsWith("http://www.bookseller.example/s/")) {
                final String ean = targetUrl.getLastPathSegment();
                Log.i("CommonLaunchUtils", "Redirecting to PDP/Web page for ean " + ean);
                openProductPage(context, ean, null, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Full deep-link handling with browser fallback and no search source or message ID.
     */
    public static boolean handleDeepLink(final Context context, final String url) {
        return handleDeepLinkFull(context, url, null, null);
    }

    /**
     * Opens the app's own screen for a link of the app's host and answers whether it did; other
     * links are left to the caller.
     */
    public static boolean launchBasedOnHttpUrl(final Context context, final String url) {
        return routeDeepLink(context, url, null, null, false);
    }

    /**
     * messageId reaches openShopDetails, which records it against the EAN in the analytics
     * product-page data.
     */
    public static boolean handleDeepLinkFull(final Context context, final String url, final String searchSource, final String messageId) {
        return routeDeepLink(context, url, searchSource, messageId, true);
    }

    private static boolean routeDeepLink(final Context context, final String url, final String searchSource, final String messageId, final boolean browserFallback) {
        boolean handled = false;
        Log.d("CommonLaunchUtils", "checking url " + url);
        final String deviceString = DeviceUtils.getDeviceString();
        // Trimmed before parsing so surrounding whitespace does not spoil the scheme or host; url
        // itself must be non-null.
        final Uri parse = Uri.parse(url.trim());
        final String scheme = parse.getScheme();
        boolean isAppHost = false;
        // Only the exact schemes http and nook are compared; any other scheme, or an empty one,
        // leaves isAppHost false and the link unhandled here.
        if (!TextUtils.isEmpty(scheme) && (scheme.equals("http") || scheme.equals("nook"))) {
            isAppHost = "www.books.example".equals(parse.getAuthority());
        }
        if (isAppHost) {
            final String path = parse.getPath();
            final List<String> pathSegments = parse.getPathSegments();
            // getPathSegments drops empty segments, so /app and /app/ both give one segment and
            // open nothing below.
            if (pathSegments.size() > 0 && pathSegments.get(0).equals("app")) {
                // path without the leading "/app"
                String subPath = parse.getPath().substring(4);
                if (pathSegments.size() > 1) {
                    // Dispatch on the area segment; e.g. for path /app/store/all, subPath is
                    // /store/all and the area is store. Unknown areas reach default and stay
                    // unhandled.
                    switch (pathSegments.get(1)) {
                        case "qr": {
                            Log.d("CommonLaunchUtils", "Readouts");
                            openShop(context, null);
                            handled = true;
                            break;
                        }
                        case "yn": {
                            Log.d("CommonLaunchUtils", "Home");
                            launchHome(context, true);
                            handled = true;
                            break;
                        }
                        case "faq": {
                            Log.d("CommonLaunchUtils", "FAQ");
                            openFaq(context);
                            handled = true;
                            break;
                        }
                        case "shop": {
                            // Only /app/shop/gpb/search with a params query is handled: the value
                            // from getQueryParameter is decoded once more by URLDecoder and passed
                            // with search source 0. Any other shop path, or a failed decode, stays
                            // unhandled.
                            if (subPath.startsWith("/shop/gpb/search")) {
                                final String queryParameter = parse.getQueryParameter("params");
                                if (queryParameter != null) {
                                    try {
                                        final String decode = URLDecoder.decode(queryParameter, "UTF-8");
                                        Log.d("CommonLaunchUtils", "Search " + queryParameter);
                                        LaunchUtils.startSearchActivity(context, decode, 0);
                                        handled = true;
                                    }
                                    catch (UnsupportedEncodingException ex) {
                                        Log.d("CommonLaunchUtils", "decode error: " + ex);
                                    }
                                }
                            }
                            break;
                        }
                        case "inbox": {
                            Log.d("CommonLaunchUtils", "Message Center");
                            openMessageCenter(context);
                            handled = true;
                            break;
                        }
                        case "store": {
                            // With no section after store, the shop opens at its default page.
                            if (pathSegments.size() > 2) {
                                final String storeSection = pathSegments.get(2);
                                if (storeSection.equals("lists")) {
                                    if (pathSegments.size() > 3) {
                                        final Object[] args = { pathSegments.get(3) };
                                        // The list ID becomes a shop fragment, e.g.
                                        // /app/store/lists/123 with device string d gives
                                        // #/d/list/123; without a list ID the link is unhandled.
                                        openShop(context, String.format("#/" + deviceString + "/list/%s", args));
                                        handled = true;
                                    }
                                }
                                else if (storeSection.equals("wishlist")) {
                                    Log.d("CommonLaunchUtils", "Wishlist");
                                    openWishlist(context);
                                    handled = true;
                                }
                                else if (storeSection.equals("product")) {
                                    // matches() needs the whole path, so
                                    // /app/store/product/123/details yields 123 while a trailing
                                    // extra segment yields null and the link stays unhandled.
                                    final String storeEan = matchFirstGroup("/app/store/product/(\\d+)/details", path);
                                    if (storeEan != null) {
                                        Log.d("CommonLaunchUtils", "Open Details " + storeEan);
                                        openDetailsPage(context, storeEan, messageId);
                                        handled = true;
                                    }
                                }
                                else if (storeSection.equals("search")) {
                                    // Stores the raw text after the first '=' of the whole query
                                    // in searchQuery; e.g. query q=dune&params=x splits into q,
                                    // dune&params and x, so dune&params is stored. This runs even
                                    // when the params step below fails.
                                    if (parse.getQuery() != null && !TextUtils.isEmpty(parse.getQuery())) {
                                        final String[] queryParts = parse.getQuery().split("=");
                                        if (queryParts.length > 1) {
                                            CommonLaunchUtils.searchQuery = queryParts[1];
                                        }
                                    }
                                    // The params value drives the search, decoded again by
                                    // URLDecoder and passed with search source 1; without params
                                    // the link is unhandled, though searchQuery may already have
                                    // changed.
                                    final String queryParameter = parse.getQueryParameter("params");
                                    if (queryParameter != null) {
                                        try {
                                            final String decode = URLDecoder.decode(queryParameter, "UTF-8");
                                            Log.d("CommonLaunchUtils", "Search " + queryParameter);
                                            LaunchUtils.startSearchActivity(context, decode, 1);
                                            handled = true;
                                        }
                                        catch (UnsupportedEncodingException ex) {
                                            Log.d("CommonLaunchUtils", "decode error: " + ex);
                                        }
                                    }
                                }
                                else if (storeSection.equals("channels")) {
                                    if (pathSegments.size() > 3) {
                                        // e.g. /app/store/channels/mystery with device string d
                                        // gives #/d/channels/mystery/affinity.
                                        final String channel = String.format("#/%s/channels/%s/affinity", deviceString, pathSegments.get(3));
                                        Log.d("CommonLaunchUtils", "Shop " + channel);
                                        openShop(context, channel);
                                        handled = true;
                                    }
                                }
                                else if (storeSection.equals("listoflists")) {
                                    // Either query parameter may be null and is then formatted as
                                    // the text null; the link still counts as handled.
                                    final Object[] args = { parse.getQueryParameter("listIds"), parse.getQueryParameter("title") };
                                    final String listOfLists = String.format("#/" + deviceString + "/listoflists/%s/%s", args);
                                    Log.d("CommonLaunchUtils", "Shop " + listOfLists);
                                    openShop(context, listOfLists);
                                    handled = true;
                                }
                                else if (pathSegments.size() > 3) {
                                    if (storeSection.equals("nkbk")) {
                                        final String category = String.format("#/" + deviceString + "/home/categories/nkbk/%s/list", pathSegments.get(3));
                                        Log.d("CommonLaunchUtils", "Shop " + category);
                                        openShop(context, category);
                                        handled = true;
                                    }
                                }
                                else {
                                    // Other three-segment paths go to the shop as the path after
                                    // /app, e.g. /app/store/featured becomes /store/featured.
                                    if (subPath.equals("/store")) {
                                        subPath = "/store/all";
                                    }
                                    Log.d("CommonLaunchUtils", "Shop " + subPath);
                                    openShop(context, subPath);
                                    handled = true;
                                }
                            }
                            else {
                                Log.d("CommonLaunchUtils", "Launch Shop Activity");
                                openShop(context, null);
                                handled = true;
                            }
                            break;
                        }
                        case "library": {
                            if (pathSegments.size() > 2) {
                                final String librarySection = pathSegments.get(2);
                                // A product path is handled only in its open or details form; any
                                // other product path breaks out unhandled, so the browser fallback
                                // can apply.
                                if (librarySection.equals("product")) {
                                    // The open form goes through openProductPage, which checks the
                                    // local library first, and passes the referrer query parameter
                                    // as the source component.
                                    final String openEan = matchFirstGroup("/app/library/product/(\\d+)/open", path);
                                    if (openEan != null) {
                                        Log.d("CommonLaunchUtils", "Open Product " + openEan);
                                        openProductPage(context, openEan, messageId, parse.getQueryParameter("referrer"));
                                        handled = true;
                                    }
                                    else {
                                        final String detailsEan = matchFirstGroup("/app/library/product/(\\d+)/details", path);
                                        if (detailsEan != null) {
                                            Log.d("CommonLaunchUtils", "Open Product PDP " + detailsEan);
                                            openDetailsPage(context, detailsEan, messageId);
                                            handled = true;
                                        }
                                    }
                                    break;
                                }
                                Log.d("CommonLaunchUtils", "Library " + librarySection);
                                // Any other section is upper-cased and used as the library
                                // media-type filter, e.g. /app/library/books filters by BOOKS;
                                // appIsForeground is false, so NEW_TASK is set only for
                                // non-activity contexts.
                                openLibrary(context, librarySection.toUpperCase(), false);
                                handled = true;
                                break;
                            }
                            Log.d("CommonLaunchUtils", "Library");
                            openLibrary(context, null, false);
                            handled = true;
                            break;
                        }
                        // Mirrors the store routes with the audiobook shop: wishlist passes source
                        // type 4, product details go to openShopDetails tagged AudiobookStore, and
                        // search uses source 4. The last checks come in another order than for
                        // store, with the same outcome: three-segment paths open their subpath and
                        // deeper ones only for nkbk.
                        case "audiobookstore": {
                            if (pathSegments.size() > 2) {
                                final String storeSection = pathSegments.get(2);
                                if (storeSection.equals("lists")) {
                                    if (pathSegments.size() > 3) {
                                        final Object[] args = { pathSegments.get(3) };
                                        openAudiobookShop(context, String.format("#/" + deviceString + "/list/%s", args));
                                        handled = true;
                                    }
                                }
                                else if (storeSection.equals("wishlist")) {
                                    Log.d("CommonLaunchUtils", "Wishlist");
                                    openWishlistFrom(context, 4);
                                    handled = true;
                                }
                                else if (storeSection.equals("product")) {
                                    final String audiobookEan = matchFirstGroup("/app/audiobookstore/product/(\\d+)/details", path);
                                    if (audiobookEan != null) {
                                        Log.d("CommonLaunchUtils", "Open Details " + audiobookEan);
                                        openShopDetails(context, audiobookEan, messageId, "AudiobookStore");
                                        handled = true;
                                    }
                                }
                                else if (storeSection.equals("search")) {
                                    if (parse.getQuery() != null && !TextUtils.isEmpty(parse.getQuery())) {
                                        final String[] queryParts = parse.getQuery().split("=");
                                        if (queryParts.length > 1) {
                                            CommonLaunchUtils.searchQuery = queryParts[1];
                                        }
                                    }
                                    final String queryParameter = parse.getQueryParameter("params");
                                    if (queryParameter != null) {
                                        try {
                                            final String decode = URLDecoder.decode(queryParameter, "UTF-8");
                                            Log.d("CommonLaunchUtils", "Search " + queryParameter);
                                            LaunchUtils.startSearchActivity(context, decode, 4);
                                            handled = true;
                                        }
                                        catch (UnsupportedEncodingException ex) {
                                            Log.d("CommonLaunchUtils", "decode error: " + ex);
                                        }
                                    }
                                }
                                else if (storeSection.equals("channels")) {
                                    if (pathSegments.size() > 3) {
                                        final String channel = String.format("#/%s/channels/%s/affinity", deviceString, pathSegments.get(3));
                                        Log.d("CommonLaunchUtils", "Audiobooks " + channel);
                                        openAudiobookShop(context, channel);
                                        handled = true;
                                    }
                                }
                                else if (storeSection.equals("listoflists")) {
                                    final Object[] args = { parse.getQueryParameter("listIds"), parse.getQueryParameter("title") };
                                    final String listOfLists = String.format("#/" + deviceString + "/listoflists/%s/%s", args);
                                    Log.d("CommonLaunchUtils", "Audiobooks " + listOfLists);
                                    openAudiobookShop(context, listOfLists);
                                    handled = true;
                                }
                                else if (pathSegments.size() <= 3) {
                                    if (subPath.equals("/audiobookstore")) {
                                        subPath = "/store/all";
                                    }
                                    Log.d("CommonLaunchUtils", "Audiobooks " + subPath);
                                    openAudiobookShop(context, subPath);
                                    handled = true;
                                }
                                else if (storeSection.equals("nkbk")) {
                                    final String category = String.format("#/" + deviceString + "/home/categories/nkbk/%s/list", pathSegments.get(3));
                                    Log.d("CommonLaunchUtils", "Audiobooks " + category);
                                    openAudiobookShop(context, category);
                                    handled = true;
                                }
                            }
                            else {
                                Log.d("CommonLaunchUtils", "Launch AudiobooksShop Activity");
                                openAudiobookShop(context, null);
                                handled = true;
                            }
                            break;
                        }
                        // Every settings link is marked handled after the inner switch, even when
                        // the section or item matches no case and nothing opens, so settings links
                        // never reach the browser fallback.
                        case "settings": {
                            if (pathSegments.size() > 2) {
                                switch (pathSegments.get(2)) {
                                    case "storage": {
                                        Log.d("CommonLaunchUtils", "Download & Storage Settings Activity");
                                        openDownloadSettings(context);
                                        break;
                                    }
                                    case "profiles": {
                                        Log.d("CommonLaunchUtils", "Manage Profiles Activity");
                                        openManageProfiles(context);
                                        break;
                                    }
                                    case "reader": {
                                        Log.d("CommonLaunchUtils", "Reader Settings Activity");
                                        openReaderSettings(context);
                                        break;
                                    }
                                    case "audiosubscription": {
                                        openAudiobookSubscriptionSettings(context);
                                        break;
                                    }
                                    case "feedback": {
                                        // A feedback item picks the type passed to
                                        // openFeedbackSettings and an unknown item opens nothing;
                                        // with no item the general feedback screen opens.
                                        if (pathSegments.size() > 3) {
                                            switch (pathSegments.get(3)) {
                                                case "questions": {
                                                    openFeedbackSettings(context, "feedbackQuestions");
                                                    break;
                                                }
                                                case "suggestions": {
                                                    openFeedbackSettings(context, "feedbackSuggestions");
                                                    break;
                                                }
                                                case "seriesproblems": {
                                                    openFeedbackSettings(context, "feedbackSeries");
                                                    break;
                                                }
                                                case "bugs": {
                                                    openFeedbackSettings(context, "feedbackBugs");
                                                    break;
                                                }
                                                case "bookproblems": {
                                                    openFeedbackSettings(context, "feedbackBooks");
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        Log.d("CommonLaunchUtils", "Feedback Settings Activity");
                                        openFeedbackSettings(context, null);
                                        break;
                                    }
                                    case "os": {
                                        Log.d("CommonLaunchUtils", "OS Settings Activity");
                                        openAppDetailsSettings(context);
                                        break;
                                    }
                                    case "faq": {
                                        if (pathSegments.size() > 3) {
                                            final String faqSection = pathSegments.get(3);
                                            // faq/search with a params value goes to
                                            // openFaqSearch; any other segment is taken as a
                                            // section name for openFaqSection.
                                            if (faqSection.equals("search")) {
                                                final String queryParameter = parse.getQueryParameter("params");
                                                if (queryParameter != null) {
                                                    try {
                                                        openFaqSearch(context, null, URLDecoder.decode(queryParameter, "UTF-8"));
                                                    }
                                                    catch (UnsupportedEncodingException ex) {
                                                        Log.d("CommonLaunchUtils", "decode error: " + ex);
                                                    }
                                                }
                                            }
                                            else {
                                                openFaqSection(context, faqSection);
                                            }
                                            break;
                                        }
                                        Log.d("CommonLaunchUtils", "FAQ's");
                                        openFaq(context);
                                        break;
                                    }
                                    case "shop": {
                                        Log.d("CommonLaunchUtils", "Shop Settings Activity");
                                        openShopSettings(context);
                                        break;
                                    }
                                    case "about": {
                                        Log.d("CommonLaunchUtils", "About Settings Activity");
                                        openAboutSettings(context);
                                        break;
                                    }
                                    case "legal": {
                                        // Maps each legal item to a LegalTerms document:
                                        // termsofsale and store share one, as do app and eula, and
                                        // an unknown item opens nothing. With no item the legal
                                        // settings screen opens.
                                        if (pathSegments.size() > 3) {
                                            switch (pathSegments.get(3)) {
                                                case "termsofsale":
                                                case "store": {
                                                    Log.d("CommonLaunchUtils", "Launch Digital Content Terms of Sale");
                                                    LegalTerms.launchLegalTerms(context, LegalTerms.StoreTerms);
                                                    break;
                                                }
                                                case "termsofuse": {
                                                    Log.d("CommonLaunchUtils", "Launch Terms And Conditions Use");
                                                    LegalTerms.launchLegalTerms(context, LegalTerms.DeviceTerms);
                                                    break;
                                                }
                                                case "privacy": {
                                                    Log.d("CommonLaunchUtils", "Launch Privacy Terms");
                                                    LegalTerms.launchLegalTerms(context, LegalTerms.PrivacyPolicy);
                                                    break;
                                                }
                                                case "app":
                                                case "eula": {
                                                    // With feature 14 the app terms are shown; without
                                                    // it the device terms are shown instead.
                                                    if (NookApplication.hasFeature(14)) {
                                                        Log.d("CommonLaunchUtils", "Launch End User License Agreement");
                                                        LegalTerms.launchLegalTerms(context, LegalTerms.AppTerms);
                                                        break;
                                                    }
                                                    Log.d("CommonLaunchUtils", "Launch Device Terms");
                                                    LegalTerms.launchLegalTerms(context, LegalTerms.DeviceTerms);
                                                    break;
                                                }
                                                case "licenses": {
                                                    Log.d("CommonLaunchUtils", "Launch Nook Open Source Licenses");
                                                    LegalTerms.launchLegalTerms(context, LegalTerms.NookOpenSource);
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        Log.d("CommonLaunchUtils", "Legal Activity");
                                        openLegalSettings(context);
                                        break;
                                    }
                                    case "library": {
                                        Log.d("CommonLaunchUtils", "Library Settings Activity");
                                        openLibrarySettings(context);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } else {
                                Log.d("CommonLaunchUtils", "App Settings Page");
                                openSettings(context);
                            }
                            handled = true;
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            Log.d("CommonLaunchUtils", "pattern match " + handled);
        }
        // With browserFallback, unhandled links go to the external browser with the original
        // untrimmed URL. When openBrowser's feature check fails, nothing opens at all.
        if (!handled && browserFallback) {
            Log.d("CommonLaunchUtils", "Launching Browser to load deeplink url : " + url);
            openBrowser(url);
        }
        return handled;
    }

    /**
     * Looks the EAN up in the local library, stacks included, and uses only the first row. With a
     * local file path, a downloaded item goes to Products.playAudiobook as a parcelable copy and
     * any other item opens in the reader asynchronously. Without a path, a purchasable non-sample
     * item triggers a download with user confirmation when marked downloaded, or else a library
     * sync, and the shop details page then opens for the EAN.
     */
    public static void openProductPage(final Context context, final String ean, final String messageId, final String fromComponent) {
        final LibraryDao libraryDao = new LibraryDao(context, false);
        final WrappedCursorHolder cursorHolder = new WrappedCursorHolder(libraryDao.query(LibraryDao.DaoMediaType.ALL,
                null, LibraryDao.StackMode.WITH_STACKS.getQueryType(), 0, new ArrayList<String>(Collections.singletonList(ean))));
        String localPath = null;
        Product productFromCursorAt = null;
        // With no matching row the product and path both stay null, so the flow goes straight to
        // the details page.
        if (cursorHolder.getCount() > 0) {
            productFromCursorAt = Products.newLockerProductFromCursorAtPosition(cursorHolder, 0);
            localPath = productFromCursorAt.getLocalFilePath();
        }
        if (localPath != null) {
            if (productFromCursorAt != null && productFromCursorAt.isDownloaded()) {
                Products.playAudiobook(context, ParcelableProduct.copyOf(productFromCursorAt));
            } else {
                ReaderUtils.launchReaderByPathAsync(context, ean, localPath);
            }
        } else {
            if (productFromCursorAt != null && productFromCursorAt.isPurchasable() && !productFromCursorAt.isSample()) {
                if (productFromCursorAt.isDownloaded()) {
                    Products.triggerDownloadWithUserConfirm(context, ean, productFromCursorAt);
                } else {
                    CloudHandler.syncLibrary(context);
                }
            }
            openShopDetails(context, ean, messageId, fromComponent);
        }
        // The cursor is closed before the DAO is released, after every launch call has returned.
        cursorHolder.close();
        libraryDao.release();
    }

    public static void openDetailsPage(final Context context, final String ean, final String messageId) {
        openShopDetails(context, ean, messageId, null);
    }

    /**
     * A non-empty messageId is stored in the analytics product-page data keyed by EAN, and a
     * non-empty source component overwrites the shared mFromComponent; empty values leave earlier
     * entries in place. CLEAR_TOP with NEW_TASK lets any context open the details screen and reuse
     * an instance in its task.
     */
    public static void openShopDetails(final Context context, final String ean, final String messageId, final String mFromComponent) {
        final Intent intent = new Intent();
        intent.setAction("com.lorvoro.lib.shop.action.show.details");
        intent.putExtra("product_details_ean", ean);
        if (messageId != null && !messageId.isEmpty()) {
            AnalyticsManager.getInstance().pdpData.mEanToMessageId.put(ean, messageId);
        }
        if (!TextUtils.isEmpty(mFromComponent)) {
            AnalyticsManager.getInstance().pdpData.mFromComponent = mFromComponent;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openAboutSettings(final Context context) {
        final Intent intent = new Intent();
        intent.setAction("com.lorvoro.app.settings.action.ABOUT_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openShopSettings(final Context context) {
        final Intent intent = new Intent();
        intent.setAction("com.lorvoro.lib.shop.action.show.settings");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns silently without feature 27. Starts from the application context with NEW_TASK, so
     * callers need no activity; a URL that no installed app can view is only logged.
     */
    public static void openBrowser(final String url) {
        if (!NookApplication.hasFeature(27)) {
            return;
        }
        try {
            NookApplication.getContext().startActivity(new Intent()
                    .setAction(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setData(Uri.parse(url)));
        } catch (ActivityNotFoundException ex) {
            Log.d("CommonLaunchUtils", "could not launch browser - check security settings");
        }
    }

    /**
     * Same feature gate as openBrowser; the mailto URI carries the address and the subject extra
     * is a fixed text. Any failure to start is caught and logged.
     */
    public static void sendEmail(final String mailtoUri) {
        if (!NookApplication.hasFeature(27)) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Subject for new email");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse(mailtoUri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            NookApplication.getContext().startActivity(intent);
        } catch (Exception e) {
            Log.d("CommonLaunchUtils", e.getMessage());
        }
    }

    /**
     * Lists the files in the app's shared_prefs directory and appends each one not excluded
     * through appendPreferenceFile, in the order File.list returns them; a missing directory gives
     * an empty string.
     */
    public static String collectSharedPreferencesDump(final Activity activity) {
        final StringBuffer sb = new StringBuffer();
        final File file = new File(activity.getApplicationInfo().dataDir, "shared_prefs");
        if (!file.exists() || !file.isDirectory()) {
            return sb.toString();
        }
        final String[] list = file.list();
        Log.d("CommonLaunchUtils", "Number of Shared Preferences: " + ((list == null) ? 0 : list.length));
        for (final String fileName : list) {
            if (!isExcludedPreferenceFile(fileName)) {
                appendPreferenceFile(activity, fileName, sb);
            }
        }
        return sb.toString();
    }

    /**
     * Skips files whose names contain one of three fixed markers anywhere in the name.
     */
    private static boolean isExcludedPreferenceFile(final String fileName) {
        return fileName.contains("GSLIB") || fileName.contains("com.google.android.gms.appid") || fileName.contains("com.google.android.gms.signin");
    }

    /**
     * Per file it writes the name, a blank line, then a JSON array holding one single-key object
     * per entry, then a trailing blank line; e.g. entries a=1 and b=null give
     * [{"a":"1"},{"b":null}]. Values go through toString, so booleans and numbers appear as
     * strings, and empty preferences write nothing.
     */
    public static void appendPreferenceFile(final Activity activity, final String fileName, final StringBuffer sb) {
        // strip the ".xml" extension
        final String prefsName = fileName.substring(0, fileName.length() - 4);
        // Mode 0 is MODE_PRIVATE; loading by the stripped name reads the same file the directory
        // listed.
        final Map<String, ?> all = activity.getSharedPreferences(prefsName, 0).getAll();
        if (all.isEmpty()) {
            Log.d("CommonLaunchUtils", "Empty SharedPreference: " + fileName);
            return;
        }
        sb.append(prefsName);
        sb.append("\n\n");
        final JSONArray jsonArray = new JSONArray();
        try {
            for (final Map.Entry<String, ?> entry : all.entrySet()) {
                if (entry != null && !isExcludedPreferenceKey(entry.getKey())) {
                    final JSONObject jsonObject = new JSONObject();
                    if (entry.getValue() != null) {
                        jsonObject.put(entry.getKey(), entry.getValue().toString());
                    }
                    else {
                        jsonObject.put(entry.getKey(), JSONObject.NULL);
                    }
                    jsonArray.put(jsonObject);
                }
            }
        }
        catch (JSONException e) {
            // A JSONException ends the loop early, and the entries added before it are still
            // written below.
            e.printStackTrace();
        }
        sb.append(jsonArray.toString());
        sb.append(" \n\n");
    }

    /**
     * Drops keys that start with one of three fixed prefixes or contain a fixed substring
     * anywhere.
     */
    private static boolean isExcludedPreferenceKey(final String key) {
        return key.startsWith("com.urbanairship") || key.startsWith("com.facebook") || key.startsWith("savedProperties") || key.contains("google");
    }

    /**
     * Both width and height negative means use the current screen size; if either is non-negative
     * the explicit overload gets both values. The first two returned strings are concatenated with
     * no separator into the orientation-screen-size property, and a null array reports nothing.
     */
    public static void reportOrientation(final Context context, final int orientation, final int width, final int height) {
        String[] array;
        if (width < 0 && height < 0) {
            array = DeviceUtils.getOrientationAndScreenSize(context, orientation);
        } else {
            array = DeviceUtils.getOrientationAndScreenSize(context, orientation, width, height);
        }
        if (array != null) {
            AnalyticsManager.setPropertyOrientationScreenSize(array[0] + array[1]);
        }
    }

    /**
     * Shows the feedback message dialog and sends the report to the bug-feedback address read from
     * resources, with feedback type BUG.
     */
    public static void reportBug(final FragmentActivity fragmentActivity, final String message, final String subject, final String body, final String extraInfo, final String deviceName) {
        writeFileWithAttachmentDialog(fragmentActivity, message, new String[] { fragmentActivity.getResources().getString(R.string.nook_preference_feedback_bugs) },  subject, body, "BUG", extraInfo, deviceName);
    }

    /**
     * Collects storage, account, sync, library, shop, wishlist and device values, reports them
     * once to analytics, and returns them as lines of the form Key, value with blank lines between
     * groups; DiagnosticReportTask writes the result to the .csv attachment from doInBackground,
     * off the main thread. Null shop and wishlist selections are shown as fixed default labels,
     * and the wishlist profile falls back to the profile name or notsignedin.
     */
    public static String buildDiagnosticReport(final Activity activity, final String feedbackType, final String deviceName) {
        // 1073741824 bytes per GB
        final double freeSpaceGb = DeviceUtils.getAvailableSpace(NookApplication.getMainFilePath()) / 1073741824L;
        final double maxSpaceGb = DeviceUtils.getMaxSpace(NookApplication.getMainFilePath()) / 1073741824L;
        final ProfileHelper.AccountState accountState = ProfileHelper.getCurrentProfile(activity.getContentResolver());
        final SharedPreferences sharedPreferences = NookApplication.getContext().getSharedPreferences("LibraryPreferences", 0);
        final StringBuilder sb = new StringBuilder();
        final LibraryDao libraryDao = new LibraryDao(activity, false);
        // The DAO gets the current profile before the download queries below run.
        libraryDao.setCurrentProfile(accountState.getProfileId(), accountState.getProfileType());
        final long lastSyncDate = SettingsHelper.getLong(activity, "lastSyncDate", 0L);
        final String dateStringOrNull = DeviceUtils.getDateStringOrNull(lastSyncDate);
        final String syncDate = (dateStringOrNull != null) ? dateStringOrNull : activity.getString(R.string.pref_sync_date_none);
        final long lastSyncUpgradeDate = SettingsHelper.getLong(activity, "lastSyncUpgradeDate", 0L);
        final String lastSyncUpgradeDateStringOrNull = DeviceUtils.getLastSyncUpgradeDateStringOrNull(lastSyncUpgradeDate);
        final String syncUpgradeDate = (lastSyncUpgradeDateStringOrNull != null) ? lastSyncUpgradeDateStringOrNull : activity.getString(R.string.pref_sync_date_none);
        String androidAutoConnectionDate = DeviceUtils.getDateStringOrNull(SettingsHelper.getLong(activity, "lastConnectionDateAndroidAuto", 0L));
        if (androidAutoConnectionDate == null) {
            androidAutoConnectionDate = "NA";
        }
        final String androidAutoSessionLength = SettingsHelper.getString(activity, "lastSessionLengthAndroidAuto", "NA");
        final String androidAutoListSize = SettingsHelper.getString(activity, "lastSizeListAndroidAuto", "NA");
        final boolean signedIn = ProfileHelper.isSignedIn(activity);
        final UserData userData = AuthenticationManager.getAuthenticationManager(activity).getUserData();
        // The array holds at least two counts: index 1 is reported as items without library, index
        // 0 further down as items without entitlements.
        final int countItemsWithoutLibrary = LibraryDao.getItemCountForFeedback(activity.getContentResolver())[1];
        final int profileCount = ProfileHelper.getProfileCount(activity);
        final int countProducts = LibraryDao.getNumberOfPurchased(activity.getContentResolver(), accountState.getProfileId());
        final String countryOfResidence = DeviceUtils.getCountryOfResidence(activity);
        final String screenOrientation = AnalyticsUtils.getScreenOrientation(activity);
        final boolean networkConnected = ConfigFlags.isNetworkConnected();
        final int activeEntitlements = Entitlements.queryEntitlementProductCount(activity.getContentResolver(), null);
        final int inactiveEntitlements = LibraryDao.getNumberOfUnEntitledCount(activity.getContentResolver(), Collections.singleton(accountState.getProfileId()));
        final boolean sdCardEnabled = LaunchUtils.isSdCardEnabled(NookApplication.getContext());
        final String identityProvider = LaunchUtils.getIdentityProvider(NookApplication.getContext());
        final boolean backgroundRestricted = ConfigFlags.isBackgroundDataRestricted();
        final String networkStatus = ConfigFlags.getNetworkStatus(activity);
        final String mSearchString = AnalyticsManager.getSendFeedbackData().mSearchString;
        final String allTitlesMediaType = LocalyticsUtils.getAllTitlesMediaType(sharedPreferences, accountState.getProfileId());
        final String allTitlesSortType = LocalyticsUtils.getAllTitlesSortType(sharedPreferences, accountState.getProfileId());
        final String activeTab = LocalyticsUtils.getActiveTab(sharedPreferences, accountState.getProfileId());
        final String mShopFilterSelection = AnalyticsManager.getSendFeedbackData().mShopFilterSelection;
        String mShopFilterSelection2;
        if (mShopFilterSelection == null) {
            mShopFilterSelection2 = "All Result";
        } else {
            mShopFilterSelection2 = AnalyticsManager.getSendFeedbackData().mShopFilterSelection;
        }
        final String mShopLanguageSelection = AnalyticsManager.getSendFeedbackData().mShopLanguageSelection;
        String mShopLanguageSelection2;
        if (mShopLanguageSelection == null) {
            mShopLanguageSelection2 = "All Languages";
        } else {
            mShopLanguageSelection2 = AnalyticsManager.getSendFeedbackData().mShopLanguageSelection;
        }
        final String mShopSortSelection = AnalyticsManager.getSendFeedbackData().mShopSortSelection;
        String mShopSortSelection2;
        if (mShopSortSelection == null) {
            mShopSortSelection2 = "Top Matches";
        } else {
            mShopSortSelection2 = AnalyticsManager.getSendFeedbackData().mShopSortSelection;
        }
        final String mShopSearchString = AnalyticsManager.getSendFeedbackData().mShopSearchString;
        final String notSignedIn = "notsignedin";
        String profileName;
        if (signedIn) {
            profileName = accountState.getProfileName();
        }
        else {
            profileName = notSignedIn;
        }
        final String mWishlistProfileSelection = AnalyticsManager.getSendFeedbackData().mWishlistProfileSelection;
        String mWishlistProfileSelection2;
        if (mWishlistProfileSelection == null) {
            mWishlistProfileSelection2 = profileName;
        } else {
            mWishlistProfileSelection2 = AnalyticsManager.getSendFeedbackData().mWishlistProfileSelection;
        }
        final String mWishlistSortSelection = AnalyticsManager.getSendFeedbackData().mWishlistSortSelection;
        String mWishlistSortSelection2;
        if (mWishlistSortSelection == null) {
            mWishlistSortSelection2 = "Recently Added";
        } else {
            mWishlistSortSelection2 = AnalyticsManager.getSendFeedbackData().mWishlistSortSelection;
        }
        final String mWishListSearchString = AnalyticsManager.getSendFeedbackData().mWishListSearchString;
        final long dictionaryDownloadTime = ContentUtil.getDictInstalledTime(activity);
        final int countItemsNoEntitlements = LibraryDao.getItemCountForFeedback(activity.getContentResolver())[0];
        int itemsDownloaded;
        // Counts on-device items whose files are in local storage.
        final Cursor queryProducts = libraryDao.query(LibraryDao.DaoMediaType.ALL,
                LibraryDao.DaoSortType.MOST_RECENT, LibraryDao.DaoExtraFilter.IN_DEVICE, LibraryDao.FilePathExtraFilter.IN_LOCAL_STORAGE);
        if (queryProducts != null) {
            itemsDownloaded = queryProducts.getCount();
            queryProducts.close();
        } else {
            itemsDownloaded = 0;
        }
        final boolean sdCardPresent = LaunchUtils.hasSdCardPath(activity);
        int sdItemsDownloaded;
        long availableSpace;
        long maxSpace;
        if (sdCardPresent) {
            final Cursor queryProducts2 = libraryDao.query(LibraryDao.DaoMediaType.ALL,
                    LibraryDao.DaoSortType.MOST_RECENT, LibraryDao.DaoExtraFilter.IN_DEVICE);
            if (queryProducts2 != null) {
                // SD items are derived as all on-device items minus those in local storage, e.g.
                // 12 on device and 9 local give 3.
                sdItemsDownloaded = queryProducts2.getCount() - itemsDownloaded;
                queryProducts2.close();
            } else {
                sdItemsDownloaded = 0;
            }
            availableSpace = DeviceUtils.getAvailableSpace(LaunchUtils.getSdCardPath(activity));
            maxSpace = DeviceUtils.getMaxSpace(LaunchUtils.getSdCardPath(activity));
        } else {
            availableSpace = 0L;
            maxSpace = 0L;
            sdItemsDownloaded = 0;
        }
        // Released after the last query; nothing below uses the DAO.
        libraryDao.release();
        AnalyticsManager.getInstance().tagScreen(activity, AnalyticsTypes.ScreenType.SETTINGS_FEEDBACK_EMAIL);
        AnalyticsManager.reportSendFeedBackData(feedbackType, countryOfResidence, dateStringOrNull, lastSyncUpgradeDateStringOrNull, lastSyncDate, lastSyncUpgradeDate, allTitlesMediaType, allTitlesSortType, profileCount, countProducts, activeEntitlements, inactiveEntitlements, screenOrientation, maxSpaceGb - freeSpaceGb, freeSpaceGb, maxSpaceGb, networkConnected, identityProvider, backgroundRestricted, deviceName, networkStatus, countItemsWithoutLibrary, countItemsNoEntitlements);
        // Login shows the account email only when signed in; the customer ID is written either
        // way.
        sb.append("Login, ").append(signedIn ? userData.getEmail() : notSignedIn).append("\nIdentity Provider, ").append(identityProvider).append("\nDeviceID, ").append(AccountHelper.getDeviceId(activity)).append("\nAndroidID, ").append(AccountHelper.getAndroidId(NookApplication.getContext())).append("\nCustomerID, ").append(userData.getCustID()).append("\nBuild.Model, ").append(DeviceUtils.getAndroidSp_ro_product_model()).append("\nBuild.DeviceName, ").append(DeviceUtils.getAndroidSp_ro_product_name()).append("\n\nAppVersion, ").append(DeviceUtils.getVersionNameFromManifest(activity)).append("\nStoreVersion, ").append(DeviceUtils.getShopVersion()).append("\nRMSDKVersion, ").append(AdobeNativeInterface.getRmsdkVersion()).append("\nModel, ").append(AccountHelper.getModel(activity)).append("\nSystemName, Android").append("\nSystemVersion, ").append(DeviceUtils.getAndroidVersionString());
        final Locale locale = LocalizationUtils.getDefaultLocale();
        // FreeSpacePct is free over max times 100 in float, e.g. 8 GB free of 32 GB gives 25.0; a
        // zero maximum prints NaN or Infinity rather than throwing. Without an SD card the SD
        // values print NA.
        return sb.append("\n\nLanguage, ").append(locale.getLanguage()).append("_").append(locale.getCountry()).append("\nCountry, ").append(countryOfResidence).append("\n\nSync Date, ").append(syncDate).append("\nSync Upgrade Date, ").append(syncUpgradeDate).append("\n\nLibraryActiveTab, ").append(activeTab).append("\nAllItemsFilterSelection, ").append(allTitlesMediaType).append("\nAllItemsSortSelection, ").append(allTitlesSortType).append("\nShelvesSortSelection, ").append(LocalyticsUtils.getShelvesSortType(sharedPreferences, accountState.getProfileId())).append("\nArchiveFilterSelection, ").append(LocalyticsUtils.getArchivedMediaType(sharedPreferences, accountState.getProfileId())).append("\nArchiveSortSelection, ").append(LocalyticsUtils.getArchivedSortType(sharedPreferences, accountState.getProfileId())).append("\nDownloadedItemsOnly, ").append(LocalyticsUtils.getShowDownloadedItemsPref(sharedPreferences, accountState.getProfileId())).append("\nUnreadItemsOnly, ").append(LocalyticsUtils.getShowUnreadItemsPref(sharedPreferences, accountState.getProfileId())).append("\nShowSamples, ").append(LocalyticsUtils.getShowSamplesPref(sharedPreferences, accountState.getProfileId())).append("\nShowShelvedItems, ").append(LocalyticsUtils.getShowShelvesItemsPref(sharedPreferences, accountState.getProfileId())).append("\nSearchString, ").append(mSearchString).append("\n\nShopFilterSelection, ").append(mShopFilterSelection2).append("\nShopLanguageSelection, ").append(mShopLanguageSelection2).append("\nShopSortSelection, ").append(mShopSortSelection2).append("\nShopSearchString, ").append(mShopSearchString).append("\n\nWishlistProfileSelection, ").append(mWishlistProfileSelection2).append("\nWishlistSortSelection, ").append(mWishlistSortSelection2).append("\nWishlistSearchString, ").append(mWishListSearchString).append("\n\nProfileName, ").append(profileName).append("\nProfileID, ").append(accountState.getProfileId()).append("\nProfileCount, ").append(profileCount).append("\nProductCount, ").append(countProducts).append("\nActiveEntitlementCount, ").append(activeEntitlements).append("\nInactiveEntitlementCount, ").append(inactiveEntitlements).append("\n\nItemsNoLibrary, ").append(countItemsWithoutLibrary).append("\nItemsNoEntitlements, ").append(countItemsNoEntitlements).append("\n\nOrientation, ").append(screenOrientation).append("\nAccessibilityEnabled, ").append(BackgroundChecker.check(activity) ? "Yes" : "No").append("\nFreeSpaceGB, ").append(freeSpaceGb).append(" GB").append("\nMaxSpaceGB, ").append(maxSpaceGb).append(" GB").append("\nFreeSpacePct, ").append((float)freeSpaceGb / (float)maxSpaceGb * 100.0f).append("\nDownloadToSDCard, ").append(LaunchUtils.isSdCardEnabled(activity) ? "Yes" : "No").append("\nSDCardPresent, ").append(sdCardPresent ? "Yes" : "No").append("\nItemsDownloaded, ").append(itemsDownloaded).append("\nSDFreeSpaceGB, ").append(sdCardPresent ? DeviceUtils.formatSize(availableSpace) : "NA").append("\nSDMaxSpaceGB, ").append(sdCardPresent ? DeviceUtils.formatSize(maxSpace) : "NA").append("\nSDFreeSpacePct, ").append(sdCardPresent ? (Object) Float.valueOf((float)availableSpace / maxSpace * 100.0f) : "NA").append("\nSDItemsDownloaded, ").append(sdCardPresent ? (Object) Integer.valueOf(sdItemsDownloaded) : "NA").append("\nNetworkConnection, ").append(networkConnected).append("\nNetworkStatus, ").append(networkStatus).append("\n\nReaderAccessibilityEnabled, ").append(ConfigFlags.isReaderAccessibilityEnabled(activity) ? "Yes" : "No").append("\n\nMsgOn, ").append(SettingsHelper.getBoolean(activity, "pushEnabled", true)).append("\nSDCardEnabled, ").append(sdCardEnabled).append("\nCellularDownloadEnabled, ").append(ConfigFlags.isCellularDownloadEnabled(activity)).append("\nBackground Restriction Enabled, ").append(backgroundRestricted).append("\nDictionary download time, ").append(ActivityHelper.formatTime(dictionaryDownloadTime)).append("\nInstall Location, ").append(ConfigFlags.getInstallLocation(activity)).append("\nAndroid Auto Last Connection Date, ").append(androidAutoConnectionDate).append("\nAndroid Auto Last Session Length, ").append(androidAutoSessionLength).append("\nAndroid Auto Last Max List Size, ").append(androidAutoListSize).toString();
    }

    /**
     * Package-level entry for the zip step of DiagnosticReportTask.
     */
    static void attachFiles(final Context context, final List<String> list, final String fileName) {
        attachFilesInternal(context, list, fileName);
    }

    /**
     * Adds the zip's content URI to shareUris before writing the zip, so shareUris must already
     * exist, which the earlier writeFileWithAttachment call with attach set ensures. The legacy
     * mailer setting picks a plain zip; otherwise the zip is password-protected with a password
     * derived from the device ID. The file lives in the external cache under fileName, with no
     * extension added.
     */
    private static void attachFilesInternal(final Context context, final List<String> list, final String fileName) {
        final File file = new File(context.getExternalCacheDir() + File.separator + fileName);
        shareUris.add(FileProvider.getUriForFile(context, "com.lorvoro.fileprovider", file));
        if (AppConfig.useLegacyMailer) {
            IOUtils.zip(list, file.getAbsolutePath());
        } else {
            IOUtils.zipWithPassword(list, file.getAbsolutePath(), "Acme-" + AccountHelper.getDeviceId(context));
        }
    }

    /**
     * Creates shareUris on first use and, when attach is true, adds the file's content URI from
     * the app's file provider before writing. The file is truncated and written in the platform
     * default charset; a write error is only printed and the URI stays in the list.
     */
    public static void writeFileWithAttachment(final Context context, final String content, final String path,
                                               final boolean attach) {
        if (shareUris == null) {
            shareUris = new ArrayList();
        }
        final File file = new File(path);
        if (attach) {
            shareUris.add(
                    FileProvider.getUriForFile(context,
                            "com.lorvoro.fileprovider",
                            file));
        }
        try (final FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            if (!file.exists()) file.createNewFile();
            fileOutputStream.write(content.getBytes());
            fileOutputStream.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs only with an activity and while no report is in progress; sharing is set before the
     * dialog, so a second tap is ignored. Dismissing the message dialog, by its OK button or
     * otherwise, starts DiagnosticReportTask, whose onPostExecute clears sharing again.
     */
    public static void writeFileWithAttachmentDialog(final FragmentActivity fragmentActivity, final String message, final String[] recipients, final String subject, final String body, final String feedbackType, final String extraInfo, final String deviceName) {
        if (fragmentActivity != null && !CommonLaunchUtils.sharing) {
            CommonLaunchUtils.sharing = true;
            CustomDialogFragment.showFunctionDialog(fragmentActivity.getSupportFragmentManager(), "", fragment -> createFeedbackDialog(fragmentActivity, message, fragment)).setOnDismissListener(dialogInterface -> startDiagnosticTask(fragmentActivity, recipients, subject, body, feedbackType, extraInfo, deviceName, dialogInterface));
        }
    }

    /**
     * Opens in append mode, so each call adds to the end; used for the section headers of the data
     * file.
     */
    public static void appendText(final Context context, final String text, final String path) {
        final File file = new File(path);
        try (final FileOutputStream fileOutputStream = new FileOutputStream(file, true)) {
            if (!file.exists()) file.createNewFile();
            fileOutputStream.write(text.getBytes());
            fileOutputStream.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends each entry of the directory to path, sorted by File order, which compares path
     * names.
     */
    static void appendFileContents(final File file, final String path) {
        appendDirectory(file, path);
    }

    private static void appendDirectory(final File file, final String path) {
        final File[] listFiles = file.listFiles();
        Arrays.sort(listFiles);
        final File[] array = listFiles;
        final int length = array.length;
        int i = 0;
        while (i < length) {
            copyFile(array[i].getAbsolutePath(), path);
            ++i;
        }
    }

    /**
     * Appends the source file to the target in 2048-byte chunks until read returns -1; an I/O
     * error is printed and leaves the target partly written.
     */
    public static void copyFile(final String sourcePath, final String targetPath) {
        try (final FileInputStream in = new FileInputStream(new File(sourcePath));
             final FileOutputStream out = new FileOutputStream(new File(targetPath), true)) {
            final byte[] buf = new byte[2048];
            while (true) {
                int read = in.read(buf);
                if (read == -1) break;
                out.write(buf, 0, read);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns group 1 of a whole-string match, or null.
     */
    private static String matchFirstGroup(final String regex, final String input) {
        return matchRegexGroup(regex, input, 1);
    }

    /**
     * matches() needs the regex to cover the whole input, not just a part; the pattern is compiled
     * on each call.
     */
    private static String matchRegexGroup(final String regex, final String input, final int group) {
        final Matcher matcher = Pattern.compile(regex).matcher(input);
        if (matcher.matches()) {
            return matcher.group(group);
        }
        return null;
    }

    /**
     * Compares the channel ID with a fixed value; calling equals on the constant keeps a null
     * channel ID from throwing.
     */
    public static boolean isDemoDevice(final Context context) {
        return "DBA0000001".equals(AccountHelper.getChannelId(context));
    }

    /**
     * Only logs; no share takes place.
     */
    public static void shareFacebookDeprecated(final Context context, final String ean, final String title, final String author, final String imageUrl, final String text, final AnalyticsUtils.ShareScreenType shareScreenType) {
        Log.e("CommonLaunchUtils", "Facebook share is no longer supported");
    }

    /**
     * Returns at once when sharing is restricted; otherwise it only logs that this share is
     * unsupported.
     */
    public static void shareFacebook(final Context context, final String ean) {
        if (isSocialRestrictedByFlag(context, true)) {
            return;
        }
        Log.e("CommonLaunchUtils", "Facebook share no longer supported");
    }

    public static boolean isSharing() {
        return sharing;
    }

    /**
     * Each isSocialRestricted wrapper fills in defaults and ends in checkSocialRestriction with
     * the feature check on; this one uses the current profile, no product and the sharing test.
     */
    public static boolean isSocialRestrictedBasic(final Context context) {
        Log.d("CommonLaunchUtils", "isSocialRestricted: with 1 parameters");
        return isSocialRestrictedForProduct(context, null, null);
    }

    /**
     * Adds the sharing test to the given profile and product.
     */
    public static boolean isSocialRestrictedForProduct(final Context context, ProfileHelper.AccountState accountState, final Product product) {
        Log.d("CommonLaunchUtils", "isSocialRestricted: with 3 parameters");
        return isSocialRestrictedForProfile(context, accountState, product, true);
    }

    public static boolean isSocialRestrictedForProfile(final Context context, ProfileHelper.AccountState accountState, final Product product, final boolean checkSharing) {
        Log.d("CommonLaunchUtils", "isSocialRestricted: with 4 parameters");
        return checkSocialRestriction(context, accountState, product, checkSharing, true);
    }

    /**
     * No profile or product; checkSharing chooses between the sharing test and the
     * restriction-flag test.
     */
    public static boolean isSocialRestrictedByFlag(final Context context, final boolean checkSharing) {
        Log.d("CommonLaunchUtils", "isSocialRestricted: with 2 parameters");
        return isSocialRestrictedForProfile(context, null, null, checkSharing);
    }

    /**
     * Returns true when restricted, testing in order and stopping at the first hit: feature 11
     * absent while checkFeature is set, then the profile, the product and demo mode. With
     * checkSharing the profile, loaded when null, must allow sharing; without it a null profile is
     * loaded and restricted when any restriction flag is set, while a given profile must allow
     * social features. A restricted product passes only if preview is allowed, it is owned or it
     * is in the locker, so an owned restricted product is not restricted.
     */
    public static boolean checkSocialRestriction(final Context context, ProfileHelper.AccountState accountState, final Product product, final boolean checkSharing, final boolean checkFeature) {
        Log.d("CommonLaunchUtils", "isSocialRestricted: with 5 parameters");
        Log.d("CommonLaunchUtils", "isSocialRestricted: checkFeature = " + checkFeature);
        if (checkFeature && !NookApplication.hasFeature(11)) {
            return true;
        }
        boolean restricted = false;
        if (checkSharing) {
            if (accountState == null) {
                accountState = ProfileHelper.getCurrentProfile(context.getContentResolver());
                restricted = !accountState.isSharingAllowed();
            } else {
                restricted = !accountState.isSharingAllowed();
            }
        }
        else if (accountState == null) {
            accountState = ProfileHelper.getCurrentProfile(context.getContentResolver());
            if (accountState.getRestrictionFlags() == 0) {
                restricted = false;
            }
            else {
                restricted = true;
            }
        } else {
            restricted = !accountState.isSocialAllowed();
        }
        Log.d("CommonLaunchUtils", "isSocialRestricted: After check profile, is restricted? " + restricted);
        boolean restrictedByProduct = restricted;
        if (!restricted) {
            restrictedByProduct = restricted;
            if (product != null) {
                restrictedByProduct = restricted;
                if (product.isRestrictedProduct()) {
                    restrictedByProduct = !(product.isPreviewAllowed() || product.isOwned() || product.isInLocker());
                }
            }
        }
        Log.d("CommonLaunchUtils", "isSocialRestricted: After check product, is restricted? " + restrictedByProduct);
        boolean restrictedByDemo = restrictedByProduct;
        if (!restrictedByProduct) {
            // Demo mode is consulted only when nothing earlier restricted.
            restrictedByDemo = PlatformIface.isDemoMode(context);
        }
        Log.d("CommonLaunchUtils", "isSocialRestricted: After check demo mode, is restricted? " + restrictedByDemo);
        return restrictedByDemo;
    }

    /**
     * Shareable products use their share title in place of the EAN. With feature 27 the share
     * dialog opens unless social sharing is restricted; without it, no network shows a toast, and
     * otherwise the call ends in the deprecated share method, which only logs.
     */
    public static void shareQuote(final FragmentActivity fragmentActivity, final Product product, final AnalyticsUtils.ShareScreenType shareScreenType) {
        if (fragmentActivity == null || product == null) {
            return;
        }
        String shareEan;
        if (product.isShareable()) {
            shareEan = product.getShareTitle();
        } else {
            shareEan = product.getEan();
        }
        if (NookApplication.hasFeature(27)) {
            if (!isSocialRestrictedBasic(fragmentActivity)) {
                showShareDialog(fragmentActivity, AnalyticsUtils.ShareActionType.QUOTE, shareEan, null, shareScreenType);
            }
        } else if (!ConfigFlags.isNetworkConnected()) {
            SafeToast.makeText(fragmentActivity, R.string.message_no_internet_connection, 1).show();
        } else {
            shareFacebookDeprecated(fragmentActivity, shareEan, product.getTitle(), product.getAuthor(), product.getCoverImageUri(), "", shareScreenType);
        }
    }

    /**
     * Returns without effect when restricted; otherwise opens QuoteOfTheDayActivity with the quote
     * fields and reports the share as NEWQUOTE with an unknown target.
     */
    public static void shareQuoteOfTheDay(final Context context, final String ean, final String title, final String author, final String message, final AnalyticsUtils.ShareScreenType shareScreenType) {
        if (isSocialRestrictedBasic(context)) {
            return;
        }
        final Intent intent = new Intent(context, (Class<?>) QuoteOfTheDayActivity.class);
        intent.putExtra("ean", ean);
        intent.putExtra("title", title);
        intent.putExtra("author", author);
        intent.putExtra("message", message);
        context.startActivity(intent);
        AnalyticsUtils.reportShare(context, AnalyticsUtils.ShareActionType.NEWQUOTE, ean, shareScreenType, "Unknown");
    }

    /**
     * The review fields go in a bundle copied into the extras; an Activity starts it for result
     * with the caller's request code, other contexts start it plainly, with CLEAR_TOP as the only
     * flag.
     */
    public static void shareReview(final Context context, final String ean, final String title, final int rating, final String headline, final String content, final int requestCode) {
        final Bundle bundle = new Bundle();
        bundle.putString("product_details_ean", ean);
        bundle.putString("product_details_title", title);
        bundle.putString("extra_review_headline", headline);
        bundle.putString("extra_review_content", content);
        bundle.putInt("extra_review_rate_score", rating);
        final Intent intent = new Intent();
        intent.setAction("com.encore.intent.action.share.review");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        if (context instanceof Activity) {
            ((Activity)context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Lists every activity that accepts plain-text SEND and offers them in a dialog; picking one
     * runs onShareItemSelected, and cancelling reports the share with target NA.
     */
    public static void showShareDialog(final FragmentActivity fragmentActivity, final AnalyticsUtils.ShareActionType shareActionType, final String ean, final String text, final AnalyticsUtils.ShareScreenType shareScreenType) {
        final Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        final List<ResolveInfo> queryIntentActivities = fragmentActivity.getPackageManager().queryIntentActivities(intent, 0);
        final ShareIntentListAdapter shareIntentListAdapter = new ShareIntentListAdapter(fragmentActivity, queryIntentActivities.toArray());
        CustomDialogFragment.showFunctionDialog(fragmentActivity.getSupportFragmentManager(), "", fragment -> createShareDialog(fragmentActivity, shareIntentListAdapter, text, ean, shareActionType, shareScreenType, fragment)).setOnCancelListener(dialogInterface -> reportShareCancelled(fragmentActivity, shareActionType, ean, shareScreenType, dialogInterface));
    }

    /**
     * Each row click is forwarded with its position so the adapter item can be looked up.
     */
    private static Dialog createShareDialog(final FragmentActivity fragmentActivity,
                                            final ShareIntentListAdapter shareIntentListAdapter, final String text,
                                            final String ean, final AnalyticsUtils.ShareActionType shareActionType,
                                            final AnalyticsUtils.ShareScreenType shareScreenType,
                                            final CustomDialogFragment fragment) {
        return new AlertDialog.Builder(fragmentActivity)
                .setTitle("Share via")
                .setAdapter(shareIntentListAdapter,
                        (dialogInterface, which) -> onShareItemSelected(shareIntentListAdapter, text, fragmentActivity, ean, shareActionType, shareScreenType, dialogInterface, which)).create();
    }

    private static void reportShareCancelled(final FragmentActivity activity,
                                             final AnalyticsUtils.ShareActionType shareActionType, final String ean,
                                             final AnalyticsUtils.ShareScreenType shareScreenType,
                                             final DialogInterface dialogInterface) {
        AnalyticsUtils.reportShare(activity, shareActionType, ean, shareScreenType, "NA");
    }

    /**
     * Sends to the chosen activity by explicit class, with the given text or, when text is null,
     * the product's sharing URL from Products.getSharingUrl. The share is reported with the target
     * package only after the start succeeds; any exception ends the call silently with no report.
     */
    private static void onShareItemSelected(final ShareIntentListAdapter shareIntentListAdapter,
                                            final String text, final FragmentActivity activity, final String ean,
                                            final AnalyticsUtils.ShareActionType shareActionType,
                                            final AnalyticsUtils.ShareScreenType shareScreenType,
                                            final DialogInterface dialogInterface,
                                            final int position) {
        final ResolveInfo resolveInfo = (ResolveInfo) shareIntentListAdapter.getItem(position);
        if (resolveInfo == null) {
            return;
        }
        final Intent intent = new Intent("android.intent.action.SEND");
        intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
        intent.setType("text/plain");
        String productUrl = text;
        if (text == null) {
            productUrl = Products.getSharingUrl(activity, ean);
        }
        intent.putExtra("android.intent.extra.TEXT", productUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            activity.startActivity(intent);
            AnalyticsUtils.reportShare(activity, shareActionType, ean, shareScreenType, resolveInfo.activityInfo.packageName);
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the feedback message with an OK button; its dismissal fires the listener set in
     * writeFileWithAttachmentDialog.
     */
    private static Dialog createFeedbackDialog(final FragmentActivity fragmentActivity, final String message, final CustomDialogFragment fragment) {
        return new AlertDialog.Builder(fragmentActivity).setTitle(fragmentActivity.getString(R.string.nook_app_feedback_title)).setMessage(message).setPositiveButton(R.string.ok, (dialogInterface, which) -> dismissDialog(dialogInterface, which)).create();
    }

    private static void dismissDialog(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }

    static String buildEmailBodyWrapper(final Context context, final String body, final String extraInfo) {
        return buildEmailBody(context, body, extraInfo);
    }

    /**
     * Body, then extraInfo when non-null, then a blank line, the feedback text resource converted
     * from HTML to styled text, and a final newline.
     */
    private static String buildEmailBody(final Context context, final String body, final String extraInfo) {
        final StringBuilder sb = new StringBuilder();
        sb.append(body);
        if (extraInfo != null) {
            sb.append(extraInfo);
        }
        sb.append("\n\n").append(Html.fromHtml(context.getString(R.string.feedback_email_text))).append("\n");
        return sb.toString();
    }

    static void setSharing(final boolean value) {
        sharing = value;
    }

    static void setShareUris(final ArrayList uris) {
        shareUris = uris;
    }

    /**
     * Appends this app's package name to the given URI prefix and tries to view it; returns false
     * only when no activity handles it, so openAppStore can try the next form.
     */
    public static boolean launchStoreUri(final Context context, final String prefix) {
        final String storeUri = prefix + context.getPackageName();
        final Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(storeUri));
        boolean launched = true;
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.d("CommonLaunchUtils", "Unable to start activity for " + storeUri + "; Exception=" + ex);
            launched = false;
        }
        return launched;
    }

    /**
     * Demo devices open a fixed web page; others try the market scheme first and fall back to the
     * store's web page when no app handles it.
     */
    public static void openAppStore(final Context context) {
        if (isDemoDevice(context)) {
            final Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse("http://slideme.org/application/nook"));
            context.startActivity(intent);
        } else if (!launchStoreUri(context, "market://details?id=")) {
            launchStoreUri(context, "http://play.google.com/store/apps/details?id=");
        }
    }

    /**
     * Builds the feedback email off the main thread: onPreExecute shows a loading dialog,
     * doInBackground writes the report files and opens the email chooser, and onPostExecute clears
     * the shared sharing state and dismisses the dialog. The activity is held weakly so a finished
     * activity can be collected while the task runs.
     */
    public static class DiagnosticReportTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<FragmentActivity> activityRef;
        private String description;
        private String extraInfo;
        private String deviceName;
        private String[] recipients;
        private String subject;
        private String body;
        private LoadingDialog progressDialog;

        public DiagnosticReportTask(final FragmentActivity fragmentActivity,
                                    final String[] recipients, final String title, final String body, final String description,
                                    final String extraInfo, final String deviceName) {
            this.recipients = recipients;
            this.subject = title;
            this.body = body;
            this.activityRef = new WeakReference<>(fragmentActivity);
            this.description = description;
            this.extraInfo = extraInfo;
            this.deviceName = deviceName;
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            // A collected activity ends the task with false, which onPostExecute treats as a
            // failure.
            final FragmentActivity activity = this.activityRef.get();
            if (activity == null) {
                return Boolean.FALSE;
            }

            // The CSV report is written first with attach set, which creates shareUris and adds
            // its URI; attachFiles below relies on that list existing.
            final String buildDiagnosticReport = CommonLaunchUtils.buildDiagnosticReport(activity, this.description, this.deviceName);
            CommonLaunchUtils.writeFileWithAttachment(activity, buildDiagnosticReport,
                    String.valueOf(activity.getExternalCacheDir()) + File.separator + "nook_diagnostic_info.csv", true);

            // The data file gathers the preferences dump, the activation file, the bug and debug
            // reports and the cached log, in that order; it is not attached itself but zipped
            // below.
            final String collectSharedPreferencesDump = CommonLaunchUtils.collectSharedPreferencesDump(activity);
            final String dataFilePath = activity.getExternalCacheDir() + File.separator + "nook_data.txt";
            CommonLaunchUtils.writeFileWithAttachment(activity, collectSharedPreferencesDump, dataFilePath,
                    false);
            if (new File(NookApplication.getActivationLocation()).exists()) {
                CommonLaunchUtils.appendText(activity, "activation.xml:\n\n", dataFilePath);
                CommonLaunchUtils.copyFile(NookApplication.getActivationLocation(), dataFilePath);
            }

            final File bugReportFile = new File(Log.getBugReportPath(activity));
            if (bugReportFile.exists()) {
                CommonLaunchUtils.appendText(activity, "\n\n" + bugReportFile.getName() + ":\n\n", dataFilePath);
                CommonLaunchUtils.appendFileContents(bugReportFile, dataFilePath);
            }
            final File debugReportFile = new File(Log.getDebugReportPath(activity));
            if (debugReportFile.exists()) {
                CommonLaunchUtils.appendText(activity, "\n\n" + debugReportFile.getName() + ":\n\n", dataFilePath);
                CommonLaunchUtils.appendFileContents(debugReportFile, dataFilePath);
            }
            CommonLaunchUtils.appendText(activity, "\n\nADB logs:\n\n", dataFilePath);
            Log.writeCachedLogToFile(dataFilePath);

            String networkReportPath = null;
            try {
                // A failing network report is only printed; networkReportPath stays null and that
                // file is left out of the zip.
                final String generateReport = NetworkDiagnosticRunner.generateReport(activity);
                networkReportPath = activity.getExternalCacheDir() + File.separator + "network_diagnostic.txt";
                CommonLaunchUtils.writeFileWithAttachment(activity, generateReport, networkReportPath, false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            final ArrayList<String> attachments = new ArrayList<>();
            final File anrTraces = new File("/data/anr/traces.txt");
            final File anrTracesBugreport = new File("/data/anr/traces.txt.bugreport");
            attachments.add(dataFilePath);

            if (networkReportPath != null) {
                attachments.add(networkReportPath);
            }

            // System trace files join the zip only when present and readable.
            if (anrTraces.exists() && anrTraces.canRead()) {
                attachments.add(anrTraces.getAbsolutePath());
            }
            if (anrTracesBugreport.exists() && anrTracesBugreport.canRead()) {
                attachments.add(anrTracesBugreport.getAbsolutePath());
            }

            // After this call shareUris holds the CSV URI and the zip URI, and the chooser
            // attaches both.
            CommonLaunchUtils.attachFiles(activity, attachments, "nook_data");
            return CommonLaunchUtils.sendEmailChooser(activity, this.recipients, this.subject, CommonLaunchUtils.buildEmailBodyWrapper(activity, this.body, this.extraInfo));
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Sharing state is cleared first, whatever the result, so a new report can start even
            // when the activity is gone.
            CommonLaunchUtils.setSharing(false);
            final FragmentActivity activity = this.activityRef.get();
            CommonLaunchUtils.setShareUris(null);
            // The loading dialog is dismissed only while it shows and the activity is still alive.
            if (this.progressDialog != null && this.progressDialog.isShowing() && activity != null && !activity.isFinishing()) {
                this.progressDialog.dismiss();
            }
            // A false result, from a lost activity or no usable email app, shows the
            // email-not-supported dialog, which does nothing for a null activity and otherwise
            // finishes a reader activity when dismissed; success finishes a reader activity at
            // once.
            if (!success) {
                CommonLaunchUtils.showFeedbackDialog(activity);
            } else {
                CommonLaunchUtils.finishIfReader(activity);
            }
        }

        @Override
        protected void onPreExecute() {
            final FragmentActivity fragmentActivity = this.activityRef.get();
            this.progressDialog = LoadingDialog.show(fragmentActivity, "", fragmentActivity.getString(R.string.loading_message), true, false);
        }
    }

    /**
     * Dismiss-listener body: starts a new report task with the captured arguments; the dialog
     * interface itself is not used.
     */
    private static void startDiagnosticTask(final FragmentActivity fragmentActivity, final String[] recipients, final String subject, final String body, final String feedbackType, final String extraInfo, final String deviceName, final DialogInterface dialogInterface) {
        new DiagnosticReportTask(fragmentActivity, recipients, subject, body, feedbackType, extraInfo, deviceName).execute(new Void[0]);
    }

    private static void finishActivityOnDismiss(final FragmentActivity fragmentActivity, final DialogInterface dialogInterface) {
        finishReaderActivity(fragmentActivity);
    }

    /**
     * A null activity shows nothing.
     */
    private static void showFeedbackEmailDialog(final FragmentActivity fragmentActivity) {
        if (fragmentActivity == null) {
            return;
        }
        CustomDialogFragment.showFunctionDialog(fragmentActivity.getSupportFragmentManager(), "", fragment -> createEmailNotSupportedDialog(fragmentActivity, fragment))
                .setOnDismissListener(dialogInterface -> finishActivityOnDismiss(fragmentActivity, dialogInterface));
    }

    private static Dialog createEmailNotSupportedDialog(final FragmentActivity fragmentActivity, final CustomDialogFragment fragment) {
        return new AlertDialog.Builder(fragmentActivity)
                .setTitle(fragmentActivity.getString(R.string.nook_app_feedback_title))
                .setMessage(fragmentActivity.getString(R.string.feedback_email_client_not_supported))
                .setPositiveButton(R.string.ok, (dialogInterface, which) -> dismissDialogSecond(dialogInterface, which)).create();
    }

    private static void dismissDialogSecond(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }

    static void showFeedbackDialog(final FragmentActivity fragmentActivity) {
        showFeedbackEmailDialog(fragmentActivity);
    }

    static void finishIfReader(final Activity activity) {
        finishReaderActivity(activity);
    }

    /**
     * Finishes the activity only when its local class name equals one of the two reader names or
     * contains ErrorDialogActivity; any other screen stays open.
     */
    private static void finishReaderActivity(final Activity activity) {
        if (activity == null) {
            return;
        }
        final String localClassName = activity.getLocalClassName();
        if (localClassName.equals("com.bn.nook.reader.activities.ReaderActivity") || localClassName.equals("com.bn.nook.reader.epub3.EPub3ReaderActivity") || localClassName.contains("ErrorDialogActivity")) {
            activity.finish();
        }
    }

    private static void dismissDialogAction(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }

    /**
     * Builds and shows a plain alert whose OK button only dismisses it.
     */
    public static void showKidsSubscriptionDisabled(final Context context) {
        new AlertDialog.Builder(context).setTitle(context.getString(R.string.kids_subscription_disabled_title)).setMessage(context.getString(R.string.kids_subscription_disabled_msg)).setPositiveButton(context.getString(R.string.ok), (dialogInterface, which) -> dismissDialogAction(dialogInterface, which)).create().show();
    }

    /**
     * Finds apps that handle a mailto SENDTO intent and builds one explicit SEND_MULTIPLE intent
     * per app, with recipients, subject, body and any shareUris as streams. Packages containing
     * the skipped marker are left out, and when such a package is the only handler the method
     * returns false. The first intent becomes the chooser target and the rest its initial intents;
     * read-URI permission lets the chosen app open the attachments. No handler at all also returns
     * false.
     */
    public static boolean sendEmailChooser(final Context context, final String[] recipients, final String subject, final String body) {
        final List<Intent> emailIntents = new ArrayList<>();
        final Intent intent = new Intent("android.intent.action.SENDTO");
        intent.setData(Uri.parse("mailto:"));
        final List<ResolveInfo> queryIntentActivities = context.getPackageManager().queryIntentActivities(intent, 0);
        if (!queryIntentActivities.isEmpty()) {
            for (final ResolveInfo resolveInfo : queryIntentActivities) {
                final String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.contains("org.chromium.arc")) {
                    Log.d("CommonLaunchUtils", "Skip Package :" + packageName);
                    if (queryIntentActivities.size() == 1) {
                        return false;
                    }
                    Log.d("CommonLaunchUtils", " Don't show the Chrome browser in email chooser");
                }
                else {
                    final Intent sendIntent = new Intent("android.intent.action.SEND_MULTIPLE");
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra("android.intent.extra.EMAIL", recipients);
                    sendIntent.putExtra("android.intent.extra.SUBJECT", subject);
                    if (CommonLaunchUtils.shareUris != null) {
                        sendIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", shareUris);
                    }
                    sendIntent.putExtra("android.intent.extra.TEXT", body);
                    sendIntent.setPackage(packageName);
                    final ActivityInfo activityInfo = resolveInfo.activityInfo;
                    sendIntent.setClassName(activityInfo.packageName, activityInfo.name);
                    emailIntents.add(sendIntent);
                }
            }
            final Intent chooser = Intent.createChooser(emailIntents.remove(0), context.getString(R.string.nook_app_send_email));
            chooser.putExtra("android.intent.extra.INITIAL_INTENTS", emailIntents.toArray(new Parcelable[0]));
            chooser.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(chooser);
            return true;
        }
        return false;
    }
}
