/*
 * Exposes one product row from the library's products table through the Product interface, and
 * most getters are a single column read on the wrapped SmartProductCursor. An instance built from
 * an EAN owns its cursor. Its requery loads the row through LibraryDao, closes the previous cursor
 * and registers the optional change observer. An instance built from a cursor and position
 * supplied by the caller does no lookup of its own. Only EAN-built instances work out whether a
 * periodical is subscribed, which requery does from the purchase status or by loading the linked
 * subscription product.
 */
package com.bn.nook.model.product;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.text.TextUtils;

import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.StackCursor;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.DateUtils;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * LockerProduct - wraps locker product objects, converting some interfaces
 * methods into field lookups.
 *
 */

/**
 * Serves as wrapper for products that are fetched from the locker database.
 */
class LockerProduct extends CursorBackedProduct {
    private static final String TAG = "LockerProduct";
    /**
     * True only for the EAN constructor; isSubscribed refuses to answer when this is false,
     * because only that path computes mIsSubscribedPeriodical.
     */
    private final boolean mOwnsCursor;
    /**
     * Recomputed on every requery and read back by isSubscribed; stays false for cursor-built
     * instances.
     */
    private boolean mIsSubscribedPeriodical;
    private final Context mContext;
    /**
     * Registered on each new cursor that requery installs; may be null, in which case nothing is
     * registered.
     */
    private final ContentObserver mContentObserver;
    /**
     * The EAN requery filters on; also compared with the subscription EAN to decide whether a
     * separate subscription lookup is needed.
     */
    private final String mEan;

    /**
     * Construct the LockerProduct based on its EAN.
     * @param context
     * @param ean
     * @param productChangeObserver
     */
    LockerProduct(Context context, String ean, final ContentObserver productChangeObserver) {
        // Starts with no cursor; the requery call below loads and installs the real one.
        super(null, -1);
        mOwnsCursor = true;
        // both an isSubscribed and a requery will use this
        mContext = context;
        mEan = ean;
        mContentObserver = productChangeObserver;
        // Runs the database lookup at once, so the instance has its row and subscription state as
        // soon as construction returns.
        requery();
    }

    /**
     * Construct the LockerProduct using a cursor.
     * @param cursor
     */
    LockerProduct(SmartProductCursor cursor ){
        // Delegates with position -1, the same value the EAN constructor hands the superclass.
        this(cursor, -1);
    }

    /**
     * Construct the LockerProduct using a cursor and a position.
     * @param cursor
     */
    LockerProduct(SmartProductCursor cursor, int position) {
        // do not pass the context or do a lookup in here.
        super(cursor, position);
        // The caller keeps ownership of the cursor, and no context or EAN is kept, so no lookup
        // happens and isSubscribed throws for this instance.
        mOwnsCursor = false;
        mContext = null;
        mEan = null;
        mContentObserver = null;
    }

