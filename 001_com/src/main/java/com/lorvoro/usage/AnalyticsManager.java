/*
 * Collects usage analytics through one LocalyticsSession held by the process-wide instance from
 * getInstance. Until create has run, tagScreen and reportEvent update only local state and the
 * log. Screens and readers fill the public per-flow data objects directly. The static report
 * methods copy those objects to string attributes under the instance lock, and several of them
 * reset the data afterwards. reportEvent then adds the active component and passes the event to
 * the session. A content-consumed report can be saved to shared preferences, so that
 * reportMissingContentConsumed can send it later if it was never sent.
 */
package com.lorvoro.usage;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.bn.nook.cloud.iface.Log;
import com.localytics.android.LocalyticsSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's usage analytics: one session per process, opened while the app is in the foreground,
 * with the screens, components and events it reports. The per-flow data (purchase, product page,
 * content consumed, audiobook) is gathered by the screens and sent when the flow ends.
 */
public class AnalyticsManager {
    private static final String TAG = "AnalyticsManager";
    /**
     * Name of the preferences file that holds the saved content-consumed report; onSignOut clears
     * every key in it.
     */
    private static final String PREFS = "Analytics";
    private static final String KEY_PENDING_CONTENT_CONSUMED = "pending_content_consumed";

    /**
     * Made lazily by getInstance under the class lock, giving one instance per process.
     */
    private static AnalyticsManager sInstance = null;

    /**
     * The screen tagged last, which a screen opened from it reports as the previous one
     */
    public static String sCurrentScreen = null;

    private LocalyticsSession mSession = null;
    private Context mContext = null;
    /**
     * Stays "NA" until tagActiveComponent runs; reportEvent puts it into every event as "Active
     * Component".
     */
    private String mActiveComponent = "NA";
    /**
     * Property name to value, written and read only under the instance lock.
     */
    private final Map<String, String> mProperties = new HashMap<>();

    /**
     * Callers write these public objects directly. The report methods below read them, and often
     * reset them, while holding the instance lock.
     */
    public final PurchaseData purchaseData = new PurchaseData();
    public final List<PurchaseData> purchaseDataList = new ArrayList<>();
    public final PDPData pdpData = new PDPData();
    public final ContentConsumedData contentConsumedData = new ContentConsumedData();
    public final AudioConsumedData audioConsumedData = new AudioConsumedData();
    public final SigninData signinData = new SigninData();
    public final SyncedData syncedData = new SyncedData();
    public final SendFeedbackData sendFeedbackData = new SendFeedbackData();
    public final LibraryModifiedData libraryModifiedData = new LibraryModifiedData();
    public final SearchData searchData = new SearchData();
    /**
     * lrpMigratedData and bookmarkMigratedData are separate instances of one type;
     * reportLRPMigratedData and reportBookmarksMigratedData each send and reset only their own.
     */
    public final UGCMigratedData lrpMigratedData = new UGCMigratedData();
    public final UGCMigratedData bookmarkMigratedData = new UGCMigratedData();
    public final ReadingSpeedData readingSpeedData = new ReadingSpeedData();
    /**
     * The attributes that the shop's last list or web event gave for the product page opened next
     */
    private final Map<String, String> mCloudContextData = new HashMap<>();

    /**
     * Protected, so outside the package and its subclasses the instance comes only from
     * getInstance.
     */
    protected AnalyticsManager() {
    }

    /**
     * Synchronized on the class, so two first calls at once still share one instance; this lock is
     * not the instance lock that the other methods take.
     */
    public static synchronized AnalyticsManager getInstance() {
        if (sInstance == null) {
            sInstance = new AnalyticsManager();
        }
        return sInstance;
    }

    /**
     * Builds the session once per process and opens it
     */
    public synchronized void create(Context context) {
        if (mSession == null) {
            // Keeps the application context when there is one, so the stored context is not tied
            // to a single screen.
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            mSession = new LocalyticsSession(mContext);
        }
        // Runs on every call, not only the first, so calling create again also reopens the
        // existing session.
        mSession.open();
    }

    public synchronized boolean isCreated() {
        return mSession != null;
    }

    public synchronized void openSession() {
        // Does nothing before create, so resume before then tags the screen but opens no session.
        if (mSession != null) {
            mSession.open();
        }
    }

    /**
     * Closes the session and uploads what it gathered
     */
    public synchronized void closeSession() {
        if (mSession != null) {
            mSession.close();
            mSession.upload();
        }
    }

    public void tagScreen(AnalyticsTypes.ScreenType screenType) {
        tagScreen(screenType.getName());
    }

    /**
     * The activity is not used; only the screen type decides what is tagged.
     */
    public void tagScreen(Activity activity, AnalyticsTypes.ScreenType screenType) {
        tagScreen(screenType);
    }

    public synchronized void tagScreen(String screen) {
        // Updated whether or not a session exists yet.
        sCurrentScreen = screen;
        if (mSession != null) {
            mSession.tagScreen(screen);
        }
    }

    /**
     * The part of the app in use (library, reader, shop); events carry it
     */
    public synchronized void tagActiveComponent(String component) {
        mActiveComponent = component;
    }

    public synchronized String getActiveComponent() {
        return mActiveComponent;
    }

