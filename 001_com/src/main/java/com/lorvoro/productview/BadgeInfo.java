/*
 * Holds a cover badge's display options as a bit set plus a little state, and works out from them
 * and the attached product which status button tag and which ribbon tag to show. Builder sets
 * flags on one BadgeInfo, and create then attaches a Product, fills the small and large image URLs
 * and, for document products, a file type taken from the local path. NonProductBuilder clones a
 * template badge and fills in type, images, title and author for entries built from a type rather
 * than from a product. forProduct copies an existing badge's options onto a new product. Both tag
 * methods read the flags first and only then query the product and the download manager.
 */
package com.lorvoro.productview;

import android.content.Context;
import android.text.TextUtils;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.InStoreUtils;
import com.lorvoro.encore.D;
import com.lorvoro.lib.nookinterfaces.PdiState;

import java.util.NoSuchElementException;

/**
 * Represents some additional info that can be associated with a {@link Product}
 * which affects the behavior of the badge with which that {@link Product} can
 * be displayed.
 */
public final class BadgeInfo implements Cloneable {

    /**
     * Log tag for the diagnostic messages written by the two tag methods.
     */
    private static final String TAG = BadgeInfo.class.getSimpleName();

    /**
     * Every mask from here to FOR_DRAWING_BITMAP is a distinct single bit of badgeFlags, so the
     * masks combine freely. Each getter tests (badgeFlags & mask) == mask: flags 0x21, for
     * example, make showStandardBadgeInfo and showRecommended true and every other getter false.
     */
    private static final int SHOW_STANDARD_BADGE_INFO = 0x00000001;
    private static final int SHOW_PURCHASE_DOWNLOAD_INSTALL_BUTTON = 0x00000002;
    private static final int SHOW_DOWNLOAD_PROGRESS = 0x00000004;
    private static final int SHOW_TITLE_AUTHOR_IF_IMAGE_IS_UNAVAILABLE = 0x00000008;
    private static final int SHOW_LENDING_INFO = 0x00000010;
    private static final int SHOW_RECOMMENDED = 0x00000020;
    private static final int SHOW_READ_IN_STORE = 0x00000040;
    private static final int SHOW_STACK_IF_PRESENT = 0x00000080;

    private static final int SHOW_PURCHASED = 0x00008000;
    private static final int SHOW_ARCHIVED = 0x00010000;
    private static final int SHOW_UNSUPPORTED = 0x00020000;

    private static final int USE_HIGH_QUALITY_COVER = 0x00000200;
    private static final int REMOVE_COVER_MARGIN = 0x00000400;
    private static final int LOCKER_ONLY_MODE = 0x00001000;
    private static final int HIDE_PREORDER_INFO = 0x00000800;
    
    private static final int SHOW_APP_UPDATE_BUTTON = 0x00000100;
    private static final int HIDE_BADGE = 0x00002000;
    private static final int FOR_DRAWING_BITMAP = 0x00004000;
       
    /**
     * coverAlignment starts at this value, and the only other assignment copies it from another
     * badge in forProduct.
     */
    private static final int TOP_ALIGNMENT = 0x0;

    /**
     * Values returned by getStatusButtonTagToShow and getRibbonTagToShow; NONE means nothing is
     * shown.
     */
    public static enum Tag {

        NONE, IN_STORE,

        // Loan states
        LENT_TO_YOU, RETURNED, BORROWED, LENDABLE,

        // Metadata stuff
        RECOMMENDED, LENT, PREORDER, NEW, SAMPLE,

        // Status Tags!
        FREE_TRIAL, PURCHASED, UNSUPPORTED,

        // Product Existence States
        DOWNLOAD, UNARCHIVE, CONNECTING,

        // Add-on Status
        INSTALL, INSTALLING, UPDATE, DELETE, PREINSTALLED,

        // File on SDCard
        SDCARD,

        // Stack count
        STACK_COUNT,

        // Purchased/Archived
        ARCHIVED,

        CLEAR_DOWNLOAD

    }

    /**
     * Bit set of the masks above. It starts empty, is changed through Builder, NonProductBuilder
     * or the setters, and is copied whole by forProduct and clone.
     */
    private int badgeFlags = 0;
    private int coverAlignment = TOP_ALIGNMENT;

    /**
     * May be null: NonProductBuilder can leave it unset, and Builder.create assigns it only when
     * given a non-null product.
     */
    Product mProduct;
    
