/*
 * Presents one shop product, which may or may not also sit in the user's locker, as a single
 * Product. initialize() looks the EAN up in the locker and then in the shop provider cursor. It
 * refetches from the cloud when the shop row is missing or more than an hour old, and copies the
 * locker's page count into the shop row when they differ. Most getters ask the locker product
 * first and fall back to the shop cursor or a fixed default. Video details, purchase options and
 * contributors are parsed from protobuf blobs in the cursor on each call. requery() rebuilds both
 * sources and re-registers the content observer on the new cursor.
 */
package com.bn.nook.model.product;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.CursorWrapper;
import android.net.Uri;
import android.text.TextUtils;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.gpb.productinfo.v2.ProductInfo.ClosedCaption;
import com.bn.gpb.productinfo.v2.ProductInfo.PurchaseOption;
import com.bn.gpb.productinfo.v2.ProductInfo.RatingInfo;
import com.bn.gpb.productinfo.v2.ProductInfo.TrailerInfo;
import com.bn.gpb.productinfo.v2.ProductInfo.VideoInfoV1;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.QueryHelper;
import com.bn.nook.model.product.SmartProductCursor.Column;
import com.bn.nook.util.LockerEanCache;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.encore.D;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This Product type is geared towards locker products for which the Library.db
 * entry (LockerProduct) may not exist. It uses LockerProduct when a Library.db
 * entry does exist and parses data from the Shop Provider SmartProductCursor
 * when it needs additional information.
 */
class PurchasableProduct extends CursorBackedProduct {

	/**
	 * Log tag for every message this class writes, most of them only when D.D is set.
	 */
	private final static String TAG = "PurchasableProduct";
	/**
	 * Null for products built from an existing cursor; requery() relies on that null to skip
	 * initialize(), so such products never reload from the locker or the cloud.
	 */
	private final Context mContext;
	/**
	 * Not final because initialize() may replace it with the sample's product EAN or the video's
	 * fulfillment EAN before querying the shop provider.
	 */
	private String mEan;
	/**
	 * Null disables both the stale-data refetch and the cloud lookup in initialize(); a stale or
	 * missing shop row is then kept or left missing.
	 */
	private final BnCloudRequestSvcManager mBnCloudRequestSvcManager;
	/**
	 * Passed to every LockerProduct this class creates and registered on the shop cursor, so the
	 * same observer hears changes from both sources.
	 */
	private final ContentObserver mContentObserver;
	/**
	 * May be null or invalid at any time; every delegation goes through isValidLockerProduct()
	 * first.
	 */
	private Product mLockerProduct;

	/**
	 * Constructor that is used when just one cursor is used (cursor already
	 * points to the record we want).
	 */
	PurchasableProduct(SmartProductCursor cursor, int ean_col) {
		super(cursor, ean_col);
		mContext = null;
		mEan = null;
		mBnCloudRequestSvcManager = null;
		// Must be set before getEan() on the next lines, which reads the EAN from this cursor.
		mCursor = cursor;

		// Only a search result cursor can hand back a matching locker entry; any other cursor
		// leaves the product shop-only.
		if(cursor instanceof SearchResultCursor) {
			mLockerProduct = ((SearchResultCursor)cursor).getLockerProduct(getEan());
		}
		else {
			mLockerProduct = null;
		}

		// There is only one cursor, therefore, no store/sample
		mContentObserver = null;
	}

	PurchasableProduct(Context context, String ean, BnCloudRequestSvcManager bnCloudRequestSvcManager,
			ContentObserver contentObserver) {
		// Product test will query our own provider, if the cloud data is stale
		// then it will refresh from the cloud.
		super(null, -1);
		mContext = context;
		mEan = ean;
		mBnCloudRequestSvcManager = bnCloudRequestSvcManager;
		mContentObserver = contentObserver;

		// Get cursor for the product and cursor for the sample info
		initialize();
		// The observer is registered only when isValid() reports true after initialize(), so a
		// failed lookup attaches nothing.
		if(mContentObserver != null) {
			if(isValid()) {
				mCursor.registerContentObserver(contentObserver);
			}
		}
	}

	@Override
	void setFastException(RuntimeException fastException) {
		// The locker product gets the same exception so both data sources behave alike.
		super.setFastException(fastException);
		if(mLockerProduct != null && mLockerProduct.isValid()) {
			mLockerProduct.setFastException(fastException);
		}
	}

	@Override
	public void requery() {
		// The base class requeries first; for context-backed products initialize() then replaces
		// the cursor and locker product, closing the old ones.
		super.requery();
		if(mContext != null) {
			initialize();
			if(mContentObserver != null && isValid()) {
				// The observer was attached to the cursor initialize() just closed, so it must be
				// registered again on the new one.
				mCursor.registerContentObserver(mContentObserver);
			}
		}
	}

