/*
 * Wraps a single Localytics analytics session, shared through a lazily created instance, and turns
 * what screens record into named events with string attributes. Screens fill the public data
 * holders (product page, purchase, search, reading, session, sign-in, welcome, library) as the
 * user acts, and a static report method later reads one holder, maps codes to labels, buckets
 * durations into ranges, sends the event through reportEvent and clears the holder for the next
 * round. create must run first: until it builds the session, the methods here that use it drop
 * screen tags, events and custom dimensions without error. Some report methods only pass their
 * arguments on to AnalyticsManager, and the library-settings helpers read per-profile preference
 * keys for feedback text.
 */
package com.lorvoro.usage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.IUserData;
import com.bn.nook.DownloadConstants;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.ConfigFlags;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LegalTerms;
import com.localytics.android.LocalyticsSession;
import com.lorvoro.lib.library.LibrarySortType;
import com.lorvoro.lib.library.utils.LibraryUtils;

import app.model.ProfileHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields hold the per-event data, so they live as long as the one instance from
 * getInstance; the session, the generated customer id and the welcome flag are static and shared
 * by every caller in the process.
 */
public class LocalyticsUtils {
	public static String libraryIntentExtraKey = "FromWidget";
	/**
	 * The start of the welcome screen is reported once per process.
	 */
	public static boolean isWelcomeStartEventReported = false;
	/**
	 * The screen tagged last.
	 */
	public static String sCurrentScreen = "NA";

	/**
	 * Null until the first create call; every method that sends, tags a screen or sets a dimension
	 * checks it and does nothing while it is null.
	 */
	private static LocalyticsSession localyticsSession = null;
	/**
	 * Built on the first getInstance call and kept for the rest of the process.
	 */
	private static LocalyticsUtils instance = null;
	/**
	 * Cached customer id for a user with no account; loaded from, or first written to, the
	 * "Localytics" preferences by create's background task.
	 */
	private static String unregisteredUserID = null;

	/**
	 * Product type codes index this array: 0 is FILE, 2 is MAGAZINE, 7 is CATALOG. Each reporter
	 * handles a code outside 0 to 7 itself, falling back to "NONE" or "UNKNOWN".
	 */
	private static String[] productTypes = { "FILE", "BOOK", "MAGAZINE", "NEWSPAPER", "APP", "MOVIE", "TV", "CATALOG" };

	/**
	 * The array index is the profile type: 0 the primary profile, 1 another adult, 2 a child.
	 */
	public static final String[] profileType2String = { "PRIMARY", "ADULT", "CHILD" };

	/**
	 * Slot numbers passed to the session's setCustomDimension; each slot holds one attribute that
	 * the session attaches to later events, and setting a slot again replaces its value.
	 */
	private enum CustomDimension {
		DEVICE_ID(0),
		SOURCE_ID(1),
		TEST_ID(2),
		CUSTOMER_ID_TYPE(3),
		PROFILE_ID(4),
		PROFILE_TYPE(5),
		ACCESSIBILITY_ENABLED(6),
		INSTORE_ID(7);
		
		private final int dimension;
		CustomDimension(int dimension) {
			this.dimension = dimension;
		}
		
		public int getDimension() {
			return dimension;
		}
	}
	
	/**
	 * Sent by name as the customer-id-type dimension; UNKNOWN is also the input that makes
	 * setCustomDimensionCustomerIdType guess from the id.
	 */
	private enum CustomerType {
		REGISTERED,  // Somebody who has registered
		UNREGISTERED, // Somebody who is unregistered
		DEMO, // This is a demo unit 
		UNKNOWN // We have no idea what type of user this is
	}

	/**
	 * Each holder collects the state of one screen or flow until its report method reads and
	 * clears it; the feedback, library-modified and cloud-context holders come from
	 * AnalyticsManager instead of being built here.
	 */
	public SearchData searchData = new SearchData();
	public AnalyticsManager.SendFeedbackData sendFeedBackData = AnalyticsManager.getSendFeedbackData();
	public PurchaseData purchaseData = new PurchaseData();
	public PDPData pdpData = new PDPData();
	public ContentConsumedData contentConsumedData = new ContentConsumedData();
	public SessionSummaryData sessionSummaryData = new SessionSummaryData();
	public YourNookTodayData yourNookTodayData = new YourNookTodayData();
	public SigninData signinData = new SigninData();
	public WelcomeViewedData welcomeViewedData = new WelcomeViewedData();
	public SyncData syncData = new SyncData();
	public AnalyticsManager.LibraryModifiedData libraryModifiedData = AnalyticsManager.getLibraryModifiedData();
	public LibraryViewedData libraryViewedData = new LibraryViewedData();
	/**
	 * Raw Map of extra attributes that saveAttributes fills; reporters that receive it merge its
	 * entries over their own and then empty it.
	 */
	public Map cloudContextData = AnalyticsManager.getCloudContextData();

	/**
	 * Shared timer for the holders: a screen calls setStartTime when it appears, and the reporter
	 * turns getTimerDuration into whole seconds.
	 */
	public abstract static class LocalyticsData {
		private long mTimerStart = 0;

		/**
		 * Uptime milliseconds, which stop while the device is in deep sleep, so a duration leaves
		 * out time spent asleep.
		 */
		public void setStartTime() {
			mTimerStart = SystemClock.uptimeMillis();
		}

		/**
		 * Returns the duration of localytics timer
		 * 
		 * @return milliseconds elapsed since the timer start
		 */
		public long getTimerDuration() {
			// Plain difference of two uptime readings: started at 10,000 and read at 75,500 it
			// gives 65,500 ms, which the reporters cast to int and divide by 1000 to get 65
			// seconds.
			long timerStop = SystemClock.uptimeMillis();
			return timerStop - mTimerStart;
		}

		/**
		 * Subclasses call this first and then reset their own fields to the "not set" values they
		 * started with.
		 */
		public void clear() {
			mTimerStart = 0;
		}

	}

	/**
	 * Non-static, so it exists only inside a LocalyticsUtils instance, as the pdpData field. "NA",
	 * -1 and false mean not set, and an empty mEan means no product page is being tracked, which
	 * makes reportProductDetailViewed return without sending.
	 */
	public class PDPData extends LocalyticsData {
		public String mShareType = "NA";
		public String mEan = "";
		public String mSampleEan = "NA";
		/**
		 * Negative means the user gave no rating; the report sends "NA" for any value below zero.
		 */
		public float mStarsAssigned = -1;
		public boolean mEditorialReviewsExpanded = false;
		public boolean mCustomerReviewsExpanded = false;
		public boolean mOveriewExpanded = false;
		public boolean mSampleSelected = false;
		public boolean mFreeTrialSelected = false;
		public boolean mBuySelected = false;
		/**
		 * Index into productTypes; -1 and any other out-of-range value are reported as "UNKNOWN".
		 */
		public int productType = -1;
		public boolean mNeedToSendDataFromPause = false;
		public String mProductAuthor = "NA";
		public String mProductPublisher = "NA";
		public String mProductTitle = "NA";
		public boolean mOnWishlist = false;
		public String mShopSection = "NA";
		public ProductDetailState mPDPState = null;
		/**
		 * Caches a message id per EAN so that a product page or purchase reached from a message
		 * can report it. clear leaves this map as it is, so ids stay cached from one product page
		 * to the next.
		 */
		public HashMap<String, String> mEanToMessageId = new HashMap<String, String>();

		/**
		 * Resets each field to its starting value except mSampleEan and mEanToMessageId.
		 */
		@Override
		public void clear() {
			super.clear();
			mEan = "";
			mShareType = "NA";
			mStarsAssigned = -1;
			mEditorialReviewsExpanded = false;
			mCustomerReviewsExpanded = false;
			mOveriewExpanded = false;
			mSampleSelected = false;
			mFreeTrialSelected = false;
			mBuySelected = false;
			productType = -1;
			mNeedToSendDataFromPause = false;
			mProductAuthor = "NA";
			mProductPublisher = "NA";
			mProductTitle = "NA";
			mOnWishlist = false;
			mShopSection = "NA";
			mPDPState = null;
		}
	}

	/**
	 * mEan doubles as the pending flag: "NA" means no purchase is in progress, and reportPurchase
	 * sends nothing while it holds that value.
	 */
	public static class PurchaseData {
		public int mProductType = -1;
		public String mCurrencyCode = "NA";
		public String mAuthor = "NA";
		public String mEan = "NA";
		public String mPublisher = "NA";
		public String mTitle = "NA";
		public String mPrice = "NA";
		public float mPriceNum = 0;
		public float mPriceDifference = 0;
		public String mErrorCode = "NA";
		public boolean mIsSearchPurchase = false;
		/** The purchase's attributes as the store page reported them. */
		public final Map<String, Object> values = new HashMap<>();

		/**
		 * The product category of mProductType, "UNKNOWN" outside productTypes.
		 */
		public String getProductType() {
			// Example: 1 gives "BOOK", while -1 (the cleared value) or 8 give "UNKNOWN".
			if (mProductType >= 0 && mProductType < productTypes.length) {
				return productTypes[mProductType];
			}
			return "UNKNOWN";
		}