    /**
     * Reloads the row for mEan, swaps it in as mCursor, then recomputes the subscribed flag and
     * re-registers the observer; the flag logic reads the new cursor, so it must run after the
     * swap.
     */
    @Override
    public void requery() {
        super.requery();
        LibraryDao dao = new LibraryDao(mContext, true);
        SmartProductCursor curs;

        // Selects products whose ean column equals mEan, with the OUTER_PROFILE extra filter
        // applied.
        LibraryItemCursor productCursor = dao.queryLibraryItems(LibraryDao.DaoMediaType.PRODUCTS, null,
                                                         LibraryDao.buildSelectionExtra(SmartProductCursor.Column.ean.name(), mEan),
                                                         LibraryDao.DaoExtraFilter.OUTER_PROFILE);
        if (productCursor != null) {
            // An empty result is closed here because it is never wrapped; curs stays null and the
            // instance then carries no cursor.
            if (productCursor.getCount() <= 0 || !productCursor.moveToFirst()) {
                productCursor.close();
                String message = "Fail to query product(case 1) with EAN:" + mEan;
                curs = null;
            } else {
                // Wraps the result at position 0, the row moveToFirst just selected.
                curs = new SmartProductCursor(productCursor, 0);
            }
        } else {
            // A null cursor from the query only leaves a crash-tracker breadcrumb; the
            // empty-result branch above builds its message but records nothing.
            CrashTracker.leaveBreadcrumb("Fail to query product(case 2) with EAN:" + mEan);
            curs = null;
        }

        // The new cursor is installed before the old one is closed, so mCursor is never left
        // pointing at a cursor that has already been closed.
        CursorWrapper oldCursor = mCursor;
        mCursor = curs;
        if (oldCursor != null) {
            oldCursor.close();
        }

        // Reset first so that a true value from an earlier requery does not survive when the
        // product is no longer a subscribed periodical.
        mIsSubscribedPeriodical = false;
        if (isValid() && isInLocker() && isPeriodical()) {
            boolean isSub = isSubscription();
            if (isSub) {
                // A subscription product counts as subscribed only when its purchase status is
                // ACTIVE; getPurchaseStatus passes ACTIVE as the fallback value for its read.
                if (getPurchaseStatus() == Product.PURCHASE_STATUS_ACTIVE) {
                    mIsSubscribedPeriodical = true;
                }
            } else {
                // for non subscription items, determine if the subscription EAN differs
                // from the instance's product EAN.
                String subscriptionEan = getSubscriptionEan();
                // Example: an issue with EAN A whose subscription_ean column holds B loads a
                // second LockerProduct for B, and B's own requery decides from its purchase
                // status; if the column is empty or also holds A, no second lookup happens and the
                // flag stays false.
                if (!TextUtils.isEmpty(subscriptionEan) && !mEan.equals(subscriptionEan)) {
                    // Built with a null observer so the temporary product registers nothing, and
                    // it is closed right after its flag has been read.
                    LockerProduct lp = new LockerProduct(mContext, subscriptionEan, null);
                    if (lp.isValid() && lp.isSubscribed()) {
                        mIsSubscribedPeriodical = true;
                    }
                    lp.close();
                }
            }
        }

        // The observer goes only on a cursor that isValid accepts, so a failed lookup registers
        // nothing.
        if (mContentObserver != null && isValid()) {
            mCursor.registerContentObserver(mContentObserver);
        }
        // The DAO is released only after every lookup, including any nested subscription lookup,
        // has finished.
        dao.release();
    }

    /**
     * Gets the ean of the product.
     * @return the ean of the product
     */
    @Override
    public String getEan() {
        return mCursor.getString(SmartProductCursor.Column.ean);
    }

    @Override
    public String getAuthor() {
        return mCursor.getString(SmartProductCursor.Column.authors);
    }

    @Override
    public String getAnalytics() {
        return mCursor.getString(SmartProductCursor.Column.analytics);
    }

    @Override
    public String getPublisher() {
        return mCursor.getString(SmartProductCursor.Column.publisher);
    }

    @Override
    public String getTitle() {
        return mCursor.getString(SmartProductCursor.Column.title);
    }

    @Override
    public long getPublicationDate() {
        // The stored value goes through DateUtils.toJavaDate with no check for a missing value,
        // unlike the date getters below.
        return DateUtils.toJavaDate(mCursor.getLong(SmartProductCursor.Column.date_published));
    }

    @Override
    public long getDateAdded() {
        // The large negative default marks a column with no value; it is returned as it is instead
        // of being converted, so callers can test for it.
        long date = mCursor.getLong(SmartProductCursor.Column.date_added, -9223372036854775807L);
        if (date == -9223372036854775807L) {
            return -9223372036854775807L;
        }
        return DateUtils.toJavaDate(date);
    }

    @Override
    public int getPageCount() {
        return mCursor.getInt(SmartProductCursor.Column.page_count);
    }

    @Override
    public long getEntitlementTimeAdded() {
        long timeAdded = mCursor.getLong(SmartProductCursor.Column.time_added, -9223372036854775807L);
        if (timeAdded == -9223372036854775807L) {
            return -9223372036854775807L;
        }
        return DateUtils.toJavaDate(timeAdded);
    }

    @Override
    public long getDateLastAccessed() {
        // Reads the same last_accessed_date column as getLastAccessedDate, so the two methods
        // always return the same value.
        long dateLastAccessed = mCursor.getLong(SmartProductCursor.Column.last_accessed_date, -9223372036854775807L);
        if (dateLastAccessed == -9223372036854775807L) {
            return -9223372036854775807L;
        }
        return DateUtils.toJavaDate(dateLastAccessed);
    }