	/**
	 * Guards every delegation: a locker product counts only when it exists and reports itself
	 * valid.
	 */
	private boolean isValidLockerProduct() {
		return mLockerProduct != null && mLockerProduct.isValid();
	}

	private void initialize() {
		// Looks the ean up in the locker first, then in the shop provider
		// (refreshing from the cloud when missing or stale).
		if(D.D) Log.v(TAG, "+initialize - start ean: " + mEan);
		// A LockerProduct is always built here, even for an EAN the locker lacks; its isValid()
		// result then decides the later branches.
		Product newLockerProduct = new LockerProduct(mContext, mEan, mContentObserver);
		SmartProductCursor newCursor;
		// Stays 0 unless the locker has the product, which keeps the page count sync below from
		// running.
		int pageCount = 0;		
		if(newLockerProduct.isValid()) {
			pageCount = newLockerProduct.getPageCount();
			if(newLockerProduct.isSample()) {
				// Find the sample product's shop provider entry
				mEan = newLockerProduct.getProductEan();
			}
			else if(newLockerProduct.isVideo()) {
				// Find video shop provider entry. This product is in the locker
				// but if it is a video in the locker then it might have a shop provider
				// entry with different EAN that should be used so use the fulfillment EAN.
				mEan = newLockerProduct.getVideoFulfillmentEan();
			}
		}
		newCursor = QueryHelper.queryShopProviderForEan(mContext, mEan);

		if(newCursor != null) {
			// See if it's stale (greater than one hour)
			long updateTime = newCursor.getLong(Column.timestamp);
			// 3600000 ms is one hour; for example, a row stamped at 09:00 is refetched from
			// 10:00:01 onward. Without a cloud manager the stale row is kept.
			if(updateTime < (System.currentTimeMillis() - 3600000L)) {
				// time to refresh the data from the cloud, it'll be more than
				// one hour old
				if(mBnCloudRequestSvcManager != null) {
					if(D.D) Log.v(TAG, "initialize - found in ShopProvider, but stale so re-fetching from cloud - timeUpdated = " + new Date(updateTime));
					newCursor.close();
					newCursor = null;
				}
			}
		}

		// if cursor still null then query the cloud
		if(newCursor == null && mBnCloudRequestSvcManager != null) {
			if(D.D) Log.v(TAG, "initialize - not found in ShopProvider, querying cloud");
			// The cloud fetch writes into the shop provider, so the same query is repeated to read
			// what it stored.
			QueryHelper.fetchDetailsFromCloud(mContext, mEan, mBnCloudRequestSvcManager);
			// re-fetch the cursor
			newCursor = QueryHelper.queryShopProviderForEan(mContext, mEan);
		}

		// Additional checking is only needed if the product was not found
		// in the locker
		if(newCursor != null && !newLockerProduct.isValid()) {
			// found in the shop provider, now we just need to check the product
			// type
			if(D.D) Log.v(TAG, "initialize - found in ShopProvider, checking product type");
			// The locker lookup by this EAN failed, so that LockerProduct is closed before it is
			// replaced below.
			newLockerProduct.close();
			int productType = newCursor.getInt(Column.producttype);
			// Product types 5 and 6 go through getVideoLockerProduct(), which can return null. In
			// that case the product then has no locker side at all.
			if(productType == 5 || productType == 6) {
				// product from shop provider
				// is tv or movie
				if(D.D) Log.v(TAG, "initialize - product type tv/movie, checking purchase options in locker");
				newLockerProduct = getVideoLockerProduct(newCursor);
			}
			else {
				if (D.D) Log.v(TAG, "initialize - found in ShopProvider, checking to see if sample is in locker");
				// For books & magazines - check if there is a sample and if it is 
				// in the locker
				String sampleean = newCursor.getString(Column.sampleean);
				// Without a sample EAN the closed, invalid LockerProduct stays in place, and
				// isValidLockerProduct() treats it as absent.
				if(!TextUtils.isEmpty(sampleean)) {
					newLockerProduct = new LockerProduct(mContext, sampleean, mContentObserver);
				}
				if(newLockerProduct.isValid() && D.D)
					Log.v(TAG, "initialize - sample found in locker");
			}
		}

		// Check for a different page count
		if(newCursor != null && (pageCount > 0) && (newCursor.getInt(Column.pagecount) != pageCount)) { 
			// Create ContentValues to hold the new data and then update the provider
			ContentValues cv = new ContentValues();
			// Example: locker 320 pages, shop row 300 pages; the shop row is set to 320 so
			// getPageCount(), which reads the cursor, agrees with the locker.
			cv.put("pagecount", pageCount);
			Uri uri = Uri.parse("content://com.lorvoro.app.lib.providers.shop/products");
			// The row key is the EAN in the _id column, the same value the shop query was made
			// with.
			mContext.getContentResolver().update(uri, cv, "_id=?", new String[] { mEan });

			// Re-fetch the record
			newCursor.close();
			// The old cursor still holds the old page count, so it is closed and the row is read
			// again.
			newCursor = QueryHelper.queryShopProviderForEan(mContext,mEan);
		}

		// Ready to set the locker product
		Product oldLockerProduct = mLockerProduct;
		// The fields are switched to the new objects before the old ones are closed, so no getter
		// can reach a closed cursor or locker product through them.
		mLockerProduct = newLockerProduct;
		
		// Ready to set the cursor
		CursorWrapper oldcursor = mCursor;
		mCursor = newCursor;

		// Now can we cleanup
		if(oldLockerProduct != null) {
			oldLockerProduct.close();
		}

		// Closing the old cursor also drops any observer registered on it; requery() and the
		// constructor register again on the new one.
		if(oldcursor != null) {
			oldcursor.close();
		}
		
		if(D.D) {
			Log.d(TAG, toString());
			Log.d(TAG, "-initialize()");
		}
	}