    /**
     * Filled from the product's thumb and cover URIs by Builder.create, or passed in directly by
     * NonProductBuilder.
     */
    String mSmallImageUrl,mLargeImageUrl;
    
    // those members are used to build a non-product badge
    ProductView2.ProductType mNonProductType;
    CharSequence mNonProductTitle,mNonProductAuthor,mNonProductPublisher,mNonProductMainAuthor;
    /**
     * Stays UNKNOWN unless a non-empty file path is present at build time.
     */
    ProductView2.FileType mFileType = ProductView2.FileType.UNKNOWN;
    /**
     * -1 while REMOVE_COVER_MARGIN is off; otherwise it holds the margin passed in with the flag.
     */
    int mCoverMargin = -1;

    public boolean showStandardBadgeInfo() {
        return (badgeFlags & SHOW_STANDARD_BADGE_INFO) == SHOW_STANDARD_BADGE_INFO;
    }

    public boolean showPurchaseDownloadInstallButton() {
        return (badgeFlags & SHOW_PURCHASE_DOWNLOAD_INSTALL_BUTTON) == SHOW_PURCHASE_DOWNLOAD_INSTALL_BUTTON;
    }

    public boolean showDownloadProgress() {
        return (badgeFlags & SHOW_DOWNLOAD_PROGRESS) == SHOW_DOWNLOAD_PROGRESS;
    }

    public boolean showTitleAuthorIfImageIsUnavailable() {
        return (badgeFlags & SHOW_TITLE_AUTHOR_IF_IMAGE_IS_UNAVAILABLE) == SHOW_TITLE_AUTHOR_IF_IMAGE_IS_UNAVAILABLE;
    }

    /**
     * One of the few options that can change after building; only this bit is set or cleared, and
     * the others stay as they are.
     */
    public void setShowTitleAuthorIfImageIsUnavailable(boolean flag) {
        if (flag) {
            badgeFlags |= SHOW_TITLE_AUTHOR_IF_IMAGE_IS_UNAVAILABLE;
        } else {
            badgeFlags &= ~SHOW_TITLE_AUTHOR_IF_IMAGE_IS_UNAVAILABLE;
        }
    }

    public boolean showStackIfPresent() {
        return (badgeFlags & SHOW_STACK_IF_PRESENT) == SHOW_STACK_IF_PRESENT;
    }

    public boolean showAppUpdateButton() {
        return (badgeFlags & SHOW_APP_UPDATE_BUTTON) == SHOW_APP_UPDATE_BUTTON;
    }

    public boolean showRecommended() {
        return (badgeFlags & SHOW_RECOMMENDED) == SHOW_RECOMMENDED;
    }

    public boolean showReadInStore() {
        return (badgeFlags & SHOW_READ_IN_STORE) == SHOW_READ_IN_STORE;
    }

    public boolean showLendingInfo() {
        return (badgeFlags & SHOW_LENDING_INFO) == SHOW_LENDING_INFO;
    }

    public boolean isUsingHighQualityCover() {
        return (badgeFlags & USE_HIGH_QUALITY_COVER) == USE_HIGH_QUALITY_COVER;
    }

    public boolean isRemoveCoverMargin() {
        return (badgeFlags & REMOVE_COVER_MARGIN) == REMOVE_COVER_MARGIN;
    }

    public boolean isLockerOnlyMode() {
        return (badgeFlags & LOCKER_ONLY_MODE) == LOCKER_ONLY_MODE;
    }

    public boolean hidePreorderInfo() {
        return (badgeFlags & HIDE_PREORDER_INFO) == HIDE_PREORDER_INFO;
    }

    public boolean showPurchased() {
        return (badgeFlags & SHOW_PURCHASED) == SHOW_PURCHASED;
    }

    public boolean showArchived() {
        return (badgeFlags & SHOW_ARCHIVED) == SHOW_ARCHIVED;
    }

    public boolean showUnsupported() {
        return (badgeFlags & SHOW_UNSUPPORTED) == SHOW_UNSUPPORTED;
    }
    
    public boolean isForDrawingBitmap() {
        return (badgeFlags & FOR_DRAWING_BITMAP) == FOR_DRAWING_BITMAP;
    }
    
    public boolean isHideBadge() {
        return (badgeFlags & HIDE_BADGE) == HIDE_BADGE;
    }

