/*
 * Gathers static helpers for the shop screens: starting the search-results and in-store welcome
 * activities, tracking in-store session state, binding products to cover views with badge options,
 * formatting dates relative to today, recording filter choices in usage analytics, and keeping
 * small per-profile settings in shared preferences. The class holds no instance state; what it
 * shares lives in static arrays, the static URI matcher, InStoreUtils, LocalyticsUtils and several
 * preference files. Per-profile settings use the profile id as a decimal string for the key, so
 * the set, get and remove helpers of one file must be given the same id. processInStoreIntent
 * drives the in-store flow and calls showWelcomeScreen, which both decides and records the display
 * time.
 */
package com.lorvoro.lib.shop.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;

import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.gpb.search.GpbSearch;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.ShopQuery;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.DateUtils;
import com.bn.nook.util.InStoreUtils;
import com.bn.nook.util.LockerEanCache;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.AndroidUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shop Utilities.
 */
public class ShopUtil {

    /**
     * Tag for every log line written by this class.
     */
    private final static String TAG = ShopUtil.class.getSimpleName();

    /**
     * Built once when the class loads; it maps shop-authority URIs coming from popups to codes 1
     * to 5, and a URI that fits no pattern yields NO_MATCH.
     */
    protected static final UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        /*
         * Below Matchers are being used in filtering the uri which comes from popups 
         */
        sUriMatcher.addURI("com.lorvoro.lib.shop", "buy/#", 1);
        // As with buy/#, the '#' here accepts only a segment made of digits, so "detail/abc" gives
        // NO_MATCH.
        sUriMatcher.addURI("com.lorvoro.lib.shop", "detail/#", 2);
        // '*' accepts any single text segment, so popup followed by any name gives code 3.
        sUriMatcher.addURI("com.lorvoro.lib.shop", "popup/*", 3);
        sUriMatcher.addURI("com.lorvoro.lib.shop", "search/#", 4);
        sUriMatcher.addURI("com.lorvoro.lib.shop", "list/#", 5);
    }

    /**
     * Product-type filter values. They are not contiguous, so a position in this array differs
     * from the value stored there: for example, index 4 holds 7.
     */
    public static final int[] PRODUCT_FILTER_OPTIONS = new int[]{
            -1,
            1,
            2,
            3,
            7
    };

    /**
     * Sort choices stored as ordinals of GpbSearch.SortOrder, so reordering that enum's constants
     * would change these numbers. Relevance comes first.
     */
    public static final int[] SORT_OPTIONS = new int[]{
            GpbSearch.SortOrder.RELEVANCE.ordinal(),
            GpbSearch.SortOrder.SALESRANK_ASC.ordinal(),
            GpbSearch.SortOrder.TITLE_ASC.ordinal(),
            GpbSearch.SortOrder.TITLE_DESC.ordinal(),
            GpbSearch.SortOrder.PRICE_ASC.ordinal(),
            GpbSearch.SortOrder.PRICE_DESC.ordinal(),
            GpbSearch.SortOrder.PUBLICATION_DATE_DESC.ordinal(),
            GpbSearch.SortOrder.PUBLICATION_DATE_ASC.ordinal()
    };

    /**
     * Language codes whose positions 1 to 8 match the cases in languageFilterItemSelectedAction,
     * e.g. index 2 is "en" and maps to ENGLISH. Index 0 pairs with that method's ALL_LANGUAGES
     * case.
     */
    public static final String[] LANGUAGE_OPTIONS = new String[]{
            "", "nl", "en", "fr", "de", "it", "pt", "ru", "es"
    };

    /**
     * Starts the search results activity for the given query.
     *
     */
    public static void startResultsActivity(final Context context, ShopQuery query) {
        // The query's whole bundle becomes the intent extras, so the results screen receives the
        // query only through those keys. If no activity handles this action, startActivity throws
        // ActivityNotFoundException.
        context.startActivity(new Intent("com.lorvoro.lib.shop.action.show.results").
                putExtras(query.getBundle()));
    }
    /**
     * Checks the expiry time for promotion detail view.
     *
     * @param expiryTimeFromCloud the expiry time returned from the cloud.
     * @return the expiry time as received from the cloud.
     */
    public static long getValidExpiryTime(long expiryTimeFromCloud) {
        long nowInMs = System.currentTimeMillis();
        if (D.D) {
            Log.i(TAG, "getValidExpiryTime currentTime: " + nowInMs + "ms - " + new
                    Date(nowInMs) + ", expiry received from cloud: "+
                    expiryTimeFromCloud + "ms - " + new Date(expiryTimeFromCloud));
        }
        
        // A past expiry is only logged. The value is returned unchanged either way, so callers get
        // exactly the cloud time.
        if (expiryTimeFromCloud <= nowInMs) {
            if (D.D) {
                Log.i(TAG, "getValidExpiryTime received an expiry time from cloud that's in the past");
            }
        }
        
        return expiryTimeFromCloud; 
    }
    /**
     * Process Connected/Disconnected in-store Intents
     * 
     * Display Welcome Screen if necessary.
     * 
     * Notify the rest of the shop about InStore status
     * 
     * @param context
     * @param intent
     */
    public static void processInStoreIntent(Context context, Intent intent){
        // If the state extra read below is 1, this bundle is non-null, because the int came from
        // it. The connected branch relies on that when it reads from extras directly.
        Bundle extras = intent.getExtras();
        
        // A missing state extra defaults to 0 and falls into the terminated branch; only the value
        // 1 counts as connected.
        int inStoreIntentExtra = intent.getIntExtra("EXTRA_BN_INSTORE_SESSION_STATE", 0);

        boolean sessionConnected = inStoreIntentExtra == 1;
        
        
        if (sessionConnected) {
            if (D.D) { Log.d(TAG,"***IN STORE SESSION ESTABLISHED"); }
            long sessionId = extras.getLong("EXTRA_BN_READINSTORE_SESSIONID");    
            // The store id arrives as a string. When it is absent it becomes -1; otherwise
            // Integer.parseInt runs, and it throws NumberFormatException for text that is not
            // numeric.
            int storeId = extras.getString("EXTRA_BN_READINSTORE_STOREID") == null?-1:Integer.parseInt(extras.getString("EXTRA_BN_READINSTORE_STOREID"));
            if (D.D) Log.d(TAG, "storeId="+storeId);
            
            // The analytics store id is set before the duplicate check, so it is refreshed even
            // when the session is unchanged.
            LocalyticsUtils.getInstance().contentConsumedData.mContentCosumentInStoreID = String.valueOf(storeId);
            // A repeated intent for the same session and store while in-store Wi-Fi is up changes
            // nothing more. This way the welcome screen and the connected broadcast fire only for
            // a new session or store.
            if (sessionId == InStoreUtils.getInStoreSessionId() &&
                    storeId == InStoreUtils.getInStoreStoreId() &&
                    InStoreUtils.inStoreWifiConnected()) {
                if (D.D) Log.d(TAG, "Same in-store session... doing nothing");
            }
            else {
                LocalyticsUtils.setCustomDimensionInstoreId(String.valueOf(storeId));
                InStoreUtils.setInStoreSessionEstablished(sessionId, storeId);
                // showWelcomeScreen is evaluated before the demo-mode check, so it records today's
                // display time even when demo mode then keeps the screen from appearing.
                if (showWelcomeScreen(context) && !PlatformIface.isDemoMode(context)) {
                    if (D.D) Log.d(TAG, "SHOW WELCOME SCREEN: true");
                    Intent intent1 = new Intent("com.lorvoro.lib.shop.action.instore.welcome");
                    // Starting an activity from a context that is not an activity requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent1);
                }
                // The broadcast goes out after InStoreUtils has stored the new session, so
                // receivers that query it see the current ids.
                Intent instoreConnectedIntent = new Intent();
                instoreConnectedIntent.setAction("com.lorvoro.lib.shop.action.instore.connected");
                AndroidUtils.sendBroadcastForO(context, instoreConnectedIntent);
            }
        }
        else {
            if (D.D) { Log.d(TAG,"***IN STORE SESSION TERMINATED"); }
            // Analytics is reset to "NA" on every terminated intent, including ones that turn out
            // to be duplicates.
            LocalyticsUtils.setCustomDimensionInstoreId("NA");
            LocalyticsUtils.getInstance().contentConsumedData.mContentCosumentInStoreID = "NA";
            // Only when both ids are negative and Wi-Fi is down is the state treated as already
            // cleared. Any one of these left over sends the code through teardown again.
            if (InStoreUtils.getInStoreSessionId() < 0 &&
                    InStoreUtils.getInStoreStoreId() < 0 &&
                    !InStoreUtils.inStoreWifiConnected()) {
                if (D.D) Log.d(TAG, "Already terminated--doing nothing");
            }
            else {
                // Cached in-store file paths are cleared before the session is marked terminated
                // and the disconnected broadcast is sent.
                LockerEanCache.clearInStoreFilePaths();
                InStoreUtils.setInStoreSessionTerminated();
                Intent instoreConnectedIntent = new Intent();
                instoreConnectedIntent.setAction("com.lorvoro.lib.shop.action.instore.disconnected");
                AndroidUtils.sendBroadcastForO(context, instoreConnectedIntent);

            }
        }
    }
    /**
     * Converts the protobuf product into a ParcelableProduct with an empty string list, builds one
     * badge configuration from it, and binds that configuration to the view. The product returned
     * is the same object the badge was built from. Preorder info is hidden, purchased, archived
     * and unsupported states are shown, and the caller's cover margin is applied.
     */
    public static Product applyBadgeInfoFromProductV2(ProductView2 view, ProductInfo.ProductV2 product2, int coverMargin) {
        ParcelableProduct productCarousel = ParcelableProduct.fromProductInfo(product2, false, java.util.Collections.<String>emptyList());
        // A one-element array; only its first slot is ever filled and bound.
        BadgeInfo[] infos = new BadgeInfo[1];
        BadgeInfo.Builder builder = new BadgeInfo.Builder();
        builder.showTitleAuthorIfImageIsUnavailable();
        builder.showStandardBadgeInfo();
        builder.showDownloadProgress();
        builder.hidePreorderInfo();
        builder.showPurchasedInfo();
        builder.showArchivedInfo();
        builder.showUnsupportedInfo();
        builder.removeCoverMargin(true, coverMargin);
        infos[0] = builder.create(productCarousel);
        view.bind(infos[0]);
        // The title becomes the view's accessibility description.
        view.setContentDescription(productCarousel.getTitle());
        return productCarousel;
    }
    /**
     * A smaller badge set than applyBadgeInfoFromProductV2: no preorder, purchased, archived or
     * unsupported options are set, and the cover margin is fixed at 0.
     */
    public static Product applyEpdBadgeInfoFromProductV2(ProductView2 view, ProductInfo.ProductV2 product2) {
        ParcelableProduct productCarousel = ParcelableProduct.fromProductInfo(product2, false, java.util.Collections.<String>emptyList());
        BadgeInfo[] infos = new BadgeInfo[1];
        BadgeInfo.Builder builder = new BadgeInfo.Builder();
        builder.showTitleAuthorIfImageIsUnavailable();
        builder.showStandardBadgeInfo();
        builder.showDownloadProgress();
        builder.removeCoverMargin(true, 0);
        infos[0] = builder.create(productCarousel);
        view.bind(infos[0]);
        view.setContentDescription(productCarousel.getTitle());
        return productCarousel;
    }

    /**
     * Format milliseconds to "Yesterday", "Today" or "Tomorrow" or a date string
     * @param context
     * @param milliseconds date in milliseconds
     * @param showRelativeDay
     * @param useGMT
     * @return
     */
    public static String getFormattedDateString(Context context, long milliseconds, boolean showRelativeDay, boolean useGMT){
        // Passing null for the pattern selects the long date style in the overload below.
        return getFormattedDateString(context, milliseconds, showRelativeDay, useGMT, null);
    }
    /**
     * Returns "Today", "Yesterday" or "Tomorrow" when isRelative is set and the date lies within
     * one calendar day of now. Otherwise it formats the date, using dateStringFormat when that is
     * non-empty and the locale's long style when it is not.
     */
    public static String getFormattedDateString(Context context, long milliseconds, boolean isRelative, boolean useGMT, String dateStringFormat) {

        // Get exact time of given milliseconds and get the gmt offset info.
        Time eventTime = new Time();
        eventTime.set(milliseconds);

        // Get time now, and get the gmt offset info.
        long nowInMilliseconds = System.currentTimeMillis();
        Time nowTime = new Time();
        nowTime.set(nowInMilliseconds);

        // Compute the Julian day
        int eventJulianDay = Time.getJulianDay(milliseconds, eventTime.gmtoff);
        int currentJulianDay = Time.getJulianDay(nowInMilliseconds, nowTime.gmtoff);
        // The absolute value drops the direction; isInPast supplies it when telling yesterday from
        // tomorrow.
        int dayDiffDays = Math.abs(currentJulianDay - eventJulianDay);

        // Check if the event is in the past or in the future.
        boolean isInPast = nowInMilliseconds > milliseconds;

        // Show Yesterday, Today or Tomorrow if the milliseconds is within one day of today.
        if (isRelative) {

            // Example: an event 30 hours ago on the previous calendar day gives a difference of 1
            // and isInPast true, so the result is "Yesterday". A difference of 2 or more falls
            // through to the formatted date.
            if (dayDiffDays == 1) {
                // Yesterday or Tomorrow.
                if (isInPast) {
                    return context.getString(R.string.yesterday);
                } else {
                    return context.getString(R.string.tomorrow);
                }
            } else if (dayDiffDays == 0) {
                return context.getString(R.string.today);
            }
        }
        // A null or empty pattern uses java.text.DateFormat LONG style in the default locale.
        // useGMT affects only this branch; the pattern branch below formats in the device's
        // default time zone.
        if (TextUtils.isEmpty(dateStringFormat)) {
            DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
            if (useGMT)
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
            String dateString = df.format(new Date(milliseconds));
            return dateString;
        } else {
            return android.text.format.DateFormat.format(dateStringFormat, new Date(milliseconds)).toString();
        }
    }

    /**
     * Show the in-store welcome screen at most once per day.
     */
    private static boolean showWelcomeScreen(Context context) {
        //If the dialog has already been shown today, don't show the dialog now
        long lastDisplayTimeFromPrefs = ShopPreferences.getInStoreDialogLastShownTime(context);
        // The window runs from today's midnight, as given by DateUtils.get12AMToday, to 86,400,000
        // ms (24 hours) later. Both bounds are exclusive, so a time stored exactly at midnight
        // counts as not yet shown.
        boolean showPreviouslyInCurrentSession = (DateUtils.get12AMToday() < lastDisplayTimeFromPrefs && lastDisplayTimeFromPrefs < DateUtils.get12AMToday()+ 86400000L);

        //If welcome screen is going to be shown, store the time in preferences
        if (!showPreviouslyInCurrentSession)
            ShopPreferences.setInStoreDialogLastShownTime(context, System.currentTimeMillis());

        // When the result is true, the current time has just been stored, so a second call on the
        // same day returns false.
        return !showPreviouslyInCurrentSession;
    }

    /**
     * Maps a product-type position to a filter label in the analytics search data. Any value
     * outside 0 to 4 keeps the ALL_RESULTS default.
     */
    public static void categoryFilterItemSelectedAction( int selectedProductTypeId) {
        String method = LocalyticsUtils.SearchData.FilterMethod.ALL_RESULTS.toString();
        switch (selectedProductTypeId) {
        case 0:
            method = LocalyticsUtils.SearchData.FilterMethod.ALL_RESULTS.toString();
            break;
        case 1:
            method =  LocalyticsUtils.SearchData.FilterMethod.BOOKS.toString();
            break;
        case 2:
            method =  LocalyticsUtils.SearchData.FilterMethod.MAGAZINES.toString();
            break;
        case 3:
            method =  LocalyticsUtils.SearchData.FilterMethod.NEWSPAPERS.toString();
            break;
        case 4:
            method =  LocalyticsUtils.SearchData.FilterMethod.CATALOGS.toString();
            break;
        }
        LocalyticsUtils.getInstance().searchData.mFilterMethod = method;
    }

    /**
     * Positions 0 to 8 follow the order of LANGUAGE_OPTIONS. Any other value records
     * ALL_LANGUAGES.
     */
    public static void languageFilterItemSelectedAction( int selectedLanguage) {
        String method = LocalyticsUtils.SearchData.LanguageMethod.ALL_LANGUAGES.toString();
        switch (selectedLanguage) {
            case 0:
                method = LocalyticsUtils.SearchData.LanguageMethod.ALL_LANGUAGES.toString();
                break;
            case 1:
                method =  LocalyticsUtils.SearchData.LanguageMethod.DUTCH.toString();
                break;
            case 2:
                method =  LocalyticsUtils.SearchData.LanguageMethod.ENGLISH.toString();
                break;
            case 3:
                method =  LocalyticsUtils.SearchData.LanguageMethod.FRENCH.toString();
                break;
            case 4:
                method =  LocalyticsUtils.SearchData.LanguageMethod.GERMAN.toString();
                break;
            case 5:
                method =  LocalyticsUtils.SearchData.LanguageMethod.ITALIAN.toString();
                break;
            case 6:
                method =  LocalyticsUtils.SearchData.LanguageMethod.PORTUGUESE.toString();
                break;
            case 7:
                method =  LocalyticsUtils.SearchData.LanguageMethod.RUSSIAN.toString();
                break;
            case 8:
                method =  LocalyticsUtils.SearchData.LanguageMethod.SPANISH.toString();
                break;
        }
        LocalyticsUtils.getInstance().searchData.mLanguageMethod = method;
    }

    /**
     * Stores the language position under the current profile's id. apply writes to disk in the
     * background but updates the in-memory preferences at once, so getLanguagePrefProfile sees the
     * new value right away.
     */
    public static void setupLanguagePrefProfile(Context context, int languageCode) {
        // setup pref for language position
        long profileId = Profile.getCurrentProfileInfo(context.getContentResolver()).getId();
        final SharedPreferences prefs = context.getSharedPreferences("searchlist_lang_pref", Context.MODE_PRIVATE);
        prefs.edit()
                .putInt(Long.toString(profileId), languageCode)
                .apply();
    }

    public static int getLanguagePrefProfile( Context context) {
        // read pref for language position
        long profileId = Profile.getCurrentProfileInfo( context.getContentResolver()).getId();
        final SharedPreferences prefs = context.getSharedPreferences("searchlist_lang_pref", Context.MODE_PRIVATE);
        // A profile with no stored entry reads as 0, the same position that maps to ALL_LANGUAGES.
        return  prefs.getInt(Long.toString(profileId), 0);
    }

    /**
     * Takes an explicit profile id, unlike the setter and getter above, so it can remove the entry
     * of a profile that is not current.
     */
    public static void removeLangInfo( Context context, long profileId) {
        final SharedPreferences prefs = context.getSharedPreferences("searchlist_lang_pref", Context.MODE_PRIVATE);
        prefs.edit()
                .remove(Long.toString(profileId))
                .apply();
    }

    /**
     * Same keying as the language file, but the caller supplies the profile id.
     */
    public static void setupWishlistPrefProfile(Context context, int type, long profileId) {
        final SharedPreferences prefs = context.getSharedPreferences("wishlist_category_pref", Context.MODE_PRIVATE);
        prefs.edit()
                .putInt(Long.toString(profileId), type)
                .apply();
    }
    public static int getWishlistPrefProfile( Context context, long profileId) {
        // -1 selects the current profile; any other id is read as given. A missing entry reads as
        // 0.
        if (profileId == -1) {
            profileId = Profile.getCurrentProfileInfo( context.getContentResolver()).getId();
        }
        final SharedPreferences prefs = context.getSharedPreferences("wishlist_category_pref", Context.MODE_PRIVATE);
        return  prefs.getInt(Long.toString(profileId), 0);
    }
    public static void removeWishListInfo( Context context, long profileId) {
        final SharedPreferences prefs = context.getSharedPreferences("wishlist_category_pref", Context.MODE_PRIVATE);
        prefs.edit()
                .remove(Long.toString(profileId))
                .apply();
    }
    /**
     * Picks a column-count resource by view type: grid and horizontal list share
     * shop_grid_num_columns, mosaic has its own, and every other type, including null, uses
     * linear_num_columns.
     */
    public static int getGridViewColumnV2(Context context, LibraryConstants.ViewType viewtype) {
        int resId;
        // This 1 is what the method returns when the chosen resource cannot be found.
        int numColumns = 1;
        try {
            if (viewtype == LibraryConstants.ViewType.GRID || viewtype == LibraryConstants.ViewType.HORIZONTAL_LIST) {
                resId = R.integer.shop_grid_num_columns;
                numColumns = context.getResources().getInteger(resId);
            } else if (viewtype == LibraryConstants.ViewType.MOSAIC) {
                resId = R.integer.mosaic_num_columns;
                numColumns = context.getResources().getInteger(resId);
            }else {
                resId = R.integer.linear_num_columns;
                numColumns = context.getResources().getInteger(resId);
            }
        }catch (Resources.NotFoundException e){
            Log.w(TAG, "Error! Can't get grid view columns.");
        }
        return numColumns;
    }

    /** The warning that an HD video can be bought but not played here shows until the user ticks it off. */
    public static boolean mustShowHdWarningDialog(Context context) {
        // Nothing stored reads as false, so the warning shows until setHDDialogConfirmed stores
        // true.
        return !context.getSharedPreferences("shop_hd_dialog", Context.MODE_PRIVATE).getBoolean("confirmed", false);
    }

    /**
     * Storing false makes mustShowHdWarningDialog return true again.
     */
    public static void setHDDialogConfirmed(Context context, boolean confirmed) {
        context.getSharedPreferences("shop_hd_dialog", Context.MODE_PRIVATE).edit().putBoolean("confirmed", confirmed).apply();
    }
}
