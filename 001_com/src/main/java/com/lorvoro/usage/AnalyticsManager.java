package com.lorvoro.usage;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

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
    private static final String PREFS = "Analytics";
    private static final String KEY_PENDING_CONTENT_CONSUMED = "pending_content_consumed";

    private static AnalyticsManager sInstance = null;

    /**
     * The screen tagged last, which a screen opened from it reports as the previous one
     */
    public static String sCurrentScreen = null;

    private LocalyticsSession mSession = null;
    private Context mContext = null;
    private String mActiveComponent = "NA";
    private final Map<String, String> mProperties = new HashMap<>();

    public final PurchaseData purchaseData = new PurchaseData();
    public final List<PurchaseData> purchaseDataList = new ArrayList<>();
    public final PDPData pdpData = new PDPData();
    public final ContentConsumedData contentConsumedData = new ContentConsumedData();
    public final AudioConsumedData audioConsumedData = new AudioConsumedData();
    public final SigninData signinData = new SigninData();
    public final SyncedData syncedData = new SyncedData();

    protected AnalyticsManager() {
    }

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
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            mSession = new LocalyticsSession(mContext);
        }
        mSession.open();
    }

    public synchronized boolean isCreated() {
        return mSession != null;
    }

    public synchronized void openSession() {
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

    public void tagScreen(Activity activity, AnalyticsTypes.ScreenType screenType) {
        tagScreen(screenType);
    }

    public synchronized void tagScreen(String screen) {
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
        openSession();
        tagScreen(screenType);
    }

    public void reportEvent(String event, Map<String, String> attributes) {
        LocalyticsSession session;
        synchronized (this) {
            session = mSession;
        }
        Map<String, String> values = new HashMap<>(attributes != null ? attributes : new HashMap<>());
        values.put("Active Component", getActiveComponent());
        Log.d(TAG, "Event: " + event + ", Values: " + values);
        if (session != null) {
            session.tagEvent(event, values);
        }
    }

    synchronized void setProperty(String name, String value) {
        mProperties.put(name, value);
    }

    public synchronized String getProperty(String name) {
        return mProperties.get(name);
    }

    public static void setPropertyDesktopMode(String desktopMode) {
        getInstance().setProperty("Desktop Mode", desktopMode);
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
            if (manager.signinData.isEmpty()) {
                return;
            }
            attributes = manager.signinData.toAttributes();
            manager.signinData.clear();
        }
        manager.reportEvent("Sign In", attributes);
    }

    public static SigninData getSigninData() {
        return getInstance().signinData;
    }

    public static SyncedData getSyncedData() {
        return getInstance().syncedData;
    }

    /**
     * A book left open when the app stopped is reported on the next start, from the copy the
     * reader saved
     */
    public static void reportMissingContentConsumed() {
        AnalyticsManager manager = getInstance();
        Context context = manager.mContext;
        if (context == null) {
            return;
        }
        String pending = context.getSharedPreferences(PREFS, 0).getString(KEY_PENDING_CONTENT_CONSUMED, null);
        if (pending != null) {
            context.getSharedPreferences(PREFS, 0).edit().remove(KEY_PENDING_CONTENT_CONSUMED).apply();
            Map<String, String> attributes = new HashMap<>();
            attributes.put("Content", pending);
            manager.reportEvent("Content Consumed", attributes);
        }
    }

    /**
     * Saves the open book's report so that reportMissingContentConsumed can send it
     */
    public static void saveContentConsumed(Context context, String contentId) {
        context.getSharedPreferences(PREFS, 0).edit().putString(KEY_PENDING_CONTENT_CONSUMED, contentId).apply();
    }

    /**
     * Signing out forgets the flows in progress and the saved report
     */
    public static void onSignOut(Context context) {
        AnalyticsManager manager = getInstance();
        synchronized (manager) {
            manager.purchaseData.clear();
            manager.purchaseDataList.clear();
            manager.pdpData.clear();
            manager.contentConsumedData.clear();
            manager.signinData.clear();
        }
        context.getSharedPreferences(PREFS, 0).edit().clear().apply();
    }

    /**
     * A flow that measures how long it took from setStartTime
     */
    public abstract static class AnalyticsData {
        protected long mTimerStart = 0;

        public void setStartTime() {
            mTimerStart = SystemClock.elapsedRealtime();
        }

        public long getTimerDuration() {
            return mTimerStart == 0 ? 0 : SystemClock.elapsedRealtime() - mTimerStart;
        }

        public void clear() {
            mTimerStart = 0;
        }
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

        public int getProductType() {
            return productType;
        }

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
        public final HashMap<String, String> mEanToMessageId = new HashMap<>();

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
        public boolean mAlwaysStatusBar = false;
        public boolean mDoesEnterAnotherPage = false;
        public boolean mZoomViewAvailable = false;
        public int mPageTurns = 0;
        public int mChapterCount = 0;
        public int mChapterL0Count = 0;
        public int mChapterL1Count = 0;
        public int mChapterL2Count = 0;
        public int mOrientation = 0;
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
            mOpenStart = SystemClock.elapsedRealtime();
        }

        /**
         * Only a started timer is stopped, so a second stop keeps the first duration
         */
        public void stopOpenTimer() {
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
            if (mProductOpenStart != 0) {
                mProductOpenDuration = SystemClock.elapsedRealtime() - mProductOpenStart;
                mProductOpenStart = 0;
            }
        }

        public long getProductOpenDuration() {
            return mProductOpenDuration;
        }

        @Override
        public void clear() {
            super.clear();
            mErrorCode = "NA";
            mVolumePagingUsed = "No";
            mPageTurnEffect = "NA";
            mFooterMode = "NA";
            mColumnMode = "NA";
            mNarratedByUser = "No";
            mNarratedByPublisher = "No";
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
            return previousScreen == null && "NA".equals(loginStatus) && "NA".equals(signupStatus) && signupAttempts == 0;
        }

        Map<String, String> toAttributes() {
            Map<String, String> attributes = new HashMap<>();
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
