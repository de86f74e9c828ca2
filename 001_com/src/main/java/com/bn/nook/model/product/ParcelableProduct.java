/*
 * Keeps every attribute of a product in one array indexed by the ProductField enum, so the whole
 * product can be written to an Android Parcel or a byte array and read back. Instances come from
 * three paths: copyOf reads each field from another Product through the enum's per-constant
 * getter, fromProductInfo fills a ProductBuilder from a protobuf product message, and CREATOR or
 * fromBytes rebuild the array from parcel data. A shared MissingValue sentinel marks fields the
 * source could not supply. Most accessors throw NoSuchElementException on it, and some catch that
 * and return a default.
 */
package com.bn.nook.model.product;

import config.AppConfig;
import app.provider.Book;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.ProductLock;
import com.google.protobuf.GeneratedMessageLite;
import com.lorvoro.lib.nookinterfaces.ProductInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * Class to serialize information from the product (either from {@link Product}
 * or from protobuf) into a format that can be marshalled into a parcel and read
 * for later use. This class also allows for this information to be flattened
 * into a byte array and unflattened back into a ParcelableProduct.
 */
public final class ParcelableProduct extends Product implements Parcelable, Book, ProductInterface {

    /**
     * One slot per ProductField, at index ordinal(). A slot holds the boxed value, null when the
     * source returned null, or MISSING when the source could not supply one. Accessors such as
     * getAppPackageName and getFileType treat null and MISSING differently, so the two must stay
     * distinct.
     */
    private final Object[] values;

    private static final ProductLock lock = new ProductLock();

    /**
     * Single sentinel instance that is compared with ==. It stays the same object after a parcel
     * round trip because MissingValue's CREATOR returns this instance instead of building a new
     * one.
     */
    private static final MissingValue MISSING = new MissingValue();

    /**
     * Rebuilds instances from a parcel written by writeToParcel. Both sides move only the values
     * array, so the parcel carries nothing else about the product.
     */
    public static final Parcelable.Creator<ParcelableProduct> CREATOR = new Parcelable.Creator<ParcelableProduct>() {
        @Override
        public ParcelableProduct createFromParcel(Parcel in) {
            // Reads the array at the parcel's current position, which must be where writeToParcel
            // started writing.
            return new ParcelableProduct(in);
        }

        @Override
        public ParcelableProduct[] newArray(int size) {
            // Part of the Parcelable contract: an empty typed array of the requested size, filled
            // by the framework.
            return new ParcelableProduct[size];
        }
    };

    /**
     * Sized to the number of enum constants, with every slot starting as null. copyOf overwrites
     * each slot, and ProductBuilder fills the array with MISSING before any setter runs.
     */
    private ParcelableProduct() {
        values = new Object[ProductField.ALL.size()];
    }

    private ParcelableProduct(Parcel in) {
        // readArray needs this class's loader to resolve the Parcelable classes stored in the
        // slots, such as MissingValue and nested ParcelableProduct stack items. The resulting
        // length is whatever was written, not necessarily the enum size, which is why
        // describeValues checks ordinals against it.
        values = in.readArray(getClass().getClassLoader());
    }

    /**
     * Creates a {@link ParcelableProduct} based on a {@link ProductInfo.ProductV2}.
     * Locker status, purchase status and license key are taken from the stored product
     * with the same EAN, if there is one.
     */
    static public ParcelableProduct fromProductInfo(ProductInfo.ProductV2 pi, boolean isSample, List<String> downloadableEans) {
        // The application context is used only for the stored-product lookup on the next line.
        final Context context = NookApplication.getContext();
        // The stored product with this EAN, or null when there is none. Below, only its locker
        // status, purchase status and license key are read.
        final ParcelableProduct curProduct = Products.newParcelableLockerProduct(context, pi.getEan());

        // Every slot of a new builder starts as MISSING. Any field this method does not set, for
        // example MimeType, ShelfName or LongSynopsis, makes its plain getter throw
        // NoSuchElementException on the result.
        final ProductBuilder builder = new ProductBuilder();

        // Only the first title is kept, and an empty title list gives "". downloadableEans is
        // converted with toArray, so a null list throws here. Downloadable, sideloaded and
        // subscribed are set to false and both dates to 0. The contributor list is stored twice:
        // formatted as author text, and serialized to protobuf bytes for getContributorsList.
        // Price comes from the online price, and list price is stored separately.
        builder.setEan(pi.getEan())
                .setProductType(pi.getProductType().getNumber())
                .setTitle(pi.getTitlesCount() > 0 ? pi.getTitles(0) : "")
                .setContentSupported(pi.getIsCompatible())
                .setDownloadable(false)
                .setDownloadableEans(downloadableEans.toArray(new String[0]))
                .setLendable(pi.getIsLendable())
                .setPreorderRaw(pi.getIsComingSoon())
                .setSample(isSample)
                .setSideloaded(false)
                .setSubscribed(false)
                .setSubscription(pi.getIsSubscription())
                .setAuthor(CloudUtils.formatAuthor(pi.getContributorsList()))
                .setBrowsableMinutes(pi.getBrowseMinutes())
                .setDateAdded(0L)
                .setDateLastAccessed(0L)
                .setDateOfCurrentIssue(pi.getDateOfCurrentIssue())
                .setDeliveryFrequency(pi.getDeliveryFrequency())
                .setDiscountAmount(pi.getDiscountAmt())
                .setDiscountPercentage(pi.getDiscountPercent())
                .setFileSize(pi.getFileSize())
                .setFormatCode(pi.getFormatCode())
                .setIssueEan(pi.getIssueEan())
                .setIssuePrice(pi.getIssuePrice())
                .setPottermoreUrl(pi.getPotterMoreUrl())
                .setPrice(pi.getOnlinePrice())
                .setProductSubTypeCode(pi.getProductSubTypeCode())
                .setPublicationDate(pi.getPublishedDate())
                .setPublisher(pi.getPublisher())
                .setRating(pi.getAvgRating())
                .setRatingCount(pi.getRatingCount())
                .setSalesRank(pi.getSalesRank())
                .setSampleEan(pi.getSampleEan())
                .setShortSynopsis(pi.getShortSynopsis())
                .setSoldBy(pi.getSoldBy())
                .setSubscriptionEan(pi.getSubscriptionEan())
                .setSubscriptionPrice(pi.getSubscriptionPrice())
                .setCurrencyCode(pi.getCurrency().getCode())
                .setMature(pi.getIsMatureFlag())
                .setContributors(pi.getContributorsList())
                .setSubscriptionTitleRaw(pi.getSubscriptionTitle())
                .setSeriesId(pi.getSeriesId())
                .setLanguage(pi.getLanguage())
                .setPurchaseOptions(pi.getPurchaseOptionList())
                .setListPrice(pi.getListPrice());
        // The numeric product type value selects extra fields that only some products carry. Any
        // value other than 5, 6 or 8 adds nothing here, so the video and audio fields stay MISSING
        // and their plain getters throw.
        final int productType = pi.getProductTypeValue();
        switch (productType) {
            // video and season products
            case 5:
            case 6:
                // Video fields are copied only when the message returns a non-null video block.
                ProductInfo.VideoInfoV1 videoInfo = pi.getVideo();
                if (videoInfo != null) {
                    builder.setSeason(videoInfo.getIsSeason())
                            .setNumberOfEpisodes(videoInfo.getNumberOfEpisodes())
                            .setSeasonTitle(videoInfo.getSeasonTitle())
                            .setUV(videoInfo.getIsUV())
                            .setRuntime(videoInfo.getRuntime())
                            .setAudioCapability(videoInfo.getAudioCapability())
                            .setClosedCaptions(videoInfo.getClosedCaptionList())
                            .setStudioLegalCopyright(videoInfo.getStudioLegalCopyright());
                    // Ratings are stored only when present. Otherwise VideoRating stays MISSING,
                    // and getVideoRating catches that and returns null.
                    if (videoInfo.getRatingInfoCount() > 0) {
                        builder.setVideoRating(videoInfo.getRatingInfoList());
                    }
                    if (videoInfo.getTrailerInfoCount() > 0) {
                        // Only the first trailer id is kept, in a one-element list. With no
                        // trailers the slot stays MISSING and getTrailerIdList throws.
                        List<String> trailers1 = new ArrayList<String>(1);
                        trailers1.add(videoInfo.getTrailerInfo(0).getTrailerId());
                        builder.setTrailers(trailers1);
                    }
                }
                break;
            // audiobook products
            case 8:
                // The narrator text is formatted from the same contributor list as the author. The
                // numeric audiobook id is stored as its decimal string, so 42 becomes "42".
                builder.setAudioCredits(pi.getAudioCredits())
                        .setChapters(pi.getChapterList())
                        .setAudioBookId(String.valueOf(pi.getAudioBookID()))
                        .setAudioRuntime(pi.getAudioRuntime())
                        .setAudioSampleUrl(pi.getAudioSampleURL())
                        .setNarrator(CloudUtils.formatAuthor(pi.getContributorsList()))
                        .setAudioRetailEan(pi.getAudioRetailEan())
                        .setAudioSubscriptionEan(pi.getAudioSubscriptionEan())
                        .setAudioSubscriptionEanComingSoon(pi.getIsAudioSubscriptionEanComingSoon())
                        .setAudioSubscriptionPubDate(pi.getAudioSubscriptionPublishedDate());
                break;
        }

        // Stores null rather than leaving MISSING. getAppPackageName therefore returns null for
        // these products instead of logging and returning "".
        builder.setAppPackageName(null);

        //fields from curProduct
        if (curProduct != null) {
            // Locker status, purchase status and license key are copied from the stored product,
            // so a refreshed message does not reset them.
            builder.setLockerStatus(curProduct.getLockerStatus());
            builder.setPurchaseStatus(curProduct.getPurchaseStatus());
            builder.setLicenseKey(curProduct.getLicenseKey());
        } else {
            // With no stored product, locker status becomes 0, while purchase status and license
            // key stay MISSING. getPurchaseStatus and getLicenseKey then throw on this result.
            builder.setLockerStatus(0);
        }
        // Stored as null, not MISSING, so getLocalFilePathRaw returns null. LauncherType is never
        // set on this path, so getFileType also falls through to this null.
        builder.setLocalFilePathRaw(null);

        // Cover and thumbnail are set only for non-empty URLs. An empty URL leaves the slot
        // MISSING, so getCoverImageUri or getThumbImageUri throws rather than returning "".
        setImages(builder, pi.getImages());

        // Fixed zeros for stack type, file version and media DRM id, so their accessors return 0
        // without taking their fallback paths.
        builder.setStackType(0);
        builder.setFileVersion(0);
        builder.setMediaDrmId(0);

        // Returns the builder's own instance, whose array was filled in place by the setters
        // above.
        return builder.build();
    }