    /**
     * A screen coming back to the front: the session is opened again and the screen tagged
     */
    public void resume(Activity activity, AnalyticsTypes.ScreenType screenType) {
        // The session is opened before the screen is tagged, so the tag goes into the reopened
        // session.
        openSession();
        tagScreen(screenType);
    }

    public void reportEvent(String event, Map<String, String> attributes) {
        LocalyticsSession session;
        // Only the session reference is read under the lock. tagEvent runs after the lock is
        // released, so the other synchronized methods are not held up by it.
        synchronized (this) {
            session = mSession;
        }
        // Copies the attributes, so the caller's map is never changed; a null map is treated as an
        // empty one.
        Map<String, String> values = new HashMap<>(attributes != null ? attributes : new HashMap<>());
        // Put after the copy, so it replaces any "Active Component" value the caller passed.
        values.put("Active Component", getActiveComponent());
        Log.d(TAG, "Event: " + event + ", Values: " + values);
        if (session != null) {
            session.tagEvent(event, values);
        }
    }

    /**
     * Package-private; the static setters below reach it through getInstance.
     */
    synchronized void setProperty(String name, String value) {
        mProperties.put(name, value);
    }

    public synchronized String getProperty(String name) {
        return mProperties.get(name);
    }

    public static void setPropertyDesktopMode(String desktopMode) {
        getInstance().setProperty("Desktop Mode", desktopMode);
    }

    public static void setPropertyOrientationScreenSize(String orientationScreenSize) {
        getInstance().setProperty("Orientation Screen Size", orientationScreenSize);
    }

    /**
     * The test group the device is in; kept in the settings that the analytics session reads at its start
     */
    public static void setPropertyTestIdAndPersist(Context context, String testId) {
        // apply writes the preference in the background, while the property below is set at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("test_label", testId).apply();
        getInstance().setProperty("Test ID", testId);
    }

    public static void setPropertySubscriptionStatus(String subscriptionStatus) {
        getInstance().setProperty("Subscription Status", subscriptionStatus);
    }

