/*
 * Builds the column projections for library, entitlement, shop and search queries, and wraps
 * content-resolver lookups by file path or EAN into SmartProductCursor results, returning null
 * when nothing matches. When a product is absent from the shop provider, fetchDetailsFromCloud
 * first makes sure the device is registered, then sends a ProductDetails cloud request and blocks
 * on a latch for up to 20 seconds. ProductDetailCallbackHandler parses the response, stores the
 * product through ShopProviderHelper and always counts the latch down, so the caller is released
 * on success, failure or parse error.
 */
package com.bn.nook.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.AuthenticationRequestStatus;
import com.bn.authentication.IAuthenticationCallbackHandler;
import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.IBnCloudCallbackHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.model.product.SmartProductCursor;
import com.bn.nook.util.CollectionUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.encore.D;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class QueryHelper {

   public static final String LIBRARYITEMS_ADDITIONAL_APPS_COLUMNS[];
   public static final String LIBRARYITEMS_ADDITIONAL_VIDEO_COLUMNS[];
   /**
    * Initialized before the static block because field initializers and static blocks run in
    * textual order; the same holds for the device-content and lend-party arrays below, which
    * getProductColumns relies on.
    */
   private static final String LIBRARYITEMS_BASE_COLUMNS[] = {
      "_id", "_data", "category", "product_type", "productSubTypeCode", "title", "authors",
      "publisher", "date_published", "cover_image", "local_cover_image", "thumb_image",
      "local_thumb_image", "short_synopsis", "ean", "lendable", "lending_state", "lend_ends",
      "isNew", "isSample", "isSubscription", "format_code", "locker_status", "productEAN",
      "launcher_type", "purchase_status", "isDownloadable", "rating", "rating_count", "user_rating",
      "isComingSoon", "date_current_issue", "subscription_ean", "subscriptionTitle", "seriesTitle",
      "seriesNumber", "seriesId", "downloadRestrictionCause", "lenderPartyType", "locker_delivery_id",
      "DeliveryFrequency", "_size", "date_added", "ageRangeMin", "ageRangeMax", "fulfilment_ean"
   };
   public static final String LIBRARYITEMS_DEVICE_CONTENT_COLUMNS[] = {
      "content_url", "country", "language", "dc_item_type" };
   public static final String LIBRARYITEMS_LEND_PARTY_COLUMNS[] = {
      "lend_offer_expires", "lendee", "lender", "lend_message", "lend_starts" };
   public static final String[] LIBRARYITEMS_PROJECTION_DEFAULT;
   public static final String[] LIBRARYITEMS_PROJECTION_FULL;
   public static final String[] LIBRARYITEMS_PROJECTION_WITH_APPS;
   public static final String[] LIBRARYITEMS_PROJECTION_WITH_DEVICE_CONTENT;
   public static final String[] LIBRARYITEMS_PROJECTION_WITH_VIDEO;
   public static final String ENTITLEMENTS_PROJECTION_DEFAULT[];
   private static final String[] SHOP_PROVIDER_PROJECTION_DEFAULT;
   public static final String[] SEARCH_RESULTS_PROJECTION;
   /**
    * Set first in the static block so it is available to any logging from later steps.
    */
   private static final String TAG;

   static  {
      TAG = QueryHelper.class.getSimpleName();

      LIBRARYITEMS_ADDITIONAL_APPS_COLUMNS = (new String[] {
         "version", "supportedDeviceVersion", "requiresConnectivity", "supportPhone",
         "supportEmail", "supportUrl", "packageName", "className", "appVersionCode",
         "installedVersionCode", "installedVersionString" });

      LIBRARYITEMS_ADDITIONAL_VIDEO_COLUMNS = (new String[] {
         "isCCAvailable", "fulfillmentEAN", "titleID", "seasonEAN", "isSeason", "numberOfEpisodes",
         "seasonTitle", "seasonSeqNo", "isUV", "duration", "videorating", "effectiveDate",
         "purchaseExpDate", "calculatedExpDate", "firstPlayTime", "rightType", "resolution",
         "episodeSeqNO", "assetID", "ratingType" });

      // Must stay after the apps and video arrays are assigned, or getProductColumns would
      // concatenate nulls. 7 sets bits 1, 2 and 4, so the full projection is base + apps + video +
      // lend-party columns.
      String fullColumns[] = getProductColumns(7);
      String legacyColumns[] = {
         "_id", "_data", "title", "authors", "ean", "publisher", "date_published",
         "date_last_accessed", "valid", "product_type", "rating", "user_rating",
         "thumb_image", "cover_image", "storage_location", "category", "page_count",
         "launcher_type", "mainAuthorFirstName", "mainAuthorMiddleName",
         "mainAuthorLastName" };
      // The default projection is the base array itself, not an extended one.
      LIBRARYITEMS_PROJECTION_DEFAULT = LIBRARYITEMS_BASE_COLUMNS;
      LIBRARYITEMS_PROJECTION_WITH_APPS = CollectionUtils.arrayConcat(LIBRARYITEMS_PROJECTION_DEFAULT,
         LIBRARYITEMS_ADDITIONAL_APPS_COLUMNS);
      LIBRARYITEMS_PROJECTION_WITH_VIDEO = CollectionUtils.arrayConcat( LIBRARYITEMS_BASE_COLUMNS,
         LIBRARYITEMS_ADDITIONAL_VIDEO_COLUMNS );
      LIBRARYITEMS_PROJECTION_WITH_DEVICE_CONTENT = CollectionUtils.arrayConcat( LIBRARYITEMS_BASE_COLUMNS,
         LIBRARYITEMS_DEVICE_CONTENT_COLUMNS );
      LIBRARYITEMS_PROJECTION_FULL = fullColumns;
      // Entitlement queries use the default library columns plus last_accessed_date;
      // queryMediaProvider uses this projection for both the query and the SmartProductCursor.
      ENTITLEMENTS_PROJECTION_DEFAULT = CollectionUtils.arrayConcat(LIBRARYITEMS_PROJECTION_DEFAULT,
         new String[] { "last_accessed_date" });
      SHOP_PROVIDER_PROJECTION_DEFAULT = (new String[] {
         "_id", "producttype", "title", "author", "mainAuthorFirstName",
         "mainAuthorMiddleName", "mainAuthorLastName", "contributors",
         "publishdate", "avgrating", "ratings", "imgthumburl", "imgcoverurl",
         "shortsynopsis", "formatcode", "subscription_ean", "onlineprice",
         "iscoming", "sampleean", "browseable_minutes", "file_size",
         "long_synopsis", "soldby", "publishdate", "publisher",
         "deliveryfrequency", "deliveryfrequencystring", "issueean",
         "issueprice", "available", "subscription_price", "currentissuedate",
         "islendable", "is_compatible", "pottermore_url", "subauthdisc_value",
         "subauthdisc_type", "isSubscription", "timestamp", "currency_code",
         "series_id", "isMature", "purchase_option", "ageRangeMin", "ageRangeMax",
         "extra_screenshot_urls","age_range", "extra_version_name",
         "extra_version_date", "extra_requires_connectivity","extra_supported_versions", "extra_support_email", "extra_support_url",
         "extra_support_phone", "language", "video_info", "listprice", "pagecount" });
      // Column names here mix a table-qualified id ("mappings._id") with plain names, so the query
      // behind it presumably joins a mappings table.
      SEARCH_RESULTS_PROJECTION = (new String[] {
         "mappings._id", "child_id", "time_updated", "producttype", "title",
         "author", "contributors", "avgrating", "ratings", "shortsynopsis",
         "onlineprice", "formatcode", "browseable_minutes", "iscoming",
         "imgthumburl", "imgcoverurl", "issueean", "issueprice",
         "subscription_ean", "subscription_price", "deliveryfrequency",
         "deliveryfrequencystring", "publisher", "available", "islendable",
         "publishdate", "result_count", "pottermore_url", "currency_code",
         "cloud_list_hash_id", "isSubscription", "contributors", "series_id",
         "isMature", "purchase_option", "ageRangeMin", "ageRangeMax",
         "file_size", "is_compatible", "language", "video_info", "sampleean" });
   }

   private QueryHelper()
   {
   }


    /**
     * pf is a bit set: 1 adds app columns, 2 video columns, 4 lend-party columns, always appended
     * in that order. For example pf = 5 gives base + apps + lend party, and pf = 0 returns the
     * base array unchanged.
     */
    public static final String[] getProductColumns(int pf)
    {
        String as[] = LIBRARYITEMS_BASE_COLUMNS;
        if ((pf & 1) == 1)
            as = CollectionUtils.arrayConcat(as, LIBRARYITEMS_ADDITIONAL_APPS_COLUMNS);
        if ((pf & 2) == 2)
            as = CollectionUtils.arrayConcat(as, LIBRARYITEMS_ADDITIONAL_VIDEO_COLUMNS);
        if ((pf & 4) == 4)
            as = CollectionUtils.arrayConcat(as, LIBRARYITEMS_LEND_PARTY_COLUMNS);
        return as;
    }

    public static String[] getDefaultEntitlementProductItemsProjections()
    {
        return ENTITLEMENTS_PROJECTION_DEFAULT;
    }


    /**
     * A null or empty path yields null without touching the content resolver.
     */
    public static SmartProductCursor queryMediaProviderForFilePath(
            Context context, String path)
    {
        SmartProductCursor smartProductCursor;
        if (!TextUtils.isEmpty(path)) {
            smartProductCursor = queryMediaProvider(context, "_data=?",
                    new String[] { path });
        } else {
            smartProductCursor = null;
        }
        return smartProductCursor;
    }

    /**
     * Returns null when the resolver gives no cursor or an empty one, closing the empty cursor
     * first. On a hit, the open cursor, already moved to its first row, is handed to
     * SmartProductCursor and not closed here, so its lifetime follows the returned object.
     */
    private static SmartProductCursor queryMediaProvider(Context context,
                                                         String where, String... selectionArgs)
    {
        SmartProductCursor result = null;
        String[] projection = getDefaultEntitlementProductItemsProjections();
        Cursor cursor = context.getContentResolver().query(
                PeldaVexStore.Docs.EntitlementsProducts.EXTERNAL_CONTENT_URI,
                projection, where, selectionArgs, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                result = new SmartProductCursor(cursor, projection);
            }
        }
        return result;
    }

    public static String[] getDefaultShopProviderProjection()
    {
        return SHOP_PROVIDER_PROJECTION_DEFAULT;
    }


    /**
     * Looks up one shop product whose _id equals the EAN, following the same null-on-empty pattern
     * as queryMediaProvider; the returned cursor remains open.
     */
    public static SmartProductCursor queryShopProviderForEan(
            Context context, String ean)
    {
        Log.d(TAG, "+queryShopProviderForEan " + ean);
        SmartProductCursor smartProductCursor = null;
        if (!TextUtils.isEmpty(ean)) {
            String[] projection = getDefaultShopProviderProjection();
            Cursor cursor = context.getContentResolver().query(
                    ShopItems.Products.CONTENT_URI, projection, "_id=?",
                    new String[] { ean }, null);
            if (cursor != null) {
                // An empty result must be closed here because no wrapper will own it.
                if (!cursor.moveToFirst()) {
                    cursor.close();
                } else {
                    Log.d(TAG, "queryShopProviderForEan found");

                    smartProductCursor = new SmartProductCursor(cursor,
                            projection);
                }
            }
        }
        Log.d(TAG, "-queryShopProviderForEan " + ean);
        return smartProductCursor;
    }

    /**
     * Returns nothing; the stored result is written to the shop provider by the callback, so a
     * caller has to query that provider again afterwards to see whether the fetch worked.
     */
    public static void fetchDetailsFromCloud(
            Context context, String ean,
            BnCloudRequestSvcManager svcRequestMgr)
    {
        // Logged before the argument check, so it appears even when the method returns at once.
        Log.v(TAG, "Did NOT find record in ShopProvider, requesting cloud fetch + " + ean);

        // A missing manager or EAN ends the call without registration or network work.
        if (svcRequestMgr == null ||
                TextUtils.isEmpty(ean)) {
            return;
        }

        try {

            // May itself block for up to 20 seconds, so together with the await below a call can
            // take about 40 seconds.
            QueryHelper.checkDeviceRegistration(context);

            // One count, released by ProductDetailCallbackHandler.handle in its finally block.
            CountDownLatch latch = new CountDownLatch(1);

            //build the request for gpb2 api
            ProductInfo.ProductDetailsRequestV2.Builder prodDetailReq =
                    ProductInfo.ProductDetailsRequestV2.newBuilder();
            prodDetailReq.setEan(ean);
            ProductInfo.ProductDetailsRequestV2 request = prodDetailReq.build();
            // ProductDetails version 2 request carrying the serialized protobuf; 20L and HIGH
            // priority are passed through to BnCloudRequest unchanged.
            svcRequestMgr.execute(new BnCloudRequest(
                            BnCloudRequest.Protocol.GPB, "ProductDetails", "2",
                            request.toByteArray(), 20L,
                            BnCloudRequest.Priority.HIGH),
                    new ProductDetailCallbackHandler(context, latch));

            // The boolean from await is ignored, so a timeout returns silently just like a
            // completed request.
            latch.await(20, TimeUnit.SECONDS);

        } catch (ServiceUnavailableException pnf) {
            pnf.printStackTrace();
        } catch (InterruptedException e) {
            Log.d(TAG, "checkDeviceRegistration by InterruptedException <<<<< "
                    + e.getMessage());
            // Restores the interrupt flag cleared by await so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Static synchronized, so concurrent callers queue on the class lock and a later caller
     * re-checks status after an earlier registration attempt has finished.
     */
    public static synchronized void checkDeviceRegistration(
            final Context context) throws InterruptedException
    {
        Log.d(TAG, "checkDeviceRegistration >>>>>");

        AuthenticationManager authenticationManager = new AuthenticationManager(
                context);

        // Already-registered devices skip straight to the exit log with no waiting.
        if (!authenticationManager.getDeviceRegistrationStatus().isRegistered()) {

            final CountDownLatch authCountDownLatch = new CountDownLatch(1);

            authenticationManager = new AuthenticationManager(context);

            // Set COR using the logic that this app will use in its deferred sign-in.
            final String currentCOR = SystemUtils.getCorToBeUsedForDeferredSignIn(context);
            // Country of residence is set before registerDevice so the registration request
            // carries it.
            authenticationManager.setCountryOfResidence(currentCOR);

            authenticationManager
                    .registerDevice(new IAuthenticationCallbackHandler()
                    {
                        @Override
                        public void handle(
                                final AuthenticationRequestStatus status)
                        {
                            // Counts down for every status, success or failure, so the wait below
                            // ends as soon as any answer arrives.
                            authCountDownLatch.countDown();
                        }
                    });

            // Timeout result is ignored; the method returns whether or not registration succeeded
            // or answered in time.
            authCountDownLatch.await(20, TimeUnit.SECONDS);
        }

        Log.d(TAG, "checkDeviceRegistration <<<<<");
    }

    /**
     * Cheaper existence check that projects only _id and, unlike the query methods, always closes
     * its cursor before returning.
     */
    public static boolean checkShopProviderForEan(
            Context context, String ean)
    {
        Log.d(TAG, "+checkShopProviderForEan " + ean);
        boolean result = false;
        if (!TextUtils.isEmpty(ean)) {
            String[] projection = { "_id" };
            Cursor cursor = context.getContentResolver().query(
                    ShopItems.Products.CONTENT_URI, projection, "_id=?",
                    new String[] { ean }, null);
            if (cursor != null) {
	            if (cursor.moveToFirst()) {
	            	// Requires the first row's _id to equal the EAN exactly; an empty cursor
	            	// leaves the result false.
	            	if (cursor.getString(cursor.getColumnIndex("_id")).equals(ean))
	            		result = true;
	            }
                cursor.close();
            }
        }
        return result;
    }

	/**
	 * Static nested class, so it holds no reference to a QueryHelper instance; its private
	 * constructor means only QueryHelper code can create one.
	 */
	public static class ProductDetailCallbackHandler implements
	  IBnCloudCallbackHandler
	{
	  /**
	   * Static, so it is shared by every handler: the latest failure overwrites it, and nothing in
	   * this class resets it after a later success.
	   */
	  public static String mErrorCode;
	  CountDownLatch mCountDownLatch;
	  Context mContext;
	
	  private ProductDetailCallbackHandler(Context context, CountDownLatch latch) {
	    mContext = context;
	    mCountDownLatch = latch;
	  }
	
	  @Override
	  public void handle(BnCloudRequestStatus requestStatus, byte[] responseData,
	      byte[] bytes)
	  {
	    Log.i(TAG, "Received callback for request with ID= " + requestStatus.requestId());
	
	    try
	    {
	      // Success needs both an OK status and a null third argument; anything else is treated as
	      // a failure and records the error code.
	      if (requestStatus.isOk() && bytes == null)  {
	        Log.w(TAG, "ProductDetailsCallbackHandler, request ID :"
	            + requestStatus.requestId());
	
	        // parseFrom throws an IOException subclass on malformed data, which lands in the catch
	        // below, leaving the provider unchanged and mErrorCode untouched.
	        ProductInfo.ProductDetailsResponseV2 response = ProductInfo.ProductDetailsResponseV2.parseFrom(responseData);
	        ShopProviderHelper.storeProduct(
	            mContext.getContentResolver(), response.getProduct());
	      } else {
	
	        Log.e(TAG, "Request execution failed, error code= " + requestStatus.errorCode());
	        mErrorCode = Integer.toString(requestStatus.errorCode());
	      }
	    } catch (IOException e) {
	      // Parse failures are logged only when the D.D flag is set, otherwise they pass silently.
	      if (D.D) {
	        Log.e(TAG," In Parsing :" + e);
	        e.printStackTrace();
	      }
	    } finally {
	      // In finally so that the thread waiting in fetchDetailsFromCloud is released on success,
	      // failure, parse error and even a runtime exception.
	      mCountDownLatch.countDown();
	    }
	  }
	}}