    public int getCoverAlignment() {
        return coverAlignment;
    }
    
    /** 
     * @return the mProduct, may be null 
     * */
    private boolean enabled = true;
    /**
     * forProduct does not copy this value, so a copy made there starts with loading false.
     */
    private boolean loading;

    /** A disabled badge shows its product greyed out, e.g. an owned title in the shop. */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Keeps mCoverMargin in step with the flag. Turning the flag on stores margin; turning it off
     * resets the margin to -1, so setCoverMargin(false, 12) still leaves -1.
     */
    public void setCoverMargin(boolean flag, int margin) {
        if (flag) {
            badgeFlags |= REMOVE_COVER_MARGIN;
            mCoverMargin = margin;
        } else {
            badgeFlags &= ~REMOVE_COVER_MARGIN;
            mCoverMargin = -1;
        }
    }

    /** A copy of this badge's settings for the given product. */
    public BadgeInfo forProduct(Product product, boolean useClone) {
        // Starts from a fresh Builder, so the copy shares no template with this badge. Only flags,
        // margin, alignment and enabled are copied; images and file type come from the new
        // product.
        Builder builder = new Builder();
        builder.badge.badgeFlags = badgeFlags;
        builder.badge.mCoverMargin = mCoverMargin;
        builder.badge.coverAlignment = coverAlignment;
        builder.badge.enabled = enabled;
        // Because the builder is local, the result is a new object whether useClone is true or
        // false.
        return builder.create(product, useClone);
    }