    private static void report(String event, String... namesAndValues) {
        Map<String, String> attributes = new HashMap<>();
        // Takes the varargs as name, value pairs, and an odd count drops the last name. For ("A",
        // "1", "B"), i=0 puts A=1; at i=2 the test 3 < 3 fails, so B is not sent.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            // A null value is sent as "NA" instead.
            attributes.put(namesAndValues[i], namesAndValues[i + 1] != null ? namesAndValues[i + 1] : "NA");
        }
        getInstance().reportEvent(event, attributes);
    }

    /**
     * The home screen led somewhere: "CurrentlyReading", "LaunchProduct", ...
     */
    public static void reportDeviceHome(String destination) {
        report("Device Home", "Selected", destination);
    }

    /**
     * A change to the library; the item's sample state, set by the caller just before, goes with it
     */
    public static void reportLibraryModified(String action, String ean, String title) {
        // takeIsSample runs while the arguments are built, so the flag is read and reset before
        // the event is sent.
        report("Library Modified", "Action", action, "EAN", ean, "Title", title, "Is Sample", takeIsSample());
    }

    public static void reportLibraryModified(String action, String ean, String relation, String shelf, int shelfCount, int itemCount, String avatar) {
        report("Library Modified", "Action", action, "EAN", ean, "Relation", relation, "Shelf", shelf, "Shelf Count", String.valueOf(shelfCount), "Item Count", String.valueOf(itemCount), "Avatar", avatar, "Is Sample", takeIsSample());
    }

    /**
     * Read and reset in one locked step, so a sample flag goes with the next library report only,
     * and later reports send "NA".
     */
    private static String takeIsSample() {
        AnalyticsManager manager = getInstance();
        synchronized (manager) {
            String isSample = manager.libraryModifiedData.isSample;
            manager.libraryModifiedData.isSample = "NA";
            return isSample;
        }
    }

    public static Map<String, String> getCloudContextData() {
        // Returns the map itself, not a copy, so entries put in by one caller are seen by the
        // next.
        return getInstance().mCloudContextData;
    }

    /**
     * A product page was viewed, with what it gathered
     */
    public static void reportProductDetailViewed(Map<String, String> attributes) {
        getInstance().reportEvent("Product Detail Viewed", attributes);
    }

    public static UGCMigratedData getLRPMigratedData() {
        return getInstance().lrpMigratedData;
    }

    public static UGCMigratedData getBookmarkMigratedData() {
        return getInstance().bookmarkMigratedData;
    }

    public static void reportLRPMigratedData() {
        reportUGCMigrated(getInstance().lrpMigratedData);
    }

    public static void reportBookmarksMigratedData() {
        reportUGCMigrated(getInstance().bookmarkMigratedData);
    }

    /**
     * Sends how the reading points or bookmarks of a book came through a new file version, and
     * starts anew
     */
    private static void reportUGCMigrated(UGCMigratedData data) {
        AnalyticsManager manager = getInstance();
        Map<String, String> attributes;
        // The attributes are taken and the data reset in one locked step. The event is sent after
        // the lock is released.
        synchronized (manager) {
            attributes = data.toAttributes();
            data.clear();
        }
        manager.reportEvent("UGC Migrated", attributes);
    }

    public static ReadingSpeedData getReadingSpeedData() {
        return getInstance().readingSpeedData;
    }

    /**
     * The predicted and the actual reading time of a chapter or a book, in seconds
     */
    public static void reportReadingSpeedEvent(ReadingSpeedData data) {
        // Unlike the migration reports, this neither locks nor resets the data: the fields of the
        // given object go out as they stand.
        getInstance().reportEvent("Reading Speed", data.toAttributes());
    }

    public static SearchData getSearchData() {
        return getInstance().searchData;
    }

    public static LibraryModifiedData getLibraryModifiedData() {
        return getInstance().libraryModifiedData;
    }

    /**
     * A home-screen widget was used to open something: the widget, what it did and the title's EAN
     */
    public static void reportWidgetViewed(String widget, String action, String ean, String title) {
        report("Widget Viewed", "Widget", widget, "Action", action, "EAN", ean, "Title", title);
    }

    /**
     * A widget was added to or removed from the home screen
     */
    public static void reportWidgetModified(String widget, String action) {
        report("Widget Modified", "Widget", widget, "Action", action);
    }

    /**
     * The size that the launcher gave a widget, in dp
     */
    public static void reportWidgetResized(String widget, Bundle options) {
        // With no options bundle, both width and height are sent as 0.
        report("Widget Resized", "Widget", widget,
                "Width", String.valueOf(options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) : 0),
                "Height", String.valueOf(options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) : 0));
    }

    /**
     * How far the user went through a tutorial
     */
    public static void reportTutorialViewed(Map<String, String> attributes) {
        getInstance().reportEvent("Tutorial Viewed", attributes);
    }

    /**
     * Reports the sync gathered in syncedData, if there was one, with the given attributes, and
     * starts anew
     */
    public static void reportSyncEvent(Map<String, String> attributes) {
        AnalyticsManager manager = getInstance();
        Map<String, String> syncAttributes;
        synchronized (manager) {
            // A status of "NA" counts as no sync. Nothing is sent, and the data is left as it is.
            if (manager.syncedData.isEmpty()) {
                return;
            }
            syncAttributes = manager.syncedData.toAttributes();
            manager.syncedData.clear();
        }
        if (attributes != null) {
            // Added after the gathered values, so a caller's "Status", "Sync Type" or "Error Code"
            // replaces the gathered one.
            syncAttributes.putAll(attributes);
        }
        manager.reportEvent("Sync", syncAttributes);
    }

    /**
     * A series grouping that the user suggested, with the attributes the feedback screen gathered
     */
    public static void reportSeriesCorrectionEvent(Map<String, String> attributes) {
        getInstance().reportEvent("Series Correction", attributes);
    }

    public static void reportPurchase(String ean, boolean success) {
        report("Purchase", "EAN", ean, "Status", success ? "SUCCESS" : "FAILED");
    }

    public static void reportWishListEvent(String action, String title, String eanOrProductId) {
        report("Wishlist", "Action", action, "Title", title, "EAN", eanOrProductId);
    }

    public static void reportSubscriptionViewed(String screen, String action, String detail) {
        report("Subscription Viewed", "Screen", screen, "Action", action, "Detail", detail);
    }

    public static void reportYourNookToday(boolean libraryUsed, String module) {
        report("YourNookToday", "Library Used", libraryUsed ? "Yes" : "No", "Module", module);
    }

    /**
     * Sends what the session has gathered, errors included, now rather than at the session's end
     */
    public static void uploadErrorOccurredEvents() {
        AnalyticsManager manager = getInstance();
        synchronized (manager) {
            if (manager.mSession != null) {
                // The session is uploaded but not closed.
                manager.mSession.upload();
            }
        }
    }

    public static void reportErrorOccurredEvent(ErrorOccurredInfo info) {
        getInstance().reportEvent("Error Occurred", info.toAttributes());
    }

    /**
     * Reports the sign-in gathered since the last report, if there was one, and starts anew
     */
    public static void reportSignin() {
        AnalyticsManager manager = getInstance();
        Map<String, String> attributes;
        synchronized (manager) {
            // Empty means all four sign-in fields hold their defaults; the timer is not checked.
            if (manager.signinData.isEmpty()) {
                return;
            }
            attributes = manager.signinData.toAttributes();
            manager.signinData.clear();
        }
        manager.reportEvent("Sign In", attributes);
    }

    /**
     * The device and library state that a feedback email was sent with
     */
    public static void reportSendFeedBackData(String feedbackType, String country, String syncDate, String syncUpgradeDate,
            long lastSyncDate, long lastSyncUpgradeDate, String allTitlesMediaType, String allTitlesSortType, int profileCount,
            int productCount, int activeEntitlements, int inactiveEntitlements, String orientation, double usedSpaceGb,
            double freeSpaceGb, double maxSpaceGb, boolean networkConnected, String identityProvider,
            boolean backgroundRestricted, String deviceName, String networkStatus, int itemsNoLibrary, int itemsNoEntitlements) {
        // The two long sync times go out as their plain numbers through String.valueOf, and the
        // doubles as Java's decimal text; nothing is formatted here.
        report("Send Feedback", "Feedback Type", feedbackType, "Country", country, "Sync Date", syncDate,
                "Sync Upgrade Date", syncUpgradeDate, "Last Sync", String.valueOf(lastSyncDate),
                "Last Sync Upgrade", String.valueOf(lastSyncUpgradeDate), "All Titles Filter", allTitlesMediaType,
                "All Titles Sort", allTitlesSortType, "Profile Count", String.valueOf(profileCount),
                "Product Count", String.valueOf(productCount), "Active Entitlements", String.valueOf(activeEntitlements),
                "Inactive Entitlements", String.valueOf(inactiveEntitlements), "Orientation", orientation,
                "Used Space GB", String.valueOf(usedSpaceGb), "Free Space GB", String.valueOf(freeSpaceGb),
                "Max Space GB", String.valueOf(maxSpaceGb), "Network Connected", String.valueOf(networkConnected),
                "Identity Provider", identityProvider, "Background Restricted", String.valueOf(backgroundRestricted),
                "Device Name", deviceName, "Network Status", networkStatus,
                "Items No Library", String.valueOf(itemsNoLibrary), "Items No Entitlements", String.valueOf(itemsNoEntitlements));
    }

    public static SendFeedbackData getSendFeedbackData() {
        return getInstance().sendFeedbackData;
    }

    public static SigninData getSigninData() {
        return getInstance().signinData;
    }

    public static SyncedData getSyncedData() {
        return getInstance().syncedData;
    }

    /**
     * Sends the report of a book that was read, with what the reader gathered while it was open
     */
    public static void reportContentConsumed(ContentConsumedReport report) {
        AnalyticsManager manager = getInstance();
        // The report's attributes come first and the gathered reader values are put over them, so
        // a key present in both takes the gathered value.
        Map<String, String> attributes = report.toAttributes();
        synchronized (manager) {
            // contentConsumedData is read here but not reset; clearContentConsumed resets it.
            attributes.putAll(manager.contentConsumedData.toAttributes());
        }
        manager.reportEvent("Content Consumed", attributes);
    }

    /**
     * Sends the report of a book that was read, given as its parts: the last two say whether it is
     * a comic and whether it reads from right to left.
     */
    public static void reportContentConsumed(String ean, int productType, boolean isSample, String theme,
            String author, String publisher, String title, boolean currentRead, String previousScreen,
            boolean isSideloaded, boolean inStore, String formatType, int percentage, String mediaDrmIdDescription,
            boolean isComic, boolean isManga) {
        // Builds the report from its parts and sends it through the overload above, so the
        // gathered reader data is added in the same way.
        ContentConsumedReport report = new ContentConsumedReport();
        report.setEan(ean);
        report.setProductType(productType);
        report.setIsSample(isSample);
        report.setTheme(theme);
        report.setAuthor(author);
        report.setPublisher(publisher);
        report.setTitle(title);
        report.setCurrentRead(currentRead);
        report.setPreviousScreen(previousScreen);
        report.setIsSideloaded(isSideloaded);
        report.setInStore(inStore);
        report.setFileFormatType(formatType);
        report.setConsumedPercentage(percentage);
        report.setMediaDrmIdDescription(mediaDrmIdDescription);
        report.setIsComic(isComic);
        report.setIsManga(isManga);
        reportContentConsumed(report);
    }

    /**
     * Keeps the open book's report, so reportMissingContentConsumed can send it if the app stops
     * before the reader does
     */
    public static void saveContentConsumed(ContentConsumedReport report) {
        Context context = getInstance().mContext;
        if (context != null) {
            // Stored as JSON text under a single key, so each save replaces the last one. Before
            // create there is no context and nothing is saved.
            context.getSharedPreferences(PREFS, 0).edit().putString(KEY_PENDING_CONTENT_CONSUMED, report.toJson()).apply();
        }
    }

    /**
     * The reader sent its report: the gathered data and the saved copy are dropped
     */
    public static void clearContentConsumed() {
        AnalyticsManager manager = getInstance();
        synchronized (manager) {
            manager.contentConsumedData.clear();
        }
        Context context = manager.mContext;
        if (context != null) {
            context.getSharedPreferences(PREFS, 0).edit().remove(KEY_PENDING_CONTENT_CONSUMED).apply();
        }
    }

    /**
     * Sends, once, a report that was saved but never sent
     */
    public static void reportMissingContentConsumed() {
        Context context = getInstance().mContext;
        if (context == null) {
            return;
        }
        // Returns null when nothing is saved, and then nothing is sent.
        String saved = context.getSharedPreferences(PREFS, 0).getString(KEY_PENDING_CONTENT_CONSUMED, null);
        if (saved != null) {
            // The key is removed before parsing, so a saved text that fromJson cannot read is
            // dropped, not tried again.
            context.getSharedPreferences(PREFS, 0).edit().remove(KEY_PENDING_CONTENT_CONSUMED).apply();
            ContentConsumedReport report = ContentConsumedReport.fromJson(saved);
            if (report != null) {
                // Sent with the saved report's attributes only; unlike reportContentConsumed, the
                // gathered reader data is not added.
                getInstance().reportEvent("Content Consumed", report.toAttributes());
            }
        }
    }

    /**
     * Signing out forgets the flows in progress and the saved report
     */
    public static void onSignOut(Context context) {
        AnalyticsManager manager = getInstance();
        synchronized (manager) {
            // Clears purchaseData, its list, pdpData, contentConsumedData and signinData; the
            // sync, search, migration and other data objects keep their values.
            manager.purchaseData.clear();
            manager.purchaseDataList.clear();
            manager.pdpData.clear();
            manager.contentConsumedData.clear();
            manager.signinData.clear();
        }
        // Clears every key in the analytics preferences file, the saved report among them. It uses
        // the given context, not the one kept by create.
        context.getSharedPreferences(PREFS, 0).edit().clear().apply();
    }

    /**
     * A flow that measures how long it took from setStartTime
     */
    public abstract static class AnalyticsData {
        /**
         * 0 means the timer was not started, and getTimerDuration then returns 0.
         */
        protected long mTimerStart = 0;

        public void setStartTime() {
            mTimerStart = SystemClock.elapsedRealtime();
        }

        public long getTimerDuration() {
            // Milliseconds of elapsedRealtime: a timer started at 5000 and read at 8200 gives
            // 3200. The timer keeps running until clear sets its start back to 0.
            return mTimerStart == 0 ? 0 : SystemClock.elapsedRealtime() - mTimerStart;
        }

        public void clear() {
            mTimerStart = 0;
        }
    }

    /**
     * The last product, series and list selections and search strings, which the feedback report
     * sends with its device details.
     */
    public static class SendFeedbackData {
        public String mEAN;
        public int mSeriesId = -1;
        public String mSearchString;
        public String mShopFilterSelection;
        public String mShopLanguageSelection;
        public String mShopSortSelection;
        public String mShopSearchString;
        public String mWishlistProfileSelection;
        public String mWishlistSortSelection;
        public String mWishListSearchString;
    }

    /**
     * How the user content of a book (its last reading point or bookmarks) moved to another
     * version of the book's file: counts of the migrations that worked and failed
     */
    public static class UGCMigratedData {
        public String mUGCType = "NA";
        public String mEan = "NA";
        public String mFormatType = "NA";
        public int mLatestVersion = 0;
        public int mLocalVersion = 0;
        public int mTotalMigrations = 0;
        public int mSucceededPercentage = 0;
        public int mSucceededWithUpgradeForHigherVersion = 0;
        public int mSucceededWithPageNumberForLowerVersion = 0;
        public int mSucceededWithPageNumberForUnknownVersion = 0;
        public int mFailedWithHigherVersion = 0;
        public int mFailedWithLowerVersion = 0;
        public int mFailedWithUnknownVersion = 0;

        /**
         * The ints go out as decimal strings and the strings as they are; every field is sent.
         */
        Map<String, String> toAttributes() {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("UGC Type", mUGCType);
            attributes.put("EAN", mEan);
            attributes.put("Format Type", mFormatType);
            attributes.put("Latest Version", String.valueOf(mLatestVersion));
            attributes.put("Local Version", String.valueOf(mLocalVersion));
            attributes.put("Total Migrations", String.valueOf(mTotalMigrations));
            attributes.put("Succeeded Percentage", String.valueOf(mSucceededPercentage));
            attributes.put("Succeeded With Upgrade For Higher Version", String.valueOf(mSucceededWithUpgradeForHigherVersion));
            attributes.put("Succeeded With Page Number For Lower Version", String.valueOf(mSucceededWithPageNumberForLowerVersion));
            attributes.put("Succeeded With Page Number For Unknown Version", String.valueOf(mSucceededWithPageNumberForUnknownVersion));
            attributes.put("Failed With Higher Version", String.valueOf(mFailedWithHigherVersion));
            attributes.put("Failed With Lower Version", String.valueOf(mFailedWithLowerVersion));
            attributes.put("Failed With Unknown Version", String.valueOf(mFailedWithUnknownVersion));
            return attributes;
        }

        public void clear() {
            // Resets every field to its declared default, so a cleared object reports the same as
            // a new one.
            mUGCType = "NA";
            mEan = "NA";
            mFormatType = "NA";
            mLatestVersion = 0;
            mLocalVersion = 0;
            mTotalMigrations = 0;
            mSucceededPercentage = 0;
            mSucceededWithUpgradeForHigherVersion = 0;
            mSucceededWithPageNumberForLowerVersion = 0;
            mSucceededWithPageNumberForUnknownVersion = 0;
            mFailedWithHigherVersion = 0;
            mFailedWithLowerVersion = 0;
            mFailedWithUnknownVersion = 0;
        }
    }

    /**
     * Reading speed: the chapter timer is the inherited one, the book has its own; the starting
     * pages of the chapter and of the book, and the predicted and actual times in seconds
     */
    public static class ReadingSpeedData extends AnalyticsData {
        public String mEventType = "NA";
        public String mFormatType = "NA";
        public String mContentID = "NA";
        public int mContentVersion = 0;
        public String mChapterNumber = "NA";
        public int mStartingPageNumberForChapter = 0;
        public int mStartingPageNumberForBook = 0;
        /**
         * Stays -1 until a prediction is set, and toAttributes then sends "-1".
         */
        public long mPredictedTime = -1;
        public long mActualTime = 0;
        /**
         * The book's own start time; 0 means not started, read the same way as mTimerStart.
         */
        private long mBookTimerStart = 0;

        public void setBookStartTime() {
            mBookTimerStart = SystemClock.elapsedRealtime();
        }

        public long getBookTimerDuration() {
            return mBookTimerStart == 0 ? 0 : SystemClock.elapsedRealtime() - mBookTimerStart;
        }

        Map<String, String> toAttributes() {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("Event Type", mEventType);
            attributes.put("Format Type", mFormatType);
            attributes.put("Content ID", mContentID);
            attributes.put("Content Version", String.valueOf(mContentVersion));
            attributes.put("Chapter Number", mChapterNumber);
            attributes.put("Predicted Time", String.valueOf(mPredictedTime));
            attributes.put("Actual Time", String.valueOf(mActualTime));
            return attributes;
        }

        @Override
        public void clear() {
            // Resets the chapter timer, the chapter, the pages, both times and the book timer.
            // Event type, format type, content ID and version keep their values across a clear.
            super.clear();
            mChapterNumber = "NA";
            mStartingPageNumberForChapter = 0;
            mStartingPageNumberForBook = 0;
            mPredictedTime = -1;
            mActualTime = 0;
            mBookTimerStart = 0;
        }
    }

    /**
     * A search in the shop or the wishlist: its type and filter, how many results it found and
     * showed, which section the user chose, and how long the results took
     */
    public static class SearchData extends AnalyticsData {
        public String mSearchType = "NA";
        public String mAction = "NA";
        public String mResultSectionSelected = "NA";
        public int mTotalResultCount = 0;
        public int mResultDisplayedCount = 0;
        private long mSearchCompletedDuration = 0;

        public void stopSearchCompletedTimer() {
            // Stores the time elapsed since setStartTime, or 0 if the timer was never started.
            // Later reads return this stored value while the timer itself keeps its start.
            mSearchCompletedDuration = getTimerDuration();
        }

        public long getSearchCompletedDuration() {
            return mSearchCompletedDuration;
        }

        @Override
        public void clear() {
            super.clear();
            mSearchType = "NA";
            mAction = "NA";
            mResultSectionSelected = "NA";
            mTotalResultCount = 0;
            mResultDisplayedCount = 0;
            mSearchCompletedDuration = 0;
        }
    }

    /**
     * What a library change reports beside its action: whether the item is a sample, and the
     * shelf and moves of a rearrangement
     */
    public static class LibraryModifiedData {
        /**
         * Holds its value until takeIsSample reads it; each library report sets it back to "NA".
         */
        public String isSample = "NA";
        public String mAction = "NA";
        public String mShelfName = "NA";
        public int movedUpCount = 0;
        public int movedDownCount = 0;
    }

    public static class PurchaseData {
        public boolean isLibrarySyncNeeded = false;
        public boolean isSearchPurchase = false;
        public int productType = -1;
        public float priceNum = 0;
        public float priceDifference = 0;
        public String currencyCode = "NA";
        public String errorCode = "NA";
        public String priceMismatchPurchaseStatus = "NA";
        /** The purchase's attributes as the store page reported them. */
        public final Map<String, Object> values = new HashMap<>();

        /**
         * Stages a purchase about to start: its type, price and currency, which the purchase's report
         * reads, and its other attributes among the values.
         */
        public void setData(String ean, String author, String publisher, String title, String price, float priceNum,
                int audioCredits, int productType, String currencyCode, String narrator) {
            this.productType = productType;
            this.priceNum = priceNum;
            // These three go into fields. The other seven go into values under their attribute
            // names, so the next setData overwrites the same keys.
            this.currencyCode = currencyCode;
            values.put("EAN", ean);
            values.put("Author", author);
            values.put("Publisher", publisher);
            values.put("Title", title);
            values.put("Price", price);
            values.put("Audio Credits", audioCredits);
            values.put("Narrator", narrator);
        }

        public int getProductType() {
            return productType;
        }

        /**
         * Only the fields are reset; the values map keeps its entries until setData overwrites
         * them.
         */
        public void clear() {
            isLibrarySyncNeeded = false;
            isSearchPurchase = false;
            productType = -1;
            priceNum = 0;
            priceDifference = 0;
            currencyCode = "NA";
            errorCode = "NA";
            priceMismatchPurchaseStatus = "NA";
        }
    }

    public static class PDPData extends AnalyticsData {
        public String mShopSection = "NA";
        public String mFromComponent = "NA";
        public String mCancelSubscription = "NA";
        public boolean mNeedToSendDataFromPause = false;
        public boolean mBuySelected = false;
        public boolean mSampleSelected = false;
        public boolean mOveriewExpanded = false;
        public boolean mEditorialReviewsExpanded = false;
        public boolean mCustomerReviewsExpanded = false;
        /**
         * Stays -1 until stars are set; clear sets it back to -1.
         */
        public float mStarsAssigned = -1;
        public final HashMap<String, String> mEanToMessageId = new HashMap<>();
        // The product that the details page shows: its type, EANs, names and whether it is owned,
        // a sample or neither, and whether a discount strikes its price through.
        public int productType = -1;
        public String mEan = "";
        public String mSampleEan = "NA";
        public String mProductTitle = "NA";
        public String mProductAuthor = "NA";
        public String mProductNarrator = "NA";
        public String mProductPublisher = "NA";
        public String mPDPState = "NA";
        public String mStrikeThroughPrice = "No";

        @Override
        public void clear() {
            super.clear();
            mShopSection = "NA";
            mFromComponent = "NA";
            mCancelSubscription = "NA";
            mNeedToSendDataFromPause = false;
            mBuySelected = false;
            mSampleSelected = false;
            mOveriewExpanded = false;
            mEditorialReviewsExpanded = false;
            mCustomerReviewsExpanded = false;
            mStarsAssigned = -1;
            productType = -1;
            mEan = "";
            mSampleEan = "NA";
            mProductTitle = "NA";
            mProductAuthor = "NA";
            mProductNarrator = "NA";
            mProductPublisher = "NA";
            mPDPState = "NA";
            mStrikeThroughPrice = "No";
        }
    }

    public static class ContentConsumedData extends AnalyticsData {
        public String mErrorCode = "NA";
        public String mVolumePagingUsed = "No";
        public String mPageTurnEffect = "NA";
        public String mFooterMode = "NA";
        public String mColumnMode = "NA";
        public String mNarratedByUser = "No";
        public String mNarratedByPublisher = "No";
        public String mFontFace = "NA";
        public double mFontSize = 0;
        public int mLineSpacing = 0;
        public int mMargin = 0;
        public boolean mAlwaysStatusBar = false;
        public boolean mDoesEnterAnotherPage = false;
        public boolean mZoomViewAvailable = false;
        public int mPageTurns = 0;
        public int mChapterCount = 0;
        public int mChapterL0Count = 0;
        public int mChapterL1Count = 0;
        public int mChapterL2Count = 0;
        public int mOrientation = 0;
        /**
         * The counters and timers below are private: callers change them only through the
         * increment, clear and timer methods.
         */
        private int mTocCount = 0;
        private int mInfoCount = 0;
        private int mBookmarksCount = 0;
        private int mAnnotationsCount = 0;
        private int mZoomViewCount = 0;
        private int mZoomPageCount = 0;
        private int mExpandImageCount = 0;
        private long mOpenStart = 0;
        private long mOpenDuration = 0;
        private long mProductOpenStart = 0;
        private long mProductOpenDuration = 0;

        public void setOrientation(int rotation) {
            mOrientation = rotation;
        }

        public void incrementTOCCount() {
            mTocCount++;
        }

        public void incrementInfoCount() {
            mInfoCount++;
        }

        public void incrementBookmarksCount() {
            mBookmarksCount++;
        }

        public void incrementAnnotationsCount() {
            mAnnotationsCount++;
        }

        public void incrementZoomViewCount() {
            mZoomViewCount++;
        }

        public void incrementZoomPageCount() {
            mZoomPageCount++;
        }

        public void clearExpandImageCount() {
            mExpandImageCount = 0;
        }

        public void startOpenTimer() {
            // Each call restarts the count; only stopOpenTimer turns the start into a duration.
            mOpenStart = SystemClock.elapsedRealtime();
        }

        /**
         * Only a started timer is stopped, so a second stop keeps the first duration
         */
        public void stopOpenTimer() {
            // A timer started at 1000 and stopped at 4500 gives 3500 and sets the start to 0; a
            // second stop then finds 0.
            if (mOpenStart != 0) {
                mOpenDuration = SystemClock.elapsedRealtime() - mOpenStart;
                mOpenStart = 0;
            }
        }

        public long getOpenDuration() {
            return mOpenDuration;
        }

        public void startProductOpenTimer() {
            mProductOpenStart = SystemClock.elapsedRealtime();
        }

        public void stopProductOpenTimer() {
            // Works like stopOpenTimer: one duration per start, then the start goes back to 0.
            if (mProductOpenStart != 0) {
                mProductOpenDuration = SystemClock.elapsedRealtime() - mProductOpenStart;
                mProductOpenStart = 0;
            }
        }

        public long getProductOpenDuration() {
            return mProductOpenDuration;
        }

        /**
         * Open times are sent in milliseconds, as the timers measure them.
         */
        Map<String, String> toAttributes() {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("Error Code", mErrorCode);
            attributes.put("Page Turns", String.valueOf(mPageTurns));
            attributes.put("Page Turn Effect", mPageTurnEffect);
            attributes.put("Volume Paging", mVolumePagingUsed);
            attributes.put("Footer Mode", mFooterMode);
            attributes.put("Column Mode", mColumnMode);
            attributes.put("Narrated By User", mNarratedByUser);
            attributes.put("Narrated By Publisher", mNarratedByPublisher);
            attributes.put("Font Face", mFontFace);
            attributes.put("Font Size", String.valueOf(mFontSize));
            attributes.put("Line Spacing", String.valueOf(mLineSpacing));
            attributes.put("Margin", String.valueOf(mMargin));
            attributes.put("Chapters", String.valueOf(mChapterCount));
            attributes.put("TOC Views", String.valueOf(mTocCount));
            attributes.put("Info Views", String.valueOf(mInfoCount));
            attributes.put("Bookmarks", String.valueOf(mBookmarksCount));
            attributes.put("Annotations", String.valueOf(mAnnotationsCount));
            attributes.put("Zoom Views", String.valueOf(mZoomViewCount));
            attributes.put("Open Time", String.valueOf(mOpenDuration));
            attributes.put("Product Open Time", String.valueOf(mProductOpenDuration));
            return attributes;
        }

        @Override
        public void clear() {
            // Resets the inherited timer and every field, including the private counters and
            // timers, so nothing from the last book carries into the next.
            super.clear();
            mErrorCode = "NA";
            mVolumePagingUsed = "No";
            mPageTurnEffect = "NA";
            mFooterMode = "NA";
            mColumnMode = "NA";
            mNarratedByUser = "No";
            mNarratedByPublisher = "No";
            mFontFace = "NA";
            mFontSize = 0;
            mLineSpacing = 0;
            mMargin = 0;
            mAlwaysStatusBar = false;
            mDoesEnterAnotherPage = false;
            mZoomViewAvailable = false;
            mPageTurns = 0;
            mChapterCount = 0;
            mChapterL0Count = 0;
            mChapterL1Count = 0;
            mChapterL2Count = 0;
            mTocCount = 0;
            mInfoCount = 0;
            mBookmarksCount = 0;
            mAnnotationsCount = 0;
            mZoomViewCount = 0;
            mZoomPageCount = 0;
            mExpandImageCount = 0;
            mOpenStart = 0;
            mOpenDuration = 0;
            mProductOpenStart = 0;
            mProductOpenDuration = 0;
        }
    }

    public static class AudioConsumedData extends AnalyticsData {
        public String mOutputDevice = "NA";
        private String mPreviousScreen = "NA";
        private long mOpenStart = 0;

        public void setPreviousScreen(String previousScreen) {
            mPreviousScreen = previousScreen;
        }

        public String getPreviousScreen() {
            return mPreviousScreen;
        }

        public void startAudiobookOpenTimer() {
            mOpenStart = SystemClock.elapsedRealtime();
        }
    }

    /**
     * A sign-in or sign-up attempt: where it started and how it ended
     */
    public static class SigninData extends AnalyticsData {
        public AnalyticsTypes.ScreenType previousScreen = null;
        public String loginStatus = "NA";
        public String signupStatus = "NA";
        public int signupAttempts = 0;

        public boolean isEmpty() {
            // True only while all four fields hold their defaults; a started timer alone does not
            // make it non-empty.
            return previousScreen == null && "NA".equals(loginStatus) && "NA".equals(signupStatus) && signupAttempts == 0;
        }

        Map<String, String> toAttributes() {
            Map<String, String> attributes = new HashMap<>();
            // A null previous screen is sent as "NA".
            attributes.put("Previous Screen", previousScreen != null ? previousScreen.getName() : "NA");
            attributes.put("Login Status", loginStatus);
            attributes.put("Signup Status", signupStatus);
            attributes.put("Signup Attempts", String.valueOf(signupAttempts));
            return attributes;
        }

        @Override
        public void clear() {
            super.clear();
            previousScreen = null;
            loginStatus = "NA";
            signupStatus = "NA";
            signupAttempts = 0;
        }
    }

    /**
     * The outcome of the last sync and how many items of each kind it brought
     */
    public static class SyncedData extends AnalyticsData {
        public String mStatus = "NA";
        public String mSyncType = "NA";
        public String mErrorCode = "NA";
        public int ugcCount = 0;

        public boolean isEmpty() {
            // Only the status decides: a sync type or count set while the status is "NA" still
            // counts as empty.
            return "NA".equals(mStatus);
        }

        Map<String, String> toAttributes() {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("Status", mStatus);
            attributes.put("Sync Type", mSyncType);
            attributes.put("Error Code", mErrorCode);
            attributes.put("UGC Count", String.valueOf(ugcCount));
            return attributes;
        }

        @Override
        public void clear() {
            super.clear();
            mStatus = "NA";
            mSyncType = "NA";
            mErrorCode = "NA";
            ugcCount = 0;
        }
    }

    /**
     * An error shown to the user: its domain, title, message, the book it concerns and that
     * book's DRM description, plus the book's file version, format and product type when known
     */
    public static class ErrorOccurredInfo {
        private final String mDomain;
        private final String mTitle;
        private final String mMessage;
        private final String mEan;
        private final String mDrmDescription;
        /**
         * The three optional fields default to "NA" and are sent that way unless a setter runs.
         */
        private String mFileVersion = "NA";
        private String mFormatType = "NA";
        private String mProductType = "NA";

        public ErrorOccurredInfo(String domain, String title, String message, String ean, String drmDescription) {
            mDomain = domain;
            mTitle = title;
            mMessage = message;
            mEan = ean;
            mDrmDescription = drmDescription;
        }

        public void setFileVersion(String fileVersion) {
            mFileVersion = fileVersion;
        }

        public void setFormatType(String formatType) {
            mFormatType = formatType;
        }

        public void setProductType(String productType) {
            mProductType = productType;
        }

        public void setProductType(int productType) {
            // Stores the number as decimal text, so both overloads fill the same string field.
            mProductType = String.valueOf(productType);
        }

        Map<String, String> toAttributes() {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("Error Domain", mDomain);
            attributes.put("Error Title", mTitle);
            attributes.put("Error Message", mMessage);
            attributes.put("EAN", mEan);
            attributes.put("DRM", mDrmDescription);
            attributes.put("File Version", mFileVersion);
            attributes.put("Format Type", mFormatType);
            attributes.put("Product Type", mProductType);
            return attributes;
        }
    }
}
