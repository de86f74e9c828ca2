package com.bn.nook.model.product;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import com.bn.gpb.productinfo.ProductInfo;
import com.bn.gpb.productinfo.v2.ProductInfo.ClosedCaption;
import com.bn.gpb.productinfo.v2.ProductInfo.PurchaseOption;
import com.bn.gpb.productinfo.v2.ProductInfo.RatingInfo;
import com.bn.gpb.sync.SyncGPB;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.profile.Entitlements;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.DateUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.NewBookEanCache;
import com.lorvoro.library.common.dao.LibraryDao;
import com.bn.nook.util.ProductInfoUtils;
import com.bn.nook.util.ReaderUtils;
import com.bn.os.Environment;
import com.lorvoro.encore.D;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.nookinterfaces.PdiState;
import com.lorvoro.util.IOUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Base type for library items. Every plain getter throws from getUnsupportedException() unless a
 * subclass overrides it. The final helpers combine those getters, so any of them can throw when
 * the backing data lacks a field. Several helpers catch broadly for this reason.
 */
public abstract class Product {

    private static final String TAG = Product.class.getSimpleName();

    public final static String[] COMICS_PRODUCT_SUBTYPE_CODES = { "B7", "BA" };
    public final static String[] COMICS_FORMAT_CODES = { "KA", "KB", "RV", "RW", "RY", "RZ" };
    public final static String[] KIDS_FORMAT_CODES = {"K1", "K2", "K3", "Q5", "Q6", "Q7", "Q8", "Q9", "QX"};
    private final static PurchaseDownloadInstallManager sPdiManager = PurchaseDownloadInstallManager
            .getInstance();

    private boolean mIsClosed = false;
    private boolean mIsRecommend = false;
    private String mCurrencyCode;
    private NumberFormat mCurrencyFormat;

    public static final int LENDING_STATE_NONE = SyncGPB.LendStatus.NONE.getNumber();
    public static final int LENDING_STATE_PENDINGBORROW = SyncGPB.LendStatus.PENDINGBORROW.getNumber();
    public static final int LENDING_STATE_PENDINGLEND = SyncGPB.LendStatus.PENDINGLEND.getNumber();
    public static final int LENDING_STATE_LENT = SyncGPB.LendStatus.LENT.getNumber();
    public static final int LENDING_STATE_RETURNED = SyncGPB.LendStatus.RETURNED.getNumber();
    public static final int LENDING_STATE_EXPIRED = SyncGPB.LendStatus.EXPIRED.getNumber();
    public static final int LENDING_STATE_LENDERHOLD = SyncGPB.LendStatus.LENDERHOLD.getNumber();
    public static final int LENDING_STATE_PENDINGVIEWED = SyncGPB.LendStatus.PENDINGVIEWED
            .getNumber();
    public static final int LENDING_STATE_NULLIFIED = SyncGPB.LendStatus.NULLIFIED.getNumber();
    public static final int LEND_PARTY_LENDER = SyncGPB.LendPartyType.LENDER.getNumber();
    public static final int LEND_PARTY_LENDEE = SyncGPB.LendPartyType.LENDEE.getNumber();
    public static final int LOCKER_STATUS_ACTIVE = SyncGPB.DisplaytStatus.ACTIVE.getNumber();
    public static final int LOCKER_STATUS_ARCHIVED = SyncGPB.DisplaytStatus.ARCHIVED.getNumber();
    public static final int LOCKER_STATUS_DELETED = SyncGPB.DisplaytStatus.DELETED.getNumber();
    public static final int PURCHASE_STATUS_ACTIVE = SyncGPB.PurchasetStatus.STATUS_ACTIVE.getNumber();
    public static final int PURCHASE_STATUS_DISABLED = SyncGPB.PurchasetStatus.STATUS_DISABLED.getNumber();
    public static final int PURCHASE_STATUS_DECLINED = SyncGPB.PurchasetStatus.STATUS_DECLINED.getNumber();

    /**
     * Snapshot of a video rental: milliseconds left until the offer or rental ends, plus its
     * state. The time is negative or below one minute once expired.
     */
    public static class RentalInfo {
        public static enum State {
            NOT_RENTED, EXPIRED, RENTED_AND_STARTED, RENTED_NOT_WATCHED,
        }

        long timeRemaining;
        State state;

        /**
         * @param timeRemaining
         *            time remaining in milliseconds until the rental offer or
         *            the rental expires.
         * @param state
         */
        public RentalInfo(long timeRemaining, State state) {
            this.timeRemaining = timeRemaining;
            this.state = state;
        }

        public boolean isExpired() {
            return state == State.EXPIRED;
        }

        public long getTimeRemaining() {
            return timeRemaining;
        }

        public State getState() {
            return state;
        }
    }

    public String getAnalytics() {
        throw getUnsupportedException();
    }

    public String getAuthor() {
        throw getUnsupportedException();
    }

    public List<ProductInfo.ContributorV1> getContributorsList() {
        throw getUnsupportedException();
    }

    public String getTitle() {
        throw getUnsupportedException();
    }

    public String getPublisher() {
        throw getUnsupportedException();
    }

    public int getPageCount() {
        throw getUnsupportedException();
    }

    public String getEan() {
        throw getUnsupportedException();
    }

    public String getProductEan() {
        throw getUnsupportedException();
    }

    public String getSampleEan() {
        throw getUnsupportedException();
    }

    public String getIssueEan() {
        throw getUnsupportedException();
    }

    public String getSubscriptionEan() {
        throw getUnsupportedException();
    }

    public String getVideoPurchaseOptionEan() {
        throw getUnsupportedException();
    }

    public String getVideoFulfillmentEan() {
        throw getUnsupportedException();
    }

    public int getSeriesId() {
        throw getUnsupportedException();
    }

    public String getSeriesTitle() {
        throw getUnsupportedException();
    }

    public int getSeriesNumber() {
        throw getUnsupportedException();
    }

    /**
     * Returns the EANs to download for this product: the product's own EAN
     * followed by its sample, issue and video purchase option EANs, if any.
     *
     * @return empty array if sideloaded
     */
    public String[] getDownloadableEans() {
        final List<String> list = getDownloadableEansList();
        return list.toArray(new String[0]);
    }

    public String[] getEans() {
        return getDownloadableEans();
    }