		/**
		 * Setting mEan here is what lets reportPurchase send, and only for a matching EAN. The
		 * price difference, error code and search flag are left alone so that they can be set
		 * separately.
		 */
		public void setData(String ean, String author, String publisher, String title, String price, float priceNum,
				int productType, String currencyCode) {
			mProductType = productType;
			mAuthor = author;
			mPublisher = publisher;
			mTitle = title;
			mPriceNum = priceNum;
			mPrice = price;
			mEan = ean;
			mCurrencyCode = currencyCode;
		}

		/**
		 * Putting mEan back to "NA" makes every later reportPurchase return without sending until
		 * setData is called again.
		 */
		public void clear() {
			mProductType = -1;
			mAuthor = "NA";
			mPublisher = "NA";
			mTitle = "NA";
			mPrice = "NA";
			mEan = "NA";
			mPriceNum = 0;
			mPriceDifference = 0;
			mErrorCode = "NA";
			mIsSearchPurchase = false;
		}
	}

	/**
	 * Two clocks: the inherited timer gives the time spent searching, and the private start and
	 * stop pair gives how long the search took to finish.
	 */
	public static class SearchData extends LocalyticsData {
		public enum ActionSelected {
			OPEN_PRODUCT, NEW_SEARCH, CANCEL
		}

		public enum FilterMethod {
			ALL_RESULTS, BOOKS, MAGAZINES, NEWSPAPERS, CATALOGS
		}

		public enum LanguageMethod {
			ALL_LANGUAGES, DUTCH, ENGLISH, FRENCH, GERMAN, ITALIAN, PORTUGUESE, RUSSIAN, SPANISH
		}

		/**
		 * Set by a report with a non-negative result index; reportSearchUsed then swallows the
		 * next report that has a negative index.
		 */
		public boolean mSearchItemChosen = false;
		public String mSearchType;
		public ActionSelected mAction = null;
		public String mFilterMethod = "NA";
		public String mLanguageMethod = "NA";
		public String mResultSectionSelected = "NA";

		private long mStartTime = 0;
		private long mStopTime = 0;

		public void startSearchCompletedTimer() {
			mStartTime = SystemClock.uptimeMillis();
		}

		public void stopSearchCompletedTimer() {
			mStopTime = SystemClock.uptimeMillis();
		}

		/**
		 * Zero until both ends have been set and stop is not earlier than start. Example: start
		 * 5,000 and stop 7,250 give 2,250 ms; a start with no stop gives 0.
		 */
		public long getSearchCompletedDuration() {
			if (mStopTime != 0 && mStartTime != 0 && mStartTime <= mStopTime) {
				return mStopTime - mStartTime;
			}
			return 0;

		}
	}

	/**
	 * Per-reading counters gathered while a title is open and sent as one event when it closes.
	 */
	public static class ContentConsumedData extends LocalyticsData {
		public boolean mInfoViewed = false;
		public boolean mTOCViewed = false;
		public boolean mSearchUsed = false;
		public int mPageTurns = 0;
		public boolean mIsInNewspaperArticle = false;
		public int mDictionaryCount = 0;
		/**
		 * -1 means no brightness was recorded; the report still sends "SYSTEM" whenever
		 * mIsUseSystemChecked is set, whatever this holds.
		 */
		public int mBrightness = -1;
		public boolean mIsUseSystemChecked = false;
		public String mContentCosumentInStoreID = "NA";

		private long mStartTime = 0;
		private long mStopTime = 0;

		public void startOpenTimer() {
			mStartTime = SystemClock.uptimeMillis();
		}

		/**
		 * Only sets a flag, so one visit and many visits report the same "YES".
		 */
		public void incrementTOCCount() {
			mTOCViewed = true;
		}

		/**
		 * Same as the table of contents flag: it only records that the info view was opened at
		 * least once.
		 */
		public void incrementInfoCount() {
			mInfoViewed = true;
		}

		public void incrementDictionaryCount() {
			mDictionaryCount++;
		}

		public void stopOpenTimer() {
			mStopTime = SystemClock.uptimeMillis();

		}

		/**
		 * Same rule as the search timer: 0 unless both times are set and in order, which the
		 * report then shows as "NA".
		 */
		public long getOpenDuration() {
			if (mStopTime != 0 && mStartTime != 0 && mStartTime <= mStopTime) {
				return mStopTime - mStartTime;
			}
			return 0;

		}

		/**
		 * Resets the counters and flags but not the open timer or the in-store id.
		 */
		@Override
		public void clear() {
			super.clear();

			mInfoViewed = false;
			mSearchUsed = false;
			mTOCViewed = false;
            mPageTurns = 0;
            mIsInNewspaperArticle = false;
            mDictionaryCount = 0;
            mBrightness = -1;
            mIsUseSystemChecked = false;
		}
	}

	/**
	 * Session-wide totals; the report divides mTotalDownloadSize by 1000 and labels the result in
	 * KB, and sends mTotalDownloadTime without converting it.
	 */
	public static class SessionSummaryData extends LocalyticsData {
		public int mNumSearches = 0;
		public int mTotalDownloadTime = 0;
		public long mTotalDownloadSize = 0;

		@Override
		public void clear() {
			super.clear();
			mNumSearches = 0;
			mTotalDownloadTime = 0;
			mTotalDownloadSize = 0;

		}
	}

	/**
	 * What the last sync brought: the categories it changed and how many items of each kind.
	 */
	public static class SyncData extends LocalyticsData {
		/**
		 * Flags for the sync categories that changed; these and the counts keep their values when
		 * clear runs, since only the base timer is reset.
		 */
		public boolean libraryObjectCategory = false;
		public boolean userprofileCategory = false;
		public boolean entitlementCategory = false;
		public boolean deviceContentCategory = false;
		public boolean listCategory = false;
		public int libraryCount = 0;
		public int profileCount = 0;
		public int ugcCount = 0;
	}

	/**
	 * The library screen's time on screen, from when it was shown to the library report.
	 */
	public static class LibraryViewedData extends LocalyticsData {

	}

	/**
	 * Holds only the inherited timer, read as the time on screen.
	 */
	public static class YourNookTodayData extends LocalyticsData {

	}

	/**
	 * mPreviousScreen is not reset by clear, so it stays until a screen sets it again.
	 */
	public static class SigninData extends LocalyticsData {
		public int mLoginAttempts = 0;
		public StatusType mLoginStatus = StatusType.UNKNOWN;
		public int mSignupAttempts = 0;
		public StatusType mSignupStatus = StatusType.UNKNOWN;
		public boolean mDeferredLoginSelected = false;
		public ScreenType mPreviousScreen = null;
		public int mForgotPasswdAttempt = 0;
		public forgotPasswdStatusType mForgotpasswordstatus = forgotPasswdStatusType.UNKNOWN;

		@Override
		public void clear() {
			super.clear();
			mLoginAttempts = 0;
			mLoginStatus = StatusType.UNKNOWN;
			mSignupAttempts = 0;
			mSignupStatus = StatusType.UNKNOWN;
			mDeferredLoginSelected = false;
			mForgotPasswdAttempt = 0;
			mForgotpasswordstatus = forgotPasswdStatusType.UNKNOWN;
		}
	}

	/**
	 * The welcome screen of first-run setup: what the user did there ("SIGNIN", "DEFER",
	 * "ABANDONED", or "NA" before any choice) and the last legal terms opened from it.
	 */
	public static class WelcomeViewedData extends LocalyticsData {
		/**
		 * Both stay "NA" until the screen sets them, and are sent that way if the user leaves
		 * first.
		 */
		public String mAction = "NA";
		public String mLegalTerms = "NA";

		/**
		 * Stores the enum constant's name; a null argument throws before anything is stored.
		 */
		public void setLegalTerms(LegalTerms legalTerms) {
			mLegalTerms = legalTerms.name();
		}

		@Override
		public void clear() {
			super.clear();
			mAction = "NA";
			mLegalTerms = "NA";
		}
	}

	/**
	 * Sends the welcome screen's action, legal terms and time on screen, then starts over.
	 */
	public void reportWelcomeViewed() {
		// Three attributes built from welcomeViewedData; the duration is sent in raw milliseconds,
		// not bucketed like the other reports.
		Map<String, String> eventDetail = new HashMap<String, String>();
		eventDetail.put("Action", welcomeViewedData.mAction);
		eventDetail.put("Legal terms viewed", welcomeViewedData.mLegalTerms);
		eventDetail.put("Duration", Long.toString(welcomeViewedData.getTimerDuration()));
		reportEvent("Welcome Viewed", eventDetail);
		welcomeViewedData.clear();
	}

	/**
	 * Not synchronized; the first caller creates the instance and later callers get that same
	 * object.
	 */
	public static LocalyticsUtils getInstance() {
		if (instance == null) {
			instance = new LocalyticsUtils();
		}
		return instance;
	}
	
	/**
	 * Before create has built the session the value is dropped and nothing is logged, so
	 * dimensions set earlier are not sent later.
	 */
	public static void wrappedSetCustomDimension(int dimension, String value) {
		if (localyticsSession != null) {
			localyticsSession.setCustomDimension(dimension, value);
			Log.d("Localytics", "SetCustomDimension(" + dimension + ") = " + value);
		}
	}

