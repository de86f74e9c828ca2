/*
 * Abstract, serializable model of one library item. It holds catalog metadata, reading state,
 * subscription details and lending details, and each field starts with a default value. Subclasses
 * decide the item type, whether it can be lent, where its file lives and whether that file is
 * available. The lending predicates read lendingState together with lendPartyType, and
 * getDateFromTitle and getTitle(int) derive text from the title.
 */
package com.lorvoro.scanner.util;

import android.content.Context;
import android.text.TextUtils;

import com.bn.gpb.sync.SyncGPB;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class EreaderItem implements Serializable {
    /**
     * A fixed value lets deserialization compare the stream against this number instead of one
     * computed from the class shape.
     */
    private static final long serialVersionUID = -5139923317470621987L;

    private static final String TAG = "EreaderItem";

    /**
     * Codes returned by getType: BookItem returns TYPE_BOOK and SideLoadedItem returns
     * TYPE_SIDE_LOADED_ITEM.
     */
    public static final int TYPE_BOOK = 0;
    public static final int TYPE_MAG_SUB = 1;
    public static final int TYPE_NEWS_SUB = 2;
    public static final int TYPE_MAG_ISSUE = 3;
    public static final int TYPE_NEWS_ISSUE = 4;
    public static final int TYPE_SIDE_LOADED_ITEM = 5;
    public static final int TYPE_NON_LIB_ITEM = 100;
    
    /**
     * Frequency codes for subscriptionFrequency. NA (-1) is the field default and is a separate
     * value from NONE (1).
     */
    public static final int SUBSCRIPTION_FREQUENCY_NONE  = 1;
    public static final int SUBSCRIPTION_FREQUENCY_NA  = -1;
    public static final int SUBSCRIPTION_FREQUENCY_DAILY = 2;
    public static final int SUBSCRIPTION_FREQUENCY_WEEKLY = 3;
    public static final int SUBSCRIPTION_FREQUENCY_MONTHLY = 4;
    public static final int SUBSCRIPTION_FREQUENCY_QUARTERLY = 5;
    public static final int PRODUCT_SUB_TYPE_PRE_LOADED_CONTENT = 1;
    
    /**
     * Set only through the constructor, since there is no setter. SideLoadedItem passes -1 when it
     * is given no id.
     */
    private long id;

    /**
     * Boxed Boolean fields can be set to null through their setters, and their getters then return
     * null.
     */
    Boolean isPeriodical = false;

    /**
     * Text fields start as empty strings, so getters return "" until a setter runs. Setters accept
     * null.
     */
    String author = "";
    String authorFirstName = "";
    String authorMiddleName = "";
    String authorLastName = "";
    String title = "";
    String publisher = "";
    String soldBy = "";
    /**
     * Date fields start at time 0 (the epoch) instead of null, so callers can read them without a
     * null check until a setter stores null.
     */
    Date publishedDate = new Date(0);
    String thumbImageHttpUrl = "";
    String ean = "";
    String fullProductEan = "";
    String synopsis = "";
    Date dateAdded = new Date(0);
    boolean isSample = false;
    boolean isDownloadable = false;
    /**
     * Starts at -1, which is below any real percentage.
     */
    int downloadedPercentage = -1;
    boolean isLastRead = false;
    Date lastReadTime = new Date(0);
    String subscriptionEan = "";
    Boolean isSubscription = false;
    Integer subscriptionFrequency = SUBSCRIPTION_FREQUENCY_NA;
    String subscriptionTitle;
    String issueDate;
    /**
     * Written with the full package name because this is the v2 SyncGPB. It shares its simple name
     * with the imported SyncGPB that the lending fields use.
     */
    com.bn.gpb.sync.v2.SyncGPB.PurchaseStatus purchaseStatus = null;
    Date trailExpirationDate = new Date(0);
    boolean isLendable = false;
    /**
     * With the NONE default, isLent, isBorrowed and isPendingBorrow all start false. The null
     * lendPartyType keeps isReturned and isExpired false until both fields are set.
     */
    SyncGPB.LendStatus lendingState = SyncGPB.LendStatus.NONE;
    SyncGPB.LendPartyType lendPartyType = null;
    String lendId = null;
    String lendMessage = null;
    Date lendStarted = new Date(0);
    Date lendExpires = new Date(0);
    String lendee = null;
    String lender = null;
    Integer ratingCount = null;
    String avgRating = null;
    String coverImageUrl = "";
    Boolean isPreOrder = false;
    String luid = null;
    String deliveryId;
    private String formatCode;
    SyncGPB.DisplaytStatus lockerStatus;
    long fileSize;
    int prod_sub_type_code;
    /**
     * Starts at 100 until setMaxAge changes it.
     */
    int maxAge = 100;
    String category;

    public EreaderItem(long id) {
        this.id = id;
    }

    /**
     * Returns "" for a null or empty title, and a limit of 0 means no limit. A nonzero limit must
     * be at least 3, because the cut point is the limit minus three.
     */
    public String getTitle(int maxTitleLength) {
        if (TextUtils.isEmpty(title)) return "";
        // Example: "Hello World" (11 chars) with a limit of 8 keeps the first 5 chars and appends
        // "...", which gives "Hello..." at exactly 8 characters.
        if (title.length() > maxTitleLength && maxTitleLength != 0) return title.substring(0, (maxTitleLength-3)) + "...";
        return title;
    }

    /**
     * Hooks each subclass fills in. BookItem's getEpubUri and isFileAvailable both depend on
     * getEpubFile.
     */
    public abstract int getType();
    public abstract boolean isLendable();
    public abstract File getEpubFile();
    public abstract Boolean isFileAvailable();

    /**
     * The field is a primitive boolean, so this getter boxes it and never returns null.
     */
    public Boolean isSample() {
        return isSample;
    }

    /**
     * The Boolean argument is unboxed into a primitive field, so passing null throws
     * NullPointerException. The same holds for setIsDownloadable and setIsLendable.
     */
    public void setIsSample(Boolean isSample) {
        this.isSample = isSample;
    }

    public void setIsDownloadable(Boolean isDownloadable) {
        this.isDownloadable = isDownloadable;
    }

    public SyncGPB.DisplaytStatus getLockerStatus() {
        return lockerStatus;
    }

    public void setLockerStatus(SyncGPB.DisplaytStatus type) {
        lockerStatus = type;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isLastRead() {
        return isLastRead;
    }
    
    public void setIsLastRead(boolean isLastRead) {
        this.isLastRead = isLastRead;
    }

    /**
     * Writes this class's field. BookItem overrides this method to write its own field of the same
     * name instead.
     */
    public void setIsLendable(Boolean isLendable) {
        this.isLendable = isLendable;
    }

    /**
     * The base default is that an item is not a comic. A subclass can override this.
     */
    public boolean isComic() {
        return false;
    }

    public int getProductType() {
        return 1;
    }
    
    /**
     * A pending lend already counts as lent.
     */
    public boolean isLent() {
        return (lendingState == SyncGPB.LendStatus.LENT) || (lendingState == SyncGPB.LendStatus.PENDINGLEND);
    }
    
    public boolean isBorrowed() {
        return lendingState == SyncGPB.LendStatus.BORROWED;
    }
    
    public boolean isPendingBorrow() {
        return (lendingState == SyncGPB.LendStatus.PENDINGBORROW);
    }
    
    /**
     * True only when the party type's number is 0 and the state is RETURNED. A null party type
     * gives false even if the state matches.
     */
    public boolean isReturned() {
        return (lendPartyType != null && (lendPartyType.getNumber() == 0)
                && (lendingState == SyncGPB.LendStatus.RETURNED));
    }
    
    /**
     * Same party-type check as isReturned, applied to the EXPIRED state.
     */
    public boolean isExpired() {
        return (lendPartyType != null && (lendPartyType.getNumber() == 0) && (lendingState == SyncGPB.LendStatus.EXPIRED));
    }
    
    /**
     * Each restriction check returns false in this class. The Context parameter is not read here.
     */
    public boolean isRestricted(Context context) {
        return false;
    }
    
    public boolean isQvgaRestricted() {
        return false;
    }

    public boolean isComicsRestricted() {
        return false;
    }
    
    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthorFirstName() {
        return authorFirstName;
    }

    public void setAuthorFirstName(String authorFirstName) {
        this.authorFirstName = authorFirstName;
    }

    public String getAuthorMiddleName() {
        return authorMiddleName;
    }

    public void setAuthorMiddleName(String authorMiddleName) {
        this.authorMiddleName = authorMiddleName;
    }


    public String getAuthorLastName() {
        return authorLastName;
    }

    public void setAuthorLastName(String authorLastName) {
        this.authorLastName = authorLastName;
    }   
    /**
     * Returns the raw field, which may be null after setTitle(null). getTitle(int) handles null
     * and empty titles.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getSoldBy() {
        return soldBy;
    }

    public void setSoldBy(String soldBy) {
        this.soldBy = soldBy;
    }

    public String getThumbImageHttpUrl() {
        return thumbImageHttpUrl;
    }

    public void setThumbImageHttpUrl(String thumbImageHttpUrl) {
        this.thumbImageHttpUrl = thumbImageHttpUrl;
    }

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public String getFullProductEan() {
        return fullProductEan;
    }

    public void setFullProductEan(String fullProductEan) {
        this.fullProductEan = fullProductEan;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public void setSynopsis(String synopsis) {
        this.synopsis = synopsis;
    }

    public Boolean isPeriodical() {
        return isPeriodical;
    }

    public void setIsPeriodical(Boolean isPeriodical) {
        this.isPeriodical = isPeriodical;
    }

    public Date getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    public Date getPublishedDate() {
        return publishedDate;
    }

    public void setPublishedDate(Date publishedDate) {
        this.publishedDate = publishedDate;
    }

    /**
     * The base class never reports an item as downloading.
     */
    public boolean isDownloading() {
        return false;
    }

    public long getId() {
        return id;
    }

    public Date getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(Date lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public String getSubscriptionEan() {
        return subscriptionEan;
    }

    public void setSubscriptionEan(String subscriptionEan) {
        this.subscriptionEan = subscriptionEan;
    }

    public Boolean isSubscription() {
        return isSubscription;
    }

    public void setIsSubscription(Boolean isSubscription) {
        this.isSubscription = isSubscription;
    }

    /**
     * Returns null if not a subscription
     */
    public String getCurrentIssueEan() {
        return null;
    }

    public Integer getSubscriptionFrequency() {
        return subscriptionFrequency;
    }

    public void setSubscriptionFrequency(Integer subscriptionFrequency) {
        this.subscriptionFrequency = subscriptionFrequency;
    }

    public String getSubscriptionTitle() {
        return this.subscriptionTitle; 
    }
    
    public void setSubscriptionTitle(String subscriptionTitle) {
        this.subscriptionTitle = subscriptionTitle;
    }
    
    public String getIssueDate() {
        return issueDate;
    }
    
    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    /**
     * Starts as null, unlike the other status-like fields, so callers must handle a missing
     * status.
     */
    public com.bn.gpb.sync.v2.SyncGPB.PurchaseStatus getPurchaseStatus() {
        return purchaseStatus;
    }

    public void setPurchaseStatus(com.bn.gpb.sync.v2.SyncGPB.PurchaseStatus purchaseStatus) {
        this.purchaseStatus = purchaseStatus;
    }

    public Date getTrailExpirationDate() {
        return trailExpirationDate;
    }

    public void setTrailExpirationDate(Date trailExpirationDate) {
        this.trailExpirationDate = trailExpirationDate;
    }

    public String getLendId() {
        return lendId;
    }

    public void setLendId(String lendId) {
        this.lendId = lendId;
    }

    public String getLendMessage() {
        return lendMessage;
    }

    public void setLendMessage(String lendMessage) {
        this.lendMessage = lendMessage;
    }

    public Date getLendStarted() {
        return lendStarted;
    }

    public void setLendStarted(Date lendStarted) {
        this.lendStarted = lendStarted;
    }

    public Date getLendExpires() {
        return lendExpires;
    }

    public void setLendExpires(Date lendExpires) {
        this.lendExpires = lendExpires;
    }

    public String getLendee() {
        return lendee;
    }

    public void setLendee(String lendee) {
        this.lendee = lendee;
    }

    public String getLender() {
        return lender;
    }

    public void setLender(String lender) {
        this.lender = lender;
    }

    public Integer getRatingCount() {
        return ratingCount;
    }

    public void setRatingCount(Integer ratingCount) {
        this.ratingCount = ratingCount;
    }

    public String getAvgRating() {
        return avgRating;
    }

    public void setAvgRating(String avgRating) {
        this.avgRating = avgRating;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public SyncGPB.LendStatus getLendingState() {
        return lendingState;
    }

    public void setLendingState(SyncGPB.LendStatus lendingState) {
        this.lendingState = lendingState;
    }

    public SyncGPB.LendPartyType getLendPartyType() {
        return lendPartyType;
    }

    public void setLendPartyType(SyncGPB.LendPartyType lendPartyType) {
        this.lendPartyType = lendPartyType;
    }

    /**
     * Returns "" in this class. It does not fall back to the title.
     */
    public String getSortTitle() {
        return "";
    }

    public Boolean isPreorder() {
        return isPreOrder;
    }

    public boolean isDownloadable() {
        return isDownloadable;
    }
    public void setIsPreOrder(Boolean isPreOrder) {
        this.isPreOrder = isPreOrder;
    }

    public String getLuid() {
        return luid;
    }

    public void setLuid(String luid) {
        this.luid = luid;
    }
    
    public String getDeliveryId() {
        return deliveryId;
    }
    
    public void setDeliveryId(String deliveryId) {
        this.deliveryId = deliveryId;
    }

    /**
     * The first ".+" is greedy, so the match splits at the last " - " (a dash with whitespace on
     * both sides). Text on both sides must be non-empty.
     */
    private static final Pattern datePattern = Pattern.compile(".+\\s-\\s(.+)");
    /**
     * Example: "A - B - C" gives "C", while "Title-Issue" gives "" because the dash has no
     * surrounding whitespace. An empty title also yields "".
     */
    public String getDateFromTitle() {
      String result = "";
      if (!TextUtils.isEmpty(title)) {
          final Matcher m = datePattern.matcher(title);
          if (m.matches()) {
              result = m.group(1);
          }
      }
      return result;
    }
    
    /**
     * Formats as "title (ean)". A null title or ean prints as the text "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(title).append(" (").append(ean).append(")");
        return sb.toString();
    }

    public void setFormatCode(String formatCode) {
        this.formatCode = formatCode;
    }
    
    public String getFormatCode() {
        return formatCode;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }
    
    public int getMaxAge() {
        return maxAge;
    }
    
    public void setCategory(String category) {
        this.category = category;
    }
    
    public String getCategory() {
        return category;
    }
    
    /**
     * An int field, so it reads 0 until this setter runs. PRODUCT_SUB_TYPE_PRE_LOADED_CONTENT is
     * one value it may hold.
     */
    public void setProduct_Sub_Type_Code(int prod_sub_type_code) {
        this.prod_sub_type_code = prod_sub_type_code;
    }
    
    public int getProduct_Sub_Type_Code() {
        return prod_sub_type_code;
    }
}