    @Override
    public long getLastAccessedDate() {
        long lastAccessedDate = mCursor.getLong(SmartProductCursor.Column.last_accessed_date, -9223372036854775807L);
        if (lastAccessedDate == -9223372036854775807L) {
            return -9223372036854775807L;
        }
        return DateUtils.toJavaDate(lastAccessedDate);
    }


    @Override
    public String getDateOfCurrentIssue() {
        return mCursor.getString(SmartProductCursor.Column.date_current_issue);
    }

    @Override
    public int getProductType() {
        // reading the type from the cursor may fail; fall back to 0
        try {
            // Returns 0 both when isValid rejects the cursor and when reading the column throws,
            // so callers get a type code instead of an exception.
            return isValid() ? mCursor.getInt(SmartProductCursor.Column.product_type, 0) : 0;
        } catch (final Exception e) {
            Log.e(TAG, "Exception fetching product type from cursor" + e);
        }
        return 0;
    }

    @Override
    public long getProfileId() {
        return mCursor.getLong(SmartProductCursor.Column.profileId, 0L);
    }

    @Override
    public String getFormatCode() {
        return mCursor.getString(SmartProductCursor.Column.format_code);
    }

    @Override
    public String getId() {
        return mCursor.getString(SmartProductCursor.Column._id);
    }

    @Override
    public String getCoverImageUri() {
        return mCursor.getString(SmartProductCursor.Column.cover_image);
    }

    @Override
    public String getLocalCoverImageUri() {
        return mCursor.getString(SmartProductCursor.Column.local_cover_image);
    }

    @Override
    public String getThumbImageUri() {
        return mCursor.getString(SmartProductCursor.Column.thumb_image);
    }

    @Override
    public String getLocalThumbImageUri() {
        return mCursor.getString(SmartProductCursor.Column.local_thumb_image);
    }

    @Override
    public int getRatingCount() {
        int nrRatings = mCursor.getInt(SmartProductCursor.Column.rating_count);
        // Negative counts are clamped to zero, so -1 becomes 0 and 12 stays 12.
        return nrRatings < 0 ? 0 : nrRatings;
    }

    @Override
    public float getRating() {
        return mCursor.getFloat(SmartProductCursor.Column.rating);
    }

    @Override
    public String getShortSynopsis() {
        return mCursor.getString(SmartProductCursor.Column.short_synopsis);
    }

    @Override
    public String getLocalFilePathRaw() {
        return mCursor.getString(SmartProductCursor.Column._data);
    }

    @Override
    public boolean isContentSupported() {
        // False only when the restriction cause is 7; the cause read passes 0 as its fallback
        // value.
        return getDownloadRestrictionCause() != 7;
    }

    @Override
    public boolean isLendable() {
        // Only a stored 1 counts as true here and in the other flag getters; 0, 2 or any other
        // value reads as false.
        return mCursor.getInt(SmartProductCursor.Column.lendable, 0) == 1;
    }

    @Override
    public int getLendingState() {
        return mCursor.getInt(SmartProductCursor.Column.lending_state, Product.LENDING_STATE_NONE);
    }

    @Override
    public boolean isSample() {
        return mCursor.getInt(SmartProductCursor.Column.isSample, 0) == 1;
    }

    @Override
    protected boolean isPreorderRaw() {
        return mCursor.getInt(SmartProductCursor.Column.isComingSoon, 0) == 1;
    }

    /** The library keeps no licence key for its titles: its products table has no such column. */
    @Override
    public String getLicenseKey() {
        return null;
    }

    @Override
    public boolean isSideloaded() {
        // Because getLockerStatus falls back to 0 when the cursor throws IllegalStateException,
        // such a failure makes this report true.
        return getLockerStatus() == 0;
    }

    @Override
    public boolean isSubscription() {
        return mCursor.getInt(SmartProductCursor.Column.isSubscription, 0) == 1;
    }