    public Product getProduct(){
    	return mProduct;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException 
    {
    	// Object.clone copies fields shallowly: the copy shares the same Product, strings and
    	// CharSequences as this badge.
    	return super.clone();
	}
    
    public String getSmallImageUrl(){
    	return mSmallImageUrl;
    }
    
    public String getLargeImageUrl(){
    	return mLargeImageUrl;
    }

    public ProductView2.ProductType getNonProductType(){
    	return mNonProductType;
    }
    
    public ProductView2.FileType getFileType(){
    	return mFileType;
    }
    
    public CharSequence getNonProductTitle(){
    	return mNonProductTitle;
    }
    public CharSequence getNonProductAuthor(){
    	return mNonProductAuthor;
    }
    public CharSequence getNonProductPublisher(){
    	return mNonProductPublisher;
    }
    public CharSequence getNonProductMainAuthor(){
    	return mNonProductMainAuthor;
    }

    public int getCoverMargin(){
    	return mCoverMargin;
    }

    /**
     * A product badge needs a product that holds data; a badge without a product needs its type.
     */
    public boolean isValid() {
        // For example, a badge built by NonProductBuilder with type STACK and no product is valid,
        // while one with a product is valid only if the product says so.
        return mProduct != null ? mProduct.isValid() : mNonProductType != null;
    }

    /**
     * The product's title, or the title a badge without a product was given.
     */
    public String getName() {
        if (mProduct != null) {
            return mProduct.getTitle();
        }
        // Converted with toString so that any CharSequence title comes back as a plain String; a
        // null title stays null.
        return mNonProductTitle == null ? null : mNonProductTitle.toString();
    }

    /**
     * No badge asks for a ribbon on more than one line.
     */
    public boolean isMultiLine() {
        return false;
    }

    /**
     * Whether the product's download runs or is paused.
     */
    public boolean isDownloading() {
        return mProduct != null && mProduct.isDownloading();
    }

    /**
     * The kind of cover: the type a badge without a product was built with, else the product's
     * type; null when there is neither.
     */
    public ProductView2.ProductLayoutType getLayoutType() {
        // A non-product type wins even when a product is also attached, which the seven-argument
        // NonProductBuilder.create allows.
        if (mNonProductType != null) {
            switch (mNonProductType) {
                case EBOOK:
                    return ProductView2.ProductLayoutType.BOOK;
                case EMAGAZINE:
                    return ProductView2.ProductLayoutType.MAGAZINE;
                case ENEWS:
                    return ProductView2.ProductLayoutType.NEWSPAPER;
                case STACK:
                    return ProductView2.ProductLayoutType.STACK;
                case SHELF:
                    return ProductView2.ProductLayoutType.SHELF;
                case SHELF_SUBSTACK:
                    return ProductView2.ProductLayoutType.SHELF_SUBSTACK;
                // Every other type, for example PICTURE or DOC, is laid out as DOC.
                default:
                    return ProductView2.ProductLayoutType.DOC;
            }
        }
        if (mProduct != null) {
            // The stack check comes before the product type, so any product reporting isStack gets
            // STACK, whatever its product type.
            return mProduct.isStack() ? ProductView2.ProductLayoutType.STACK
                    : ProductView2.ProductLayoutType.from(mProduct.getProductType());
        }
        return null;
    }
	
	/**
	 * Expects mProduct to be set. The purchase, download and install branch runs only when that
	 * button flag is on and the product is not a stack being shown as a stack. Inside it, the
	 * state the download manager keeps for the locker EAN is checked first, then app update,
	 * archive and downloadability. If that branch picks nothing, recommended and then the SD card
	 * tag are tried; otherwise the result is NONE.
	 */
	Tag getStatusButtonTagToShow(Context context) {

		try {
            if (showPurchaseDownloadInstallButton()
                    && (!showStackIfPresent() || !mProduct.isStack())) {
                final PdiState state = PurchaseDownloadInstallManager.getInstance().getState(mProduct.getLockerEan());

                // A paused download shows DOWNLOAD, the same tag as a product that can be
                // downloaded but has not been.
                if (state == PdiState.DOWNLOAD_PAUSE) {
                    return Tag.DOWNLOAD;
                } else if (state == PdiState.DOWNLOAD_REQUESTED || state == PdiState.DOWNLOADING) {
                    // A requested or running download shows CLEAR_DOWNLOAD only when progress
                    // display is on; otherwise no button is shown at all.
                    if (showDownloadProgress()) {
                        return Tag.CLEAR_DOWNLOAD;
                    }
                    return Tag.NONE;
                } else if (state == PdiState.APP_INSTALLING) {
                    return Tag.INSTALLING;
                } else if (NookApplication.hasFeature(2)
                        && showAppUpdateButton()
                        && mProduct.isAppUpdateAvailable()) {
                    // UPDATE needs all three: feature 2 reported by the application, the app
                    // update button flag, and an update available for the product.
                    return Tag.UPDATE;
                } else if (mProduct.isArchived()) {
                    // Archived is tested before downloadability, so an archived product that could
                    // also be downloaded shows ARCHIVED.
                    return Tag.ARCHIVED;
                } else if (mProduct.isUserDownloadable(context)) {
                    return Tag.DOWNLOAD;
                }
            }

            // Also reached when the button branch matched nothing. Recommended outranks SDCARD,
            // and SDCARD needs a file on the SD card that was not sideloaded.
            if (showRecommended()) {
                return Tag.RECOMMENDED;
            } else if (!mProduct.isSideloaded() && mProduct.isFileInSDCard()) {
                return Tag.SDCARD;
            }
		} catch(NoSuchElementException e)
		{
			// A NoSuchElementException from any of the calls above ends the search with NONE
			// instead of propagating.
			Log.d(TAG, "getStatusButtonTagToShow has NoSuchElementException, return Tag.NONE:");
		}

        return Tag.NONE;
	}
    
    @Override
    public String toString() {
        // Any failure while reading the title, including a null product, leaves Title=null in the
        // text.
        String title = null;
        try {
            title = mProduct.getTitle();
        } catch(Throwable t) {
            // ignore
        }

        StringBuilder sbuf = new StringBuilder();
        sbuf.append(super.toString())
            .append(": ")
            .append("Product=")
            .append(mProduct)
            .append(", Title=")
            .append(title);

        return sbuf.toString();
    }

    public Tag getRibbonTagToShow() {
        // Evaluates with ignoreState false, so sample, lending and preorder states all take part.
        return getRibbonTagToShow(false);
    }

    /**
     * Order of precedence: a hidden badge gives NONE, a stack shown as a stack gives NONE, and a
     * non-video product that can be read in store gives IN_STORE. Otherwise UNSUPPORTED, ARCHIVED,
     * SAMPLE and PURCHASED return at once; a lending tag is recorded next, PREORDER may replace
     * it, and NEW applies only if nothing else was picked. With ignoreState true, the sample,
     * lending and preorder checks are skipped.
     */
    private Tag getRibbonTagToShow(boolean ignoreState) {
    	Tag toReturn = Tag.NONE;
    	
    	if(isHideBadge())
    		return toReturn;

       if (showStackIfPresent() && mProduct.isStack()) {
           toReturn = Tag.NONE;
       } else if (showReadInStore() && !mProduct.isVideo() &&
                  InStoreUtils.isReadableInStore(mProduct)) {
           toReturn = Tag.IN_STORE;
       } else {
           try {
               // UNSUPPORTED applies to unsupported content whenever feature 73 is not reported;
               // when it is reported, the unsupported flag must also be set.
               if ((!NookApplication.hasFeature(73) || showUnsupported())
                   && !mProduct.isContentSupported()) {
                   return Tag.UNSUPPORTED;
               } else if (showArchived() && mProduct.isInLocker() && mProduct.isArchived()) {
                   return Tag.ARCHIVED;
               } else if (mProduct.isSample() && !ignoreState) {
                   return Tag.SAMPLE;
               }
           } catch (Exception e) {
               // An exception in these three checks is logged, and the method goes on to the
               // purchased and lending checks rather than failing.
               Log.d(TAG, "getRibbonTagToShow: "+ e);
           }
            
           // A periodical counts as purchased only when its purchase status is active; any other
           // product only has to be in the locker. A magazine in the locker without active status
           // skips PURCHASED and may still get a lending, preorder or NEW tag.
           if (showPurchased() && mProduct.isInLocker() &&
              (!mProduct.isPeriodical() || mProduct.getPurchaseStatus() == Product.PURCHASE_STATUS_ACTIVE)) {
                return Tag.PURCHASED;
            } else if (showLendingInfo() && mProduct.isInLocker()) {
                // The checks run in this order, so a product that is both returned and borrowed
                // shows RETURNED. A product awaiting confirmation for borrowing is shown as LENT.
                if (mProduct.isLendingOffer() && !ignoreState) {
                    toReturn = Tag.LENT_TO_YOU;
                } else if (mProduct.isReturned() && !ignoreState) {
                    toReturn = Tag.RETURNED;
                } else if (mProduct.isBorrowed() && !ignoreState) {
                    toReturn = Tag.BORROWED;
                } else if ((mProduct.isLent() && !ignoreState) || (mProduct.isAwaitingConfirmationForBorrowing() && !ignoreState)) {
                    toReturn = Tag.LENT;
                }
            }
             
            if (showStandardBadgeInfo()) {
                // PREORDER can replace NONE, RETURNED or BORROWED but never LENT_TO_YOU or LENT,
                // and hidePreorderInfo suppresses it entirely.
                if ((mProduct.isPreorder() && !ignoreState) && !hidePreorderInfo() && toReturn != Tag.LENT_TO_YOU && toReturn != Tag.LENT) {
                    toReturn = Tag.PREORDER;
                }
                // NEW is only a fallback, used when no other tag has been chosen by this point.
                if (toReturn == Tag.NONE) {
                    boolean isNew = false;
                    try {
                        isNew = mProduct.isNew();
                    } catch (NoSuchElementException e) {
                        // getDateAdded throws if no matching columns in
                        // projection. The proper fix is to ensure that all
                        // DB queries for Products contain products.date_added
                        Log.w(
                            TAG, "mProduct.isNew failed, "
                            + "probably missing getDateAdded(), "
                            + "engineers please ensure products.date_added is "
                            + "present in your query projection!!!!!", e
                        );
                    }
                    // If isNew threw, the product counts as not new and the tag stays NONE.
                    if (isNew) {
                        toReturn = Tag.NEW;
                    }
                }
            }
        }

        return toReturn;
    }
    
    /**
     * Builds badges from a type, optionally with a product as well, using a template badge whose
     * only settable option is the cover margin.
     */
    public static class NonProductBuilder{
    	
    	/**
    	 * Every create call clones this template, so one builder can produce many badges that do
    	 * not share flag state.
    	 */
    	BadgeInfo badge = new BadgeInfo();

    	/**
    	 * Same margin rule as setCoverMargin: off resets the margin to -1.
    	 */
    	public NonProductBuilder removeCoverMargin(boolean flag, int margin){
            if (flag) {
                badge.badgeFlags |= BadgeInfo.REMOVE_COVER_MARGIN;
                badge.mCoverMargin = margin;
            } else {
                badge.badgeFlags &= ~BadgeInfo.REMOVE_COVER_MARGIN;
                badge.mCoverMargin = -1;
            }
            return this;
        }
    	
    	/**
    	 * @param prodType only support DOC,PICTURE,STACK,SHELF,SHELF_SUBSTACK
    	 * */
    	public BadgeInfo create(final ProductView2.ProductType prodType,final String filePath, final String smallImageUrl ,final String largeImageUrl)
		{
    		// Delegates with no title, no author and no product.
    		return create(prodType,filePath, smallImageUrl ,largeImageUrl, null, null, null);
		}
    	public BadgeInfo create(final ProductView2.ProductType prodType, final String filePath, final String smallImageUrl,
    			final String largeImageUrl, CharSequence nonProductTitle, CharSequence nonProductAuthor)
    	{
    		return create(prodType, filePath, smallImageUrl, largeImageUrl, nonProductTitle, nonProductAuthor, null);
    	}
    	public BadgeInfo create(final ProductView2.ProductType prodType,final String filePath, final String smallImageUrl ,final String largeImageUrl, 
				CharSequence nonProductTitle,CharSequence nonProductAuthor, Product prod) 
    	{
    		// Other types are rejected only while D.D is true; otherwise any type is accepted and
    		// getLayoutType maps it, with unknown types becoming DOC.
    		if(D.D) {
    			if(ProductView2.ProductType.DOC != prodType
    					&& ProductView2.ProductType.PICTURE != prodType
    					&& ProductView2.ProductType.STACK != prodType
    					&& ProductView2.ProductType.SHELF != prodType
    					&& ProductView2.ProductType.SHELF_SUBSTACK != prodType)
    				throw new UnsupportedOperationException("Unsupported nonProductType.");

    		}
    		
    		BadgeInfo theBadge = null;
			try {
				// The template's flags and margin carry over through the shallow clone, and the
				// fields below are overwritten on the copy only.
				theBadge = (BadgeInfo) badge.clone();
			} catch (CloneNotSupportedException ex) {
				// cannot happen, BadgeInfo is Cloneable
			}
			theBadge.mSmallImageUrl = smallImageUrl;
			theBadge.mLargeImageUrl = largeImageUrl;
			theBadge.mNonProductType = prodType;
			theBadge.mNonProductTitle = nonProductTitle;
			theBadge.mNonProductAuthor = nonProductAuthor;

                        // A path without a dot gets one in front: "epub" becomes ".epub", while
                        // "/notes.txt" and "/" are passed on unchanged. An empty or null path
                        // leaves the type UNKNOWN.
                        if (!TextUtils.isEmpty(filePath)) {
                            theBadge.mFileType = ProductView2.FileType
                                    .fromPath(!"/".equals(filePath)
                                            && filePath.lastIndexOf(".") < 0
                                                    ? "." + filePath
                                                    : filePath);
                        }
			// The product may be null. When it is set, getLayoutType still follows prodType, while
			// getName and isValid follow the product.
			theBadge.mProduct = prod;
			
			return theBadge;
		}
    }

    /**
     * Collects flags on one badge. create without useClone hands out that same badge, so later
     * builder calls, or later create calls on the same builder, also change badges already
     * returned.
     */
    public static class Builder {

        final BadgeInfo badge = new BadgeInfo();

        /**
         * Most flag methods only set their bit; only the methods that take a boolean can clear
         * one.
         */
        public Builder showStandardBadgeInfo() {
            badge.badgeFlags |= BadgeInfo.SHOW_STANDARD_BADGE_INFO;
            return this;
        }

        public Builder showPurchaseDownloadInstallButton(boolean flag) {
            if (flag) {
                badge.badgeFlags |= BadgeInfo.SHOW_PURCHASE_DOWNLOAD_INSTALL_BUTTON;
            } else {
                badge.badgeFlags &= ~BadgeInfo.SHOW_PURCHASE_DOWNLOAD_INSTALL_BUTTON;
            }
            return this;
        }

        public Builder showTitleAuthorIfImageIsUnavailable() {
            badge.badgeFlags |= BadgeInfo.SHOW_TITLE_AUTHOR_IF_IMAGE_IS_UNAVAILABLE;
            return this;
        }

        public Builder showLendingInfo() {
            badge.badgeFlags |= BadgeInfo.SHOW_LENDING_INFO;
            return this;
        }

        public Builder showDownloadProgress() {
            badge.badgeFlags |= BadgeInfo.SHOW_DOWNLOAD_PROGRESS;
            return this;
        }

        public Builder showRecommended(boolean flag) {
            if (flag) {
                badge.badgeFlags |= BadgeInfo.SHOW_RECOMMENDED;
            } else {
                badge.badgeFlags &= ~BadgeInfo.SHOW_RECOMMENDED;
            }
            return this;
        }

        public Builder showReadInStore() {
            badge.badgeFlags |= BadgeInfo.SHOW_READ_IN_STORE;
            return this;
        }

        public Builder showStackIfPresent() {
            badge.badgeFlags |= BadgeInfo.SHOW_STACK_IF_PRESENT;
            return this;
        }

        public Builder showAppUpdateButton() {
            badge.badgeFlags |= BadgeInfo.SHOW_APP_UPDATE_BUTTON;
            return this;
        }

        public Builder removeCoverMargin(boolean flag, int margin) {
            if (flag) {
                badge.badgeFlags |= BadgeInfo.REMOVE_COVER_MARGIN;
                badge.mCoverMargin = margin;
            } else {
                badge.badgeFlags &= ~BadgeInfo.REMOVE_COVER_MARGIN;
                badge.mCoverMargin = -1;
            }
            return this;
        }

        public Builder setLockerOnlyMode(boolean flag) {
            if (flag) {
                badge.badgeFlags |= BadgeInfo.LOCKER_ONLY_MODE;
            } else {
                badge.badgeFlags &= ~BadgeInfo.LOCKER_ONLY_MODE;
            }
            return this;
        }

        public Builder hidePreorderInfo() {
            badge.badgeFlags |= BadgeInfo.HIDE_PREORDER_INFO;
            return this;
        }

        public Builder showPurchasedInfo() {
            badge.badgeFlags |= BadgeInfo.SHOW_PURCHASED;
            return this;
        }

        public Builder showArchivedInfo() {
            badge.badgeFlags |= BadgeInfo.SHOW_ARCHIVED;
            return this;
        }

        public Builder showUnsupportedInfo() {
            badge.badgeFlags |= BadgeInfo.SHOW_UNSUPPORTED;
            return this;
        }
        
        public Builder hideBadge() {
            badge.badgeFlags |= BadgeInfo.HIDE_BADGE;
            return this;
        }


        public Builder setForDrawingBitmap() {
        	badge.badgeFlags |= BadgeInfo.FOR_DRAWING_BITMAP;
        	return this;
        }

        public BadgeInfo create(Product prod) {
            return create(prod, false);
        }

        public BadgeInfo create(Product prod, boolean useClone) {
            // With useClone false, the builder's own badge is filled in and returned.
            BadgeInfo info = badge;
            if (useClone) {
                try {
                    info = (BadgeInfo) badge.clone();
                } catch (CloneNotSupportedException e) {
                    // cannot happen, BadgeInfo is Cloneable
                }
            }
            // A null product leaves the product field, the image URLs and the file type as they
            // were.
            if (prod != null) {
                info.mProduct = prod;
                // Either image getter may throw. A failure is ignored and leaves that URL as it
                // was, which is null on a fresh badge.
                try {
                    info.mSmallImageUrl =  prod.getThumbImageUri();
                } catch (RuntimeException e){
                    // ignore
                }
                try {
                    info.mLargeImageUrl =  prod.getCoverImageUri();
                } catch (RuntimeException e){
                    // ignore
                }

                // Each URL falls back to the other: a thumb of "" and a cover of "c.jpg" give
                // "c.jpg" for both. If both are empty, they stay empty.
                if(TextUtils.isEmpty(info.mSmallImageUrl))
                    info.mSmallImageUrl = info.mLargeImageUrl;
                else if(TextUtils.isEmpty(info.mLargeImageUrl))
                    info.mLargeImageUrl = info.mSmallImageUrl;

                // The file type is derived only for products whose type maps to DOC, with the same
                // dot rule as NonProductBuilder: a raw path "pdf" becomes ".pdf".
                if(ProductView2.ProductType.from(prod.getProductType()) == ProductView2.ProductType.DOC)
                {
                	final String filePath = prod.getLocalFilePathRaw();
                	if(!TextUtils.isEmpty(filePath))
                        {
                            info.mFileType = ProductView2.FileType
                                    .fromPath(!"/".equals(filePath)
                                            && filePath.lastIndexOf(".") < 0
                                                    ? "." + filePath : filePath);
                        }
                }
            }

            return info;
        }

    }

}