    /**
     * Inverse of toBytes: the bytes must come from toBytes or from a marshalled parcel laid out
     * the same way. A null array throws at bytes.length.
     */
    public static ParcelableProduct fromBytes(byte[] bytes) {
        Parcel p = Parcel.obtain();
        p.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the read position at the end of the data, so it must be reset to 0
        // before the constructor reads the array.
        p.setDataPosition(0);
        ParcelableProduct result = new ParcelableProduct(p);
        // Recycling here is fine because the constructor has already taken the array out of the
        // parcel.
        p.recycle();
        return result;
    }

    /**
     * Copies the data contained in {@code source} into a new {@link ParcelableProduct}.
     * Returns {@code source} itself if it already is a {@link ParcelableProduct}, and
     * {@code null} if copying fails.
     */
    public static ParcelableProduct copyOf(Product source) {
        // The class is final, so this exact-class check matches every ParcelableProduct. That
        // instance is returned as is, not copied, so later changes through setLocalFilePathRaw
        // affect every holder. A null source throws NullPointerException here.
        if (source.getClass() == ParcelableProduct.class) return (ParcelableProduct) source;

        // Remembers whether the source was due for a requery, so endRequery is called on exactly
        // the sources that needed it.
        boolean needsReQueued = source.isRequeryNeeded();
        if (needsReQueued) {
            source.warnIfRequeried();
        }

        // Requery will not be possible during any of the operations performed here
        source.setFastException(new UnsupportedOperationException());

        // Set each field in turn
        ParcelableProduct result = new ParcelableProduct();

        // Each field is read in enum order through storeValue, which turns
        // UnsupportedOperationException and NoSuchElementException into MISSING. Any other
        // exception from a getter abandons the whole copy, and the method returns null. Stack
        // items are copied recursively through the StackItems constant.
        try {
            for (ProductField field : ProductField.ALL) {
                result.storeValue(field, source);
            }
        } catch (Exception ex) {
            // Logs whether the source reported having values, then discards the partly filled
            // copy.
            Log.w("ParcelableProduct", "Fail to create ParcelableProduct, is product valid?" + source.hasValues());
            ex.printStackTrace();
            result = null;
        }

        // Restore normal state of source object
        if (needsReQueued) {
            // Runs whether or not the copy succeeded, because the catch above does not rethrow.
            // The fast exception is cleared right after, so the source behaves normally again.
            source.endRequery();
        }
        source.setFastException(null);
        return result;
    }