    @Override
    public boolean isSubscribed() {
        // Cursor-built instances never compute the subscription flag, so they throw instead of
        // returning a meaningless false.
        if (!mOwnsCursor) {
            throw new UnsupportedOperationException("cannot call isSubscribed on a cursor instantiated LockerProduct");
        }
        return mIsSubscribedPeriodical;
    }

    @Override
    public boolean isDownloadable() {
        return mCursor.getInt(SmartProductCursor.Column.isDownloadable, 0) == 1;
    }

    @Override
    public int getPurchaseStatus() {
        return mCursor.getInt(SmartProductCursor.Column.purchase_status, Product.PURCHASE_STATUS_ACTIVE);
    }

    @Override
    public String getProductEan() {
        return mCursor.getString(SmartProductCursor.Column.productEAN);
    }

    @Override
    public String getSampleEan() {
        // Returns this product's own EAN when it is a sample, and null otherwise; getIssueEan
        // below follows the same pattern for issues.
        return isSample() ? getEan() : null;
    }

    @Override
    public String getIssueEan() {
        return isIssue() ? getEan() : null;
    }

    @Override
    public String getVideoPurchaseOptionEan() {
        // No separate column is read; the purchase-option EAN is this product's own EAN.
        return getEan();
    }

    @Override
    public String getVideoFulfillmentEan() {
        return mCursor.getString(SmartProductCursor.Column.fulfillmentEAN);
    }

    @Override
    public String getLauncherType() {
        return mCursor.getString(SmartProductCursor.Column.launcher_type);
    }

    @Override
    public long getLockerDeliveryId() {
        return mCursor.getLong(SmartProductCursor.Column.locker_delivery_id);
    }

    @Override
    public String getCategory() {
        return mCursor.getString(SmartProductCursor.Column.category);
    }

    @Override
    public int getLockerStatus() {
        // an IllegalStateException from the cursor falls back to status 0
        int status = 0;
        try {
            status = mCursor.getInt(SmartProductCursor.Column.locker_status);
        } catch (IllegalStateException ie) {
            Log.d(TAG, "Exception in getLockerStatus");
        }
        return status;
    }

    @Override
    public long getFileSize() {
        return mCursor.getLong(SmartProductCursor.Column._size, 0);
    }

    @Override
    public String getMimeType() {
        return mCursor.getString(SmartProductCursor.Column.mime_type);
    }

    @Override
    public long getLendStarts() {
        // Lending dates use -1 as their no-value marker and return it unconverted; any other value
        // goes through DateUtils.toJavaDate.
        long lendStarts = mCursor.getLong(SmartProductCursor.Column.lend_starts, -1L);
        if (lendStarts == -1L) {
            return lendStarts;
        }
        return DateUtils.toJavaDate(lendStarts);
    }

    @Override
    public long getLendEnds() {
        long lendEnds = mCursor.getLong(SmartProductCursor.Column.lend_ends, -1L);
        if (lendEnds == -1L) {
            return lendEnds;
        }
        return DateUtils.toJavaDate(lendEnds);
    }

    @Override
    public long getLendOfferExpires() {
        long offerExpires = mCursor.getLong(SmartProductCursor.Column.lend_offer_expires, -1L);
        if (offerExpires == -1L) {
            return offerExpires;
        }
        return DateUtils.toJavaDate(offerExpires);
    }

    @Override
    public String getLendee() {
        return mCursor.getString(SmartProductCursor.Column.lendee);
    }

    @Override
    public String getLender() {
        return mCursor.getString(SmartProductCursor.Column.lender);
    }

    @Override
    public int getLendPartyTypeRaw() {
        return mCursor.getInt(SmartProductCursor.Column.lenderPartyType, -1);
    }

    @Override
    public String getLendMessage() {
        return mCursor.getString(SmartProductCursor.Column.lend_message);
    }

    @Override
    public String getSubscriptionEan() {
        // For a subscription product its own EAN is the subscription EAN; requery relies on this
        // when it compares a non-subscription item's column value with mEan.
        return isSubscription() ? getEan() : mCursor.getString(SmartProductCursor.Column.subscription_ean);
    }

    @Override
    public String getSubscriptionTitleRaw() {
        return mCursor.getString(SmartProductCursor.Column.subscriptionTitle);
    }