	/**
	 * Null and empty both become "Production"; create passes the "test_label" preference here, so
	 * a device without that preference reports "Production".
	 */
	public static void setCustomDimensionTestId(String testId) {
		if (testId == null || testId.isEmpty()) {
			testId = "Production";
		}
		wrappedSetCustomDimension(CustomDimension.TEST_ID.getDimension(), testId);
	}

	/**
	 * An explicit REGISTERED, UNREGISTERED or DEMO is sent as given; only UNKNOWN goes through the
	 * guess below.
	 */
	private void setCustomDimensionCustomerIdType(String customerId, CustomerType customerType) {
		// If we are passed a CustomerType that is not CustomerType.UNKNOWN, we
		// blindly use it.
		if (customerType == CustomerType.UNKNOWN) {
			// If we don't know the customer type we can try to guess a bit 
			if (customerId != null && customerId.length() == 16) {
				// Only a 16-character id reaches here; characters 0 to 2 and 11 to 15 are compared
				// with two fixed prefixes and two fixed suffixes.
				String CBidsDemoPrefix = customerId.substring(0, 3);
				String CBidsDemodSuffix = customerId.substring(11, 16);
				if (("000".compareTo(CBidsDemoPrefix) == 0 ||
				     "100".compareTo(CBidsDemoPrefix) == 0) &&
					("N0150".compareTo(CBidsDemodSuffix) == 0 ||
					 "wvPK4".compareTo(CBidsDemodSuffix) == 0)) {
					// Needs one of the prefixes and one of the suffixes at once; any other
					// 16-character id made only of letters and digits becomes REGISTERED, and one
					// with other characters stays UNKNOWN.
					customerType = CustomerType.DEMO;
				} else if (customerId.matches("[a-zA-Z0-9]+")) {
					customerType = CustomerType.REGISTERED;
				}
			}
		}
		// A null id, or any length other than 16, keeps UNKNOWN, which is what create sends first
		// with a null id.
		wrappedSetCustomDimension(CustomDimension.CUSTOMER_ID_TYPE.getDimension(), customerType.name()); 
	}