    /**
     * Converts a list of {@link GeneratedMessageLite} objects into a {@code List} of
     * byte arrays, so they can be easily serialized in a parcel.
     * Errors are logged and leave the result incomplete or {@code null}.
     * @param list instances of {@code GeneratedMessageLite}
     * @return serialized form of given list, each element separated in individual array,
     *         or {@code null} for a {@code null} or empty list
     */
    private static List<byte[]> toByteArrays(List<?> list) {
        // A null or empty input gives null, not an empty list. Setters and fields using this
        // therefore store null, and the list getters return null, except getChapters, which
        // returns an empty list.
        List<byte[]> byteList = null;

        try {
            if (list != null && !list.isEmpty()) {
                // Unchecked cast. An element that is not a message fails with ClassCastException
                // inside the loop, is caught below, and leaves byteList holding the elements
                // converted before it.
                final List<GeneratedMessageLite> message = (List<GeneratedMessageLite>) list;

                byteList = new ArrayList<byte[]>(message.size());

                for (GeneratedMessageLite msg : message)
                    byteList.add(msg.toByteArray());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return byteList;
    }

    /**
     * Returns the stored value of a field, or throws if the source product did not provide it.
     */
    @SuppressWarnings({"unchecked"})
    private <T> T getValue(ProductField field) {
        // The unchecked cast takes T from the caller's return type, so a primitive getter unboxes
        // the slot. A null slot then throws NullPointerException, and a slot holding another boxed
        // type throws ClassCastException. Only MISSING produces NoSuchElementException.
        Object result = values[field.ordinal()];

        if (result == MISSING) {
            throw new NoSuchElementException("Source product did not contain value: " + field);
        } else {
            return (T) result;
        }
    }

    private static void setImages(ProductBuilder b, com.bn.gpb.productinfo.ProductInfo.ImagePairV1 pair){
        // A null pair adds nothing. TextUtils.isEmpty treats null and "" alike, so each URL is
        // stored only when it has text.
        if(pair != null){
            if(!TextUtils.isEmpty(pair.getLargeImage().getUrl())){
                b.setCoverImageUri(pair.getLargeImage().getUrl());
            }
            if(!TextUtils.isEmpty(pair.getSmallImage().getUrl())){
                b.setThumbImageUri(pair.getSmallImage().getUrl());
            }
        }
    }

    /**
     * Called by copyOf once per field. The two caught exception types are the only ones turned
     * into MISSING, and anything else propagates and aborts the copy.
     */
    private void storeValue(ProductField field, Product source) {
        Object value;

        try {
            // Delegates to the enum constant, which calls the matching getter on the source, or
            // serializes its protobuf list, or copies its stack items.
            value = field.getValueFromProduct(source);
        }
        //Silent fail.
        catch (UnsupportedOperationException ex) {
            value = MISSING;
        }
        catch (NoSuchElementException ex) {
            value = MISSING;
        }

        // Each slot is written once per copy, so a failed field never keeps an earlier value.
        values[field.ordinal()] = value;
    }

    static Object[] valuesOf(ParcelableProduct product) {
        // Returns the live array, not a copy. ProductBuilder relies on this to write its setters
        // straight into the product it builds.
        return product.values;
    }

    static MissingValue missingSentinel() {
        // The one sentinel instance, used by ProductBuilder to fill its array and by
        // MissingValue's CREATOR to keep identity after parceling.
        return MISSING;
    }

    /**
     * Serializes this instance into a byte array by marshalling the wrapped values array.
     * 
     * @return serialized content of this instance
     */
    public byte[] toBytes() {
        // writeArray writes each slot with a type tag. The sentinel is written as a Parcelable
        // with no content, which is enough for readArray to call MissingValue's CREATOR when
        // fromBytes reads it back.
        final Parcel parcel = Parcel.obtain();

        parcel.writeArray(values);
        byte[] bytes = parcel.marshall();

        // The bytes are already copied out by marshall, so the parcel can return to the pool.
        parcel.recycle();

        return bytes;
    }

    /**
     * Serializes a list of protobuf messages into their byte array forms.
     */
    static List<byte[]> serializeList(List<?> list) {
        // Delegates to toByteArrays, so null or empty input gives null and a failure gives a
        // partial list.
        return toByteArrays(list);
    }

    // ================================================================
    // --------------------------ACCESSORS-----------------------------
    // ================================================================

    @Override
    public String getAgeRange() {
        // Plain accessors below return the slot through getValue and throw NoSuchElementException
        // when the field is MISSING. Accessors that catch it instead differ on purpose and say so
        // where they appear.
        return getValue(ProductField.AgeRange);
    }

    @Override
    public String getAnalytics() {
        return getValue(ProductField.Analytics);
    }

    @Override
    public String getAppClassName() {
        return getValue(ProductField.AppClassName);
    }

    @Override
    public int getAppInstalledVersionCode() {

        // The slot is unboxed, so a null stored by the source throws NullPointerException here
        // instead of returning 0.
        return getValue(ProductField.AppInstalledVersionCode);
    }

    @Override
    public String getAppInstalledVersionString() {

        return getValue(ProductField.AppInstalledVersionString);
    }

    @Override
    public String getAppPackageName() {

        // A MISSING slot gives "" after logging, while a stored null is returned as null. Only
        // NoSuchElementException is caught, so a wrongly typed slot still throws.
        String packageName = "";
        try {
            packageName = getValue(ProductField.AppPackageNameRaw);
        } catch (NoSuchElementException ex) {

            Log.e("ParcelableProduct", " Exception: " + ex);
            packageName = "";
        }
        return packageName;
    }

    @Override
    public String getAppSupportedDeviceVersion() {

        return getValue(ProductField.AppSupportedDeviceVersion);
    }

    @Override
    public String getAppSupportEmail() {

        return getValue(ProductField.AppSupportEmail);
    }

    @Override
    public String getAppSupportPhone() {

        return getValue(ProductField.AppSupportPhone);
    }

    @Override
    public String getAppSupportUrl() {

        return getValue(ProductField.AppSupportUrl);
    }

    @Override
    public int getAppVersionCode() {

        return getValue(ProductField.AppVersionCode);
    }

    @Override
    public String getAppVersionDate() {

        return getValue(ProductField.AppVersionDate);
    }

    @Override
    public String getAppVersionString() {

        return getValue(ProductField.AppVersionString);
    }

    @Override
    public List<String> getAppScreenshotUrls() {

        // Returns the list object held in the slot itself, so changes made by the caller show up
        // in later calls on this instance.
        return getValue(ProductField.AppScreenshotUrls);
    }

    @Override
    public String getAuthor() {

        // fromProductInfo sets this from the formatted contributor list, so it is present on that
        // path for every product type.
        return getValue(ProductField.Author);
    }

    @Override
    public int getBrowsableMinutes() {

        // Unboxed from the Integer that fromProductInfo stores from the message's browse minutes.
        return getValue(ProductField.BrowsableMinutes);
    }

    @Override
    public String getCategory() {

        return getValue(ProductField.Category);
    }

    @Override
    public String getContentUrl() {

        return getValue(ProductField.ContentUrl);
    }

    @Override
    public String getCoverImageUri() {

        // No fallback to getLocalCoverImageUri: the two URIs occupy separate slots, and
        // fromProductInfo sets only this one.
        return getValue(ProductField.CoverImageUri);
    }

    @Override
    public String getLocalCoverImageUri() {

        return getValue(ProductField.LocalCoverImageUri);
    }

    @Override
    public String getCurrencyCode() {

        return getValue(ProductField.CurrencyCode);
    }

    @Override
    public long getDateAdded() {

        // fromProductInfo stores 0 here, so products built from a message read as never added.
        return getValue(ProductField.DateAdded);
    }

    @Override
    public long getDateLastAccessed() {

        return getValue(ProductField.DateLastAccessed);
    }

    @Override
    public String getDateOfCurrentIssue() {

        return getValue(ProductField.DateOfCurrentIssue);
    }

    @Override
    public String getDeliveryFrequency() {

        return getValue(ProductField.DeliveryFrequency);
    }

    @Override
    public int getDownloadRestrictionCause() {

        return getValue(ProductField.DownloadRestrictionCause);
    }

    @Override
    public float getDiscountAmount() {

        // Float slot. A source that stored a Double or another boxed type would make this unboxing
        // throw ClassCastException.
        return getValue(ProductField.DiscountAmount);
    }

    @Override
    public float getDiscountPercentage() {

        return getValue(ProductField.DiscountPercentage);
    }

    @Override
    public boolean hasSavedPage() {
        // Reads the raw slot to avoid the exception path. MISSING, null, or a value whose text is
        // empty gives false; any other value, for example "12", gives true.
        Object offset = values[ProductField.OffsetRmsdk.ordinal()];
        return offset != MISSING && offset != null && !offset.toString().isEmpty();
    }

    @Override
    public int getSavedPage() {
        Object page = values[ProductField.PageNumber.ordinal()];
        // Reads the raw slot, so MISSING, null or a non-Integer value gives 0 instead of throwing.
        // getPageNumber reads the same slot but throws on MISSING.
        return page instanceof Integer ? (Integer) page : 0;
    }

    @Override
    public String getEan() {

        return getValue(ProductField.Ean);
    }

    @Override
    public long getEntitlementTimeAdded() {

        return getValue(ProductField.EntitlementTimeAdded);
    }

    @Override
    public long getFileSize() {

        // The Long cast fixes getValue's type for the normalizeFileSize call. A MISSING slot
        // throws before normalizeFileSize is reached.
        return normalizeFileSize((Long) getValue(ProductField.FileSize));
    }

    @Override
    public String getFormatCode() {

        return getValue(ProductField.FormatCode);
    }

    @Override
    public String getId() {

        // fromProductInfo never sets Id, so this throws on those products. Use getEan for them.
        return getValue(ProductField.Id);
    }

    @Override
    public boolean isConnectivityRequiredForApp() {

        return getValue(ProductField.IsConnectivityRequiredForApp);
    }

    @Override
    public boolean isContentSupported() {

        return getValue(ProductField.IsContentSupported);
    }

    /**
     * Always false for products from fromProductInfo, which sets it explicitly.
     */
    @Override
    public boolean isDownloadable() {

        return getValue(ProductField.IsDownloadable);
    }

    @Override
    public boolean isLendable() {

        return getValue(ProductField.IsLendable);
    }

    @Override
    public boolean isMature() {

        return getValue(ProductField.IsMature);
    }

    @Override
    public boolean isPreorderRaw() {
        // Catches every Exception, not only the missing case. A null slot, which fails with
        // NullPointerException on unboxing, also gives false.
        try {
            return getValue(ProductField.IsPreorderRaw);
        } catch (Exception e) {
            Log.e("ParcelableProduct", "isPreorderRaw error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean isSample() {

        // isPreviewOnly comes from the base class. When it is true, the stored IsSample value is
        // not read at all, so a MISSING IsSample does not throw in that case.
        if (isPreviewOnly()) {
            return true;
        }

        return getValue(ProductField.IsSample);
    }

    @Override
    public boolean isSideloaded() {

        return getValue(ProductField.IsSideloaded);
    }

    @Override
    public boolean isSubscription() {

        return getValue(ProductField.IsSubscription);
    }

    @Override
    public boolean isSubscribed() {

        return getValue(ProductField.IsSubscribed);
    }

    @Override
    public String[] getDownloadableEans() {
        try {
            // A MISSING slot gives null after logging. A stored array is returned as the same
            // array object the builder or source supplied.
            return getValue(ProductField.DownloadableEans);
        } catch (NoSuchElementException ex) {

            Log.e("ParcelableProduct", "getDownloadableEans error: " + ex.getMessage());
            return null;
        }
    }

    @Override
    public String getMainAuthor() {

        return getValue(ProductField.MainAuthor);
    }

    @Override
    public String getMainAuthorFirstName() {

        return getValue(ProductField.MainAuthorFirstName);
    }

    @Override
    public String getMainAuthorLastName() {

        return getValue(ProductField.MainAuthorLastName);
    }

    @Override
    public String getMimeType() {

        return getValue(ProductField.MimeType);
    }

    @Override
    public String getPottermoreUrl() {

        return getValue(ProductField.PottermoreUrl);
    }

    @Override
    public float getPrice() {

        // On the fromProductInfo path this is the message's online price, while getListPrice holds
        // the list price.
        return getValue(ProductField.Price);
    }

    @Override
    public String getProductEan() {

        return getValue(ProductField.ProductEan);
    }

    @Override
    public String getProductSubTypeCode() {
        try {
            // A MISSING slot gives null after logging, so callers must handle null from both a
            // null and an unset field.
            return getValue(ProductField.ProductSubTypeCode);
        } catch (NoSuchElementException ex) {

            Log.e("ParcelableProduct", "getProductSubTypeCode error: " + ex.getMessage());
            return null;
        }
    }

    @Override
    public int getProductType() {

        // The int value comes from the product type enum's number on the fromProductInfo path, or
        // from the source's getProductType in copyOf.
        return getValue(ProductField.ProductType);
    }

    @Override
    public long getProfileId() {
        return getValue(ProductField.ProfileId);
    }

    @Override
    public long getPublicationDate() {

        return getValue(ProductField.PublicationDate);
    }

    @Override
    public String getPublisher() {
        String result = getValue(ProductField.Publisher);
        return result;

    }

    @Override
    public int getPurchaseStatus() {

        // Present on the fromProductInfo path only when a stored product with the same EAN
        // existed; otherwise this throws.
        return getValue(ProductField.PurchaseStatus);
    }

    @Override
    public int getVideoResolution() {

        return getValue(ProductField.Resolution);
    }

    @Override
    public float getRating() {

        return getValue(ProductField.Rating);
    }

    @Override
    public int getRatingCount() {

        return getValue(ProductField.RatingCount);
    }

    @Override
    public boolean hasMarkAsRead() {
        boolean results = false;
        try {
            // A MISSING slot gives false. fromProductInfo never sets MarkAsRead, so its products
            // take this path and log on each call. A stored null is not caught and throws
            // NullPointerException on unboxing.
            results = getValue(ProductField.MarkAsRead);
        } catch (NoSuchElementException ex) {
            Log.e("ParcelableProduct", " Exception: " + ex);
            results = false;
        }

        return results;
    }

    // Updates the stored local file path.
    public void setLocalFilePathRaw(String localPath) {
        // Writes the slot directly, replacing MISSING or null, so getLocalFilePathRaw and
        // getFileType see the new path at once. Instances returned unchanged by copyOf are shared,
        // so every holder sees the change.
        values[ProductField.LocalFilePathRaw.ordinal()] = localPath;
    }

    @Override
    public String getLocalFilePathRaw() {

        return getValue(ProductField.LocalFilePathRaw);
    }

    @Override
    public long getSalesRank() {

        return getValue(ProductField.SalesRank);
    }

    @Override
    public String getSampleEan() {

        return getValue(ProductField.SampleEan);
    }

    @Override
    public String getShelfId() {

        return getValue(ProductField.ShelfId);
    }

    @Override
    public String getShelfName() {

        return getValue(ProductField.ShelfName);
    }

    @Override
    public String getShortSynopsis() {

        return getValue(ProductField.ShortSynopsis);
    }

    @Override
    public String getSoldBy() {

        return getValue(ProductField.SoldBy);
    }

    @Override
    public int getStackCount() {

        return getValue(ProductField.StackCount);
    }

    @Override
    public int getStackType() {
        int results = -1;
        try {
            // A MISSING slot gives 0 with an error log. fromProductInfo stores 0 explicitly, so
            // both paths agree for those products.
            results = getValue(ProductField.StackType);
        } catch (NoSuchElementException ex) {
            results = 0;
            Log.e("ParcelableProduct", "getStackType error: " + ex.getMessage());
        }
        return results;
    }

    @Override
    public String getStackSelector() {

        return getValue(ProductField.StackSelector);
    }

    @Override
    public String getSubAuthDiscType() {

        return getValue(ProductField.SubAuthDiscType);
    }

    @Override
    public float getSubAuthDiscount() {

        return getValue(ProductField.SubAuthDiscount);
    }

    @Override
    public String getSubscriptionEan() {

        return getValue(ProductField.SubscriptionEan);
    }

    @Override
    public float getSubscriptionPrice() {

        return getValue(ProductField.SubscriptionPrice);
    }

    @Override
    public String getSubscriptionTitleRaw() {

        return getValue(ProductField.SubscriptionTitleRaw);
    }

    @Override
    public String getThumbImageUri() {

        return getValue(ProductField.ThumbImageUri);
    }

    @Override
    public String getLocalThumbImageUri() {

        return getValue(ProductField.LocalThumbImageUri);
    }

    @Override
    public long getLockerDeliveryId() {

        return getValue(ProductField.LockerDeliveryId);
    }

    @Override
    public int getLockerStatus() {

        return getValue(ProductField.LockerStatus);
    }

    @Override
    public String getTitle() {

        // fromProductInfo always stores a title, the first one or "", so this does not throw on
        // that path.
        return getValue(ProductField.Title);
    }

    @Override
    public boolean getIsUV() {
        try {
            // A MISSING slot, as on any product that skipped the video branch, gives false after
            // logging.
            return getValue(ProductField.IsUV);
        } catch (NoSuchElementException ex) {

            Log.e("ParcelableProduct", "getIsUV error: " + ex.getMessage());
            return false;
        }
    }

    @Override
    public List<ProductInfo.RatingInfo> getVideoRating() {
        List<ProductInfo.RatingInfo> ratings = null;
        try {
            // getValue runs inside the try, so MISSING lands in the catch below and the method
            // returns null. A parse failure partway returns the ratings parsed before it.
            final List<byte[]> bytes = getValue(ProductField.VideoRating);

            if (bytes != null && !bytes.isEmpty()) {
                ratings = new ArrayList<ProductInfo.RatingInfo>(bytes.size());

                for (byte[] b : bytes)
                    ratings.add(ProductInfo.RatingInfo.parseFrom(b));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ratings;
    }

    @Override
    public String getSeasonTitle() {

        return getValue(ProductField.SeasonTitle);
    }

    @Override
    public int getSeasonSeqNo() {

        return getValue(ProductField.SeasonSeqNo);
    }

    @Override
    public int getEpisodeSeqNo() {

        return getValue(ProductField.EpisodeSeqNo);
    }

    @Override
    public boolean getIsSeason() {

        return getValue(ProductField.IsSeason);
    }

    @Override
    public String getAudioCapability() {

        return getValue(ProductField.AudioCapability);
    }

    @Override
    public String getLanguage() {

        return getValue(ProductField.Language);
    }

    @Override
    public String getRuntime() {

        return getValue(ProductField.Runtime);
    }

    @Override
    public List<ProductInfo.ClosedCaption> getClosedCaptionList() {
        List<ProductInfo.ClosedCaption> closedCaptions = null;
        try {
            // Same decoding as getVideoRating. MISSING, null, an empty list or a failure before
            // the first entry all return null.
            final List<byte[]> bytes = getValue(ProductField.ClosedCaption);

            if (bytes != null && !bytes.isEmpty()) {
                closedCaptions = new ArrayList<ProductInfo.ClosedCaption>(bytes.size());

                for (byte[] b : bytes)
                    closedCaptions.add(ProductInfo.ClosedCaption.parseFrom(b));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return closedCaptions;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public List<com.bn.gpb.productinfo.ProductInfo.ContributorV1> getContributorsList() {
        List<com.bn.gpb.productinfo.ProductInfo.ContributorV1> contributors = null;
        try {
            // Rebuilds the contributor messages from the bytes stored by the Contributors field or
            // setContributors. The result is a new list on each call, not the source's list.
            final List<byte[]> bytes = getValue(ProductField.Contributors);

            if (bytes != null && !bytes.isEmpty()) {
                contributors = new ArrayList<com.bn.gpb.productinfo.ProductInfo.ContributorV1>(bytes.size());

                for (byte[] b : bytes)
                    contributors.add(com.bn.gpb.productinfo.ProductInfo.ContributorV1.parseFrom(b));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return contributors;
    }

    @Override
    public int getNumberOfEpisodes() {

        return getValue(ProductField.NumberOfEpisodes);
    }

    @Override
    public String getStudioLegalCopyright() {

        return getValue(ProductField.StudioLegalCopyright);
    }

    @Override
    public List<ProductInfo.PurchaseOption> getPurchaseOptionList() {
        List<ProductInfo.PurchaseOption> purchaseOptions = null;
        try {
            // Decodes the purchase options stored by fromProductInfo or copyOf. MISSING or an
            // empty stored list returns null rather than an empty list.
            final List<byte[]> bytes = getValue(ProductField.PurchaseOptionsList);

            if (bytes != null && !bytes.isEmpty()) {
                purchaseOptions = new ArrayList<ProductInfo.PurchaseOption>(bytes.size());

                for (byte[] b : bytes)
                    purchaseOptions.add(ProductInfo.PurchaseOption.parseFrom(b));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return purchaseOptions;
    }

    @Override
    public List<String> getTrailerIdList() {

        // Holds at most one id when built by fromProductInfo. This throws when the message had no
        // trailers, because the slot stays MISSING.
        return getValue(ProductField.Trailers) ;

    }

    @Override
    public String getSeriesTitle() {

        return getValue(ProductField.SeriesTitle);
    }

    @Override
    public int getSeriesId() {

        return getValue(ProductField.SeriesId);
    }

    @Override
    public int getSeriesNumber() {

        return getValue(ProductField.SeriesNumber);
    }

    @Override
    public String getVideoPurchaseOptionEan() {

        return getValue(ProductField.VideoPurchaseOptionEan);
    }

    @Override
    public List<String> getEpisodeEansList() {

        return getValue(ProductField.EpisodeEansList);
    }

    @Override
    public String getVideoTitleId() {

        return getValue(ProductField.VideoTitleId);
    }

    @Override
    public String getRightType() {
        try {
            // A MISSING slot gives null after logging. fromProductInfo never sets RightType, so
            // its products always take this path.
            return getValue(ProductField.RightType);
        } catch (NoSuchElementException ex) {
            Log.e("ParcelableProduct", "getRightType error: " + ex.getMessage());
            return null;
        }
    }

    @Override
    public long getRentalStartDate() {
        return getValue(ProductField.RentalStartDate);
    }

    @Override
    public long getRentalExpirationDate() {
        return getValue(ProductField.RentalExpirationDate);
    }

    @Override
    public long getRentalOfferExpirationDate() {

        return getValue(ProductField.RentalOfferExpirationDate);
    }

    @Override
    public long getVideoFirstPlayTime() {

        return getValue(ProductField.VideoFirstPlayTime);
    }

    @Override
    public int getKidsFriendlyStartAge() {
        return getValue(ProductField.KidsFriendlyStartAge);
    }

    @Override
    public int getKidsFriendlyEndAge() {
        return getValue(ProductField.KidsFriendlyEndAge);
    }

    @Override
    public long getComputedFileSize() {

        return getValue(ProductField.ComputedFileSize);
    }

    @Override
    public boolean isCCAvailable() {

        return getValue(ProductField.IsCCAvailable);
    }

    @Override
    public String getVideoFulfillmentEan() {

        return getValue(ProductField.VideoFullfillmentEan);
    }

    @Override
    public String getVideoAssetId() {

        return getValue(ProductField.AssetId);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public Product getStackItem(int index) {

        // The slot is null when the source had no stack items, which makes this throw
        // NullPointerException. An index outside the copied size throws IndexOutOfBoundsException.
        // An entry can itself be null when copyOf failed for that item.
        final ArrayList<ParcelableProduct> stackItems = getValue(ProductField.StackItems);
        return stackItems.get(index);
    }

    @Override
    public String getSeasonEan() {

        return getValue(ProductField.SeasonEan);
    }

    @Override
    public String getFulfillmentEan() {

        return getValue(ProductField.FulfillmentEan);
    }

    @Override
    public long getLastAccessedDate() {

        return getValue(ProductField.LastAccessedDate);
    }

    @Override
    public float getListPrice() {

        return getValue(ProductField.ListPrice);
    }

    @Override
    public int getPageCount() {

        return getValue(ProductField.PageCount);
    }

    @Override
    public int getPageNumber() {

        return getValue(ProductField.PageNumber);
    }

    @Override
    public String getOffsetRmsdk() {

        // Same slot that hasSavedPage checks. This accessor throws on MISSING, so call
        // hasSavedPage first when the field may be absent.
        return getValue(ProductField.OffsetRmsdk);
    }

    @Override
    public boolean isInShelf() {

        return getValue(ProductField.IsInShelf);
    }

    @Override
    public ProductInfo.ProductV2 getLinkedProduct() {

        // The slot holds the message object returned by the source, not bytes from serializeList.
        return getValue(ProductField.LinkedProduct);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public List<ProductInfo.Chapterv1> getChapters() {
        // The list starts non-null, so this accessor never returns null. MISSING, a null slot and
        // an empty list all give an empty list, and a parse failure keeps the chapters parsed
        // before it.
        List<ProductInfo.Chapterv1> chapters = new ArrayList<ProductInfo.Chapterv1>();
        try {
            final List<byte[]> bytes = getValue(ProductField.Chapters);

            if (bytes != null && !bytes.isEmpty()) {
                for (byte[] b : bytes)
                    chapters.add(ProductInfo.Chapterv1.parseFrom(b));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return chapters;
    }

    @Override
    public int getAudioCredits() {

        return getValue(ProductField.AudioCredits);
    }

    @Override
    public String getAudioBookId() {

        // Holds the decimal string made by fromProductInfo for audiobooks. Other product types
        // leave it MISSING, so this throws.
        return getValue(ProductField.AudioBookID);
    }

    @Override
    public String getAudioRuntime() {

        return getValue(ProductField.AudioRuntime);
    }

    @Override
    public String getAudioSampleUrl() {

        return getValue(ProductField.AudioSampleURL);
    }

    @Override
    public String getLicenseKey() {

        // Present on the fromProductInfo path only when a stored product with this EAN supplied
        // it.
        return getValue(ProductField.LicenseKey);
    }

    @Override
    public String getNarrator() {

        // Set only in the audiobook branch of fromProductInfo. It carries the same formatted
        // contributor text as getAuthor.
        return getValue(ProductField.Narrator);
    }

    @Override
    public String getMainNarrator() {

        return getValue(ProductField.MainNarrator);
    }

    @Override
    public String getMainNarratorFirstName() {

        return getValue(ProductField.MainNarratorFirstName);
    }

    @Override
    public String getMainNarratorLastName() {

        return getValue(ProductField.MainNarratorLastName);
    }

    @Override
    public int getDownloadProgress() {

        return getValue(ProductField.DownloadProgress);
    }

    @Override
    public String getEditionType() {

        return getValue(ProductField.EditionType);
    }

    @Override
    public String getAudioRetailEan() {

        return getValue(ProductField.AudioRetailEan);
    }

    @Override
    public String getAudioSubscriptionEan() {

        return getValue(ProductField.AudioSubscriptionEan);
    }

    @Override
    public String getLauncherType() {

        return getValue(ProductField.LauncherType);
    }

    @Override
    public boolean isPartDownloaded() {

        return getValue(ProductField.IsPartDownloaded);
    }

    @Override
    public int getFileVersion() {

        int result = 0;
        try {
            // Any exception, including MISSING, leaves the default 0 and logs the field name.
            result = getValue(ProductField.FileVersion);
        } catch (Exception ex) {

            Log.e("ParcelableProduct", "Source product did not contain value: " + ProductField.FileVersion);
        }
        return result;
    }

    @Override
    public boolean isAudioSubscriptionEanComingSoon() {

        return getValue(ProductField.IsAudioSubscriptionEanComingSoon);
    }

    @Override
    public long getAudioSubscriptionPubDate() {

        return getValue(ProductField.AudioSubscriptionPubDate);
    }

    @Override
    public int getMediaDrmId() {

        int result = 0;
        try {
            // Same fallback as getFileVersion: any failure, including MISSING or a null slot,
            // returns 0.
            result = getValue(ProductField.MediaDrmId);
        } catch (Exception ex) {

            Log.e("ParcelableProduct", "Source product did not contain value: " + ProductField.MediaDrmId);
        }
        return result;
    }

    @Override
    public String getLibraryItemId() {

        return getValue(ProductField.LibraryItemId);
    }

    @Override
    public String getLendee() {

        return getValue(ProductField.Lendee);
    }

    @Override
    public long getLendOfferExpires() {

        return getValue(ProductField.LendOfferExpires);
    }

    @Override
    public long getLendEnds() {

        return getValue(ProductField.LendEnds);
    }

    @Override
    public long getLendStarts() {

        return getValue(ProductField.LendStarts);
    }

    @Override
    public String getLender() {

        return getValue(ProductField.Lender);

    }

    @Override
    public int getLendPartyTypeRaw() {

        return getValue(ProductField.LendPartyTypeRaw);

    }

    @Override
    public int getLendingState() {

        return getValue(ProductField.LendingState);
    }

    @Override
    public String getLendMessage() {

        return getValue(ProductField.LendMessage);
    }

    @Override
    public float getIssuePrice() {

        return getValue(ProductField.IssuePrice);
    }

    @Override
    public String getIssueEan() {

        return getValue(ProductField.IssueEan);
    }

    @Override
    public String getLongSynopsis() {

        // fromProductInfo sets only the short synopsis, so this throws on those products.
        return getValue(ProductField.LongSynopsis);
    }


    // ================================================================
    // ------------------ INTERFACE IMPLEMENTATION --------------------
    // ================================================================

    @Override
    protected void onClose() {
        // Nothing to do
    }

    @Override
    public boolean isValid() {
        // False only when readArray produced null, as for a parcel that recorded a null array.
        // Both private constructors otherwise give an array.
        return values != null;
    }

    @Override
    public void warnIfRequeried() {
        // Only logs, and only in debug builds. All data lives in values, so there is nothing to
        // requery.
        if (AppConfig.DEBUG) {
            Log.w("ParcelableProduct", "Requerying a ParcelableProduct is not supported");
        }
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Same encoding as toBytes, and flags are ignored. CREATOR and fromBytes therefore read
        // either form.
        dest.writeArray(values);
    }

    @Override
    public String toString() {
        // On a low-RAM device the field dump is skipped and the superclass text is used.
        // Elsewhere, an OutOfMemoryError while building the dump is reported and falls back the
        // same way.
        if (DeviceUtils.getAndroidSp_ro_config_low_ram()) {
            return super.toString();
        } else {
            try {
                return describeValues();
            } catch (OutOfMemoryError e) {
                CrashTracker.logException("ParcelableProduct", "error: " +e, e);
                return super.toString();
            }
        }
    }

    @Override
    public String describeValues() {
        // The TreeMap orders lines by field name, for example "Ean" before "Title", rather than by
        // enum order.
        TreeMap<String, String> sortedValues = new TreeMap<String, String>();

        for (ProductField field : ProductField.ALL) {
            // Skips fields with no slot when the array is shorter than the enum, so indexing
            // cannot overflow.
            if (field.ordinal() >= values.length) {
                // Skip fields beyond the stored array
                continue;
            }
            Object value = values[field.ordinal()];
            // MISSING fields are left out, and a stored null appears as "null". Arrays, including
            // the byte arrays inside serialized lists, print as their identity text, because
            // String.valueOf does not expand them.
            if (value != MISSING) {
                sortedValues.put(field.toString(), String.valueOf(value));
            }
        }

        StringBuilder description = new StringBuilder();

        for (String key : sortedValues.keySet()) {
            // One "Name: value" line per present field, each ending in a newline.
            description.append(key).append(": ").append(sortedValues.get(key)).append("\n");
        }

        return description.toString();
    }

    /**
     * Enum order fixes each field's index in values. toBytes output is read back by position, so
     * inserting, removing or reordering constants makes bytes written before the change line up
     * with the wrong fields.
     */
    private enum ProductField {
        AgeRange {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAgeRange();
            }
        },
        Analytics {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAnalytics();
            }
        },
        AppClassName {
            @Override public Object getValueFromProduct(Product source) {
                return source.getAppClassName();
            }
        },
        AppInstalledVersionCode {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAppInstalledVersionCode();
            }
        },
        AppInstalledVersionString {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAppInstalledVersionString();
            }
        },
        AppPackageNameRaw {
            @Override
            public Object getValueFromProduct(Product source) {
                // This slot reads getAppPackageName, while the accessor on this class reads the
                // slot under the name AppPackageNameRaw.
                return source.getAppPackageName();
            }
        },
        AppSupportedDeviceVersion {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAppSupportedDeviceVersion();
            }
        },
        AppSupportEmail {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAppSupportEmail();
            }
        },
        AppSupportPhone {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAppSupportPhone();
            }
        },
        AppSupportUrl {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAppSupportUrl();
            }
        },
        AppVersionCode {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAppVersionCode();
            }
        },
        AppVersionDate {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAppVersionDate();
            }
        },
        AppVersionString {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAppVersionString();
            }
        },
        AppScreenshotUrls {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAppScreenshotUrls();
            }
        },
        Author {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAuthor();
            }
        },
        BrowsableMinutes {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getBrowsableMinutes();
            }
        },
        Category {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getCategory();
            }
        },
        ContentUrl {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getContentUrl();
            }
        },
        CoverImageUri {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getCoverImageUri();
            }
        },
        LocalCoverImageUri {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getLocalCoverImageUri();
            }
        },
        CurrencyCode {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getCurrencyCode();
            }
        },
        DateAdded {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getDateAdded();
            }
        },
        DateLastAccessed {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getDateLastAccessed();
            }
        },
        DateOfCurrentIssue {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getDateOfCurrentIssue();
            }
        },
        DeliveryFrequency {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getDeliveryFrequency();
            }
        },
        DownloadRestrictionCause {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getDownloadRestrictionCause();
            }
        },
        DiscountAmount {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getDiscountAmount();
            }
        },
        DiscountPercentage {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getDiscountPercentage();
            }
        },
        Ean {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getEan();
            }
        },
        EntitlementTimeAdded {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getEntitlementTimeAdded();
            }
        },
        FileSize {
            @Override
            public Object getValueFromProduct(Product source) {
                // Stores whatever the source reports. The normalizeFileSize step is applied only
                // when getFileSize is read from this class.
                return source.getFileSize();
            }
        },
        FormatCode {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getFormatCode();
            }
        },
        Id {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getId();
            }
        },
        IsConnectivityRequiredForApp {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.isConnectivityRequiredForApp();
            }
        },
        IsContentSupported {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.isContentSupported();
            }
        },
        IsDownloadable {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.isDownloadable();
            }
        },
        IsLendable {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.isLendable();
            }
        },
        IsMature {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.isMature();
            }
        },
        IsNew {
            @Override
            public Object getValueFromProduct(Product source) {
                // Stores the source's isNewRelease result under the name IsNew.
                return source.isNewRelease();
            }
        },
        IsPreorderRaw {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.isPreorderRaw();
            }
        },
        IsSample {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.isSample();
            }
        },
        IsSideloaded {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.isSideloaded();
            }
        },
        IsSubscription {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.isSubscription();
            }
        },
        IsSubscribed {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.isSubscribed();
            }
        },
        IssueEan {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getIssueEan();
            }
        },
        IssuePrice {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getIssuePrice();
            }
        },
        LauncherType {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getLauncherType();
            }
        },
        Lendee {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getLendee();
            }
        },
        LendEnds {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getLendEnds();
            }
        },
        Lender {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getLender();
            }
        },
        LendPartyTypeRaw {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getLendPartyTypeRaw();
            }
        },
        LendingState {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getLendingState();
            }
        },
        LendMessage {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getLendMessage();
            }
        },
        LendOfferExpires {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getLendOfferExpires();
            }
        },
        LendStarts {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getLendStarts();
            }
        },
        LibraryItemId {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getLibraryItemId();
            }
        },
        LocalFilePathRaw {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getLocalFilePathRaw();
            }
        },
        LockerDeliveryId {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getLockerDeliveryId();
            }
        },
        LockerStatus {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getLockerStatus();
            }
        },
        LongSynopsis {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getLongSynopsis();
            }
        },
        MainAuthor {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getMainAuthor();
            }
        },
        MainAuthorFirstName {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getMainAuthorFirstName();
            }
        },
        MainAuthorLastName {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getMainAuthorLastName();
            }
        },
        MimeType {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getMimeType();
            }
        },
        PottermoreUrl {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getPottermoreUrl();
            }
        },
        Price {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getPrice();
            }
        },
        ProductEan {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getProductEan();
            }
        },
        ProductSubTypeCode {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getProductSubTypeCode();
            }
        },
        ProductType {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getProductType();
            }
        },
        ProfileId {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getProfileId();
            }
        },
        PublicationDate {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getPublicationDate();
            }
        },
        Publisher {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getPublisher();
            }
        },
        PurchaseStatus {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getPurchaseStatus();
            }
        },
        Rating {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getRating();
            }
        },
        RatingCount {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getRatingCount();
            }
        },
        SalesRank {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getSalesRank();
            }
        },
        SampleEan {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getSampleEan();
            }
        },
        ShelfId {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getShelfId();
            }
        },
        ShelfName {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getShelfName();
            }
        },
        ShortSynopsis {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getShortSynopsis();
            }
        },
        SoldBy {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getSoldBy();
            }
        },
        StackCount {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getStackCount();
            }
        },
        StackType {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getStackType();
            }
        },
        StackSelector {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getStackSelector();
            }
        },
        SubAuthDiscType {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getSubAuthDiscType();
            }
        },
        SubAuthDiscount {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getSubAuthDiscount();
            }
        },
        SubscriptionEan {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getSubscriptionEan();
            }
        },
        SubscriptionPrice {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getSubscriptionPrice();
            }
        },
        SubscriptionTitleRaw {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getSubscriptionTitleRaw();
            }
        },
        ThumbImageUri {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getThumbImageUri();
            }
        },
        LocalThumbImageUri {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getLocalThumbImageUri();
            }
        },
        Title {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getTitle();
            }
        },
        IsUV {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getIsUV();
            }
        },
        VideoRating {
            @Override
            public Object getValueFromProduct(Product source) {
                // Protobuf lists go through serializeList, so the slot holds plain byte arrays
                // that Parcel can write. The Chapters, ClosedCaption, Contributors and
                // PurchaseOptionsList constants follow the same pattern.
                return serializeList(source.getVideoRating());
            }
        },
        SeasonTitle {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getSeasonTitle();
            }
        },
        SeasonSeqNo {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getSeasonSeqNo();
            }
        },
        EpisodeSeqNo {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getEpisodeSeqNo();
            }
        },
        IsSeason {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getIsSeason();
            }
        },
        AudioCapability {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAudioCapability();
            }
        },
        Language {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getLanguage();
            }
        },
        Runtime {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getRuntime();
            }
        },
        ClosedCaption {
            @Override
            public Object getValueFromProduct(Product source) {
                return serializeList(source.getClosedCaptionList());
            }
        },
        Contributors {
            @Override
            public Object getValueFromProduct(Product source) {
                return serializeList(source.getContributorsList());
            }
        },
        NumberOfEpisodes {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getNumberOfEpisodes();
            }
        },
        StudioLegalCopyright {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getStudioLegalCopyright();
            }
        },
        PurchaseOptionsList {
            @Override
            public Object getValueFromProduct(Product source) {
                return serializeList(source.getPurchaseOptionList());
            }
        },
        Trailers {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getTrailerIdList();
            }
        },
        SeriesTitle {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getSeriesTitle();
            }
        },
        SeriesId {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getSeriesId();
            }
        },
        SeriesNumber {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getSeriesNumber();
            }
        },
        VideoPurchaseOptionEan {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getVideoPurchaseOptionEan();
            }
        },
        EpisodeEansList {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getEpisodeEansList();
            }
        },
        VideoTitleId {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getVideoTitleId();
            }
        },
        RightType {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getRightType();
            }
        },
        RentalStartDate {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getRentalStartDate();
            }
        },
        RentalExpirationDate {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getRentalExpirationDate();
            }
        },
        RentalOfferExpirationDate {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getRentalOfferExpirationDate();
            }
        },
        VideoFirstPlayTime {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getVideoFirstPlayTime();
            }
        },
        KidsFriendlyStartAge {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getKidsFriendlyStartAge();
            }
        },
        KidsFriendlyEndAge {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getKidsFriendlyEndAge();
            }
        },
        ComputedFileSize {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getComputedFileSize();
            }
        },
        IsCCAvailable {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.isCCAvailable();
            }
        },
        Resolution {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getVideoResolution();
            }
        },
        VideoFullfillmentEan {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getVideoFulfillmentEan();
            }
        },
        AssetId {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getVideoAssetId();
            }
        },
        StackItems {
            @SuppressWarnings({"unchecked"})
            @Override
            public Object getValueFromProduct(Product source) {
                // Each stack item is converted through copyOf, which recurses into that item's own
                // fields, so nested stacks are copied too. Collapsed and expanded stacks are both
                // copied by index up to getStackCount, and a source without stack items stores
                // null.
                if (source.hasStackItems()) {
                    if (!source.isStackCollapsed()) {
                        ArrayList<ParcelableProduct> stackItems = new ArrayList<ParcelableProduct>(source.getStackCount());
                        for (int ix = 0; ix < source.getStackCount(); ix++) {
                            stackItems.add(copyOf(source.getStackItem(ix)));
                        }
                        return stackItems;
                    } else {
                        ArrayList<ParcelableProduct> stackItems = new ArrayList<ParcelableProduct>(source.getStackCount());
                        for (int ix2 = 0; ix2 < source.getStackCount(); ix2++) {
                            stackItems.add(copyOf(source.getStackItem(ix2)));
                        }
                        return stackItems;
                    }
                } else {
                    return null;
                }
            }
        },
        SeasonEan {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getSeasonEan();
            }
        },
        DownloadableEans {
            @Override
            public Object getValueFromProduct(Product source) {
                // Stores the source's array reference unchanged.
                return source.getDownloadableEans();
            }
        },
        FulfillmentEan {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getFulfillmentEan();
            }
        },
        LastAccessedDate {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getLastAccessedDate();
            }
        },
        ListPrice {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getListPrice();
            }
        },
        PageCount {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getPageCount();
            }
        },
        PageNumber {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getPageNumber();
            }
        },
        OffsetRmsdk {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getOffsetRmsdk();
            }
        },
        MarkAsRead {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.hasMarkAsRead();
            }
        },
        IsInShelf {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.isInShelf();
            }
        },
        LinkedProduct {
            @Override
            public Object getValueFromProduct(Product source) {
                // Not serialized, unlike the protobuf lists above. The slot keeps the message
                // object returned by the source.
                return source.getLinkedProduct();
            }
        },
        Chapters {
            @Override
            public Object getValueFromProduct(Product source) {
                return serializeList(source.getChapters());
            }
        },
        AudioCredits {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAudioCredits();
            }
        },
        AudioBookID {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAudioBookId();
            }
        },
        AudioRuntime {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAudioRuntime();
            }
        },
        AudioSampleURL {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAudioSampleUrl();
            }
        },
        LicenseKey {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getLicenseKey();
            }
        },
        Narrator {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getNarrator();
            }
        },
        MainNarrator {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getMainNarrator();
            }
        },
        MainNarratorFirstName {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getMainNarratorFirstName();
            }
        },
        MainNarratorLastName {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getMainNarratorLastName();
            }
        },
        DownloadProgress {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getDownloadProgress();
            }
        },
        EditionType {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getEditionType();
            }
        },
        AudioRetailEan {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAudioRetailEan();
            }
        },
        AudioSubscriptionEan {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAudioSubscriptionEan();
            }
        },
        IsPartDownloaded {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.isPartDownloaded();
            }
        },
        FileVersion {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getFileVersion();
            }
        },
        IsAudioSubscriptionEanComingSoon {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.isAudioSubscriptionEanComingSoon();
            }
        },
        AudioSubscriptionPubDate {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getAudioSubscriptionPubDate();
            }
        },
        MediaDrmId {
            @Override
            public Object getValueFromProduct(Product source) {
                return source.getMediaDrmId();

            }
        };

        /**
         * Iterates in declaration order. Its size sets the array length in the private
         * constructor.
         */
        public static final EnumSet<ProductField> ALL = EnumSet.allOf(ProductField.class);

        /**
         * Each constant reads its value from the source. Exceptions pass to storeValue, which
         * decides between MISSING and aborting the copy.
         */
        public abstract Object getValueFromProduct(Product source);
    }

    // Builds a ParcelableProduct whose fields start out marked as missing.
    public static class ProductBuilder {
        /**
         * Field initializers run before the constructor body, so the product and its array exist
         * when Arrays.fill runs.
         */
        final ParcelableProduct product = new ParcelableProduct();
        /**
         * The same array object as the product's values, so each setter writes straight into the
         * product that build returns.
         */
        final Object[] values = valuesOf(product);

        public ProductBuilder() {
            // Every slot starts as MISSING, unlike the null start of the private constructor. A
            // builder with no setters called gives a product whose plain getters all throw.
            Arrays.fill(values, ParcelableProduct.missingSentinel());
        }

        public ProductBuilder setClosedCaptions(List<ProductInfo.ClosedCaption> value) {
            // Serialized to byte arrays. A null or empty list stores null, so getClosedCaptionList
            // then returns null.
            values[ProductField.ClosedCaption.ordinal()] = serializeList(value);
            return this;
        }

        public ProductBuilder setShortSynopsis(String value) {
            values[ProductField.ShortSynopsis.ordinal()] = value;
            return this;
        }

        public ProductBuilder setContributors(List<com.bn.gpb.productinfo.ProductInfo.ContributorV1> value) {
            values[ProductField.Contributors.ordinal()] = serializeList(value);
            return this;
        }

        public ProductBuilder setSoldBy(String value) {
            values[ProductField.SoldBy.ordinal()] = value;
            return this;
        }

        public ProductBuilder setCoverImageUri(String value) {
            values[ProductField.CoverImageUri.ordinal()] = value;
            return this;
        }

        public ProductBuilder setStackType(int value) {
            // Primitive setters box their value, here as Integer, and the getters unbox with the
            // same types. Storing through a setter of another primitive type would make the
            // matching getter throw ClassCastException.
            values[ProductField.StackType.ordinal()] = value;
            return this;
        }

        public ProductBuilder setCurrencyCode(String value) {
            values[ProductField.CurrencyCode.ordinal()] = value;
            return this;
        }

        public ProductBuilder setStudioLegalCopyright(String value) {
            values[ProductField.StudioLegalCopyright.ordinal()] = value;
            return this;
        }

        public ProductBuilder setDateAdded(long value) {
            values[ProductField.DateAdded.ordinal()] = value;
            return this;
        }

        public ProductBuilder setSubscriptionEan(String value) {
            values[ProductField.SubscriptionEan.ordinal()] = value;
            return this;
        }

        public ProductBuilder setDateLastAccessed(long value) {
            values[ProductField.DateLastAccessed.ordinal()] = value;
            return this;
        }

        public ProductBuilder setSubscriptionPrice(float value) {
            values[ProductField.SubscriptionPrice.ordinal()] = value;
            return this;
        }

        public ProductBuilder setDateOfCurrentIssue(String value) {
            values[ProductField.DateOfCurrentIssue.ordinal()] = value;
            return this;
        }

        public ProductBuilder setSubscriptionTitleRaw(String value) {
            values[ProductField.SubscriptionTitleRaw.ordinal()] = value;
            return this;
        }

        public ProductBuilder setDeliveryFrequency(String value) {
            values[ProductField.DeliveryFrequency.ordinal()] = value;
            return this;
        }

        public ProductBuilder setThumbImageUri(String value) {
            values[ProductField.ThumbImageUri.ordinal()] = value;
            return this;
        }

        public ProductBuilder setDiscountAmount(float value) {
            values[ProductField.DiscountAmount.ordinal()] = value;
            return this;
        }

        public ProductBuilder setTitle(String value) {
            values[ProductField.Title.ordinal()] = value;
            return this;
        }

        public ProductBuilder setDiscountPercentage(float value) {
            values[ProductField.DiscountPercentage.ordinal()] = value;
            return this;
        }

        public ProductBuilder setTrailers(List<String> value) {
            // Stores the caller's list reference, so later changes to that list show through
            // getTrailerIdList.
            values[ProductField.Trailers.ordinal()] = value;
            return this;
        }

        public ProductBuilder setDownloadRestrictionCause(int value) {
            values[ProductField.DownloadRestrictionCause.ordinal()] = value;
            return this;
        }

        public ProductBuilder setVideoRating(List<ProductInfo.RatingInfo> value) {
            values[ProductField.VideoRating.ordinal()] = serializeList(value);
            return this;
        }

        public ProductBuilder setDownloadableEans(String[] value) {
            // Stores the array reference, so later changes to the caller's array show through
            // getDownloadableEans.
            values[ProductField.DownloadableEans.ordinal()] = value;
            return this;
        }

        public ProductBuilder setEan(String value) {
            values[ProductField.Ean.ordinal()] = value;
            return this;
        }

        public ProductBuilder setFileSize(long value) {
            // Stored as Long, which matches the Long cast in getFileSize.
            values[ProductField.FileSize.ordinal()] = value;
            return this;
        }

        public ProductBuilder setFileVersion(int value) {
            values[ProductField.FileVersion.ordinal()] = value;
            return this;
        }

        public ProductBuilder setFormatCode(String value) {
            values[ProductField.FormatCode.ordinal()] = value;
            return this;
        }

        public ProductBuilder setId(String value) {
            values[ProductField.Id.ordinal()] = value;
            return this;
        }

        public ProductBuilder setSeason(boolean value) {
            values[ProductField.IsSeason.ordinal()] = value;
            return this;
        }

        public ProductBuilder setUV(boolean value) {
            values[ProductField.IsUV.ordinal()] = value;
            return this;
        }

        public ProductBuilder setIssueEan(String value) {
            values[ProductField.IssueEan.ordinal()] = value;
            return this;
        }

        public ProductBuilder setIssuePrice(float value) {
            values[ProductField.IssuePrice.ordinal()] = value;
            return this;
        }

        public ProductBuilder setLanguage(String value) {
            values[ProductField.Language.ordinal()] = value;
            return this;
        }

        public ProductBuilder setLauncherType(String value) {
            values[ProductField.LauncherType.ordinal()] = value;
            return this;
        }

        public ProductBuilder setLendEnds(long value) {
            values[ProductField.LendEnds.ordinal()] = value;
            return this;
        }

        public ProductBuilder setLendOfferExpires(long value) {
            values[ProductField.LendOfferExpires.ordinal()] = value;
            return this;
        }

        public ProductBuilder setLendPartyTypeRaw(int value) {
            values[ProductField.LendPartyTypeRaw.ordinal()] = value;
            return this;
        }

        public ParcelableProduct build() {
            // Returns the same instance on each call, so setters called after build still change
            // that product.
            return product;
        }

        public ProductBuilder setLendingState(int value) {
            values[ProductField.LendingState.ordinal()] = value;
            return this;
        }

        public ProductBuilder setContentSupported(boolean value) {
            values[ProductField.IsContentSupported.ordinal()] = value;
            return this;
        }

        public ProductBuilder setLicenseKey(String value) {
            values[ProductField.LicenseKey.ordinal()] = value;
            return this;
        }

        public ProductBuilder setDownloadable(boolean value) {
            values[ProductField.IsDownloadable.ordinal()] = value;
            return this;
        }

        public ProductBuilder setListPrice(float value) {
            values[ProductField.ListPrice.ordinal()] = value;
            return this;
        }

        public ProductBuilder setLendable(boolean value) {
            values[ProductField.IsLendable.ordinal()] = value;
            return this;
        }

        public ProductBuilder setLocalFilePathRaw(String value) {
            // Accepts null, which getLocalFilePathRaw then returns instead of throwing.
            values[ProductField.LocalFilePathRaw.ordinal()] = value;
            return this;
        }

        public ProductBuilder setMature(boolean value) {
            values[ProductField.IsMature.ordinal()] = value;
            return this;
        }

        public ProductBuilder setLockerStatus(int value) {
            // The only setter fromProductInfo calls in both branches of its stored-product check,
            // so LockerStatus is always present on that path.
            values[ProductField.LockerStatus.ordinal()] = value;
            return this;
        }

        public ProductBuilder setPreorderRaw(boolean value) {
            values[ProductField.IsPreorderRaw.ordinal()] = value;
            return this;
        }

        public ProductBuilder setMarkAsRead(boolean value) {
            // Not called by fromProductInfo, which is why hasMarkAsRead falls back to false for
            // those products.
            values[ProductField.MarkAsRead.ordinal()] = value;
            return this;
        }

        public ProductBuilder setSample(boolean value) {
            values[ProductField.IsSample.ordinal()] = value;
            return this;
        }

        public ProductBuilder setMediaDrmId(int value) {
            values[ProductField.MediaDrmId.ordinal()] = value;
            return this;
        }

        public ProductBuilder setSideloaded(boolean value) {
            values[ProductField.IsSideloaded.ordinal()] = value;
            return this;
        }

        public ProductBuilder setNarrator(String value) {
            values[ProductField.Narrator.ordinal()] = value;
            return this;
        }

        public ProductBuilder setSubscribed(boolean value) {
            values[ProductField.IsSubscribed.ordinal()] = value;
            return this;
        }

        public ProductBuilder setNumberOfEpisodes(int value) {
            values[ProductField.NumberOfEpisodes.ordinal()] = value;
            return this;
        }

        public ProductBuilder setSubscription(boolean value) {
            values[ProductField.IsSubscription.ordinal()] = value;
            return this;
        }

        public ProductBuilder setPageCount(int value) {
            values[ProductField.PageCount.ordinal()] = value;
            return this;
        }

        public ProductBuilder setAnalytics(String value) {
            values[ProductField.Analytics.ordinal()] = value;
            return this;
        }

        public ProductBuilder setPottermoreUrl(String value) {
            values[ProductField.PottermoreUrl.ordinal()] = value;
            return this;
        }

        public ProductBuilder setAppInstalledVersionCode(int value) {
            values[ProductField.AppInstalledVersionCode.ordinal()] = value;
            return this;
        }

        public ProductBuilder setPrice(float value) {
            values[ProductField.Price.ordinal()] = value;
            return this;
        }

        public ProductBuilder setAppPackageName(String value) {
            // Writes the AppPackageNameRaw slot that getAppPackageName reads. A null argument is
            // stored as null, not as MISSING.
            values[ProductField.AppPackageNameRaw.ordinal()] = value;
            return this;
        }

        public ProductBuilder setProductEan(String value) {
            values[ProductField.ProductEan.ordinal()] = value;
            return this;
        }

        public ProductBuilder setAppVersionCode(int value) {
            values[ProductField.AppVersionCode.ordinal()] = value;
            return this;
        }

        public ProductBuilder setProductSubTypeCode(String value) {
            values[ProductField.ProductSubTypeCode.ordinal()] = value;
            return this;
        }

        public ProductBuilder setAudioBookId(String value) {
            values[ProductField.AudioBookID.ordinal()] = value;
            return this;
        }

        public ProductBuilder setProductType(int value) {
            values[ProductField.ProductType.ordinal()] = value;
            return this;
        }

        public ProductBuilder setAudioCapability(String value) {
            values[ProductField.AudioCapability.ordinal()] = value;
            return this;
        }

        public ProductBuilder setPublicationDate(long value) {
            values[ProductField.PublicationDate.ordinal()] = value;
            return this;
        }

        public ProductBuilder setAudioCredits(int value) {
            values[ProductField.AudioCredits.ordinal()] = value;
            return this;
        }

        public ProductBuilder setPublisher(String value) {
            values[ProductField.Publisher.ordinal()] = value;
            return this;
        }

        public ProductBuilder setAudioRetailEan(String value) {
            values[ProductField.AudioRetailEan.ordinal()] = value;
            return this;
        }

        public ProductBuilder setPurchaseOptions(List<ProductInfo.PurchaseOption> value) {
            // Serialized to byte arrays for getPurchaseOptionList to parse back. A null or empty
            // list stores null.
            values[ProductField.PurchaseOptionsList.ordinal()] = serializeList(value);
            return this;
        }

        public ProductBuilder setAudioRuntime(String value) {
            values[ProductField.AudioRuntime.ordinal()] = value;
            return this;
        }

        public ProductBuilder setPurchaseStatus(int value) {
            values[ProductField.PurchaseStatus.ordinal()] = value;
            return this;
        }

        public ProductBuilder setAudioSampleUrl(String value) {
            values[ProductField.AudioSampleURL.ordinal()] = value;
            return this;
        }

        public ProductBuilder setRating(float value) {
            values[ProductField.Rating.ordinal()] = value;
            return this;
        }

        public ProductBuilder setAudioSubscriptionEan(String value) {
            values[ProductField.AudioSubscriptionEan.ordinal()] = value;
            return this;
        }

        public ProductBuilder setRatingCount(int value) {
            values[ProductField.RatingCount.ordinal()] = value;
            return this;
        }

        public ProductBuilder setAudioSubscriptionPubDate(long value) {
            values[ProductField.AudioSubscriptionPubDate.ordinal()] = value;
            return this;
        }

        public ProductBuilder setRuntime(String value) {
            values[ProductField.Runtime.ordinal()] = value;
            return this;
        }

        public ProductBuilder setAudioSubscriptionEanComingSoon(boolean value) {
            values[ProductField.IsAudioSubscriptionEanComingSoon.ordinal()] = value;
            return this;
        }

        public ProductBuilder setSalesRank(long value) {
            values[ProductField.SalesRank.ordinal()] = value;
            return this;
        }

        public ProductBuilder setAuthor(String value) {
            values[ProductField.Author.ordinal()] = value;
            return this;
        }

        public ProductBuilder setSampleEan(String value) {
            values[ProductField.SampleEan.ordinal()] = value;
            return this;
        }

        public ProductBuilder setBrowsableMinutes(int value) {
            values[ProductField.BrowsableMinutes.ordinal()] = value;
            return this;
        }

        public ProductBuilder setSeasonTitle(String value) {
            values[ProductField.SeasonTitle.ordinal()] = value;
            return this;
        }

        public ProductBuilder setChapters(List<ProductInfo.Chapterv1> value) {
            // Serialized like the other protobuf lists. A null or empty list stores null, which
            // getChapters turns into an empty list.
            values[ProductField.Chapters.ordinal()] = serializeList(value);
            return this;
        }

        public ProductBuilder setSeriesId(int value) {
            values[ProductField.SeriesId.ordinal()] = value;
            return this;
        }
    }

    /*
     * Used as a sentinel value, to properly encode the fact that a
     * field can't/has not been set for a given product.
     */
    private static class MissingValue implements Parcelable {
        /**
         * createFromParcel reads nothing and returns the shared sentinel, which keeps == MISSING
         * checks working after any parcel round trip.
         */
        public static final Creator<MissingValue> CREATOR = new Creator<MissingValue>() {
            @Override
            public MissingValue createFromParcel(Parcel source) {
                return missingSentinel();
            }

            @Override
            public MissingValue[] newArray(int size) {
                // Part of the Parcelable contract: an empty array of the requested size.
                return new MissingValue[size];
            }
        };

        @Override
        public int describeContents() {
            // The sentinel carries no file descriptors.
            return 0;
        }

        /**
         * Writes no content: Parcel writes the class name before it, and that name alone lets
         * readArray find CREATOR.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    /**
     * The kind of file of the product, as the reader opens it: its launcher type, or for a product
     * built without one (a sideloaded file that the reader rebuilds), the name of its file.
     */
    public String getFileType() {
        // Uses the launcher type whenever that slot was set, even to null; otherwise it uses the
        // local file path, which throws if that slot is MISSING too. For a product from
        // fromProductInfo, LauncherType is MISSING and the path is null, so this returns null.
        return values[ProductField.LauncherType.ordinal()] != MISSING ? getLauncherType() : getLocalFilePathRaw();
    }

    public boolean isAudioProduct() {
        // Delegates to the base class's isAudiobook check, with no extra logic here.
        return isAudiobook();
    }
}