    @Override
    public String getDeliveryFrequency() {
        return mCursor.getString(SmartProductCursor.Column.DeliveryFrequency);
    }

    @Override
    public String getLibraryItemId() {
        // Falls back to the _id column when the cursor has no library_item_id column;
        // getColumnIndexOrThrow throws if _id is missing as well.
        int index = mCursor.getColumnIndex(SmartProductCursor.Column.library_item_id);
        if (index < 0) {
            index = mCursor.getColumnIndexOrThrow(SmartProductCursor.Column._id);
        }
        return mCursor.getString(index);
    }

    @Override
    public String getShelfId() {
        String shelfId = mCursor.getString(SmartProductCursor.Column.shelf_id);
        // Uses the row id as the shelf id when shelf_id is null.
        return shelfId == null ? getId() : shelfId;
    }

    @Override
    public int getStackCount() {
        return mCursor.getInt(SmartProductCursor.Column.stackItemCount);
    }

    @Override
    public String getShelfName() {
        return mCursor.getString(SmartProductCursor.Column.shelf_name);
    }

    @Override
    public int getStackType() {
        // Cursors without a stackType column report type 0 instead of failing.
        if (!mCursor.hasColumn(SmartProductCursor.Column.stackType)) {
            return 0;
        }
        return mCursor.getInt(SmartProductCursor.Column.stackType);
    }

    @Override
    public String getStackSelector() {
        return mCursor.getString(SmartProductCursor.Column.stackSelector);
    }

    @Override
    public int getDownloadProgress() {
        // Progress comes from the download manager singleton, keyed by EAN, not from the cursor.
        return PurchaseDownloadInstallManager.getInstance().getDownloadingProgress(getEan());
    }

    @Override
    public int getDownloadRestrictionCause() {
        return mCursor.getInt(SmartProductCursor.Column.downloadRestrictionCause, 0);
    }

    @Override
    public String getAppClassName() {
        return mCursor.getString(SmartProductCursor.Column.className);
    }

    @Override
    public int getAppInstalledVersionCode() {
        return mCursor.getInt(SmartProductCursor.Column.installedVersionCode, -1);
    }

    @Override
    public String getAppInstalledVersionString() {
        return mCursor.getString(SmartProductCursor.Column.installedVersionString);
    }

    @Override
    public String getAppPackageNameRaw() {
        return mCursor.getString(SmartProductCursor.Column.packageName);
    }

    @Override
    public int getAppVersionCode() {
        return mCursor.getInt(SmartProductCursor.Column.appVersionCode, -1);
    }

    @Override
    public String getAppVersionString() {
        return mCursor.getString(SmartProductCursor.Column.version);
    }

    @Override
    public String getProductSubTypeCode() {
        return mCursor.getString(SmartProductCursor.Column.productSubTypeCode);
    }

    @Override
    public String getAppSupportedDeviceVersion() {
        return mCursor.getString(SmartProductCursor.Column.supportedDeviceVersion);
    }

    @Override
    public String getAppSupportEmail() {
        return mCursor.getString(SmartProductCursor.Column.supportEmail);
    }

    @Override
    public String getAppSupportPhone() {
        return mCursor.getString(SmartProductCursor.Column.supportPhone);
    }

    @Override
    public String getAppSupportUrl() {
        return mCursor.getString(SmartProductCursor.Column.supportUrl);
    }

    @Override
    public boolean isConnectivityRequiredForApp() {
        return 1==mCursor.getInt(SmartProductCursor.Column.requiresConnectivity);
    }

    @Override
    public String getAppVersionDate() {
        // Reuses the current-issue date column as the app version date.
        return getDateOfCurrentIssue();
    }

    @Override
    public String getMainAuthorFirstName() {
        return mCursor.getString(SmartProductCursor.Column.mainAuthorFirstName);
    }

    @Override
    public String getMainAuthorLastName() {
        return mCursor.getString(SmartProductCursor.Column.mainAuthorLastName);
    }