	/**
	 * Returns null when the preference was never written, which setCustomDimensionTestId turns
	 * into "Production".
	 */
	public static String readTestLabelFromPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("test_label", null);
	}

	/**
	 * Sends "YES" or "NO" in the accessibility slot.
	 */
	public static void setCustomDimensionAccessibilityEnabled(boolean enabled) {
		wrappedSetCustomDimension(CustomDimension.ACCESSIBILITY_ENABLED.getDimension(), enabled ? "YES" : "NO");
	}

	/**
	 * The store that the device is in, "NA" outside one.
	 */
	public static void setCustomDimensionInstoreId(String instoreId) {
		// Passed on unchanged, so the caller supplies "NA" itself when the device is not in a
		// store.
		wrappedSetCustomDimension(CustomDimension.INSTORE_ID.getDimension(), instoreId);
	}

	/**
	 * Sets the profile dimensions from the current profile.
	 */
	public static void setCustomDimensionProfileIDANDProfileType(Context context) {
		// Reads the current profile id and type through the content resolver and passes them to
		// the overload below.
		ProfileHelper.AccountState accountState = ProfileHelper.getAccountState(context.getContentResolver());
		setCustomDimensionProfileIDANDProfileType(context, accountState.getProfileId(), accountState.getProfileType());
	}

	/**
	 * A type outside profileType2String is reported as UNKNOWN.
	 */
	public static void setCustomDimensionProfileIDANDProfileType(Context context, long profileId, int profileType) {
		// Example: type 2 gives "CHILD", while 3 or -1 give "UNKNOWN"; the id is always sent as
		// its decimal string.
		String type = "UNKNOWN";
		if (profileType >= 0 && profileType < profileType2String.length) {
			type = profileType2String[profileType];
		}
		wrappedSetCustomDimension(CustomDimension.PROFILE_ID.getDimension(), Long.toString(profileId));
		wrappedSetCustomDimension(CustomDimension.PROFILE_TYPE.getDimension(), type);
	}

	/**
	 * Safe to call more than once: the session and the device, source, test and customer-type
	 * dimensions are set up only on the first call, while open, the customer lookup and upload run
	 * on every call.
	 */
	public void create(final Context context) {

		// The dimensions are set right after the session is built because
		// wrappedSetCustomDimension drops values while the session is null.
		if (localyticsSession == null) {
			localyticsSession = new LocalyticsSession(context);

			String deviceId = DeviceUtils.getProductDeviceId(context);
			String sourceId = DeviceUtils.getProductSourceId(context);

			wrappedSetCustomDimension(CustomDimension.DEVICE_ID.getDimension(), deviceId);
			wrappedSetCustomDimension(CustomDimension.SOURCE_ID.getDimension(), sourceId);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			setCustomDimensionTestId(prefs.getString("test_label", null));
			setCustomDimensionCustomerIdType(null, CustomerType.UNKNOWN);
		}
		// Opening on each call lets a later create call also resume the same session.
		localyticsSession.open();// open the session

		// get user ID to be tagged with local analytics information
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(final Void... params) {
				// Any exception in the lookup is caught and printed, leaving the customer id and
				// its type dimension as they were before this run.
				try {
					String userId;
					CustomerType type = CustomerType.UNKNOWN;
					// A missing user record gives an empty id, which takes the unregistered path
					// below.
					IUserData ud = AuthenticationManager.getAuthenticationManager(context).getUserData();
					userId = ud != null ? ud.getCustID() : "";

					if (userId == null || userId.length() == 0) {
						// Order of lookup: the static cache, then the stored preference, then a
						// new "unregistered_" plus random UUID that is committed, so the same
						// anonymous id is reused across restarts.
						if (unregisteredUserID == null || unregisteredUserID.length() == 0) {
							SharedPreferences prefs = context.getSharedPreferences("Localytics",
									Context.MODE_PRIVATE);
							unregisteredUserID = prefs.getString("unregisteredid", null);
							if (unregisteredUserID == null || unregisteredUserID.length() == 0) {
								unregisteredUserID = "unregistered_" + UUID.randomUUID().toString();
								prefs.edit().putString("unregisteredid", unregisteredUserID).commit();
							}
						}
						userId = unregisteredUserID;
						type = CustomerType.UNREGISTERED;
					}
					// The type stays UNKNOWN for a real account id, so
					// setCustomDimensionCustomerIdType guesses from the id; generated ids are sent
					// as UNREGISTERED.
					localyticsSession.setCustomerId(userId);
					setCustomDimensionCustomerIdType(userId, type);
				} catch (Exception e) {
					// ignore possible runtime exceptions when getting customer
					// id
					// but report them anyway
					e.printStackTrace();
				}
				return null;
			}
		};
		// The task runs off the main thread, and the upload below is requested without waiting for
		// it, so the customer id may reach the session after this upload.
		asyncTask.execute();
		localyticsSession.upload();
	}

	/**
	 * The screen's display name (underscores as spaces) is logged, kept in sCurrentScreen, tagged
	 * and left as a crash breadcrumb, all only when the session exists.
	 */
	public void tagScreen(ScreenType screenType) {
		if (localyticsSession != null) {
			Log.d("Localytics", "TagScreen: " + screenType.getName());
			sCurrentScreen = screenType.getName();
			localyticsSession.tagScreen(screenType.getName());
			CrashTracker.leaveBreadcrumb(screenType.getName());
		}
	}

	/** Tags a screen named by a store page. */
	public void tagScreen(String screenName) {
		// Same as the enum version without the log line; the name is used exactly as given.
		if (localyticsSession != null) {
			sCurrentScreen = screenName;
			localyticsSession.tagScreen(screenName);
			CrashTracker.leaveBreadcrumb(screenName);
		}
	}

	/**
	 * Tags the screen first, then opens the session and uploads.
	 */
	public void resume(ScreenType screenType) {
		tagScreen(screenType);
		resume();
	}

	public void resume() {
		if (localyticsSession != null) {
			localyticsSession.open();
			localyticsSession.upload();
		}
	}

	/**
	 * Closing and then uploading sends what the session has queued so far; resume or create opens
	 * the session again.
	 */
	public void pause() {
		if (localyticsSession != null) {
			localyticsSession.close();
			localyticsSession.upload();
		}
	}

	public void reportEvent(String event) {
		if (localyticsSession != null) {
			Log.d("Localytics", "Event: " + event);
			localyticsSession.tagEvent(event);
		}
	}

	/**
	 * eventDetail must not be null, since its toString is logged before the try. An lvt of zero or
	 * less sends a plain event; a positive one is also passed to the session as the value the
	 * event adds to the customer's total.
	 */
	public void reportEvent(String event, Map<String, String> eventDetail, long lvt) {
		if (localyticsSession != null) {
			String logString = "Event: " + event;
			logString += ", Values: " + eventDetail.toString();
			logString += ", LVT: " + Long.toString(lvt);
			Log.d("Localytics", logString);
			try {
				// Any exception from the session is caught and only logged, so a failed report
				// never reaches the caller.
				if (lvt <= 0) {
					localyticsSession.tagEvent(event, eventDetail);
				} else {
					localyticsSession.tagEvent(event, eventDetail, null, lvt);
				}
			} catch (Exception e) {
				Log.d("Localytics", "Error: " + e);
			}
		}
	}

	public void reportEvent(String event, Map<String, String> eventDetail) {
		reportEvent(event, eventDetail, 0);
	}

	/**
	 * Parses eventDetails as a JSON object of attributes and sends them like the Map overload; a
	 * string that does not parse as a JSON object lands in the empty catch and nothing is sent.
	 */
	public void reportEvent(String event, String eventDetails, long lvt) {
		LocalyticsSession localyticsSession;
		localyticsSession = LocalyticsUtils.localyticsSession;
		try {
			if (localyticsSession != null) {
				JSONObject json = new JSONObject(eventDetails);
				Map<String, String> values = new HashMap<String, String>();

				Iterator<String> it = json.keys();

				while (it.hasNext()) {

					String key = it.next();
					String value = json.getString(key);
					// Empty values are left out and logged rather than sent. Example:
					// {"A":"x","B":""} sends only A.
					if (value != null && !value.isEmpty()) {
						values.put(key, value);
					} else {
						Log.d("Localytics", "Empty value encountered while trying to report event '" + event + "': for attribute: " + key);
					}
				}
				String logString = "Event: " + event;
				logString += ", Values: " + values.toString();
				Log.d("Localytics", logString);
				if (lvt <= 0) {
					LocalyticsUtils.localyticsSession.tagEvent(event, values);
				} else {
					LocalyticsUtils.localyticsSession.tagEvent(event, values, null, lvt);
				}
			}

		} catch (JSONException e) {
		}
	}

	public void reportEvent(String event, String eventDetails) {
		reportEvent(event, eventDetails, 0);
	}

	/**
	 * Sends the event from the JSON details, then replaces cloudContextData with the attributes in
	 * context, but only while the session exists.
	 */
	public void reportEvent(String event, String eventDetails, String context, long lvt) {
		reportEvent(event, eventDetails, lvt);
		if (localyticsSession != null) {
			// It is filled after the event is sent, so it does not affect this event.
			saveAttributes(context);
		}

	}

	/**
	 * Keeps the attributes of a JSON object in cloudContextData, for the product page opened
	 * next. cloudContextData is emptied before parsing. A string that fails to parse therefore
	 * leaves it empty rather than holding the previous values.
	 */
	public void saveAttributes(String attributes) {
		try {
			cloudContextData.clear();
			JSONObject json = new JSONObject(attributes);
			Iterator<String> it = json.keys();

			while (it.hasNext()) {

				String key = it.next();
				String value = json.getString(key);
				cloudContextData.put(key, value);
			}
		} catch (JSONException ignored) {
		}
	}

	/**
	 * A shop list, or the list of lists, was viewed.
	 */
	public void reportListViewed(String event, String eventDetails) {
		// Passes straight to the JSON overload with no customer value.
		reportEvent(event, eventDetails);
	}

	public void reportEvent(String event, String jsonDetails, String context) {
		reportEvent(event, jsonDetails, context, 0);
	}

	public void reportScreen(String screenTag) {
		if (localyticsSession != null) {
			Log.d("Localytics", "TagScreen: " + screenTag);
			sCurrentScreen = screenTag;
			localyticsSession.tagScreen(screenTag);
			CrashTracker.leaveBreadcrumb(screenTag);
		}
	}

	// ############ P DEVICE HOME REPORTERS ############

	public static void reportDeviceHome(String destination) {
		// Only passes the destination on to AnalyticsManager.
		AnalyticsManager.reportDeviceHome(destination);
	}

	public static void reportPromoWidgetClicked(String promoTitle) {
		Map<String, String> eventDetail = new HashMap<String, String>();
		// A null title is sent as "NA".
		eventDetail.put("Promotion title", promoTitle != null ? promoTitle : "NA");
		getInstance().reportEvent("Promo Widget Clicked", eventDetail);
	}

	// ############ P LIBRARY REPORTERS ############

	/**
	 * The sample state set in libraryModifiedData just before goes with the event.
	 */
	public static void reportLibraryModified(LibraryModifiedAction action, String ean) {
		// Uses "NA" as the title.
		reportLibraryModified(action, ean, "NA");
	}

	public static void reportLibraryModified(LibraryModifiedAction action, String ean, String title) {
		// A null EAN is sent as "NA"; the title is passed as given.
		AnalyticsManager.reportLibraryModified(action.name(), ean != null ? ean : "NA", title);
	}

	public static void reportLibraryModified(LibraryModifiedAction action, String ean, String relation, String shelf,
			int shelfCount, int itemCount, String avatar) {
		// All values, including a null EAN, are passed on unchanged.
		AnalyticsManager.reportLibraryModified(action.name(), ean, relation, shelf, shelfCount, itemCount, avatar);
	}

	/**
	 * Sends how the library was set up while it was on screen, with the time since
	 * libraryViewedData's start, then starts over.
	 */
	public static void reportLibraryViewed(int numberOfShelves, String filterType, String sortType, int totalItems,
			int numberOfSideloads, boolean categoriesEnable, boolean stackEnable, boolean shelfStackEnable,
			boolean authorStackEnable, boolean downloadedOnly, boolean unreadOnly, boolean showSamples,
			boolean showShelved, boolean viewStyleIsGrid) {
		// Reads the library holder's timer; libraryViewedData must have been started when the
		// library appeared for the time on screen to mean anything.
		LocalyticsUtils localyticsInstance = LocalyticsUtils.getInstance();
		LibraryViewedData libraryViewedData = localyticsInstance.libraryViewedData;

		// Casts the milliseconds to int and then divides by 1000. Example: 125,700 ms gives 125
		// seconds, which the limits below place between 60 and 180.
		int timeOnScreen = (int) libraryViewedData.getTimerDuration() / 1000;
		// The ascending limits, in seconds, define the buckets that createRangedAttribute puts the
		// value in; the exact second count is also sent as the raw attribute.
		String timeOnScreenRangeString = LocalyticsSession.createRangedAttribute(timeOnScreen, new int[] { 1, 6, 11, 31, 60, 180, 360, 660,
				1260, 1860, 2760, 3600, 5460, 7200 });

		Map<String, String> eventDetail = new HashMap<String, String>();
		eventDetail.put("Custom shelves", Integer.toString(numberOfShelves));
		eventDetail.put("Filter type", filterType != null ? filterType : "NA");
		eventDetail.put("Sort type", sortType != null ? sortType : "NA");
		eventDetail.put("Total items", Integer.toString(totalItems));
		eventDetail.put("Sideloaded items", Integer.toString(numberOfSideloads));
		eventDetail.put("Categories", categoriesEnable ? "YES" : "NO");
		eventDetail.put("Library stacks", stackEnable ? "YES" : "NO");
		eventDetail.put("Shelf stacks", shelfStackEnable ? "YES" : "NO");
		eventDetail.put("Author stacks", authorStackEnable ? "YES" : "NO");
		eventDetail.put("Downloaded only", downloadedOnly ? "YES" : "NO");
		eventDetail.put("Unread only", unreadOnly ? "YES" : "NO");
		eventDetail.put("Show samples", showSamples ? "YES" : "NO");
		eventDetail.put("Show shelved", showShelved ? "YES" : "NO");
		eventDetail.put("View style", viewStyleIsGrid ? "GRID" : "LIST");
		eventDetail.put("Time on screen", timeOnScreenRangeString);
		eventDetail.put("Time on screen (raw)", Integer.toString(timeOnScreen));

		localyticsInstance.reportEvent("Library Viewed", eventDetail);
		libraryViewedData.clear();
	}

	/**
	 * The counts of the current profile's library.
	 */
	public static void reportLibraryProfileAttribute(int totalItems, int numberOfPurchases, int numberOfSideloads, int numberOfSamples) {
		// Four counts sent as text, with no timer and no holder to clear.
		Map<String, String> eventDetail = new HashMap<String, String>();
		eventDetail.put("Total items", Integer.toString(totalItems));
		eventDetail.put("Purchased items", Integer.toString(numberOfPurchases));
		eventDetail.put("Sideloaded items", Integer.toString(numberOfSideloads));
		eventDetail.put("Sample items", Integer.toString(numberOfSamples));
		getInstance().reportEvent("Library Profile", eventDetail);
	}

	/**
	 * A series grouping that the user suggested, with the attributes the feedback screen gathered.
	 */
	public static void reportSeriesCorrectionEvent(Map<String, String> eventDetail) {
		// The map is passed on as gathered.
		AnalyticsManager.reportSeriesCorrectionEvent(eventDetail);
	}

	// ############ LIBRARY SETTINGS FOR FEEDBACK ############
	// They read the profile's keys of the library's preferences file, as
	// DefaultLibraryPreferences writes them.

	public static String getActiveTab(SharedPreferences preferences, long profileId) {
		// The profile prefix keeps each profile's keys apart; with no stored value the library's
		// default tab position is returned, as a decimal string.
		return Integer.toString(preferences.getInt(ConfigFlags.getProfilePrefix(profileId) + "library_tab_position",
				LibraryUtils.getLibraryTabDefaultPosition()));
	}

	public static String getAllTitlesMediaType(SharedPreferences preferences, long profileId) {
		return getMediaType(preferences, profileId, "ALL");
	}

	public static String getArchivedMediaType(SharedPreferences preferences, long profileId) {
		return getMediaType(preferences, profileId, "ARCHIVED");
	}

	public static String getAllTitlesSortType(SharedPreferences preferences, long profileId) {
		return getSortType(preferences, profileId, "ALL");
	}

	public static String getArchivedSortType(SharedPreferences preferences, long profileId) {
		return getSortType(preferences, profileId, "ARCHIVED");
	}

	public static String getShelvesSortType(SharedPreferences preferences, long profileId) {
		return getSortType(preferences, profileId, "SHELVES");
	}

	public static String getShowDownloadedItemsPref(SharedPreferences preferences, long profileId) {
		return getFlag(preferences, profileId, "library_downloaded_only", false);
	}

	public static String getShowUnreadItemsPref(SharedPreferences preferences, long profileId) {
		return getFlag(preferences, profileId, "library_unread_only", false);
	}

	public static String getShowSamplesPref(SharedPreferences preferences, long profileId) {
		return getFlag(preferences, profileId, "library_show_sample", true);
	}

	public static String getShowShelvesItemsPref(SharedPreferences preferences, long profileId) {
		return getFlag(preferences, profileId, "library_show_shelves_item", true);
	}

	private static String getMediaType(SharedPreferences preferences, long profileId, String titlesType) {
		try {
			// A value stored under the key as another type makes getString throw
			// ClassCastException, which gives "ALL" just like a missing key.
			return preferences.getString(ConfigFlags.getProfilePrefix(profileId) + "media_type_" + titlesType, "ALL");
		} catch (ClassCastException e) {
			return "ALL";
		}
	}

	/**
	 * The sort type is kept as the ordinal of LibrarySortType.
	 */
	private static String getSortType(SharedPreferences preferences, long profileId, String titlesType) {
		// Example: a stored ordinal that is out of range for LibrarySortType gives "NA", and a
		// missing key gives MOST_RECENT's name.
		int ordinal = preferences.getInt(ConfigFlags.getProfilePrefix(profileId) + "sort_type_" + titlesType,
				LibrarySortType.MOST_RECENT.ordinal());
		return ordinal >= 0 && ordinal < LibrarySortType.values().length ? LibrarySortType.values()[ordinal].name() : "NA";
	}

	private static String getFlag(SharedPreferences preferences, long profileId, String key, boolean defaultValue) {
		// Returns "Yes" or "No", unlike the "YES" and "NO" that the events here send.
		return preferences.getBoolean(ConfigFlags.getProfilePrefix(profileId) + key, defaultValue) ? "Yes" : "No";
	}

	/**
	 * How many times the download of a title was tried again.
	 */
	public static int getNumberOfDownloadRetries(Context context, String productId) {
		// Retries are counted per product id in a separate preferences file; a title with no
		// stored count gives 0.
		return context.getSharedPreferences(DownloadConstants.DOWNLOAD_RETRY_PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getInt(productId, 0);
	}

	// ############ P ERROR REPORTERS ############

	/**
	 * An error shown to the user, as the analytics manager reports it: with the product type
	 * only, or with the book's EAN, file version, format and product type.
	 */
	public static class ErrorOccurredInfo extends AnalyticsManager.ErrorOccurredInfo {
		/**
		 * EAN and the fifth base value are "NA"; only the product type is added after the base
		 * constructor.
		 */
		public ErrorOccurredInfo(String domain, String title, String message, String productType) {
			super(domain, title, message, "NA", "NA");
			setProductType(productType);
		}

		public ErrorOccurredInfo(String domain, String title, String message, String ean, String fileVersion,
				String formatType, String productType) {
			// The fifth base value is "NA", and the file version, format and product type are set
			// after the base constructor.
			super(domain, title, message, ean, "NA");
			setFileVersion(fileVersion);
			setFormatType(formatType);
			setProductType(productType);
		}

		public ErrorOccurredInfo(String domain, String title, String message, String ean, int fileVersion,
				String formatType, String productType) {
			// Converts the numeric file version to text and uses the String constructor.
			this(domain, title, message, ean, Integer.toString(fileVersion), formatType, productType);
		}
	}

	public static void reportErrorOccurredEvent(ErrorOccurredInfo info) {
		AnalyticsManager.reportErrorOccurredEvent(info);
	}

	// ############ P WIDGET REPORTERS ############

	/**
	 * A widget opened the library (product null) or a title.
	 */
	public static void reportWidgetViewed(WidgetType widgetType, WidgetAction widgetAction, Product product) {
		// A null product, or a null EAN or title, is sent as "NA"; the enum values go by name.
		String ean = product != null && product.getEan() != null ? product.getEan() : "NA";
		String title = product != null && product.getTitle() != null ? product.getTitle() : "NA";
		AnalyticsManager.reportWidgetViewed(widgetType.name(), widgetAction.name(), ean, title);
	}

	public static void reportWidgetResized(WidgetType widgetType, Bundle newOptions) {
		AnalyticsManager.reportWidgetResized(widgetType.name(), newOptions);
	}

	// ############ P SCREEN REPORTERS ############

	public static void reportSearchUsed(int searchItemIndex, int productCategory, String productEan, String productAuthor,
			String productTitle, String productPublisher, String searchTerm, String qid, String sortMethod,
			int curContentType, Map cloudData) {

		// cloudData must not be null, since isEmpty is called on it without a check, unlike
		// reportProductDetailViewed.
		LocalyticsUtils localyticsInstance = LocalyticsUtils.getInstance();
		SearchData localyticsSearchData = localyticsInstance.searchData;

		// A negative index following a chosen search item only resets the flag
		// and reports nothing
		if (searchItemIndex >= 0) {
			// Example: index 3 sets the flag and reports; a following -1 clears it and returns; a
			// second -1 then reports, with a ranking of -1.
			localyticsSearchData.mSearchItemChosen = true;
		} else if (localyticsSearchData.mSearchItemChosen) {
			localyticsSearchData.mSearchItemChosen = false;
			return;
		}

		String productType = "NONE";
		try {
			// A code outside 0 to 7 throws here and keeps "NONE".
			productType = productTypes[productCategory];
		} catch (Exception ignored) {
			// We don't need to catch this exception because we can just keep
			// productCategory: "NONE"
		}
		String cntCategoryType = "UNKNOWN";
		// -1 means all categories were searched; any other code outside the table keeps "UNKNOWN".
		if (curContentType == -1) {
			cntCategoryType = "ALL";
		} else {
			try {
				cntCategoryType = productTypes[curContentType];
			} catch (Exception ignored) {
				// We don't need to catch this exception because we can just keep
				// curContentType: "UNKNOWN"
			}
		}

		// Result ranking selected
		String resultRankingSelectedString = LocalyticsSession
				.createRangedAttribute(searchItemIndex, new int[] { 0, 1, 4, 7, 10, 13, 21, 41, 61, 81, 101 });

		// Search completed time (raw)
		int searchCompletedTime = (int) localyticsSearchData.getSearchCompletedDuration() / 1000;

		// Time on screen
		int timeOnScreen = (int) localyticsSearchData.getTimerDuration() / 1000;
		// Seconds spent on the search screen, bucketed by limits ranging from 1 to 241 seconds;
		// the raw count goes with it.
		String timeOnScreenRangeString = LocalyticsSession.createRangedAttribute(timeOnScreen, new int[] { 1, 6, 11, 16, 21, 31, 41, 61,
				121, 181, 241 });

		// A null QID is sent as "NA"; sortMethod is put as given.
		if (qid == null)
			qid = "NA";

		Map<String, String> eventDetail = new HashMap<String, String>();

		eventDetail.put("Search completed time (raw)", Integer.toString(searchCompletedTime));
		eventDetail.put("Product type", productType);
		eventDetail.put("Product EAN", productEan != null ? productEan : "NA");
		eventDetail.put("Product Author", productAuthor != null ? productAuthor : "NA");
		eventDetail.put("Product Title", productTitle != null ? productTitle : "NA");
		eventDetail.put("Product Publisher", productPublisher != null ? productPublisher : "NA");
		eventDetail.put("Category ID", cntCategoryType);
		eventDetail.put("Search term", (searchTerm != null) ? searchTerm : "NA");
		eventDetail.put("Result ranking selected", resultRankingSelectedString);
		eventDetail.put("Result ranking (raw)", Integer.toString(searchItemIndex));
		eventDetail.put("QID", qid);
		eventDetail.put("Sort type", "NA");
		eventDetail.put("Sort method", sortMethod);
		eventDetail.put("Filter method", localyticsSearchData.mFilterMethod);
		eventDetail.put("Language method", localyticsSearchData.mLanguageMethod);
		eventDetail.put("Action selected", localyticsSearchData.mAction != null ? localyticsSearchData.mAction.name() : "NA");
		eventDetail.put("Result section selected", localyticsSearchData.mResultSectionSelected);
		eventDetail.put("Time searching", timeOnScreenRangeString);
		eventDetail.put("Time searching (raw)", Integer.toString(timeOnScreen));
		eventDetail.put("Previous screen", "NA");
		// These values are in the global shopping events spec
		eventDetail.put("Shop section", "NA");
		eventDetail.put("List position", "0");
		eventDetail.put("List title", "NA");
		eventDetail.put("List EAN position", "0");
		eventDetail.put("List View All clicked", "NO");
		eventDetail.put("Promotion title", "NA");
		eventDetail.put("Promotion position", "0");
		eventDetail.put("Promotion selected", "NO");
		eventDetail.put("Promotion EAN", "NA");

		// Cloud attributes replace same-named values set above; the map is then emptied so they go
		// with only one event.
		if (!cloudData.isEmpty()) {
			eventDetail.putAll(cloudData);
			cloudData.clear();
		}
		localyticsInstance.reportEvent("Search Used", eventDetail);

		// Resets the timer only; SearchData has no clear of its own, so its other fields, the
		// chosen flag included, keep their values.
		localyticsSearchData.clear();
	}

	/** Reports the purchase of the title, noting whether it was on the profile's wishlist. */
	public static void reportPurchase(String ean, boolean onWishlist) {
		// The flag goes into pdpData, but the event below does not read it.
		getInstance().pdpData.mOnWishlist = onWishlist;
		reportPurchase(ean);
	}

	public static void reportPurchase(String ean) {
		LocalyticsUtils localyticsInstance = LocalyticsUtils.getInstance();
		PurchaseData purchaseData = localyticsInstance.purchaseData;

		// We will only report a purchase event if we get the success for a
		// purchase we have actually been a part of
		if (purchaseData.mEan.compareTo("NA") != 0) {
			// A success for some other EAN cancels the pending purchase. Once a purchase is
			// pending, ean must not be null, since compareTo is called on it.
			if (ean.compareTo(purchaseData.mEan) != 0) {
				// Clear if we somehow receive a weird purchase event.
				purchaseData.clear();
				return;
			}
		} else {
			// Don't report anything if we get a rogue purchase intent and we
			// don't believe we were part of a purchase
			return;
		}

		// Several attributes stay at fixed "NA" or "NO" values; only the EAN, type, publisher,
		// author, price, title, message id, currency and the purchaseData flags carry real data.
		Map<String, String> eventDetail = new HashMap<String, String>();

		String currentScreen = "NA";
		String purchaseType = "NA";
		String sampleEAN = "NA";
		String listId = "NA";
		String listPosition = "NA";
		String productEAN = ean;
		String productType = "UNKNOWN";
		String productAuthor = purchaseData.mAuthor;
		String productListPosition = "NA";
		String productPrice = purchaseData.mPrice;
		String productPriceDiscounted = "NA";
		String purchaseSuccess = "NA";
		String productTitle = purchaseData.mTitle;
		String messageID = "NA";
		String currencyCode = purchaseData.mCurrencyCode;
		String buyNow = "NO";

		String productPublisher = "NA";
		if (purchaseData.mPublisher != null && !purchaseData.mPublisher.isEmpty()) {
			productPublisher = purchaseData.mPublisher;
		}

		// An out-of-range mProductType throws here and leaves "UNKNOWN".
		try {
			productType = productTypes[purchaseData.mProductType];
		} catch (Exception ignored) {
			// We don't need to catch this exception because we can just keep productCategory: "UNKNOWN"
		}

		PDPData pdpData = localyticsInstance.pdpData;

		// The message id is looked up by the product page's EAN in pdpData, not by the purchased
		// EAN.
		messageID = pdpData.mEanToMessageId.get(pdpData.mEan);

		if (messageID == null || messageID.isEmpty()) {
			messageID = "NA";
		}

		eventDetail.put("Current Screen", currentScreen);
		eventDetail.put("Purchase type", purchaseType);
		eventDetail.put("Sample EAN", sampleEAN);
		eventDetail.put("List ID", listId);
		eventDetail.put("List position", listPosition);
		eventDetail.put("Product EAN", productEAN);
		eventDetail.put("Product Type", productType);
		eventDetail.put("Product Publisher", productPublisher);
		eventDetail.put("Product Author", productAuthor);
		eventDetail.put("Product List Position", productListPosition);
		eventDetail.put("Price", productPrice);
		// After the map is built this number, times 100 and cast to long, is also the event's
		// customer value: 12.5 becomes 1250, and 0 sends a plain event.
		eventDetail.put("Price (Num)", Float.toString(purchaseData.mPriceNum));
		eventDetail.put("Price Discounted", productPriceDiscounted);
		eventDetail.put("Purchase success", purchaseSuccess);
		eventDetail.put("Product Title", productTitle);
		eventDetail.put("Message ID", messageID);
		eventDetail.put("Currency code", currencyCode);
		eventDetail.put("Buy now", buyNow);
		eventDetail.put("Price difference", Float.toString(purchaseData.mPriceDifference));
		eventDetail.put("Error code", purchaseData.mErrorCode);
		eventDetail.put("Search purchase", purchaseData.mIsSearchPurchase ? "YES" : "NO");

		// LVT is the price in cents
		localyticsInstance.reportEvent("Purchase", eventDetail, (long) (100 * purchaseData.mPriceNum));

		// Now clear it and return.
		purchaseData.clear();
	}

	/**
	 * cloudData may be null here; when it is not, its entries override the attributes built below
	 * and it is then emptied.
	 */
	public static void reportProductDetailViewed(Map cloudData) {
		LocalyticsUtils localyticsInstance = LocalyticsUtils.getInstance();
		LocalyticsSession localyticsSession = null;
		PDPData pdpData = localyticsInstance.pdpData;

		// There is a possibility that we get event without anything, this will
		// make for bad data
		if (pdpData.mEan.isEmpty()) {
			// An empty EAN is the cleared state, so a report without a product page since the last
			// clear sends nothing.
			return;
		}

		String prevScreen = "NA"; // we don't really trck previous screens this
		// well at all
		String productType = "UNKNOWN";
		try {
			productType = productTypes[pdpData.productType];
		} catch (Exception ignored) {
			// We don't need to catch this exception because we can just keep
			// productCategory: "UNKNOWN"
		}
		// Same whole-second conversion as the other timers; the limits below run from 1 to 241
		// seconds.
		int timeOnScreen = (int) pdpData.getTimerDuration() / 1000;
		localyticsSession = LocalyticsUtils.localyticsSession;
		String timeOnScreenRangeString = LocalyticsSession.createRangedAttribute(timeOnScreen, new int[] { 1, 6, 11, 16, 21, 31, 41,
				61, 121, 181, 241 });
		// Null or empty text becomes "NA" for the sample EAN, author, publisher and title.
		String sampleEan = pdpData.mSampleEan != null && !pdpData.mSampleEan.isEmpty() ? pdpData.mSampleEan : "NA";
		String productAuthor = pdpData.mProductAuthor != null && !pdpData.mProductAuthor.isEmpty() ? pdpData.mProductAuthor : "NA";
		String productPublisher = pdpData.mProductPublisher != null && !pdpData.mProductPublisher.isEmpty() ? pdpData.mProductPublisher
				: "NA";
		String productTitle = pdpData.mProductTitle != null && !pdpData.mProductTitle.isEmpty() ? pdpData.mProductTitle : "NA";

		// MessageID is tricker because we don't have any clear way of passing
		// this information so we have to cache it.
		String messageID = pdpData.mEanToMessageId.get(pdpData.mEan);

		// A product without a cached id, or with an empty one, sends "NA".
		if (messageID == null || messageID.isEmpty()) {
			messageID = "NA";
		}

		Map<String, String> eventDetail = new HashMap<String, String>();
		eventDetail.put("Original content ID", pdpData.mEan);
		eventDetail.put("Product type", productType);
		eventDetail.put("Previous screen", prevScreen);
		eventDetail.put("Share type", pdpData.mShareType);
		eventDetail.put("Share success", "NA");
		eventDetail.put("Free sample selected", pdpData.mSampleSelected ? "YES" : "NO");
		eventDetail.put("Free trial selected", pdpData.mFreeTrialSelected ? "YES" : "NO");
		eventDetail.put("Sample EAN", sampleEan);
		eventDetail.put("Buy selected", pdpData.mBuySelected ? "YES" : "NO");
		eventDetail.put("Editorial reviews expanded", pdpData.mEditorialReviewsExpanded ? "YES" : "NO");
		eventDetail.put("Customer reviews expanded", pdpData.mCustomerReviewsExpanded ? "YES" : "NO");
		eventDetail.put("Time on screen", timeOnScreenRangeString);
		eventDetail.put("Time on screen (raw)", Integer.toString(timeOnScreen));
		eventDetail.put("Product Author", productAuthor);
		eventDetail.put("Product Publisher", productPublisher);
		eventDetail.put("Product Title", productTitle);
		eventDetail.put("Message ID", messageID);
		eventDetail.put("On wishlist", pdpData.mOnWishlist ? "YES" : "NO");
		eventDetail.put("Previous screen", "NA");
		// These values are in the global shopping events spec
		eventDetail.put("Shop section", pdpData.mShopSection);
		eventDetail.put("List position", "0");
		eventDetail.put("List title", "NA");
		eventDetail.put("List EAN position", "0");
		eventDetail.put("List View All clicked", "NO");
		eventDetail.put("Promotion title", "NA");
		eventDetail.put("Promotion position", "0");
		eventDetail.put("Promotion selected", "NO");
		eventDetail.put("Promotion EAN", "NA");

		String starsAssigned = "NA";
		// Any rating from 0 up is sent as the float's text, for example 4.0 as "4.0".
		if (pdpData.mStarsAssigned >= 0) {
			starsAssigned = Float.toString(pdpData.mStarsAssigned);
		}
		eventDetail.put("Stars assigned", starsAssigned);
		// The product page state goes by name, or "NA" when none was set.
		eventDetail.put("PD Type", pdpData.mPDPState != null ? pdpData.mPDPState.name() : "NA");

		// Add any cloud data that was sent
		if (cloudData != null) {
			// Copying and then clearing means the cloud attributes are spent on this one product
			// page event.
			if (!cloudData.isEmpty()) {
				eventDetail.putAll(cloudData);
				cloudData.clear();
			}
		}
		// This finally sends the PDV data to the session. At this point we
		// want to make sure that we clear the event.
		localyticsInstance.reportEvent("Product Detail Viewed", eventDetail);
		// Resets the product page so the next one starts with an empty EAN.
		pdpData.clear();
	}

	/**
	 * A crash breadcrumb is left for the closed title before anything is sent.
	 */
	public static void reportContentConsumed(String contentID, int consumedContentType, boolean isSampleString, String theme) {
		CrashTracker.leaveBreadcrumb("Close: " + contentID);

		LocalyticsUtils localyticsInstance = LocalyticsUtils.getInstance();

		ContentConsumedData contentConsumedData = localyticsInstance.contentConsumedData;

		// Time reading in whole seconds from the holder's timer, bucketed by limits ranging from 1
		// second to 7200 seconds.
		int timeReading = (int) contentConsumedData.getTimerDuration() / 1000;

		String timeReadingRangedString = LocalyticsSession.createRangedAttribute(timeReading, new int[] { 1, 6, 11, 31, 60, 180, 360, 660,
				1260, 1860, 2760, 3600, 5460, 7200 });
		String timeReadingRawString = Integer.toString(timeReading);

		// No matter what if time reading is negative we will set it to NA for
		// the raw time and range time
		if (timeReading < 0) {
			// A negative count sends "NA" for both the bucket and the raw value.
			timeReadingRawString = "NA";
			timeReadingRangedString = "NA";
		}

		// Open time in seconds with three decimals: 1,234 ms gives "1.234"; a zero duration,
		// meaning the open timer was not completed, gives "NA".
		Float openReadingSec = (float) contentConsumedData.getOpenDuration() / 1000;
		String openReadingString = String.format("%.3f", openReadingSec);
		if (openReadingSec == 0.0f) {
			openReadingString = "NA";
		}

		// These are the remaining values for consumer data that we never track
		String percent_consumed = "NA";
		String lastReadingPostions = "NA";
		// Page turns, dictionary lookups and the search, contents and info flags come from the
		// holder; the other reading values stay "NA".
		String pageTurns = Integer.toString(contentConsumedData.mPageTurns);
		String totalPercentRead = "NA";
		String searchUsed = contentConsumedData.mSearchUsed ? "YES" : "NO";
		String listExit = contentConsumedData.mTOCViewed ? "YES" : "NO";
		String infoViewed = contentConsumedData.mInfoViewed ? "YES" : "NO";

		String prevScreen = "NA";

		// get product attributes

		String productAttributeContentType = "UNKNOWN";

		// An out-of-range content type throws here and keeps "UNKNOWN".
		try {
			productAttributeContentType = productTypes[consumedContentType];
		} catch (Exception ignored) {
			// We don't need to catch this exception because we can just keep
			// productCategory: "UNKNOWN"
		}

		if (theme == null || theme.isEmpty()) {
			theme = "NA";
		}

		Map<String, String> eventDetail = new HashMap<String, String>();

		eventDetail.put("Previous screen", prevScreen);
		eventDetail.put("Content ID", contentID);
		eventDetail.put("Theme", theme);
		eventDetail.put("Content type", productAttributeContentType);
		eventDetail.put("Sample", isSampleString ? "YES" : "NO");
		eventDetail.put("% consumed", percent_consumed);
		eventDetail.put("Last read position", lastReadingPostions);
		eventDetail.put("# page turns", pageTurns);
		eventDetail.put("Total % read", totalPercentRead);
		eventDetail.put("Search used", searchUsed);
		eventDetail.put("List exit", listExit);
		eventDetail.put("Info viewed", infoViewed);
		eventDetail.put("Time reading", timeReadingRangedString);
		eventDetail.put("Time reading (raw)", timeReadingRawString);
		eventDetail.put("Epub open time (raw)", openReadingString);
		eventDetail.put("Dictionary lookups", Integer.toString(contentConsumedData.mDictionaryCount));
		// The system flag wins; otherwise a brightness of 0 or more is sent as a number and -1 as
		// "NA".
		eventDetail.put("Brightness", contentConsumedData.mIsUseSystemChecked ? "SYSTEM"
				: contentConsumedData.mBrightness >= 0 ? Integer.toString(contentConsumedData.mBrightness) : "NA");
		eventDetail.put("In-store ID", contentConsumedData.mContentCosumentInStoreID);

		localyticsInstance.reportEvent("Content Consumed", eventDetail);
		// Resets the counters and flags for the next title.
		contentConsumedData.clear();
	}
	
	
	/**
	 * Sends session-wide totals from sessionSummaryData, then resets them.
	 */
	public static void reportSessionSummary() {
		LocalyticsUtils localyticsInstance = LocalyticsUtils.getInstance();

		SessionSummaryData sessionSummaryData = localyticsInstance.sessionSummaryData;

		// Session length in whole seconds, bucketed by limits that reach 18000 seconds.
		int sessionDuration = (int) sessionSummaryData.getTimerDuration() / 1000;

		String sessionDurationRangedString = LocalyticsSession.createRangedAttribute(sessionDuration, new int[] { 1, 6, 11, 31, 60, 180,
				360, 660, 1260, 1860, 2760, 3600, 7200, 18000 });
		String sessionDurationRawString = Integer.toString(sessionDuration);

		// No matter what if the duration of the session is negative we
		// negative we don't have a duration to report
		if (sessionDuration < 0) {
			sessionDurationRangedString = "NA";
			sessionDurationRawString = "NA";
		}

		String totalReadingPos = "NA";
		String successfulSearches = "NA";

		String totalSearches = Integer.toString(sessionSummaryData.mNumSearches);

		// The download time total is bucketed by its own limits, in single steps from 1 to 11 and
		// then wider ones.
		String totalDownloadSizeRanged = LocalyticsSession.createRangedAttribute(sessionSummaryData.mTotalDownloadTime, new int[] { 1, 2,
				3, 4, 5, 6, 7, 8, 9, 10, 11, 61, 180, 360, 660, 1260, 2460, 3600, 7200 });

		String totalDownloadTime_Raw = Integer.toString(sessionSummaryData.mTotalDownloadTime);

		// Reporting size in range of KB
		int Download_sizeKB = (int) (sessionSummaryData.mTotalDownloadSize / 1000);
		// The size is first divided by 1000: 2,500,000 gives 2500, which falls between the 2000
		// and 6000 limits.
		String totalDLSizeRanged = LocalyticsSession.createRangedAttribute(Download_sizeKB, new int[] { 1, 101, 2000, 6000, 11000, 21000,
				51000, 101000, 501000, 1000000, 6000000, 11000000 });
		String totalDLSizeRawSting = Integer.toString(Download_sizeKB);

		Map<String, String> eventDetail = new HashMap<String, String>();

		eventDetail.put("% consumed", totalReadingPos);
		eventDetail.put("# searches", totalSearches);
		eventDetail.put("# of successful searches", successfulSearches);
		eventDetail.put("Total download size", totalDLSizeRanged);
		eventDetail.put("Total download size (raw)", totalDLSizeRawSting);
		eventDetail.put("Total download time", totalDownloadSizeRanged);
		eventDetail.put("Total download time (raw)", totalDownloadTime_Raw);
		eventDetail.put("Session duration", sessionDurationRangedString);
		eventDetail.put("Session duration (raw)", sessionDurationRawString);

		localyticsInstance.reportEvent("Session Summary", eventDetail);
		sessionSummaryData.clear();
	}

	/**
	 * Sends the sign-in flow's counts, statuses and deferred choice, then resets them.
	 */
	public static void reportSignin() {
		LocalyticsUtils localyticsInstance = LocalyticsUtils.getInstance();

		SigninData signinData = localyticsInstance.signinData;

		// With no login and no sign-up attempt there is nothing to report, and the holder is left
		// uncleared.
		if (signinData.mLoginAttempts == 0 && signinData.mSignupAttempts == 0) {
			return;
		}

		String previousScreen = "NA";

		if (signinData.mPreviousScreen != null) {
			previousScreen = signinData.mPreviousScreen.getName();
		}

		String loginAttempts = Integer.toString(signinData.mLoginAttempts);
		String signupAttempts = Integer.toString(signinData.mSignupAttempts);
		// The statuses go by enum name, starting at UNKNOWN after clear.
		String loginStatus = signinData.mLoginStatus.name();
		String signupStatus = signinData.mSignupStatus.name();
		String deferredLoginSelect = signinData.mDeferredLoginSelected ? "YES" : "NO";

		String userAccountHost = "NA";
		String forgotPasswordAttempts = Integer.toString(signinData.mForgotPasswdAttempt);
		String forgotPasswordStatus = signinData.mForgotpasswordstatus.name();

		Map<String, String> eventDetail = new HashMap<String, String>();

		eventDetail.put("Login attempts", loginAttempts);
		eventDetail.put("Login status", loginStatus);
		eventDetail.put("Sign up attempts", signupAttempts);
		eventDetail.put("Sign up status", signupStatus);
		eventDetail.put("Forgot password attempts", forgotPasswordAttempts);
		eventDetail.put("Forgot password status", forgotPasswordStatus);
		eventDetail.put("Deferred login selected", deferredLoginSelect);
		eventDetail.put("Deferred previous screen", "NA");
		eventDetail.put("Deferred previous screen", previousScreen);

		eventDetail.put("Account host", userAccountHost);

		// At this point we have gone threw login and or signup therefore this
		// we report
		localyticsInstance.reportEvent("Signin", eventDetail);
		signinData.clear();
	}

	/**
	 * Sends only the new push setting, as "YES" or "NO".
	 */
	public static void reportPushNotificationEnabledChange(boolean enabled) {
		Map<String, String> eventDetail = new HashMap<String, String>();
		eventDetail.put("Enabled", enabled ? "YES" : "NO");
		LocalyticsUtils.getInstance().reportEvent("Push Notification Enabled Change", eventDetail);
	}

	/**
	 * Both values are put as given, with no "NA" substitution.
	 */
	public static void reportPushNotificationViewed(String messageID, String pushNotificationTitle) {
		LocalyticsUtils localyticsInstance = LocalyticsUtils.getInstance();
		Map<String, String> eventDetail = new HashMap<String, String>();

		eventDetail.put("Message ID", messageID);
		eventDetail.put("Title", pushNotificationTitle);
		localyticsInstance.reportEvent("Push Notification Viewed", eventDetail);
	}

	/**
	 * moduleType must not be null; its label, not its constant name, is sent.
	 */
	public static void reportYourNookToday(boolean isLibraryUsed, ModuleType moduleType) {

		LocalyticsUtils localyticsInstance = LocalyticsUtils.getInstance();

		YourNookTodayData yourNookTodayData = localyticsInstance.yourNookTodayData;

		// calculate time on screen
		int timeOnScreen = (int) yourNookTodayData.getTimerDuration() / 1000;

		String timeOnScreenRangeString = LocalyticsSession.createRangedAttribute(timeOnScreen, new int[] { 1, 6, 11, 31, 60, 180, 360, 660,
				1260, 1860, 2760, 3600, 5460, 7200 });
		String timeOnScreenRawString = Integer.toString(timeOnScreen);
		// A negative count sends "NA" for both the bucket and the raw value.
		if (timeOnScreen < 0) {
			timeOnScreenRangeString = "NA";
			timeOnScreenRawString = "NA";
		}

		/*
		 * These are all the remaining values that we don't have
		 */
		String department_name = "NA";
		String impressions = "NA";
		String previousScreen = "NA";
		String usersFirstView = "NO";
		String listTitleUsed = "NA";

		Map<String, String> eventDetail = new HashMap<String, String>();

		eventDetail.put("Department selected", department_name);
		eventDetail.put("Impressions", impressions);
		eventDetail.put("Library used", isLibraryUsed ? "YES" : "NO");
		eventDetail.put("List title used", listTitleUsed);
		// ModuleType's toString gives the label, such as "Active Shelf".
		eventDetail.put("Module selected", moduleType.toString());
		eventDetail.put("New user", usersFirstView);
		eventDetail.put("Previous screen", previousScreen);
		eventDetail.put("Time on screen", timeOnScreenRangeString);
		eventDetail.put("Time on screen (raw)", timeOnScreenRawString);

		localyticsInstance.reportEvent("Your NOOK Viewed", eventDetail);
		yourNookTodayData.clear();
	}

	/**
	 * The name is what the tutorial report sends.
	 */
	public enum Tutorial {
		/**
		 * The label is kept in the public name field, separate from the constant's own name().
		 */
		READER_TUTORIAL("Reader Tutorial");

		public final String name;

		Tutorial(String name) {
			this.name = name;
		}
	}

	/**
	 * The details come from TutorialLocalyticsData.genData, a map of names to text.
	 */
	public static void reportTutorialViewed(Map eventDetail) {
		// The map is passed on unchanged.
		AnalyticsManager.reportTutorialViewed(eventDetail);
	}

	/**
	 * Stored in pdpData.mPDPState and sent by name as "PD Type".
	 */
	public enum ProductDetailState {
		SAMPLE, OWNED, NOT_OWNED
	}

	public enum WishListAction {
		ADD, REMOVE, VIEW_ITEM
	}

	/**
	 * Takes the title before the EAN, the reverse of the overload below, and passes them on in
	 * that order.
	 */
	public static void reportWishListEvent(WishListAction action, String title, String ean) {
		AnalyticsManager.reportWishListEvent(action.name(), title, ean);
	}

	/**
	 * Null values are sent as "NA"; the action goes by name.
	 */
	public static void reportWishListEvent(WishListAction action, String ean, String title, String productType,
			String subscriptionEan) {
		Map<String, String> eventDetail = new HashMap<String, String>();
		eventDetail.put("Action", action.name());
		eventDetail.put("EAN", ean != null ? ean : "NA");
		eventDetail.put("Title", title != null ? title : "NA");
		eventDetail.put("Product type", productType != null ? productType : "NA");
		eventDetail.put("Subscription EAN", subscriptionEan != null ? subscriptionEan : "NA");
		getInstance().reportEvent("Wishlist", eventDetail);
	}

	/**
	 * Screen names for tagScreen and resume; getName turns underscores into spaces.
	 */
	public static enum ScreenType {
		SETTINGS_PROFILES_MANAGE,
		SETTINGS_PROFILES,
		SETTINGS_FEEDBACK,
		SETTINGS_ABOUT,
		SETTINGS_FAQ,
		EPUB_READER_TOC,
		EPUB_READER_SEARCH,
		MY_SHELF_MANAGE,
		MAG_VISUAL_TOC,
		SIGNIN,
		LEGAL,
		OOBE,
		NEW_ACCOUNT,
		FORGOT_PASSWORD,
		MESSAGES,
		GLOBAL_NAV,
		MY_SHELF,
		DRP_READER_SETTINGS,
		DRP_READER,
		EPUB_READER,
		EPUB_READER_SETTINGS,
		LIBRARY,
		NEWSPAPER_READER,
		SEARCH,
		SETTINGS,
		SHOP,
		PRODUCT_DETAIL,
		YOUR_NOOK,
		SEARCH_RESULTS,
		BROWSE_HISTORY,
		PROFILE_SETTINGS,
		PROFILE_PROFILES,
		PROFILE_PROFILES_MANAGE,
		PROFILE_NEW,
		PROFILE_AVATAR,
		PROFILE_PASSCODE,
		PROFILE_PARENTAL_CONTROLS;

		/**
		 * Example: EPUB_READER_TOC gives "EPUB READER TOC".
		 */
		public String getName() {
			return this.name().replaceAll("_", " ");
		}
	}

	/**
	 * The name is what the event reports: S... a shelf, P... a profile, INTERNAL and EXTERNAL a
	 * move between device and memory card.
	 */
	public enum LibraryModifiedAction {
		/**
		 * Sent by constant name through reportLibraryModified.
		 */
		ARRANGE, TOGGLE, ARCHIVE, UNARCHIVE, DISOWN, CLOUD, INTERNAL, EXTERNAL,
		SCREATE, SRENAME, SDELETE, SMANAGE,
		PCREATE, PRENAME, PDELETE, PAVATAR, PMANAGE
	}

	public enum WidgetType {
		LIBRARY, APPS, SETTINGS
	}

	public enum WidgetAction {
		OPEN
	}

	public enum StatusType {
		UNKNOWN, SUCCESS, FAILED, ABANDONED
	}

	/**
	 * The account that the user signed in with; the label is what is kept and reported.
	 */
	public enum IdentityProvider {
		FACEBOOK("Facebook");

		private final String label;

		IdentityProvider(String label) {
			this.label = label;
		}

		/**
		 * Returns the label, so string conversion gives "Facebook" rather than the constant name.
		 */
		public String toString() {
			return label;
		}
	}

	/**
	 * Stored in SigninData and sent by name, starting at UNKNOWN after clear.
	 */
	public enum forgotPasswdStatusType {
		UNKNOWN, EMAIL_SENT, FAILED
	}

	public enum ModuleType {
		CREDIT_MODULE("Credit Module"),
		ACTIVE_SHELF("Active Shelf");
		
		private final String name;
		ModuleType(String type) {
			this.name = type;
		}

		/**
		 * Returns the label, which reportYourNookToday sends as the selected module.
		 */
		public String toString() {
			return name;
		}
	}
}