	/**
	 * Finds the locker entry whose fulfillment EAN equals mEan and returns a LockerProduct for
	 * that entry's own EAN. It returns null when no row matches, and a closed product when the one
	 * built is invalid.
	 */
	private Product getVideoLockerProduct(SmartProductCursor productCursor) {
		if(D.D) Log.d(TAG, "+getVideoLockerProduct fulfilment ean: " + mEan);

		LockerProduct lockerProductFromOption = null;
		String optionEan = null;
		LibraryDao libraryDao = new LibraryDao(mContext, true);

		LibraryDao.ExtraFilter[] extraFilter = new LibraryDao.ExtraFilter[2];
		extraFilter[0] = LibraryDao.buildSelectionExtra(SmartProductCursor.Column.fulfillmentEAN.name(), mEan);
		// Both filters apply together: a match on the fulfillment EAN column and the outer-profile
		// scope.
		extraFilter[1] = LibraryDao.DaoExtraFilter.OUTER_PROFILE;
		LibraryItemCursor cursor = libraryDao.queryLibraryItems(LibraryDao.DaoMediaType.PRODUCTS, null, extraFilter);
		// Only the first matching row is used; any further purchase options for the same
		// fulfillment EAN are ignored.
		if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			SmartProductCursor itemCursor = new SmartProductCursor(cursor, 0);
			optionEan = itemCursor.getString(Column.ean);
			if(D.D) Log.d(TAG, "getVideoLockerProduct found purchase option ean in locker ean: " + optionEan + ", fulfilment ean: " + mEan);
		}
		// The library cursor is closed on both paths; only the EAN string read from it is kept.
		if(cursor != null) {
			cursor.close();
		}
		if(!TextUtils.isEmpty(optionEan)) {
			lockerProductFromOption = new LockerProduct(mContext, optionEan, mContentObserver);
			if(lockerProductFromOption.isValid()) {
				// LockerProduct is fine to use after creation
				if(D.D) Log.v(TAG, "getVideoLockerProduct - tv/video locker product created: " + lockerProductFromOption);
			}
			else {
				lockerProductFromOption.close();
			}
		}
		if(D.D) Log.d(TAG,"-getVideoLockerProduct()");
		// The DAO is released only after the LockerProduct is built, since the lookup above needs
		// it.
		libraryDao.release();
		return lockerProductFromOption;
	}

	@Override
	protected void preCursorClose() {
		// The locker product was created by initialize() or taken from the search cursor, and is
		// closed along with this object's cursor.
		if(mLockerProduct != null) {
			mLockerProduct.close();
		}
	}

	@Override
	public String getAnalytics() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getAnalytics();
		}
		return null;
	}

	@Override
	public String getAuthor() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getAuthor();
		}
		return mCursor.getString(Column.author);
	}

	@Override
	public String getMainAuthorFirstName() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getMainAuthorFirstName();
		}
		return mCursor.getString(Column.mainAuthorFirstName);
	}
	
	@Override
	public String getMainAuthorLastName() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getMainAuthorLastName();
		}
		return mCursor.getString(Column.mainAuthorLastName);
	}
	
	@Override
	public String getMainAuthor() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getMainAuthor();
		}
		// Falls back to joining the shop's first and last name. For example, a null first name
		// with "Smith" gives " Smith", trimmed to "Smith"; both empty give "".
		String main_author = null;
		String firstname = mCursor.getString(Column.mainAuthorFirstName);
		String lastname = mCursor.getString(Column.mainAuthorLastName);
		firstname =  TextUtils.isEmpty(firstname) ? "" : firstname;
		lastname = TextUtils.isEmpty(lastname) ? "" : lastname;
		main_author = firstname + " " + lastname;
		return main_author.trim();
	}
	
	@Override
	public List<ProductInfo.ContributorV1> getContributorsList() {
		// The contributors column holds a serialized ProductV2. A missing or empty blob, or one
		// that fails to parse, gives null rather than an empty list.
		byte[] contributors = mCursor.getBlob(Column.contributors);
		if (contributors != null && contributors.length > 0) {
			try {
				com.bn.gpb.productinfo.v2.ProductInfo.ProductV2 product = com.bn.gpb.productinfo.v2.ProductInfo.ProductV2
						.parseFrom(contributors);
				return product.getContributorsList();
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public int getBrowsableMinutes() {
		return mCursor.getInt(Column.browseable_minutes);
	}

	@Override
	public String getCoverImageUri() {
		// Unlike most getters, the shop row wins here and the locker's cover is only a fallback
		// when the shop has no URL.
		String imageUrl = mCursor.getString(Column.imgcoverurl);
		if(TextUtils.isEmpty(imageUrl)) { 
			// Not available from Shop Provider, try locker
			if(isValidLockerProduct()) {
				imageUrl = mLockerProduct.getCoverImageUri();
			}
		}
		return imageUrl;
	}

	@Override
	public String getDateOfCurrentIssue() {
		return mCursor.getString(Column.currentissuedate);
	}

	@Override
	public String getDeliveryFrequency() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getDeliveryFrequency();
		}
		return mCursor.getString(Column.deliveryfrequencystring);
	}

	@Override
	public String getEan() {
		if(isValid()) {
			// A child_id column, when the cursor has one, holds the EAN; getColumnIndex returns -1
			// when it is absent, and the row's _id is used instead.
			int child_col = mCursor.getColumnIndex(Column.child_id);
			String ean = "";
			if(child_col >= 0) {
				ean = mCursor.getString(child_col);
			}
			else {
				// If there is no child, then return id as the ean
				ean = mCursor.getString(Column._id);			
			}
			return ean;
		}
		// Null only when isValid() is false, for example after initialize() found no shop row.
		return null;
	}
	
	@Override
	public String getLocalFilePathRaw() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getLocalFilePathRaw();
		}
		return null;
	}

	@Override
	public long getFileSize() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getFileSize();
		}
		return mCursor.getLong(Column.file_size);
	}

	@Override
	public String getMimeType() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getMimeType();
		}
		return null;
	}

	@Override
	public String getFormatCode() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getFormatCode();
		}
		return mCursor.getString(Column.formatcode);
	}

	@Override
	public String getId() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getId();
		}
		return mCursor.getString(Column._id);
	}

	@Override
	public String getIssueEan() {
		if(isValid()) {
			return mCursor.getString(Column.issueean);
		}
		return null;
	}

	@Override
	public float getIssuePrice() {
		// Only subscriptions carry a separate per-issue price; any other product's issue price is
		// its online price.
		if(!(isSubscription()))
			return getPrice();
		return mCursor.getFloat(Column.issueprice);
	}

	@Override
	public String getLauncherType() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getLauncherType();
		}
		return null;
	}

	@Override
	public String getLendee() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getLendee();
		}
		return null;
	}

	@Override
	public String getLender() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getLender();
		}
		return null;
	}

	@Override
	public int getLendPartyTypeRaw() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getLendPartyTypeRaw();
		}
		// The lending getters return -1 when the locker has no entry, since lending data exists
		// only there.
		return -1;
	}

	@Override
	public long getLendEnds() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getLendEnds();
		}
		return -1;
	}

	@Override
	public int getLendingState() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getLendingState();
		}
		return -1;
	}

	@Override
	public long getLendOfferExpires() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getLendOfferExpires();
		}
		return -1;
	}

	@Override
	public long getLendStarts() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getLendStarts();
		}
		return -1;
	}

	@Override
	public String getLongSynopsis() {
		return mCursor.getString(Column.long_synopsis);
	}

	@Override
	public float getPrice() {
		return mCursor.getFloat(Column.onlineprice);
	}

	@Override
	public float getListPrice() {
		return mCursor.getFloat(Column.listprice);
	}

	/** How much below its list price the shop sells the product, in percent (0 without a discount). */
	@Override
	public float getDiscountPercentage() {
		float list = getListPrice();
		// Example: list 10.00, online 8.00 gives (10 - 8) * 100 / 10 = 20. A zero list price or an
		// online price at or above list gives 0, so the division by zero case never runs.
		return list > 0f && getPrice() < list ? (list - getPrice()) * 100f / list : 0f;
	}

	/** The cover's file on the device: the locker's, when the locker holds the product. */
	@Override
	public String getLocalCoverImageUri() {
		// The shop row holds only remote image URLs, so a device file exists only through the
		// locker.
		return isValidLockerProduct() ? mLockerProduct.getLocalCoverImageUri() : null;
	}

	/** The shop's data names no narrator. */
	@Override
	public String getMainNarrator() {
		return null;
	}

	@Override
	public String getProductEan() {
		if(isValidLockerProduct()) {
			// For a locker sample this is the full product's EAN, the same value initialize() used
			// to find the shop row.
			String productEan = mLockerProduct.getProductEan();
			return productEan;
		}
		return getEan();
	}

	@Override
	public int getProductType() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getProductType();
		}
		if(isValid()) {
			return mCursor.getInt(Column.producttype);
		}
		return -1;
	}

	@Override
	public long getProfileId() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getProfileId();
		}
		// cursor doesn't contain profile id
		return 0;
	}

	@Override
	public long getPublicationDate() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getPublicationDate();
		}
		return mCursor.getLong(Column.publishdate);
	}

	@Override
	public long getDateAdded() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getDateAdded();
		}
		// With no locker entry the date getters return one above Long.MIN_VALUE, which lies far
		// below any real timestamp.
		return -9223372036854775807L;
	}

	@Override
	public long getEntitlementTimeAdded() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getEntitlementTimeAdded();
		}
		return -9223372036854775807L;
	}

	@Override
	public long getDateLastAccessed() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getDateLastAccessed();
		}
		return -9223372036854775807L;
	}

	@Override
	public String getPublisher() {
		return mCursor.getString(Column.publisher);
	}
	
	@Override
	public int getPageCount() {
		return mCursor.getInt(Column.pagecount); 
	}

	@Override
	public int getPurchaseStatus() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getPurchaseStatus();
		}
		return -1;
	}

	@Override
	public float getRating() {
		return mCursor.getFloat(Column.avgrating);
	}

	@Override
	public int getRatingCount() {
		return mCursor.getInt(Column.ratings);
	}

	@Override
	public long getSalesRank() {
		// The rank is stored as an int and widened to long.
		return mCursor.getInt(Column.salesrank);
	}

	@Override
	public String getSampleEan() {
		return mCursor.getString(Column.sampleean);
	}

	@Override
	public String getShortSynopsis() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getShortSynopsis();
		}
		return mCursor.getString(Column.shortsynopsis);
	}

	@Override
	public String getSoldBy() {
		return mCursor.getString(Column.soldby);
	}

	@Override
	public String getSubscriptionEan() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getSubscriptionEan();
		}
		return mCursor.getString(Column.subscription_ean);
	}

	@Override
	public float getSubscriptionPrice() {
		if(!isSubscription()) {
			// Mirrors getIssuePrice(): a single issue reports its subscription's price from the
			// row, while a subscription's own price is its online price.
			return mCursor.getFloat(Column.subscription_price);
		}
		return getPrice();
	}

	@Override
	public String getSubscriptionTitleRaw() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getSubscriptionTitleRaw();
		}
		return null;
	}

	@Override
	public String getThumbImageUri() {
		String imageUrl = mCursor.getString(Column.imgthumburl);
		if(TextUtils.isEmpty(imageUrl)) { // Not available from
											// Shop Provider, try LockerProvider
			if(isValidLockerProduct()) {
				imageUrl = mLockerProduct.getThumbImageUri();
			}
		}
		return imageUrl;
	}

	@Override
	public String getTitle() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getTitle();
		}
		if(isValid()) {
			return mCursor.getString(Column.title);
		}
		return null;
	}

	@Override
	public String getCategory() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getCategory();
		}
		return null;
	}

	@Override
	public boolean isContentSupported() {
		if(isValidLockerProduct()) {
			return mLockerProduct.isContentSupported();
		}
		return isValid() && (mCursor.getInt(Column.is_compatible) == 1);
	}

	@Override
	public int getDownloadRestrictionCause() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getDownloadRestrictionCause();
		}
		// With no locker entry the cause is 0 when the shop marks the product compatible, and 7
		// otherwise.
		return isContentSupported() ? 0 : 7;
	}

	@Override
	public String[] getDownloadableEans() {
		// from cursor
		List<String> eans = getDownloadableEansList();

		// from locker
		if(isValidLockerProduct()) {
			String lockerEan = mLockerProduct.getEan();
			if(!eans.contains(lockerEan)) {
				eans.add(lockerEan);
			}
		}
		return eans.toArray(new String[0]);
	}

	@Override
	public boolean isDownloadable() {
		if(isValidLockerProduct()) {
			return mLockerProduct.isDownloadable();
		}
		return true;// its on the shop so its downloadable
	}

	@Override
	public int getLockerStatus() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getLockerStatus();
		}
		// If not in locker we will consider it be normal 
		return 0;
	}

	@Override
	public boolean isLendable() {
		if(isValidLockerProduct()) {
			return mLockerProduct.isLendable();
		}
		return mCursor.getInt(Column.islendable) == 1;
	}

	@Override
	public boolean isPreorderRaw() {
		if(isValidLockerProduct()) {
			return mLockerProduct.isPreorderRaw();
		}
		return mCursor.getInt(Column.iscoming) == 1;
	}

	@Override
	public boolean isSample() {
		if(isValidLockerProduct()) {
			return mLockerProduct.isSample();
		}
		return false;
	}

	@Override
	public boolean isSideloaded() {
		if(isValidLockerProduct()) {
			return mLockerProduct.isSideloaded();
		}
		return false;
	}

	@Override
	public boolean isSubscription() {
		// isValid() is checked first because this also runs from getIssuePrice() and
		// isSubscribed(), possibly with no cursor.
		return isValid() && (mCursor.getInt(Column.isSubscription,0) == 1);
	}

	@Override
	public boolean isSubscribed() {
		if(isValidLockerProduct()) {
			return mLockerProduct.isSubscribed();
		}
		// Without a locker entry the cache decides. A subscription counts as subscribed when its
		// own EAN is no longer purchasable; an issue counts as subscribed when its subscription's
		// EAN is no longer purchasable. An uninitialized cache or a non-periodical gives false.
		if(LockerEanCache.getInstance().isInitialized() && isPeriodical()) {
			if(isSubscription()) {
				return !LockerEanCache.getInstance().isPurchasable(getEan());
			}
			else {
				return !LockerEanCache.getInstance().isPurchasable(
						getSubscriptionEan());
			}
		}
		return false;
	}

	@Override
	public String getAgeRange() {
		return mCursor.getString(Column.age_range);
	}

	@Override
	public String getAppClassName() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getAppClassName();
		}
		return null;
	}

	@Override
	public int getAppInstalledVersionCode() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getAppInstalledVersionCode();
		}
		return -1;
	}

	@Override
	public String getAppInstalledVersionString() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getAppInstalledVersionString();
		}
		return null;
	}

	@Override
	public String getAppPackageNameRaw() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getAppPackageNameRaw();
		}
		return null;
	}

	@Override
	public String getAppSupportedDeviceVersion() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getAppSupportedDeviceVersion();
		}
		return mCursor.getString(Column.extra_supported_versions);
	}

	@Override
	public String getAppSupportEmail() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getAppSupportEmail();
		}
		return mCursor.getString(Column.extra_support_email);
	}

	@Override
	public String getAppSupportPhone() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getAppSupportPhone();
		}
		return mCursor.getString(Column.extra_support_phone);
	}

	@Override
	public String getAppSupportUrl() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getAppSupportUrl();
		}
		return mCursor.getString(Column.extra_support_url);
	}

	@Override
	public int getAppVersionCode() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getAppVersionCode();
		}
		return mCursor.getInt(Column.extra_version_code);
	}

	@Override
	public String getAppVersionString() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getAppVersionString();
		}
		return mCursor.getString(Column.extra_version_name);
	}

	@Override
	public boolean isConnectivityRequiredForApp() {
		if(isValidLockerProduct()) {
			return mLockerProduct.isConnectivityRequiredForApp();
		}
		return mCursor.getInt(Column.extra_requires_connectivity) == 1;
	}

	@Override
	public String getProductSubTypeCode() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getProductSubTypeCode();
		}
		// there really isn't a product sub type code
		return null;
	}

	@Override
	public String getAppVersionDate() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getAppVersionDate();
		}
		// The column holds epoch milliseconds; values above 0 are formatted as a long date in the
		// default locale, and 0 or less gives null.
		long appVersionDate = mCursor.getLong(Column.extra_version_date);
		if(appVersionDate > 0) {
			Date d = new Date(appVersionDate);
			return DateFormat.getDateInstance(DateFormat.LONG).format(d);
		}
		return null;
	}

	@Override
	public String getPottermoreUrl() {
		return mCursor.getString(Column.pottermore_url);
	}

	@Override
	public float getSubAuthDiscount() {
		return mCursor.getFloat(Column.subauthdisc_value);
	}

	@Override
	public String getSubAuthDiscType() {
		return mCursor.getString(Column.subauthdisc_type);
	}

	@Override
	public List<String> getAppScreenshotUrls() {
		String screenshots = mCursor.getString(Column.extra_screenshot_urls);
		List<String> screenshotUrls = null;

		if(!TextUtils.isEmpty(screenshots)) {
			// Tokens come in pairs, a URL then its dimensions, so the loop takes every second
			// token. Example: "u1 320x480 u2 320x480" gives [u1, u2]. A trailing unpaired token is
			// skipped because the loop stops at length - 1.
			String[] tokens = screenshots.split(" ");
			screenshotUrls = new ArrayList<String>(tokens.length);
			// only need the URL not the dimensions
			for(int i = 0; i < tokens.length - 1; i += 2) {
				screenshotUrls.add(tokens[i]);
			}
		}
		// Null, not an empty list, when the column is empty.
		return screenshotUrls;
	}

	@Override
	public String getCurrencyCode() {
		return mCursor.getString(Column.currency_code);
	}
	
	@Override
	public long getLockerDeliveryId() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getLockerDeliveryId();
		}
		return -1L;
	}
	
	@Override
	public boolean isMature() {
		return mCursor.getInt(Column.isMature) == 1;
	}
	
	@Override
	public int getSeriesId() {
		return mCursor.getInt(Column.series_id);
	}
	
	@Override
	public String getLanguage() {
		return mCursor.getString(Column.language);
	}
	
	@Override
	public List<PurchaseOption> getPurchaseOptionList() {
		if(!isValid()) {
			return null;
		}
		
		// Purchase options are a serialized ProductV2 blob; an empty blob or a parse failure gives
		// null.
		byte[] data = mCursor.getBlob(Column.purchase_option);
		
		if(data != null && data.length > 0) {
			try {
				com.bn.gpb.productinfo.v2.ProductInfo.ProductV2 product = 
						com.bn.gpb.productinfo.v2.ProductInfo.ProductV2.parseFrom(data);
				return product.getPurchaseOptionList();
			}
			catch(InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Parses the video_info blob on every call and returns null when it is missing, empty or
	 * unparsable. The video getters below all depend on it and fall back to null, false, -1 or 0.
	 */
	private VideoInfoV1 getVideoInfoV1() {
		byte[] videoInfoBytes = mCursor.getBlob(Column.video_info);
		if(videoInfoBytes != null && videoInfoBytes.length > 0) {
			try {
				return VideoInfoV1.parseFrom(videoInfoBytes);
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	@Override
	public String getAudioCapability() {
		if (getVideoInfoV1() != null) {
			return getVideoInfoV1().getAudioCapability();
		}
		return null;
	}
	
	@Override
	public List<ClosedCaption> getClosedCaptionList() {
		if (getVideoInfoV1() != null) {
			return getVideoInfoV1().getClosedCaptionList();
		}
		return null;
	}
	
	@Override
	public boolean getIsSeason() {
		if (getVideoInfoV1() != null) {
			return getVideoInfoV1().getIsSeason();
		}
		return false;
	}
	
	@Override
	public boolean getIsUV() {
		if (getVideoInfoV1() != null) {
			return getVideoInfoV1().getIsUV();
		}
		return false;
	}
	
	@Override
	public int getNumberOfEpisodes() {
		if (getVideoInfoV1() != null) {
			return getVideoInfoV1().getNumberOfEpisodes();
		}
		return -1;
	}
	
	@Override
	public String getRuntime() {
		if (getVideoInfoV1() != null) {
			return getVideoInfoV1().getRuntime();
		}
		return null;
	}
	
	@Override
	public String getSeasonEan() {
		if (getVideoInfoV1() != null) {
			return getVideoInfoV1().getSeasonEan();
		}
		return null;
	}
	
	@Override
	public int getSeasonSeqNo() {
		if (getVideoInfoV1() != null) {
			return getVideoInfoV1().getSeasonSeqNo();
		}
		return -1;
	}
	
	@Override
	public String getSeasonTitle() {
		if (getVideoInfoV1() != null) {
			return getVideoInfoV1().getSeasonTitle();
		}
		return null;
	}
	
	@Override
	public String getStudioLegalCopyright() {
		if (getVideoInfoV1() != null) {
			return getVideoInfoV1().getStudioLegalCopyright();
		}
		return null;
	}
	
	@Override
	public List<String> getTrailerIdList() {
		// Stays null, never empty, when there is no video info or no trailer entries.
		List<String> trailers = null;
		VideoInfoV1 videoInfo = getVideoInfoV1();
		if (videoInfo != null) {
			int trailerInfoCount = videoInfo.getTrailerInfoCount();
			 if (trailerInfoCount > 0) {
				trailers = new ArrayList<String>(trailerInfoCount);
				for (TrailerInfo info : videoInfo.getTrailerInfoList()) {
					trailers.add(info.getTrailerId());
				}
			}
		}
		return trailers;
	}
	
	@Override
	public List<RatingInfo> getVideoRating() {
		VideoInfoV1 videoInfo = getVideoInfoV1();
		List<RatingInfo> rating = null;
		// Null rather than an empty list when the video info has no ratings.
		if (videoInfo != null && videoInfo.getRatingInfoCount() > 0) {
			rating = getVideoInfoV1().getRatingInfoList();
		}
		return rating;
	}
	
	@Override
	public String getVideoTitleId() {
		VideoInfoV1 videoInfo = getVideoInfoV1();
		if (videoInfo != null) {
			return videoInfo.getTitleID();
		}
		return null;
	}
	
	@Override
	public String getVideoPurchaseOptionEan() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getVideoPurchaseOptionEan();
		}
		return null;
	}

	@Override
	public String getVideoFulfillmentEan() {
		// For a movie/tv 'product', getEan() is the fulfillment EAN.
		return getEan();
	}
	
	@Override
	public List<String> getEpisodeEansList() {
		if (getVideoInfoV1() != null) {
			return getVideoInfoV1().getEpisodeEansList();
		}
		return null;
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
	public boolean isCCAvailable() {
		VideoInfoV1 videoInfo = getVideoInfoV1();
		return videoInfo != null && videoInfo.getCcAvailable();
	}

	@Override
	public String getRightType() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getRightType();
		}
		return null;
	}

	@Override
	public int getVideoResolution() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getVideoResolution();
		}
		// With no locker entry the resolution is 2.
		return 2;
	}

	@Override
	public long getRentalStartDate() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getRentalStartDate();
		}
		return -9223372036854775807L;
	}

	@Override
	public long getRentalExpirationDate() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getRentalExpirationDate();
		}
		return -9223372036854775807L;
	}

	@Override
	public long getRentalOfferExpirationDate() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getRentalOfferExpirationDate();
		}
		return -9223372036854775807L;
	}

	@Override
	public long getVideoFirstPlayTime() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getVideoFirstPlayTime();
		}
		return -9223372036854775807L;
	}

	@Override
	public int getEpisodeSeqNo() {
		if (getVideoInfoV1() != null) {
			return getVideoInfoV1().getEpisodeSeqNo();
		}
		return 0;
	}

	@Override
	public int getStackType() {
		return 0;
	}

	@Override
	public String getVideoAssetId() {
		if (isValidLockerProduct()) {
			return mLockerProduct.getVideoAssetId();
		}
		return null;
	}

	@Override
	public String getFulfillmentEan() {
		if (isValidLockerProduct()) {
			return mLockerProduct.getFulfillmentEan();
		}
		return null;
	}
	
	@Override
	public int getPageNumber() {
		if(isValidLockerProduct()) {
			return mLockerProduct.getPageNumber();
		}
		return 0;
	}
	
	@Override
	public boolean hasMarkAsRead() {
		if(isValidLockerProduct()) {
			return mLockerProduct.hasMarkAsRead();
		}
		return false;
	}
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		// The locker product is printed in brackets first; "null" appears when there is none.
		sb.append(" [");
		sb.append(mLockerProduct);
		sb.append("] ");
		sb.append(super.toString());

		try {
			// A video whose info blob is missing leaves videoInfo null, and the
			// NullPointerException is caught below. The same happens when getPurchaseOptionList()
			// returns null and a purchase option has no currency.
			if(isVideo()) {
				VideoInfoV1 videoInfo = getVideoInfoV1();
				sb.append(" VideoInfoV1 - ");
				sb.append("assetID=");
				sb.append(videoInfo.getAssetID());
				sb.append(" CcAvailable=");
				sb.append(videoInfo.getCcAvailable());
				sb.append(" EpisodeEansList=");
				sb.append(videoInfo.getEpisodeEansList());
				sb.append(" EpisodeSeqNo=");
				sb.append(videoInfo.getEpisodeSeqNo());
				sb.append(" IsSeason=");
				sb.append(videoInfo.getIsSeason());
				sb.append(" IsUV=");
				sb.append(videoInfo.getIsUV());
				sb.append(" NumberOfEpisodes=");
				sb.append(videoInfo.getNumberOfEpisodes());
				sb.append(" Runtime=");
				sb.append(videoInfo.getRuntime());
				sb.append(" SeasonEan=");
				sb.append(videoInfo.getSeasonEan());
				sb.append(" SeasonSeqNo=");
				sb.append(videoInfo.getSeasonSeqNo());
				sb.append(" SeasonTitle=");
				sb.append(videoInfo.getSeasonTitle());
				sb.append(" TitleID=");
				sb.append(videoInfo.getTitleID());

				List<RatingInfo> ratingInfoList = videoInfo.getRatingInfoList();
				if(ratingInfoList != null && !ratingInfoList.isEmpty()) {
					for (RatingInfo ti : ratingInfoList) {
						// Ratings and purchase options are appended one after another with no
						// separator between entries.
						sb.append("RatingInfo rating=");
						sb.append(ti.getRating());
						sb.append(", ratingType=");
						sb.append(ti.getRatingType());
						sb.append(", ratingReason=");
						sb.append(ti.getRatingReason());
					}
				}

				List<PurchaseOption> purchaseOptionList = getPurchaseOptionList();
				if(purchaseOptionList != null && !purchaseOptionList.isEmpty()) {
					for (PurchaseOption purchaseOption : purchaseOptionList) {
						sb.append("PurchaseOption ean=");
						sb.append(purchaseOption.getEan());
						sb.append(", price=");
						sb.append(purchaseOption.getPrice());
						sb.append(", availableDays=");
						sb.append(purchaseOption.getAvailableDays());
						sb.append(", fileSize=");
						sb.append(purchaseOption.getFileSize());
						sb.append(", purchaseType=");
						sb.append(purchaseOption.getPurchaseType());
						sb.append(", rentalDays=");
						sb.append(purchaseOption.getRentalDays());
						sb.append(", resolutionType=");
						sb.append(purchaseOption.getResolutionType());
						sb.append(", currencyCode=");
						sb.append(purchaseOption.getCurrency().getCode());
					}
				}
			}
		}
		catch(Exception e) {
			// Missing or unparsable video info only shortens the description
		}
		return sb.toString();
	}
}