    @Override
    public String getMainAuthor() {
        String firstName = mCursor.getString(SmartProductCursor.Column.mainAuthorFirstName);
        String lastName = mCursor.getString(SmartProductCursor.Column.mainAuthorLastName);
        // Empty or null parts become empty strings and the result is trimmed, so first "Ann" with
        // no last name yields "Ann", and both missing yields an empty string.
        return (new StringBuilder()
                .append(TextUtils.isEmpty(firstName) ? "" : firstName)
                .append(" ")
                .append(TextUtils.isEmpty(lastName) ? "" : lastName))
                .toString().trim();
    }

    @Override
    public String getContentUrl() {
        return mCursor.getString(SmartProductCursor.Column.content_url);
    }

    @Override
    public int getKidsFriendlyStartAge() {
        return mCursor.getInt(SmartProductCursor.Column.ageRangeMin);
    }

    @Override
    public int getKidsFriendlyEndAge() {
        return mCursor.getInt(SmartProductCursor.Column.ageRangeMax);
    }

    @Override
    public long getComputedFileSize() {
        return mCursor.getLong(SmartProductCursor.Column.computedFileSize);
    }

    @Override
    public boolean isCCAvailable() {
        return mCursor.getInt(SmartProductCursor.Column.isCCAvailable) == 1;
    }

    @Override
    public boolean getIsUV() {
        return mCursor.getInt(SmartProductCursor.Column.isUV) == 1;
    }

    @Override
    public String getRuntime() {
        return mCursor.getString(SmartProductCursor.Column.duration);
    }

    @Override
    public List<ProductInfo.RatingInfo> getVideoRating() {
        String ratingcode = mCursor.getString(SmartProductCursor.Column.videorating);
        String ratingType = mCursor.getString(SmartProductCursor.Column.ratingType);
        // Returns null unless both the rating code and the rating type are present; otherwise it
        // builds a one-element list holding both.
        if (TextUtils.isEmpty(ratingcode) || TextUtils.isEmpty(ratingType)) {
            return null;
        }
        List<ProductInfo.RatingInfo> rating = new ArrayList<ProductInfo.RatingInfo>(1);
        ProductInfo.RatingInfo.Builder builder = ProductInfo.RatingInfo.newBuilder();
        builder.setRating(ratingcode);
        builder.setRatingType(ratingType);
        rating.add(builder.build());
        return rating;
    }

    @Override
    public boolean getIsSeason() {
        return mCursor.getInt(SmartProductCursor.Column.isSeason) == 1;
    }

    @Override
    public String getSeasonEan() {
        return mCursor.getString(SmartProductCursor.Column.seasonEAN);
    }

    @Override
    public String getVideoTitleId() {
        return mCursor.getString(SmartProductCursor.Column.titleID);
    }

    @Override
    public String getSeriesTitle() {
        return mCursor.getString(SmartProductCursor.Column.seriesTitle);
    }

    @Override
    public int getSeriesId() {
        return mCursor.getInt(SmartProductCursor.Column.seriesId);
    }

    @Override
    public int getSeriesNumber() {
        return mCursor.getInt(SmartProductCursor.Column.seriesNumber);
    }

    @Override
    public String getLanguage() {
        return mCursor.getString(SmartProductCursor.Column.language);
    }

    @Override
    public int getNumberOfEpisodes() {
        return mCursor.getInt(SmartProductCursor.Column.numberOfEpisodes);
    }

    @Override
    public String getSeasonTitle() {
        return mCursor.getString(SmartProductCursor.Column.seasonTitle);
    }

    @Override
    public int getSeasonSeqNo() {
        int seasonSeqNo = 0;
        try {
            String seqNo = mCursor.getString(SmartProductCursor.Column.seasonSeqNo);
            if(!TextUtils.isEmpty(seqNo)) {
                // A non-numeric value such as "S1" throws NumberFormatException, which is printed,
                // and 0 is returned; an empty or null string also gives 0.
                seasonSeqNo = Integer.valueOf(seqNo);
            }
        } catch (NumberFormatException ne){
            ne.printStackTrace();
        }
        return seasonSeqNo;
    }