    /**
     * Order is fixed: the product EAN, then the sample EAN, then the issue EAN, then the video
     * purchase option EANs. Each optional lookup sits in its own try, so one unsupported getter
     * does not drop the EANs after it. Empty values are skipped. The product EAN itself is added
     * even when null.
     */
    protected List<String> getDownloadableEansList() {
        List<String> list = new ArrayList<String>();
        // Sideloaded items have nothing to fetch, so an empty list is returned rather than null.
        if (isSideloaded()) {
            return list;
        }

        list.add(getEan());

        try {
            String sampleEan = getSampleEan();
            if (!TextUtils.isEmpty(sampleEan)) {
                list.add(sampleEan);
            }
        } catch (Exception e) {
            // do nothing
        }

        try {
            String issueEan = getIssueEan();
            if (!TextUtils.isEmpty(issueEan)) {
                list.add(issueEan);
            }

        } catch (Exception e) {
            // do nothing
        }

        if (isVideo()) {
            try {
                List<PurchaseOption> purchaseOptions = getPurchaseOptionList();
                for (PurchaseOption option : purchaseOptions) {
                    String ean = option.getEan();
                    if (!TextUtils.isEmpty(ean)) {
                        list.add(ean);
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
        }
        return list;
    }

    public String getId() {
        throw getUnsupportedException();
    }

    public int getProductType() {
        throw getUnsupportedException();
    }

    /**
     * Maps the numeric type to a label. A type with no case yields "NULL".
     */
    public String getProductTypeString() {
        String type = "NULL";
        switch (getProductType()) {
            case 0:
                type = "UNKNOWN";
                break;
            case 1:
                type = "BOOK";
                break;
            case 2:
                type = "MAGAZINE";
                break;
            case 3:
                type = "NEWSPAPER";
                break;
            case 4:
                type = "APP";
                break;
            case 5:
                type = "MOVIE";
                break;
            case 6:
                type = "TV";
                break;
            case 7:
                type = "CATALOG";
                break;
        }
        return type;
    }

    /**
     * The launcher type is read first and wins for enhanced EPUB, even over the format code.
     * Sideloaded items use the launcher type, or "book" when it is empty. Store items are mapped
     * by format code. A code with no mapping falls back to the launcher type, then to "book". Any
     * exception inside the mapping gives "unsupported".
     */
    public String getFormatType() {
        String formatType = null;
        String tempCode = null;
        String launcherType = null;

        try {
            launcherType = getLauncherType();
        } catch (Exception e) {
            Log.w(TAG, "getFormatType: Exception in retrieving launcher type. " + e);
        }

        // equalsIgnoreCase on a null launcher type is false, so a failed lookup just falls
        // through.
        if ("ehepubp".equalsIgnoreCase(launcherType)) {
            formatType = "enhancedEPUB";
            return formatType;
        }

        if (isSideloaded()) {
            if (!TextUtils.isEmpty(launcherType)) {
                formatType = launcherType;
            } else {
                formatType = "book";
            }
            return formatType;
        }

        try {
            String formatCode = null;
            try {
                formatCode = getFormatCode();
            } catch (Exception e) {
                Log.e(TAG, "getFormatType: Exception in retrieving format code. " + e);
                // A null format code matches none of the branches below and ends in the launcher
                // type or "book" fallback.
                formatCode = null;
            }
            if ("EP".equalsIgnoreCase(formatCode)) {
                formatType = "book";
            } else if ("KA".equalsIgnoreCase(formatCode) || "KB".equalsIgnoreCase(formatCode)) {
                formatType = "comicsDRP";
            } else if ("D8".equalsIgnoreCase(formatCode) || "D9".equalsIgnoreCase(formatCode)) {
                try {
                    tempCode = getProductSubTypeCode();
                } catch (Exception e) {
                    Log.w(TAG,
                            "getFormatType: Exception in retrieving newspaper sub-type. " + e);
                }

                // Only sub-type B8 counts as newspaper content. Other D8/D9 items, including those
                // whose sub-type lookup failed, are subscription records without content.
                if ("B8".equalsIgnoreCase(tempCode)) {
                    if ("drp".equalsIgnoreCase(launcherType)) {
                        formatType = "newspaperDRP";
                    } else {
                        formatType = "newspaper";
                    }
                } else {
                    formatType = "subscriptionNonContent";
                }
            } else if ("DX".equalsIgnoreCase(formatCode) || "DY".equalsIgnoreCase(formatCode)) {
                try {
                    tempCode = getProductSubTypeCode();
                } catch (Exception e) {
                    Log.w(TAG, "getFormatType: Exception in retrieving magazine sub-type. " + e);
                }
                // Only sub-type B9 counts as magazine content. The launcher type then picks the
                // reader: AMV, then Woodwing, otherwise DRP.
                if ("B9".equalsIgnoreCase(tempCode)) {
                    if (ProductInfoUtils.isAMVContent(launcherType)) {
                        formatType = "amv";
                    } else if (ProductInfoUtils.isWoodwingContent(launcherType)) {
                        formatType = "woodwing";
                    } else {
                        formatType = "magazineDRP";
                    }
                } else {
                    formatType = "subscriptionNonContent";
                }
            } else if ("E7".equalsIgnoreCase(formatCode)) {
                formatType = "textbookPDF";
            } else if ("E8".equalsIgnoreCase(formatCode)) {
                formatType = "textbookEPUB";
            } else if ("E9".equalsIgnoreCase(formatCode)) {
                formatType = "tradePDF";
            } else if ("EY".equalsIgnoreCase(formatCode)) {
                formatType = "googleBook";
            } else if ("QY".equalsIgnoreCase(formatCode)) {
                formatType = "catalogDRP";
            } else if ("QB".equalsIgnoreCase(formatCode) || "QE".equalsIgnoreCase(formatCode)
                    || "QM".equalsIgnoreCase(formatCode) || "QN".equalsIgnoreCase(formatCode)) {
                formatType = "nookExtrasApp";
            } else if ("K1".equalsIgnoreCase(formatCode) || "K2".equalsIgnoreCase(formatCode)
                    || "K3".equalsIgnoreCase(formatCode)) {
                // K1 to K3 open as EPIB only when the file name matches the EPIB pattern. Without
                // a local file they are treated as kids EPUB3.
                String filePath = getLocalFilePath();
                if (!TextUtils.isEmpty(filePath)
                        && ReaderUtils.epibPattern.matcher(filePath).matches()) {
                    formatType = "epib";
                } else {
                    formatType = "kidsEPUB3";
                }
            } else if ("K4".equalsIgnoreCase(formatCode)) {
                formatType = "epib";
            } else if ("Q5".equalsIgnoreCase(formatCode) || "Q6".equalsIgnoreCase(formatCode)
                    || "Q7".equalsIgnoreCase(formatCode) || "Q8".equalsIgnoreCase(formatCode)
                    || "Q9".equalsIgnoreCase(formatCode) || "QX".equalsIgnoreCase(formatCode)) {
                formatType = "kidsEPUB3";
            } else {
                if (!TextUtils.isEmpty(launcherType)) {
                    formatType = launcherType;
                } else {
                    formatType = "book";
                }

            }

        } catch (Exception e) {
            Log.w(TAG, "getFormatType: " + e);
            formatType = "unsupported";
        }
        return formatType;
    }

    public long getProfileId() {
        throw getUnsupportedException();
    }

    public String getFormatCode() {
        throw getUnsupportedException();
    }

    public String getShortSynopsis() {
        throw getUnsupportedException();
    }

    public String getLongSynopsis() {
        throw getUnsupportedException();
    }

    public long getPublicationDate() {
        throw getUnsupportedException();
    }

    public long getDateAdded() {
        throw getUnsupportedException();
    }

    public long getEntitlementTimeAdded() {
        throw getUnsupportedException();
    }

    public long getDateLastAccessed() {
        throw getUnsupportedException();
    }

    public int getRatingCount() {
        throw getUnsupportedException();
    }

    public float getRating() {
        throw getUnsupportedException();
    }

    public String getThumbImageUri() {
        throw getUnsupportedException();
    }

    public String getCoverImageUri() {
        throw getUnsupportedException();
    }

    public String getLocalThumbImageUri() {
        throw getUnsupportedException();
    }

    public String getLocalCoverImageUri() {
        throw getUnsupportedException();
    }

    public String getLocalFilePathRaw() {
        throw getUnsupportedException();
    }

    public int getDownloadRestrictionCause() {
        throw getUnsupportedException();
    }

    public long getFileSize() {
        throw getUnsupportedException();
    }

    /**
     * Returns the version of this Product's file
     *
     * @return
     */
    public int getFileVersion() {
        // 0 stays when there is no local file or the lookup throws.
        int fileVersion = 0;
        try {
            final String filePath = getLocalFilePath();
            if (!TextUtils.isEmpty(filePath)) {
                fileVersion = IOUtils.getFileVersionAsInt(filePath);
            }
        } catch (Exception e) {
            Log.w(TAG, "getFileVersion: " + e);
        }

        return fileVersion;
    }

    public String getMimeType() {
        throw getUnsupportedException();
    }

    public String getLauncherType() {
        throw getUnsupportedException();
    }

    public long getLockerDeliveryId() {
        throw getUnsupportedException();
    }

    public String getCategory() {
        throw getUnsupportedException();
    }

    public String getProductSubTypeCode() {
        throw getUnsupportedException();
    }

    protected String getAppPackageNameRaw() {
        throw getUnsupportedException();
    }

    public String getAppClassName() {
        throw getUnsupportedException();
    }

    public int getAppVersionCode() {
        throw getUnsupportedException();
    }

    public String getAppVersionString() {
        throw getUnsupportedException();
    }

    public int getAppInstalledVersionCode() {
        throw getUnsupportedException();
    }

    public String getAppInstalledVersionString() {
        throw getUnsupportedException();
    }

    public String getAgeRange() {
        throw getUnsupportedException();
    }

    public String getAppVersionDate() {
        throw getUnsupportedException();
    }

    public String getAppSupportPhone() {
        throw getUnsupportedException();
    }

    public String getAppSupportEmail() {
        throw getUnsupportedException();
    }

    public String getAppSupportUrl() {
        throw getUnsupportedException();
    }

    public String getAppSupportedDeviceVersion() {
        throw getUnsupportedException();
    }

    public boolean isConnectivityRequiredForApp() {
        throw getUnsupportedException();
    }

    public List<String> getAppScreenshotUrls() {
        throw getUnsupportedException();
    }

    public int getLockerStatus() {
        throw getUnsupportedException();
    }

    public String getLanguage() {
        throw getUnsupportedException();
    }

    public List<PurchaseOption> getPurchaseOptionList() {
        throw getUnsupportedException();
    }

    public List<String> getEpisodeEansList() {
        throw getUnsupportedException();
    }

    public String getSeasonEan() {
        throw getUnsupportedException();
    }

    public boolean getIsSeason() {
        throw getUnsupportedException();
    }

    public int getNumberOfEpisodes() {
        throw getUnsupportedException();
    }

    public String getSeasonTitle() {
        throw getUnsupportedException();
    }

    public int getSeasonSeqNo() {
        throw getUnsupportedException();
    }

    public int getEpisodeSeqNo() {
        throw getUnsupportedException();
    }

    public boolean getIsUV() {
        throw getUnsupportedException();
    }

    /**
     * UV needs a video flagged UV whose EAN parses as a long. A null or non-numeric EAN gives
     * false.
     */
    public final boolean isUVSupported() {
        if (!isVideo() || !getIsUV()) {
            return false;
        }
        String ean = getEan();
        if (ean == null) {
            return false;
        }
        try {
            Long.parseLong(ean);
            return true;
        } catch (NumberFormatException exx) {
            return false;
        }
    }

    public String getRuntime() {
        throw getUnsupportedException();
    }

    public String getAudioCapability() {
        throw getUnsupportedException();
    }

    public String getStudioLegalCopyright() {
        throw getUnsupportedException();
    }

    public List<RatingInfo> getVideoRating() {
        throw getUnsupportedException();
    }

    public List<String> getTrailerIdList() {
        throw getUnsupportedException();
    }

    public List<ClosedCaption> getClosedCaptionList() {
        throw getUnsupportedException();
    }

    public boolean isCCAvailable() {
        throw getUnsupportedException();
    }

    public String getVideoTitleId() {
        throw getUnsupportedException();
    }

    public final boolean isRental() {
        // A rental is a locker video whose right type is exactly "Rental", compared
        // case-sensitively.
        return isInLocker() && isVideo() && "Rental".equals(getRightType());
    }

    public String getRightType() {
        throw getUnsupportedException();
    }

    public long getRentalStartDate() {
        throw getUnsupportedException();
    }

    public long getRentalExpirationDate() {
        throw getUnsupportedException();
    }

    public long getRentalOfferExpirationDate() {
        throw getUnsupportedException();
    }

    public long getVideoFirstPlayTime() {
        throw getUnsupportedException();
    }

    public int getVideoResolution() {
        throw getUnsupportedException();
    }

    public String getVideoAssetId() {
        throw getUnsupportedException();
    }

    /**
     * Static, so isNew(boolean) on any instance turns "new" marking on or off for every Product at
     * once.
     */
    private static boolean mIsNew = true;

    /**
     * A product is new only while the global flag is on, it is neither sideloaded nor bundled, the
     * EAN cache still lists it, and it was added less than 604,800,000 ms (7 × 24 × 3600 × 1000)
     * ago. Missing cursor columns surface as NoSuchElementException and give false.
     */
    public final boolean isNew() {
        try {
            String ean = getEan();
            // A null EAN is never new and is checked before the cache lookup.
            if (ean == null) return false;
            // added less than a week ago
            if (mIsNew && !isSideloaded() && !isBundled() && NewBookEanCache.getInstance().isNew(ean)
                    && System.currentTimeMillis() - getDateAdded() < 604800000L) {
                return true;
            }
        } catch (NoSuchElementException exx) {
            if (D.D) {
                Log.d(TAG, "Unable to determine isNew, engineers please ensure locker_status, time_added, date_added and last_accessed_date (from entitlements) is present in your query projection!!!!!\n" + exx.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void isNew(boolean value) {
        mIsNew = value;
    }

    public boolean isSample() {
        throw getUnsupportedException();
    }

    protected boolean isPreorderRaw() {
        throw getUnsupportedException();
    }

    public boolean isDownloadable() {
        throw getUnsupportedException();
    }

    public boolean isContentSupported() {
        throw getUnsupportedException();
    }

    /**
     * @return true if this item was sideloaded.
     */
    public boolean isSideloaded() {
        throw getUnsupportedException();
    }

    public boolean isMature() {
        throw getUnsupportedException();
    }

    public boolean isLendable() {
        throw getUnsupportedException();
    }

    public int getLendingState() {
        throw getUnsupportedException();
    }

    public long getLendStarts() {
        throw getUnsupportedException();
    }

    public long getLendEnds() {
        throw getUnsupportedException();
    }

    public long getLendOfferExpires() {
        throw getUnsupportedException();
    }

    /**
     * @return in lending offer (borrowed/lent/pending) what third party lent
     *         and/or borrowed this item.
     */
    public String getLendee() {
        throw getUnsupportedException();
    }

    public String getLender() {
        throw getUnsupportedException();
    }

    protected int getLendPartyTypeRaw() {
        throw getUnsupportedException();
    }

    public String getLendMessage() {
        throw getUnsupportedException();
    }

    public boolean isSubscription() {
        throw getUnsupportedException();
    }

    public boolean isSubscribed() {
        throw getUnsupportedException();
    }

    protected String getSubscriptionTitleRaw() {
        throw getUnsupportedException();
    }

    public float getIssuePrice() {
        throw getUnsupportedException();
    }

    public float getSubscriptionPrice() {
        throw getUnsupportedException();
    }

    public String getDateOfCurrentIssue() {
        throw getUnsupportedException();
    }

    public String getDeliveryFrequency() {
        throw getUnsupportedException();
    }

    public String getSubAuthDiscType() {
        throw getUnsupportedException();
    }

    public float getSubAuthDiscount() {
        throw getUnsupportedException();
    }

    public String getContentUrl() {
        throw getUnsupportedException();
    }

    public int getPurchaseStatus() {
        throw getUnsupportedException();
    }

    public float getPrice() {
        throw getUnsupportedException();
    }

    public float getListPrice() {
        throw getUnsupportedException();
    }

    public String getCurrencyCode() {
        throw getUnsupportedException();
    }

    public String getSoldBy() {
        throw getUnsupportedException();
    }

    public int getBrowsableMinutes() {
        throw getUnsupportedException();
    }

    public long getSalesRank() {
        throw getUnsupportedException();
    }

    public String getPottermoreUrl() {
        throw getUnsupportedException();
    }

    /**
     * Library Item id for collection
     * 
     * @return
     */
    public String getLibraryItemId() {
        throw getUnsupportedException();
    }

    /**
     * Get Stack Count items
     * 
     * @return
     */
    public int getStackCount() {
        throw getUnsupportedException();
    }

    /**
     * Get ShelfId
     * 
     * @return
     */
    public String getShelfId() {
        throw getUnsupportedException();
    }

    /**
     * Get ShelfName
     * 
     * @return
     */
    public String getShelfName() {
        throw getUnsupportedException();
    }

    /**
     * Get stack type
     * 
     * @return
     */
    public int getStackType() {
        throw getUnsupportedException();
    }

    /**
     * Get stack selector
     * 
     * @return
     */
    public String getStackSelector() {
        throw getUnsupportedException();
    }

    /**
     * Get main author last name
     * 
     * @return
     */
    public String getMainAuthorLastName() {
        throw getUnsupportedException();
    }

    /**
     * Get main author first name
     * 
     * @return
     */
    public String getMainAuthorFirstName() {
        throw getUnsupportedException();
    }

    /**
     * Get main author name
     * 
     * @return
     */
    public String getMainAuthor() {
        throw getUnsupportedException();
    }

    /**
     * Get Kids Friendly Start Age
     * 
     * @return
     */
    public int getKidsFriendlyStartAge() {
        throw getUnsupportedException();
    }

    /**
     * Get Kids Friendly End Age
     * 
     * @return
     */
    public int getKidsFriendlyEndAge() {
        throw getUnsupportedException();
    }

    public long getComputedFileSize() {
        throw getUnsupportedException();
    }

    /**
     * @return true if this entity represents stacks of items
     */
    public final boolean isStack() {
        // Types 2 and 3 are always stacks. Types 1, 4, 5 and 6 become stacks only with two or more
        // items. A single-item group is shown as a plain product.
        int stackType = getStackType();
        // stack types 2 and 3 (shelf) are always stacks, types 1, 4, 5 and 6
        // only when they hold more than one item
        if (stackType == 3 || stackType == 2) {
            return true;
        }
        if (stackType == 1 || stackType == 4
                || stackType == 5 || stackType == 6) {
            if (getStackCount() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns bundle items when this entity represents stack.
     * 
     * @param index of bundle item
     * @return bundle item
     */
    public Product getStackItem(int index) {
        throw getUnsupportedException();
    }

    /**
     * Get stackItemsAggregateReadingProgress
     * 
     * @return
     */
    public final int getStackItemsAggregateReadingProgress() {
        // Samples are left out of both the sum and the count. Example: items at 100 and 50 plus a
        // sample give 150 / 2 = 75. The integer division truncates, and a stack of only samples
        // gives 0.
        int totalProgress = 0;
        int totalValidItems = 0;
        for (int i = 0; i < getStackCount(); i++) {
            Product eachItem = getStackItem(i);
            if (!eachItem.isSample()) {
                totalProgress += eachItem.getReadingProgress();
                totalValidItems++;
            }
        }
        if (totalValidItems == 0) {
            return 0;
        }
        return (totalProgress / totalValidItems);
    }

    /**
     * @return progress to display on cover
     */
    public final int getReadingProgress() {
        // Mark-as-read overrides the page position. Otherwise the progress is pageNumber × 100 /
        // pageCount in integer math, e.g. page 37 of 200 gives 18. A zero page count gives 0 and
        // avoids a division by zero.
        if (hasMarkAsRead()) {
            return 100;
        }
        int progress = 0;
        if (getPageCount() > 0) {
            progress = getPageNumber() * 100 / getPageCount();
        }
        return progress;
    }

    /**
     * @return true if this product is a shelf stack
     */
    public final boolean isShelfStack() {
        return getStackType() == 3;
    }

    public final boolean isAuthorStack() {
        return getStackType() == 5;
    }

    public final boolean isSeries() {
        return getStackType() == 4;
    }

    /**
     * Picks the stack's display name by stack type. Type 0 has no name, and an unknown type throws
     * RuntimeException.
     */
    public final String getStackName(Context context) {
        switch (getStackType()) {

            case 3: {
                return getShelfName();
            }
            case 4: {
                return getSeriesTitle();
            }
            case 5: {
                int productType = getProductType();
                // For these product types an author stack is named by author. For all others it is
                // named by publisher.
                return productType == 1 || productType == 1500
                        || productType == 4096 ? getMainAuthor() : getPublisher();
            }

            case 2: {
                return getUserReadableCategory(context);
            }

            case 0:
                return null;

            case 1: {
                // A type 1 group with several books is named by series. Otherwise it is named by
                // its subscription title.
                if (isStack() && getProductType() == 1) {
                    return getSeriesTitle();
                }
                return getSubscriptionTitle();
            }

            default: {
                throw new RuntimeException();
            }
        }
    }

    /**
     * Gets stack name with the item count suffix.
     * 
     * @param context to access resources
     * @param addCountOnlyIfHigherThanOne if true the first item's title is
     *            shown followed by the number of remaining items
     * @return name w/ count
     */
    public final String getStackNameWithCount(Context context, boolean addCountOnlyIfHigherThanOne) {
        // Same choice of name as getStackName, with the count added. Shelf stacks (type 3) always
        // show "name (count)" and ignore the flag.
        switch (getStackType()) {

            case 3: {
                return getTitle(getStackName(context), getStackCount(), false);
            }

            case 4: {
                String name = getSeriesTitle();
                String seriesSuffix = context.getString(R.string.series_title_suffix);
                // The suffix is trimmed for the check, so a title that already ends with it is not
                // suffixed twice.
                if (!name.endsWith(seriesSuffix.trim())) {
                    name += seriesSuffix;
                }

                return getTitle(name, getStackCount(), addCountOnlyIfHigherThanOne);
            }
            case 5: {
                int productType = getProductType();
                if (isStack() && (productType == 1 || productType == 1500 || productType == 4096)) {
                    // getStackItem(0) is read here and in getTitle when the flag is set, so the
                    // stack must hold at least one item.
                    String name = getStackItem(0).getTitle();
                    return getTitle(name, getStackCount(), addCountOnlyIfHigherThanOne);
                } else {
                    String name = getPublisher();
                    return getTitle(name, getStackCount(), addCountOnlyIfHigherThanOne);
                }
            }

            case 2: {
                String category = getUserReadableCategory(context);
                return getTitle(category, getStackCount(), addCountOnlyIfHigherThanOne);
            }

            case 0:
                return null;

            case 1: {
                if (isStack() && getProductType() == 1) {
                    String name = getSeriesTitle();
                    String seriesSuffix = context.getString(R.string.series_title_suffix);
                    if (!name.endsWith(seriesSuffix.trim())) {
                        name += seriesSuffix;
                    }

                    return getTitle(name, getStackCount(), addCountOnlyIfHigherThanOne);
                }

                return getTitle(getSubscriptionTitle(), getStackCount(), addCountOnlyIfHigherThanOne);
            }
            default: {
                throw new RuntimeException();
            }
        }
    }

    /**
     * Gets the title to show for a stack: either the first item's title
     * followed by the number of remaining items, or the given title followed
     * by the count in parentheses.
     * 
     * @param title title to show with the count
     * @param count of child items
     * @param bookNameInList if true the first item's title is used
     * @return title to use on covers
     */
    public String getTitle(String title, int count, boolean bookNameInList) {
        // Example: with count 4 and the flag set, the result is "<first item title> +3 more".
        // Without the flag it is "<title> (4)". The title argument is ignored when the flag is
        // set.
        if (bookNameInList) {
            String reference = getStackItem(0).getTitle();
            return reference + " +" + (count - 1) + " more";
        }
        return title + " (" + count + ")";
    }

    /**
     * Get is Free
     * 
     * @return
     */
    public final boolean isFree() {
        // A video is free when none of its purchase options has a positive price. No options at
        // all also counts as free.
        if (isVideo()) {
            List<PurchaseOption> options = getPurchaseOptionList();
            if (options != null) {
                for (PurchaseOption opt : options) {
                    if (opt.getPrice() > 0) {
                        return false;
                    }
                }
            }

            return true;
        }

        // Otherwise a zero list price is enough, as is a zero price on the subscription for
        // subscriptions or on the issue for issues.
        if (getPrice() == 0 ||
                (isSubscription() && getSubscriptionPrice() == 0) ||
                (isIssue() && getIssuePrice() == 0)) {
            return true;
        }
        return false;
    }

    public final String getSubscriptionTitle() {
        String title = getSubscriptionTitleRaw();
        if (TextUtils.isEmpty(title)) {
            title = getTitle();

            // Without a stored subscription title, the text before the first " - " is used, e.g.
            // "Daily News - Issue 12" gives "Daily News". A separator at index 0 is kept, and the
            // result is always trimmed.
            int index = title.indexOf(" - ");
            if (index > 0) {
                title = title.substring(0, index);
            }
        }
        return title.trim();
    }

    public final boolean isApp() {
        return getProductType() == 4;
    }

    /**
     * @return true if this is a nook app. e.g. not a bundled book under apps
     *         store.
     */
    public final boolean isNookApp() {
        if (!isApp()) {
            return false;
        }

        return !isNonNookApp();
    }

    /**
     * A fixed EAN value, or a locker item with sub-type N5, marks an app as coming from outside
     * the Nook store. Such items are excluded from the locker by isInLocker().
     */
    public final boolean isNonNookApp() {
        String ean = getEan();
        if (ean != null && ean.equals("-1008")) {
            return true;
        }

        // Locker status 0 means not in the locker. The sub-type code is read only for locker
        // items.
        if (getLockerStatus() != 0) {
            String productSubTypeCode = getProductSubTypeCode();
            if ("N5".equals(productSubTypeCode)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Pre-installed apps count as installed without a package lookup. Otherwise the app is
     * installed exactly when PackageManager resolves the package. The not-found exception, and any
     * other exception, gives false.
     */
    private boolean isInstalledApp(Context ctxt, String packageName) {
        if (!isApp()) {
            return false;
        }
        if (isPreInstalledApp()) {
            return true;
        }
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageManager pm = ctxt.getPackageManager();
        try {
            pm.getApplicationInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Get Purchaseable Ean
     * 
     * @return
     */
    public final String getPurchaseableEan() {
        if (isSample()) {
            return getProductEan();
        }
        if (isIssue()) {
            return getSubscriptionEan();
        }
        return getEan();
    }

    public final int getLendPartyType() {
        int rawValue = getLendPartyTypeRaw();
        if (rawValue != -1) {
            return rawValue;
        }

        // Used only when the stored lend party type is -1. The party is then inferred from the
        // lending state. valueOf returns null for a number outside LendStatus, which yields -1.
        SyncGPB.LendStatus lendStatus = SyncGPB.LendStatus.valueOf(getLendingState());
        if (lendStatus == null) {
            return -1;
        }
        switch (lendStatus) {
        // @formatter:off
            case BORROWED:
            case RETURNED:
            case PENDINGVIEWED:
            case PENDINGBORROW: return LEND_PARTY_LENDEE;
            
            case LENT:
            case PENDINGLEND:
            case LENDERHOLD: return LEND_PARTY_LENDER;
            
            // Expired and nullified lends are credited to the lender only while the item is still
            // downloadable. Otherwise control falls through to -1.
            case EXPIRED:
            case NULLIFIED: {
                if (isDownloadable()) {
                    return LEND_PARTY_LENDER;
                }
            }
            // fall-through to return -1
            // @formatter:on
            default:
                return -1;
        }
    }

    /**
     * An issue is any item with a subscription EAN that is not itself the subscription.
     */
    public final boolean isIssue() {
        return !TextUtils.isEmpty(getSubscriptionEan()) && !isSubscription();
    }

    public final boolean isPeriodicalParent() {
        return isSubscription();
    }

    public final boolean isPeriodical() {
        // TV items are never periodicals, whatever their subscription data says.
        if (isTV()) {
            return false;
        }
        return (isPeriodicalParent() || isIssue());
    }

    /**
     * Only apps outside the Nook store can be uninstalled, and only when they lack FLAG_SYSTEM. A
     * package that cannot be resolved gives false.
     */
    public final boolean isUserAllowedToUninstallApp(Context ctxt) {
        if (isNonNookApp()) {
            try {
                PackageManager packageMgr = ctxt.getPackageManager();
                ApplicationInfo appInfo = packageMgr.getApplicationInfo(getAppPackageName(), 0);
                return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
            } catch (Exception e) {
                Log.d(TAG, "isUserAllowedToUninstallApp", e);
            }
        }
        return false;
    }

    public final boolean isUserAllowedToRemoveFileFromDevice(Context ctxt) {
        if (!isInLocker()) {
            return false;
        }
        if (isDownloadOrInstallProcessing()) {
            return false;
        }
        // Bundled items and subscription parents keep their files. Others may remove a file only
        // when it is present or the app is installed.
        if (!isBundled() && !isPeriodicalParent() && doesFileExistOrIsInstalled(ctxt)) {
            return true;
        }
        return false;
    }

    /**
     * Checked in order: a lendee cannot archive, nor can a lender with an open lend. Then the item
     * must be in the locker, must not be a bundled app or already archived, and must not be a
     * subscription parent.
     */
    public final boolean isArchivable() {
        if (getLendPartyType() == LEND_PARTY_LENDEE) {
            return false;
        }

        final int lendState = getLendingState();
        if (lendState == LENDING_STATE_PENDINGLEND || lendState == LENDING_STATE_LENDERHOLD
                || lendState == LENDING_STATE_LENT) {
            return false;
        }

        if (!isInLocker()) {
            return false;
        }

        if (isBundledApp() || isArchived()) {
            return false;
        }
        if (isSubscription()) {
            return false;
        }
        return true;
    }

    /**
     * A preorder stops counting as one once a local file exists.
     */
    public final boolean isPreorder() {
        return isPreorderRaw() && TextUtils.isEmpty(getLocalFilePath());
    }

    public final boolean isAwaitingConfirmationForBorrowing() {
        final int lendState = getLendingState();
        return lendState == LENDING_STATE_PENDINGBORROW
                || lendState == LENDING_STATE_PENDINGVIEWED;
    }

    public final boolean isLendingOffer() {
        final int lendState = getLendingState();
        return lendState == LENDING_STATE_PENDINGBORROW;
    }

    public final boolean isLent() {
        final int lendState = getLendingState();
        return (lendState == LENDING_STATE_LENT || lendState == LENDING_STATE_PENDINGLEND);
    }

    public final boolean isBorrowed() {
        final int lendState = getLendingState();
        return lendState == SyncGPB.LendStatus.BORROWED.getNumber();
    }

    /**
     * RETURNED always counts. EXPIRED counts for a lendee, or for an unknown party when the item
     * is not downloadable and is either not archived or has restriction cause 4. Other states
     * count only when a borrow has run past its end.
     */
    public final boolean isReturned() {
        final int lendState = getLendingState();
        if (lendState == LENDING_STATE_RETURNED) {
            return true;
        }
        if (lendState == LENDING_STATE_EXPIRED) {
            final int lendingType = getLendPartyType();
            if (lendingType == Product.LEND_PARTY_LENDEE) {
                return true;
            }
            else if (lendingType == -1 && !isDownloadable()) {
                if (!isArchived() || getDownloadRestrictionCause() == 4) {
                    return true;
                }
            }
        } else if (isBorrowedPastExpiration()) {
            return true;
        }

        return false;
    }

    /**
     * Only supported books, apps and periodicals are reviewable, and preorders are not. Apps that
     * can still be bought are not reviewable.
     */
    public final boolean isReviewable() {
        if (!isContentSupported()) {
            return false;
        }
        if (!(isBook() || isApp() || isPeriodical())) {
            return false;
        }
        if (isPreorder()) {
            return false;
        }
        if (isApp()) {
            if (isPurchasable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * An update is offered only when the installed version code is positive and differs from the
     * store's. Apps with sub-type B0 are never offered one.
     */
    public final boolean isAppUpdateAvailable() {
        int installedVersioncode = getAppInstalledVersionCode();
        return isApp() && getAppVersionCode() != installedVersioncode && installedVersioncode > 0
                && !"B0".equals(getProductSubTypeCode());
    }

    /**
     * Every condition must pass: in the locker, downloadable or restriction cause 0 or 3, no
     * download, install or purchase already in flight, no file or install present, not returned,
     * and not an expired rental.
     */
    public final boolean isUserDownloadable(Context ctxt) {
        final String ean = getLockerEan();
        // For sideloaded items getLockerEan() returns null, so the state lookup runs with a null
        // EAN.
        final PdiState stateFromDlPdi = sPdiManager.getState(ean);
        final int downloadRestrictionCause = getDownloadRestrictionCause();
        final boolean downloadRestrictionCauseAllowed = downloadRestrictionCause == 3
                || downloadRestrictionCause == 0;

        if (!isInLocker()) {
            return false;
        }
        if (!(isDownloadable() || downloadRestrictionCauseAllowed)) {
            return false;
        }
        if (stateFromDlPdi == PdiState.DOWNLOADING) {
            return false;
        }
        if (stateFromDlPdi == PdiState.DOWNLOAD_REQUESTED) {
            return false;
        }
        if (stateFromDlPdi == PdiState.DOWNLOAD_PAUSE) {
            return false;
        }
        if (stateFromDlPdi == PdiState.APP_INSTALLING) {
            return false;
        }
        if (stateFromDlPdi == PdiState.PURCHASE_REQUESTED) {
            return false;
        }
        if (doesFileExistOrIsInstalled(ctxt)) {
            return false;
        }
        if (isReturned()) {
            return false;
        }
        if (isVideo() && getVideoRentalInfo().isExpired()) {
            return false;
        }
        return true;
    }

    /**
     * Gets local file path for this product. If the stored path no longer
     * exists, a file of the same name on the external sdcard is used instead
     * when present.
     * 
     * @return path
     */
    public final String getLocalFilePath() {
        String localFilePath = sPdiManager.getLocalFilePath(getLockerEan());
        if (TextUtils.isEmpty(localFilePath)) {
            localFilePath = getSideloadedCopyPath(getLocalFilePathRaw());
        }
        if (!TextUtils.isEmpty(localFilePath)) {
            File file = new File(localFilePath);
            if (!file.exists()) {
                String sdcardPath = LaunchUtils.getSdCardPath(NookApplication.getContext());
                if (isPathFromExternalStorage(sdcardPath, localFilePath)) {
                    String[] pathTokens = localFilePath.split("/");
                    if (pathTokens.length > 0) {
                        String newFilePath = sdcardPath + "/" + pathTokens[pathTokens.length - 1];
                        if (new File(newFilePath).exists()) {
                            Log.d(TAG, " localFilePath = " + localFilePath + " new path = "
                                    + newFilePath);
                            localFilePath = newFilePath;
                        }
                    }
                }
            }
        }
        return localFilePath;
    }

    /**
     * A title that the scanner filed from the storage folder the user granted keeps the document's
     * address as its path; the scanner copied the document into the app's NOOK folder under its
     * path within the granted folder, and that copy is the file. Other paths are returned as they are.
     */
    public static String getSideloadedCopyPath(String path) {
        Uri uri = path != null && path.startsWith("content:") ? Uri.parse(path) : null;
        if (uri == null || !DocumentsContract.isTreeUri(uri)) {
            return path;
        }
        String tree = DocumentsContract.getTreeDocumentId(uri);
        String document = DocumentsContract.getDocumentId(uri);
        String relative = document.startsWith(tree + "/") ? document.substring(tree.length() + 1) : document;
        return NookApplication.getMainFilePath() + "/" + Environment.SIDELOAD_DIRECTORY_NOOK_ROOT + "/" + relative;
    }

    /**
     * With checkForSdCard set, an existing file counts only when it lies on the external card. A
     * missing file still counts when a same-named file sits at the SD card root. Unlike
     * getLocalFilePath, only null triggers the raw-path fallback, so an empty manager path is
     * tried as is.
     */
    private boolean isFileExist(boolean checkForSdCard) {
        boolean fileExists = false;
        String localFilePath = sPdiManager.getLocalFilePath(getLockerEan());
        if (localFilePath == null) {
            localFilePath = getSideloadedCopyPath(getLocalFilePathRaw());
        }
        if (localFilePath != null) {
            File file = new File(localFilePath);
            if (file.exists()) {
                if (checkForSdCard) {
                    String sdcardPath = LaunchUtils.getSdCardPath(NookApplication
                            .getContext());
                    fileExists = isPathFromExternalStorage(sdcardPath, localFilePath);
                } else {
                    fileExists = true;
                }
            } else {
                String sdcardPath = LaunchUtils.getSdCardPath(NookApplication.getContext());
                if (isPathFromExternalStorage(sdcardPath, localFilePath)) {
                    String[] pathTokens = localFilePath.split("/");
                    if (pathTokens.length > 0) {
                        String newFilePath = sdcardPath + "/" + pathTokens[pathTokens.length - 1];
                        if (new File(newFilePath).exists()) {
                            fileExists = true;
                            Log.d(TAG, "isFileExist: In SD Card path = " + newFilePath);
                        }
                    }
                }
            }
        }
        return fileExists;
    }

    public final boolean isFileInSDCard() {
        return isFileExist(true);
    }

    /**
     * The download manager's package name is used only while it tracks this item. STATE_UNKNOWN
     * means it does not, and the stored name is used instead.
     */
    public String getAppPackageName() {
        String packageName = null;
        final String lockerEan = getLockerEan();
        if (sPdiManager.getState(lockerEan) != PdiState.STATE_UNKNOWN) {
            packageName = sPdiManager.getAppPackageName(lockerEan);
        } else {
            packageName = getAppPackageNameRaw();
        }
        return packageName;
    }

    public final boolean isPurchasable() {
        if (isSideloaded()) {
            return false;
        }

        if (isNonNookApp()) {
            return false;
        }

        // && binds tighter than ||. So DISABLED makes an item purchasable only when it is a
        // periodical, and the rental check applies only to videos. Any other single condition is
        // enough on its own.
        return !isInLocker() || isSample() || getLendPartyType() == LEND_PARTY_LENDEE
                || getPurchaseStatus() == PURCHASE_STATUS_DECLINED
                || getPurchaseStatus() == PURCHASE_STATUS_DISABLED && isPeriodical()
                || isVideo() && getVideoRentalInfo().isExpired();
    }

    /**
     * Non-Nook apps never count as locker items, even with a non-zero locker status.
     */
    public final boolean isInLocker() {
        return getLockerStatus() != 0 && !isNonNookApp();
    }

    public final boolean isArchived() {
        return LOCKER_STATUS_ARCHIVED == getLockerStatus();
    }

    /**
     * Gets the EAN used for downloading, installing or any other form of
     * fulfillment.
     * 
     * @return locker ean
     */
    public final String getLockerEan() {
        if (isSideloaded()) {
            return null;
        }
        if (isSample()) {
            return getSampleEan();
        }
        if (getProductType() == 5 || getProductType() == 6) {
            return getVideoPurchaseOptionEan();
        }
        return getEan();
    }

    public final boolean supportsProfileAssigning() {
        if (isApp()) {
            return isNookApp();
        }
        return getLockerStatus() != 0;
    }

    private boolean doesFileExistOrIsInstalled(Context ctxt) {
        if (isApp()) {
            return isInstalledApp(ctxt, getAppPackageName());
        }

        return isFileExist(false);
    }

    public final boolean isUserOpenable(Context ctxt) {
        if (!doesFileExistOrIsInstalled(ctxt)) {
            return false;
        }
        // Sideloaded and non-Nook items need only their file or install. The locker, lending and
        // rental checks below do not apply.
        if (isSideloaded() || isNonNookApp()) {
            return true;
        }
        if (!isInLocker()) {
            return false;
        }
        // Restriction cause 3 still allows opening, as it also allows downloading in
        // isUserDownloadable.
        if (!(isDownloadable() || getDownloadRestrictionCause() == 3)) {
            return false;
        }
        if (isBorrowedPastExpiration()) {
            return false;
        }
        if (isDownloading()) {
            return false;
        }
        if (isVideo() && getVideoRentalInfo().isExpired()) {
            return false;
        }
        return true;
    }

    /**
     * Only borrowed items can be past expiration. A lend end exactly equal to now still counts as
     * not expired.
     */
    public final boolean isBorrowedPastExpiration() {
        if (isBorrowed()) {
            long msUntilExpiry = 0;
            try {
                msUntilExpiry = getLendEnds() - System.currentTimeMillis();
            } catch (NoSuchElementException exx) {
                exx.printStackTrace();
                // setting msUntilExpiry above as 0 would count it as not
                // expired hence let's instead consider it expired
                return true;
            }

            return !(msUntilExpiry >= 0);
        }

        return false;
    }

    /**
     * Bundled, device content and non-Nook items are never deletable, nor is anything mid-download
     * or mid-install. A sideloaded item is deletable exactly when the file its path maps to exists. Locker
     * items need a lending state with no open lend.
     */
    public final boolean isUserDeletable() {
        if (isBundled() || isDeviceContentItem() || isNonNookApp()) {
            return false;
        }
        if (isDownloadOrInstallProcessing()) {
            return false;
        }
        if (isSideloaded()) {
            String filePath = getSideloadedCopyPath(getLocalFilePathRaw());
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                return file.exists();
            }
            return false;
        }

        final int lendState = getLendingState();
        final boolean isLendingEmpty = lendState == LENDING_STATE_NONE
                || lendState == LENDING_STATE_EXPIRED || lendState == LENDING_STATE_NULLIFIED
                || lendState == LENDING_STATE_RETURNED;
        return isInLocker() && isLendingEmpty;
    }

    public final String getUserReadableCategory(Context context) {
        String category = getCategory();

        if (category != null) {
            category = category.trim();
        }
        if (TextUtils.isEmpty(category)) {
            category = context.getString(R.string.uncategorized);
        }
        else {
            // Drops the last " - NOOKapps" suffix, e.g. "Games - NOOKapps" becomes "Games". A
            // category that is empty after trimming shows the localized "uncategorized" string.
            int seperatorIndex = category.lastIndexOf(" - NOOKapps");
            if (seperatorIndex > 0) {
                category = category.substring(0, seperatorIndex);
            }
        }
        return category;
    }

    public final boolean isDeviceContentItem() {
        return "RU".equals(getFormatCode());
    }

    public final boolean isBundledBook() {
        String filePath = getLocalFilePathRaw();
        if (D.D) {
            if (filePath != null)
                Log.d(TAG,
                        "isBundledBook: "
                                + getClass().getName()
                                + " "
                                + filePath
                                + "  "
                                + (filePath.startsWith("/system/media/books")
                                        || filePath.startsWith(NookApplication.getMainFilePath()
                                                + Environment.DIRECTORY_CLOUD) || filePath
                                        .startsWith(NookApplication.getMainFilePath()
                                                + Environment.DIRECTORY_ESSENTIALS)));
            else
                Log.d(TAG, "isBundledBook: " + getClass().getName() + " localFilePath is null");

        }
        // Bundled books live under the system books folder or under the cloud or essentials
        // folders of the main file path. A null raw path is never bundled.
        return (filePath != null && (filePath.startsWith("/system/media/books") || filePath
                .startsWith(NookApplication.getMainFilePath() + Environment.DIRECTORY_CLOUD) || filePath
                .startsWith(NookApplication.getMainFilePath() + Environment.DIRECTORY_ESSENTIALS)));
    }

    public final boolean isEssentialsBook() {
        String filePath = getLocalFilePathRaw();
        return filePath != null && filePath.contains(Environment.DIRECTORY_ESSENTIALS);
    }

    public final boolean isBundled() {
        return isBundledApp() || isBundledBook();
    }

    public final boolean isDownloadOrInstallProcessing() {
        final PdiState state = sPdiManager.getState(getLockerEan());
        // Includes paused downloads and installs, which block removal and deletion.
        return state == PdiState.DOWNLOADING || state == PdiState.DOWNLOAD_REQUESTED
                || state == PdiState.DOWNLOAD_PAUSE || state == PdiState.APP_INSTALLING;
    }

    /**
     * Used to determine if currently downloading or download is paused.
     * 
     * @return true if {PdiState.DOWNLOADING} state or if {PdiState.DOWNLOAD_PAUSE}
     */
    public final boolean isDownloading() {
        final PdiState state = sPdiManager.getState(getLockerEan());
        // A paused download still counts as downloading, so opening stays blocked while paused.
        return state == PdiState.DOWNLOADING || state == PdiState.DOWNLOAD_PAUSE;
    }
    
    /**
     * @return true if download pdi state is paused.
     */
    public boolean isDownloadPaused() {
        final PdiState state = sPdiManager.getState(getLockerEan());
        return state == PdiState.DOWNLOAD_PAUSE;
    }

    /**
     * @return true if download pdi state is request.
     */
    public final boolean isDownloadRequested() {
        final PdiState state = sPdiManager.getState(getLockerEan());
        return state == PdiState.DOWNLOAD_REQUESTED;
    }

    /**
     * @return true if download pdi state is extracting.
     */
    public final boolean isExtracting() {
        final PdiState state = sPdiManager.getState(getLockerEan());
        return state == PdiState.EXTRACTING;
    }

    /**
     * @return true if this is the "New Shelf" placeholder row that the shelves list starts with
     */
    public final boolean isDummyShelfStack() {
        return "65535".equals(getId());
    }

    public final boolean isBook() {
        return getProductType() == 1;
    }

    /**
     * Both checks must hold, and only formats KA and KB count here, a narrower set than
     * COMICS_FORMAT_CODES.
     */
    public final boolean isComic() {
        String formatCode = getFormatCode();
        String subtypeCode = getProductSubTypeCode();
        return ("B7".equals(subtypeCode) || "BA".equals(subtypeCode)) &&
                ("KB".equals(formatCode) || "KA".equals(formatCode));
    }

    public static boolean isKidsContent(String formatCode) {

        // Matches the same codes as KIDS_FORMAT_CODES, and null gives false.
        boolean isKidsContent = "K1".equals(formatCode) || "K2".equals(formatCode) ||
                "K3".equals(formatCode) || "Q5".equals(formatCode) ||
                "Q7".equals(formatCode) || "Q9".equals(formatCode) ||
                "Q6".equals(formatCode) || "Q8".equals(formatCode) || "QX".equals(formatCode);

        return isKidsContent;
    }

    public final boolean isMagazine() {
        return getProductType() == 2;
    }

    public final boolean isNewspaper() {
        return getProductType() == 3;
    }

    /**
     * Only apps can be bundled, marked by sub-type C0 or B0.
     */
    public final boolean isBundledApp() {
        if (!isApp()) {
            return false;
        }
        String subcode = getProductSubTypeCode();
        return "C0".equals(subcode) || "B0".equals(subcode);
    }

    public final boolean isPreInstalledApp() {
        // Pre-installed means bundled with format code AP. isInstalledApp then skips the package
        // lookup.
        return isBundledApp() && "AP".equals(getFormatCode());
    }

    /**
     * @return is this a Pottermore product?
     */
    public final boolean isPottermoreProduct() {
        return "K9".equals(getFormatCode());
    }

    public final boolean isCatalog() {
        return getProductType() == 7;
    }

    public final boolean isMovie() {
        return getProductType() == 5;
    }

    public final boolean isTV() {
        return getProductType() == 6;
    }

    public final boolean isVideo() {
        return isMovie() || isTV();
    }

    public final boolean isAudiobook() {
        return getProductType() == 8;
    }

    /**
     * @return size of the files at the local file path, or zero if there is
     *         no such file. Apps always report zero.
     */
    public final long computeStorageSpaceConsumed(Context ctxt) {
        // Returns 0 for a missing path or file, and always 0 for apps. Otherwise the size comes
        // from IOUtils.sizeOf on the raw path.
        String filePath = getLocalFilePathRaw();
        if (TextUtils.isEmpty(filePath)) {
            return 0L;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return 0L;
        }
        if (isApp()) {
            getAppPackageNameRaw();
            ctxt.getPackageManager();
            return 0L;
        }
        return IOUtils.sizeOf(file);
    }

    public final boolean isInStore() {
        boolean isInStore = false;
        try {
            // Products whose getter is unsupported or throws are reported as not in the store.
            if (getBrowsableMinutes() > 0) {
                isInStore = true;
            }
        } catch (Exception e) {
        }
        return isInStore;
    }

    /**
     * The flag is set before onClose() runs, so a subclass sees itself closed during cleanup.
     * requery() clears the flag again.
     */
    public final void close() {
        mIsClosed = true;
        onClose();
    }

    protected abstract void onClose();

    public final boolean isClosed() {
        return mIsClosed;
    }

    /**
     * The same title in its other format (the audiobook of a book, the book of an audiobook).
     * The product data names no other format, so there is none.
     */
    public Product getCompanionProduct() {
        return null;
    }

    public abstract String getFulfillmentEan();

    public abstract boolean isValid();

    public void requery() {
        mIsClosed = false;
    }

    /**
     * @return days remaining until expiration
     */
    public final int getRemainingLendDays() {
        // The time left goes through DateUtils.getDayCount, so a past lend end passes a negative
        // value.
        return DateUtils.getDayCount(getLendEnds() - System.currentTimeMillis());
    }

    /**
     * Checks whether path is from external storage
     * 
     * @param basePath Base path of the content
     * @param path Path to check
     * @return
     */
    private boolean isPathFromExternalStorage(String basePath, String path) {
        // Empty inputs never match. The path may start with either the base path or its alternate
        // form.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(basePath)) {
            return false;
        }
        return path.startsWith(basePath)
                || path.startsWith(LaunchUtils.generateAlternateSDPath(basePath));
    }

    public RentalInfo getVideoRentalInfo() {
        Log.d(TAG, "getVideoRentalInfo plain");
        return getVideoRentalInfo(0, 0);
    }

    /**
     * Zero or negative arguments are read from the product instead. A getter that throws is logged
     * and leaves its value at 0, which means "not set" in calculateVideoRentalInfo.
     */
    public RentalInfo getVideoRentalInfo(long offerExp, long firstPlay) {
        // Non-rental products always report NOT_RENTED with zero time remaining, so callers can
        // test isExpired() on any video.
        if (!isVideo() || !isRental()) {
            return new RentalInfo(0, RentalInfo.State.NOT_RENTED);
        }
        if (offerExp <= 0) {
            try {
                offerExp = getRentalOfferExpirationDate();
            } catch (Exception e) {
                Log.d(TAG, "Unable to determine getRentalOfferExpirationDate()", e);
            }
        }
        if (firstPlay <= 0) {
            try {
                firstPlay = getVideoFirstPlayTime();
            } catch (Exception e) {
                Log.d(TAG, "Unable to determine getVideoFirstPlayTime()", e);
            }
        }
        long rentExpiration = 0;
        try {
            rentExpiration = getRentalExpirationDate();
        } catch (Exception e) {
            Log.d(TAG, "Unable to determine getRentalExpirationDate", e);
        }
        return calculateVideoRentalInfo(offerExp,
                firstPlay,
                rentExpiration);
    }

    /**
     * Works out the rental state from three instants in epoch milliseconds. An offer expiry counts
     * only when it is positive and differs from the rental expiry. A first play time gives a one
     * day window from that play. If neither applies, Long.MAX_VALUE marks "not started" and the
     * state is taken from the rental expiry instead. Less than one minute left (60000 ms) counts
     * as EXPIRED.
     */
    private RentalInfo calculateVideoRentalInfo(long offerExpiration,
            long firstPlayTime,
            long rentExpiration) {
        long timeRemaining;
        RentalInfo.State state = null;

        // An offer expiry equal to the rental expiry is ignored here, so the first play time or
        // the rental expiry decides the state instead.
        if (offerExpiration > 0 && offerExpiration != rentExpiration) {
            timeRemaining = offerExpiration - System.currentTimeMillis();
        } else if (firstPlayTime > 0) {
            // rental runs for one day after the first play
            timeRemaining = firstPlayTime + 86400000L
                    - System.currentTimeMillis();
        } else {
            // Long.MAX_VALUE is only a marker that no window has started yet. It leaves state
            // null, so the rental expiry is used below.
            timeRemaining = Long.MAX_VALUE;
        }

        // Example: first play at T, now T + 86,370,000 ms, which leaves 30,000 ms. That is under
        // 60,000, so the state is EXPIRED even though time remains.
        if (timeRemaining < 60000) {
            state = RentalInfo.State.EXPIRED;
        } else if (timeRemaining < Long.MAX_VALUE) {
            state = RentalInfo.State.RENTED_AND_STARTED;
        }

        // Reached only when no offer or play window applied. Here timeRemaining is replaced by the
        // time until the rental expiry, and is negative once that has passed.
        if (state == null) {
            timeRemaining = (rentExpiration - System.currentTimeMillis());
            if (timeRemaining < 60000) {
                state = RentalInfo.State.EXPIRED;
            } else {
                state = RentalInfo.State.RENTED_NOT_WATCHED;
            }
        }
        if (D.D) {
            Log.d(TAG, "getVideoRentalInfo ean=" + getEan()
                    + " state=" + state
                    + ", timeRemaining=" + timeRemaining);
        }
        return new RentalInfo(timeRemaining, state);
    }

    /**
     * Formats subscription price based on currency
     * 
     * @return Formatted subscription price string
     */
    public final String getFormattedSubscriptionPrice(Context context) {
        return getPriceString(context, getSubscriptionPrice());
    }

    /**
     * Formats product price based on currency
     * 
     * @return Formatted product price string
     */
    public final String getFormattedPrice(Context context) {
        return getPriceString(context, getPrice());
    }

    /**
     * Formats product list price based on currency
     * 
     * @return Formatted product list price string
     */
    public final String getListPriceAsFormattedCurrency(Context context) {
        return getPriceString(context, getListPrice());
    }

    /**
     * Formats product issue price based on currency
     * 
     * @return Formatted product issue price string
     */
    public final String getFormattedIssuePrice(Context context) {
        return getPriceString(context, getIssuePrice());
    }

    /**
     * Fills in the term subscription options of this product: index 0 for
     * the 30 day term, index 1 for the 365 day term.
     * 
     * @param prices term subscription prices
     * @param eans term subscription EANs
     * @param percentageSavings term subscription savings
     */
    public final void getTermSubscriptionOptions(float[] prices, String[] eans,
            String[] percentageSavings) {
        // Both arrays must have at least two slots. Only 30 and 365 day options with a price are
        // used, and later options with the same term overwrite earlier ones. Slots with no match
        // keep their previous contents.
        List<PurchaseOption> options = getPurchaseOptionList();
        for (PurchaseOption op : options) {
            if (op.hasAvailableDays() && op.hasPrice()) {
                int index = -1;
                if (op.getAvailableDays() == 30) {
                    index = 0;

                } else if (op.getAvailableDays() == 365) {
                    index = 1;
                }
                if (index >= 0) {
                    prices[index] = op.getPrice();
                    if (op.hasEan()) {
                        eans[index] = op.getEan();
                    }
                    if (op.hasPercentageSavings()) {
                        percentageSavings[index] = op.getPercentageSavings();
                    }
                }
            }
        }
    }

    /** The prices and EANs of the two subscription terms (see getTermSubscriptionOptions). */
    public final void getSubscriptionOptions(float[] prices, String[] eans, String[] percentageSavings) {
        getTermSubscriptionOptions(prices, eans, percentageSavings);
    }

    public final String formatPrice(Context context, float price) {
        return getPriceString(context, price);
    }

    /**
     * Non-positive prices show the localized "free" string. The currency formatter is created once
     * per product and switched only when the currency code changes. An empty code keeps the
     * default locale currency.
     */
    public String getPriceString(Context context, float price) {
        String priceString;
        if (price > 0) {
            if (mCurrencyFormat == null) {
                mCurrencyFormat = NumberFormat.getCurrencyInstance();
            }
            String currencyCode = getCurrencyCode();
            if (!TextUtils.isEmpty(currencyCode) && !currencyCode.equals(mCurrencyCode)) {
                mCurrencyFormat.setCurrency(Currency.getInstance(currencyCode));
                mCurrencyCode = currencyCode;
            }
            priceString = mCurrencyFormat.format(price);
        } else {
            priceString = context.getString(R.string.free);
        }
        return priceString;
    }

    /**
     * Entitlement needs all three ages non-negative and the profile age inside the product's
     * inclusive range, e.g. age 7 fits 5 to 8. The product type must also have its matching
     * permission set.
     */
    public final boolean isAutoEntitled(int profileAge, Profile.PermissionsAndPreferences perms) {
        int startAge = getKidsFriendlyStartAge();
        int endAge = getKidsFriendlyEndAge();
        if (D.D) {
            Log.d(TAG, "isAutoEntitled, title: " + getTitle() + ", ean: " + getEan() + ", profileAge: "
                    + profileAge + ", kidsFriendlyStartAge: " + startAge
                    + ", kidsFriendlyEndAge: " + endAge + ", productType: " + getProductType()
                    + ", perms: " + perms);
        }

        boolean entitled = profileAge >= 0 && startAge >= 0 && endAge >= 0 && profileAge >= startAge && profileAge <= endAge
                && (perms.isSet("entitleVideos") && isVideo() ||
                perms.isSet("entitleBooks") && isBook() ||
                perms.isSet("entitleMagazines") && isMagazine() ||
                perms.isSet("entitleNewspapers") && isNewspaper() ||
                perms.isSet("entitleExtras") && isApp());

        Log.d(TAG, "isAutoEntitled entitled: " + entitled);

        return entitled;
    }

    /**
     * When a fast exception has been set, that one instance is returned to every caller. No new
     * exception object is built for each unsupported getter.
     */
    private RuntimeException getUnsupportedException() {
        if (mFastException == null) {
            return new UnsupportedOperationException("you must override this method to use it");
        }
        return mFastException;
    }

    /**
     * Shared by every unsupported getter of this instance. Callers that catch the exception get
     * the same object each time.
     */
    RuntimeException mFastException;

    void setFastException(RuntimeException exx) {
        mFastException = exx;
    }

    /**
     * @return whether this product is in the user's recommendation list.
     */
    public boolean getIsRecommendProduct() {
        return mIsRecommend;
    }

    /**
     * @param isRecommend set to true if you want to indicate this product is a recommend book.
     *            Otherwise, set it false
     */
    public void setIsRecommendProduct(boolean isRecommend) {
        mIsRecommend = isRecommend;
    }

    /**
     * @return true if this item resides in the essentials folder.
     */
    public boolean isUserGuide() {
        String filePath = getLocalFilePathRaw();
        return filePath != null && filePath.contains(Environment.DIRECTORY_ESSENTIALS);
    }

    /** What the mini product page searches the shop for, for a sideloaded book: its title and author. */
    public String getSideloadKeyword() {
        return TextUtils.isEmpty(getAuthor()) ? getTitle() : getTitle() + " " + getAuthor();
    }

    /** The EAN of a sample downloaded in the deferred folder, else null. */
    public String getDeferredEan() {
        return isDeferredSample() ? getEan() : null;
    }

    /**
     * @return whether this product is downloaded in the deferred folder
     */
    public boolean isDeferredSample() {
        String filePath = getLocalFilePathRaw();
        return filePath != null && filePath.contains(Environment.DIRECTORY_DEFERRED);
    }

    /**
     * @return The md5 value for the file.
     */
    public String getFileMD5(Context context) {
        return getProductMD5Info(context, "fileMd5");
    }

    /**
     * @return The md5 value for license file.
     */
    public String getLicenseMD5(Context context) {
        return getProductMD5Info(context, "licenseMD5");
    }

    /**
     * @return The md5 value for drm keyfile.
     */
    public String getKeyMD5(Context context) {
        return getProductMD5Info(context, "keyMD5");
    }

    /**
     * @param context
     * @return The md5 value for the content.
     */
    public String getServerContentMD5(Context context) {
        return getProductMD5Info(context, "serverContentMD5");
    }

    /**
     * @return The md5 value for the injection file.
     */
    public String getInjectionFileMD5(Context context) {
        return getProductMD5Info(context, "injectionFileMD5");
    }

    /**
     * @return The md5 value for injection license file.
     */
    public String getInjectionLicenseMD5(Context context) {
        return getProductMD5Info(context,
                "injectionLicenseMD5");
    }

    /**
     * @return The md5 value for injection drm keyfile.
     */
    public String getInjectionKeyMD5(Context context) {
        return getProductMD5Info(context,
                "injectionDrmKeyMD5");
    }

    /**
     * @param context
     * @return The download time for the download record.
     */
    public long getFileDownloadTime(Context context) {
        // Returns 0 when the EAN is empty or no row matches. The cursor is closed in both cases.
        String ean = getEan();
        if (!TextUtils.isEmpty(ean)) {
            String[] fromColumns = new String[] {
                    "fileDownloadTime"
            };
            String selection = "ean=?";
            String selectionArgs[] = new String[] { ean };
            Cursor cursor = context.getContentResolver().query(
                    PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, fromColumns, selection,
                    selectionArgs, null);
            long time = 0L;
            if (cursor != null && cursor.moveToFirst()) {
                time = cursor.getLong(0); // only column requested
            }
            if (cursor != null) {
                cursor.close();
            }
            return time;
        }
        return 0L;
    }

    /**
     * @return md5 info
     */
    private String getProductMD5Info(Context context, String type) {
        // Returns null when the EAN is empty or the provider has no matching row.
        String md5Name = null;
        String ean = getEan();
        if (!TextUtils.isEmpty(ean)) {
            String selection = "ean=?";
            String selectionArgs[] = {
                    ean
            };
            Cursor cursor = context.getContentResolver().query(
                    PeldaVexStore.Docs.ProductsExtraInfo.getContentUri(),
                    new String[] {
                            type
                    }, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                md5Name = cursor.getString(0); // only column requested
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return md5Name;
    }

    /**
     * Return stackSelector or shelfId or ean depending on stack type
     * 
     * @return manageKey
     */
    public String getManageKey() {
        // Shelf stacks are also stacks, so they must be checked first to get their shelf id rather
        // than the selector.
        if (isShelfStack()) {
            return getShelfId();
        } else if (isStack()) {
            return getStackSelector();
        } else {
            return getEan();
        }
    }

    public int getPageNumber() {
        throw getUnsupportedException();
    }

    /** Whether the library keeps a reading position for the title. */
    public boolean hasSavedPage() {
        return false;
    }

    /** The page of the title's kept reading position, 0 when none is kept. */
    public int getSavedPage() {
        return 0;
    }

    /** The page the title was read to, as the library knows it; 0 when it knows none. */
    public int getLastPage() {
        return getSavedPage();
    }

    public boolean hasMarkAsRead() {
        throw getUnsupportedException();
    }

    public boolean getIsHideOnHome() {
        return false;
    };

    public long getLastAccessedDate() {
        return 0l;
    }

    public String getMetaData() {
        return "";
    }

    public boolean isInShelf() {
        return false;
    }

    public String getAudioBookId() {
        throw getUnsupportedException();
    }

    public int getAudioCredits() {
        throw getUnsupportedException();
    }

    public String getAudioRetailEan() {
        throw getUnsupportedException();
    }

    public String getAudioRuntime() {
        throw getUnsupportedException();
    }

    public String getAudioSampleUrl() {
        throw getUnsupportedException();
    }

    public String getAudioSubscriptionEan() {
        throw getUnsupportedException();
    }

    public long getAudioSubscriptionPubDate() {
        throw getUnsupportedException();
    }

    public boolean isAudioSubscriptionEanComingSoon() {
        throw getUnsupportedException();
    }

    public List<com.bn.gpb.productinfo.v2.ProductInfo.Chapterv1> getChapters() {
        throw getUnsupportedException();
    }

    public String getNarrator() {
        throw getUnsupportedException();
    }

    public String getMainNarrator() {
        throw getUnsupportedException();
    }

    public String getMainNarratorFirstName() {
        throw getUnsupportedException();
    }

    public String getMainNarratorLastName() {
        throw getUnsupportedException();
    }

    public float getDiscountAmount() {
        throw getUnsupportedException();
    }

    public float getDiscountPercentage() {
        throw getUnsupportedException();
    }

    public int getDownloadProgress() {
        throw getUnsupportedException();
    }

    public boolean isPartDownloaded() {
        throw getUnsupportedException();
    }

    public String getEditionType() {
        throw getUnsupportedException();
    }

    public String getIsbn() {
        throw getUnsupportedException();
    }

    public String getLicenseKey() {
        throw getUnsupportedException();
    }

    /** The other edition (an ebook's audiobook, or the other way round); null where the data names none. */
    public com.bn.gpb.productinfo.v2.ProductInfo.ProductV2 getLinkedProduct() {
        return null;
    }

    public int getMediaDrmId() {
        throw getUnsupportedException();
    }

    public String getOffsetRmsdk() {
        throw getUnsupportedException();
    }

    public boolean isNewRelease() {
        throw getUnsupportedException();
    }

    /**
     * @return the path of this product's file, as getLocalFilePath gives it
     */
    public String getFilePath() {
        return getLocalFilePath();
    }

    /**
     * @return whether this product's file is on the device
     */
    public boolean isDownloaded() {
        return isFileExist(false);
    }

    /**
     * A sample downloaded to the deferred folder holds only a preview of the product.
     */
    public boolean isPreviewOnly() {
        return isDeferredSample();
    }

    public boolean hasStackItems() {
        return isStack();
    }

    public boolean isStackCollapsed() {
        return false;
    }

    /**
     * @return whether this product holds data to read
     */
    public boolean hasValues() {
        return isValid();
    }

    /**
     * Whether the cover may carry an action badge: only a product that holds data.
     */
    public boolean isBadgeable() {
        return isValid();
    }

    /**
     * @return a description of this product's values, for the log
     */
    public String describeValues() {
        return toString();
    }

    /**
     * A closed product must be requeried before its values can be read.
     */
    public boolean isRequeryNeeded() {
        return isClosed();
    }

    /**
     * Requeries a closed product and logs it, since a product should be read before it is closed.
     */
    public void warnIfRequeried() {
        Log.w(TAG, "requery of a closed product " + getClass().getSimpleName());
        requery();
    }

    /**
     * Closes a product again after the reads that warnIfRequeried opened it for.
     */
    public void endRequery() {
        close();
    }

    /**
     * Sideloaded files and device content belong to no account, so no entitlement is checked.
     */
    public final boolean isEntitlementExempt() {
        return isSideloaded() || isDeviceContentItem();
    }

    public final boolean hasLinkedEan() {
        return !TextUtils.isEmpty(getLinkedEan());
    }

    /**
     * @return the EAN of the linked product, or null when there is none
     */
    public final String getLinkedEan() {
        com.bn.gpb.productinfo.v2.ProductInfo.ProductV2 linked;
        try {
            linked = getLinkedProduct();
        } catch (UnsupportedOperationException | java.util.NoSuchElementException e) {
            // a library item carries no linked product
            return null;
        }
        return linked != null && linked.hasEan() ? linked.getEan() : null;
    }

    /**
     * A UV video plays on the device only when isUVSupported allows it.
     */
    public final boolean isVideoPlaybackSupported() {
        return isUVSupported();
    }

    /**
     * EPUB3 format codes are those that getFormatType opens as kids EPUB3.
     */
    public static boolean isEpub3Format(String formatCode) {
        return isKidsContent(formatCode);
    }

    /**
     * A product deleted from the locker is hidden.
     */
    public final boolean isHidden() {
        return getLockerStatus() == LOCKER_STATUS_DELETED;
    }

    /**
     * A video with no file on the device is streamed.
     */
    public final boolean isStreamable() {
        return isVideo() && !isDownloaded();
    }

    public final boolean isAvailableOnDevice(Context context) {
        return isApp() ? isUserOpenable(context) : isDownloaded();
    }

    /**
     * Mature content is restricted.
     */
    public final boolean isRestrictedProduct() {
        return isMature();
    }

    public final boolean isPreviewAllowed() {
        return !TextUtils.isEmpty(getSampleEan());
    }

    private boolean wishListed;

    /** Whether the user's wishlist holds the product, as the shop's lists last saw it. */
    public boolean isWishListed() {
        return wishListed;
    }

    public void setWishListed(boolean wishListed) {
        this.wishListed = wishListed;
    }

    public final boolean isOwned() {
        return getPurchaseStatus() == PURCHASE_STATUS_ACTIVE && !isSample();
    }

    /**
     * An issue is shared under its subscription.
     */
    public final boolean isShareable() {
        return isIssue() && !TextUtils.isEmpty(getSubscriptionEan());
    }

    /**
     * @return the EAN that a shareable product is shared under
     */
    public final String getShareTitle() {
        return getSubscriptionEan();
    }

    /**
     * A missing or negative size reads as 0.
     */
    protected static long normalizeFileSize(Long size) {
        return size == null || size < 0 ? 0 : size;
    }

    // The main reader's names for the product it reads.

    public String getAuthors() {
        return getAuthor();
    }

    /** The page the product was last read to. */
    public int getLastReadPage() {
        return getLastPage();
    }

    /** How far the product was read, in percent of its pages. */
    public int getProgress() {
        int pages = getPageCount();
        return pages <= 0 ? 0 : Math.min(100, getLastPage() * 100 / pages);
    }

    /** Whether the product's file is on the device, so that its format and file version can be read. */
    public boolean hasFileInfo() {
        return !TextUtils.isEmpty(getLocalFilePath());
    }

    /** Whether this is the product that the current profile read last (the one "currently reading" opens). */
    public boolean isLastRead() {
        Product last = Products.getLastReadProduct(new LibraryDao(NookApplication.getContext(), false));
        return last != null && TextUtils.equals(last.getEan(), getEan());
    }

    public boolean isMarkAsRead() {
        return hasMarkAsRead();
    }

    public boolean isPreview() {
        return isPreviewOnly();
    }

    /** A sample can be read as a preview of the product. */
    public boolean isPreviewable() {
        return isSample();
    }

    /** The product's file is on this device. */
    public boolean isLocal() {
        return isDownloaded();
    }

    /** The reader offers the product's mini details page (to buy it) for a sample; a sideloaded file has none. */
    public boolean hasMiniPdp() {
        return !isSideloaded() && isSample();
    }

    /** Minutes a book read in a store stays open. */
    public int getRisDelay() {
        return 60;
    }

    // What the details page's buttons ask of a product

    /** The product that this one is part of: the subscription of an issue, else the product itself. */
    public String getParentEan() {
        return isIssue() && !TextUtils.isEmpty(getSubscriptionEan()) ? getSubscriptionEan() : getEan();
    }

    /** The EAN of the other purchase option beside a subscription: its current issue. */
    public String getAlternateEan() {
        return getIssueEan();
    }

    public String getCurrentIssueEan() {
        return getIssueEan();
    }

    public String getSubscriptionId() {
        return getSubscriptionEan();
    }

    /** The id under which the audiobook player and its download queue know the product. */
    public String getContentId() {
        return getEan();
    }

    /** The EANs whose purchase and download states the details page follows. */
    public String[] getRelatedEans() {
        return getEans();
    }

    public boolean isProfileAssignable() {
        return supportsProfileAssigning();
    }

    /** Content that comes with a subscription: the issues of a periodical. */
    public boolean isSubscriptionContent() {
        return isPeriodical();
    }

    public boolean isInLibrary() {
        return isInLocker() || isSideloaded();
    }

    /** The product's row in the library, 0 when the library doesn't hold it. */
    public long getLocalId() {
        String id = isInLibrary() ? getId() : null;
        return !TextUtils.isEmpty(id) && TextUtils.isDigitsOnly(id) ? Long.parseLong(id) : 0L;
    }

    /** The key under which the download manager tracks the title: its EAN. */
    public String getDownloadId() {
        return getEan();
    }

    /** For a sample: whether the current profile owns its full version (the product EAN). */
    public boolean isFullVersionPurchased() {
        android.content.ContentResolver resolver = NookApplication.getContext().getContentResolver();
        return Entitlements.isEntitledBlocking(resolver, Profile.getCurrentProfileInfo(resolver).getId(), getProductEan());
    }

    public boolean fileExists(Context context) {
        return doesFileExistOrIsInstalled(context);
    }

    public boolean isDownloadable(Context context) {
        return isUserDownloadable(context);
    }

    public boolean canBeRemoved(Context context) {
        return isUserAllowedToRemoveFileFromDevice(context);
    }

    /** On e-paper, only files that the user put there or downloaded apart from the store's own. */
    public boolean isRemovableOnEpd() {
        return isSideloaded() || !isBundled();
    }

    /** An archived item whose download failed goes back to its unarchive button. */
    public boolean isRefreshNeededOnFailure() {
        return isArchived();
    }

    /** An audiobook downloaded part by part has parts on the device once its download started. */
    public boolean hasDownloadedParts() {
        return getDownloadProgress() > 0;
    }

    /** Every part of an audiobook is on the device once its download is complete. */
    public boolean isPartsComplete() {
        return getDownloadProgress() == 100;
    }

    /** An audiobook's parts download under the same terms as any title's file. */
    public boolean isPartDownloadable(Context context) {
        return isDownloadable(context);
    }

    /**
     * Part-by-part download goes chapter by chapter (ChapterLocator); an audiobook whose chapters
     * the product doesn't list can only be downloaded whole.
     */
    public boolean isMultiPartDisabled() {
        List<com.bn.gpb.productinfo.v2.ProductInfo.Chapterv1> chapters = getChapters();
        return chapters == null || chapters.isEmpty();
    }

    /** A free product takes no credit, so the credits left are not shown beside it. */
    public boolean isCreditInfoHidden() {
        return isFree();
    }

    /** A kids' title: one of the kids' formats. */
    public final boolean isKids() {
        return isKidsContent(getFormatCode());
    }

    /** The product's data is at hand (isValid). */
    public final boolean isLoaded() {
        return isValid();
    }

    private boolean launchAfterPurchase;

    /** Whether the title is to open once bought (not while a book is open in the reader). */
    public void setLaunchAfterPurchase(boolean launchAfterPurchase) {
        this.launchAfterPurchase = launchAfterPurchase;
    }

    /** A title bought with the audiobook subscription's credits takes one credit. */
    public int getCreditPrice() {
        return 1;
    }

    /** The credit price as the confirmation shows it, e.g. "1 credit". */
    public String getCreditString(Context context, int credits) {
        return credits + " " + context.getResources().getQuantityString(R.plurals.credit_amount, credits);
    }
}