    @Override
    public int getEpisodeSeqNo() {
        int episodeSeqNo = 0;
        try {
            String seqNo = mCursor.getString(SmartProductCursor.Column.episodeSeqNO);
            if(!TextUtils.isEmpty(seqNo)) {
                episodeSeqNo = Integer.valueOf(seqNo);
            }
        } catch (NumberFormatException ne){
            ne.printStackTrace();
        }
        return episodeSeqNo;
    }

    @Override
    public List<String> getTrailerIdList() {
        String trailerId = mCursor.getString(SmartProductCursor.Column.trailerID);
        // Never returns null: the list is empty when there is no trailer id and holds one entry
        // otherwise.
        List<String> trailerIdList = new ArrayList<String>(1);
        if(!TextUtils.isEmpty(trailerId)) {
            trailerIdList.add(trailerId);
        }
        return trailerIdList;
    }

    @Override
    public String getRightType() {
        return mCursor.getString(SmartProductCursor.Column.rightType);
    }

    @Override
    public long getRentalStartDate() {
        // Rental and video dates share the large negative no-value marker with the date getters
        // above, passing it through unconverted.
        long rentalStartDate = mCursor.getLong(SmartProductCursor.Column.effectiveDate, -9223372036854775807L);
        if (rentalStartDate == -9223372036854775807L) {
            return rentalStartDate;
        }
        return DateUtils.toJavaDate(rentalStartDate);
    }

    @Override
    public long getRentalExpirationDate() {
        long rentalExpirationDate = mCursor.getLong(SmartProductCursor.Column.purchaseExpDate, -9223372036854775807L);
        if (rentalExpirationDate == -9223372036854775807L) {
            return rentalExpirationDate;
        }
        return DateUtils.toJavaDate(rentalExpirationDate);
    }

    @Override
    public long getRentalOfferExpirationDate() {
        long rentalOfferExpirationDate = mCursor.getLong(SmartProductCursor.Column.calculatedExpDate, -9223372036854775807L);
        if (rentalOfferExpirationDate == -9223372036854775807L) {
            return rentalOfferExpirationDate;
        }
        return DateUtils.toJavaDate(rentalOfferExpirationDate);
    }

    @Override
    public long getVideoFirstPlayTime() {
        long firstPlayTime = mCursor.getLong(SmartProductCursor.Column.firstPlayTime, -9223372036854775807L);
        if (firstPlayTime == -9223372036854775807L) {
            return firstPlayTime;
        }
        return DateUtils.toJavaDate(firstPlayTime);
    }

    @Override
    public int getVideoResolution() {
        return mCursor.getInt(SmartProductCursor.Column.resolution);
    }

    @Override
    public String getVideoAssetId() {
        return mCursor.getString(SmartProductCursor.Column.assetID);
    }


    @Override
    public Product getStackItem(int position) {
        // Each call builds a fresh stack-item cursor from the current row and wraps it with that
        // cursor's own column names before creating a parcelable product at the given position.
        Cursor cursor = StackCursor.getStackItemCursor(mCursor);
        SmartProductCursor spCursor = new SmartProductCursor(cursor, cursor.getColumnNames());
        return Products.newParcelableLockerProductFromCursorAtPosition(spCursor, position);
    }

    @Override
    public String getFulfillmentEan(){
        return mCursor.getString(SmartProductCursor.Column.fulfilment_ean);
    }

    @Override
    public boolean getIsHideOnHome() {
        return mCursor.getInt(SmartProductCursor.Column.isHideOnHome) == 1;
    }

    @Override
    public int getPageNumber() {
        return mCursor.getInt(SmartProductCursor.Column.pagenumber);
    }

    @Override
    public boolean hasMarkAsRead() {
        return (mCursor.getInt(SmartProductCursor.Column.markasread) == 1);
    }

    @Override
    public boolean isInShelf(){
        boolean isInShelf = false;
        try {
            // Any exception, including a missing column, leaves the default false.
            isInShelf = (mCursor.getInt(SmartProductCursor.Column.isInShelf) == 1);
        } catch (Exception exp) {
            // any failure is treated as not in shelf
        }
        return isInShelf;
    }

    @Override
    public List<ProductInfo.PurchaseOption> getPurchaseOptionList() {
        // Locker rows carry no purchase options, so this always returns null.
        return null;
    }

    @Override
    public String getSoldBy() {
        return "";
    }
}
