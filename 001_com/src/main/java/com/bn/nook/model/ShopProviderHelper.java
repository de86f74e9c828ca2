/*
 * Keeps a local shop cache behind a content provider: product rows, per-profile browse history and
 * wish list entries, curated lists and cached search results. The store methods turn each
 * ProductV2 protobuf into a ContentValues row through bundleProductData and bulk insert those
 * rows. Curated lists first get a header row in CuratedLists, and searches first get one in
 * Searches; the product rows follow. History and wish list entries share the Mappings table. They
 * are told apart by the fixed parent_id and relation number (2 for history, 3 for wish list) and
 * scoped by the current profile id stored in "extra". Cleanup runs on an AsyncTask at most once
 * per week-long period: it drops outdated history first, then products whose reference_count fell
 * below one.
 */
package com.bn.nook.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;

import com.bn.gpb.extras.Extras.ExtrasInfoV1;
import com.bn.gpb.productinfo.ProductInfo.ContributorV1;
import com.bn.gpb.productinfo.ProductInfo.ImagePairV1;
import com.bn.gpb.productinfo.v2.ProductInfo.KidsFriendlyV1;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductV2;
import com.bn.gpb.search.GpbSearch.SortOrder;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.constants.ShopItems.CuratedListProducts;
import com.bn.nook.constants.ShopItems.CuratedLists;
import com.bn.nook.constants.ShopItems.Mappings;
import com.bn.nook.constants.ShopItems.Products;
import com.bn.nook.constants.ShopItems.SearchProducts;
import com.bn.nook.constants.ShopItems.Searches;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.FormatUtils;
import com.bn.nook.util.SystemUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

public class ShopProviderHelper
{
    private static final String TAG = "ShopProviderHelper";

    /**
     * Passes a null selection, so every row of the Searches table is removed for all profiles; the
     * deleted count is only logged.
     */
    public static void deleteSearchHistory(Context ctx)
    {
        final ContentResolver resolver = ctx.getContentResolver();
        final int count = resolver.delete(Searches.CONTENT_URI, null, null);
        Log.d(TAG, "delete cached search results deleted = " + count);
    }

    /**
     * Deletes product rows whose reference_count column is 0 or less; the count itself is kept by
     * the provider, not by this class.
     */
    public static void deleteUnreferencedProducts(ContentResolver resolver)
    {
        final int count = resolver.delete(Products.CONTENT_URI, "reference_count<1", null);
        Log.d(TAG, "deleteUnreferencedProducts deleted = " + count);
    }

    /**
     * Builds one Mappings row per EAN under the fixed parent "History" with relation 2 and the
     * current profile id in "extra". deleteBrowseHistoryForCurrentProfile and hasBrowseHistory
     * match on these same three values, so they must stay in step. An empty collection results in
     * an empty bulkInsert.
     */
    public static void addBrowseHistoryItems(ContentResolver resolver, Collection<String> eans)
    {
        List<ContentValues> contents = new ArrayList<ContentValues>();
        // The profile is looked up once per call and shared by every row, so all items of one call
        // land in the same profile.
        final long currentProfileId = Profile.getCurrentProfileInfo(resolver).getId();

        for(String ean : eans){
            ContentValues values = new ContentValues();
            values.put("parent_id", "History");
            values.put("extra", currentProfileId);
            values.put("child_id", ean);
            values.put("relation", 2);
            contents.add(values);
        }

        final int count = resolver.bulkInsert(Mappings.CONTENT_URI, contents.toArray(new ContentValues[contents.size()]));
        Log.d(TAG, "addBrowseHistoryItems count = " + count);
    }

    /**
     * Skips the task for an empty collection. The collection is kept by reference, not copied, so
     * the caller must not change it before the background insert has read it.
     */
    public static void addBrowseHistoryItemsInBkgd(ContentResolver resolver, Collection<String> eans)
    {
        if (!eans.isEmpty())
            new AddBrowseHistoryTask(resolver, eans).execute();
    }

    /**
     * Holds the resolver and EAN collection so that addBrowseHistoryItems runs off the calling
     * thread; nothing is reported back on completion.
     */
    private static class AddBrowseHistoryTask extends AsyncTask<Void, Void, Void>
    {
        private ContentResolver contentResolver;
        private Collection<String> eans;

        public AddBrowseHistoryTask(final ContentResolver resolver, Collection<String> eans)
        {
            this.contentResolver = resolver;
            this.eans = eans;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            addBrowseHistoryItems(contentResolver, eans);
            return null;
        }
    };

    // One month
    private static final long MAX_HISTORY_LIFE_SPAN = 30 * 24 * 60 * 60 * 1000L;

    /**
     * Cuts off at now minus 30 days: 30*24*60*60 = 2,592,000 fits in an int, and the final 1000L
     * makes the product a long of 2,592,000,000 ms. For example, if now is 5,000,000,000 the limit
     * is 2,408,000,000. There is no "extra" filter, so expired history of every profile goes, not
     * just the current one.
     */
    public static void deleteBrowseHistoryOutdatedItems(ContentResolver resolver)
    {
        final long dateLimit = System.currentTimeMillis() - MAX_HISTORY_LIFE_SPAN;
        final int count = resolver.delete(Mappings.CONTENT_URI,
                "relation=2 AND parent_id='History' AND time_updated< ?", new String[]{String.valueOf(dateLimit)});
        Log.d(TAG, "deleteBrowseHistoryOutdatedItems deleted = " + count);
    }

    /**
     * Unlike the age-based delete, this matches "extra" against the current profile id, bound as a
     * string argument, so other profiles' history stays.
     */
    public static void deleteBrowseHistoryForCurrentProfile(Context context)
    {
        ContentResolver resolver = context.getContentResolver();
        final long currentProfileId = Profile.getCurrentProfileInfo(resolver).getId();

        final int count = resolver.delete(Mappings.CONTENT_URI,
                "relation=2 AND parent_id='History' AND extra=? ",
                new String[]{String.valueOf(currentProfileId)});
        Log.d(TAG, "deleteBrowseHistoryForCurrentProfile deleted = " + count);
    }

    /**
     * Asks the provider for a single count(*) value instead of fetching rows. The result is false
     * when the cursor is null or has no first row, and a non-null cursor is always closed.
     */
    public static boolean hasBrowseHistory(Context context)
    {
        ContentResolver resolver = context.getContentResolver();
        final long currentProfileId = Profile.getCurrentProfileInfo(resolver).getId();
        boolean hasHistory = false;

        Cursor c = resolver.query(Mappings.CONTENT_URI, new String[]{"count(*) AS count"},
                "relation=2 AND parent_id='History' AND extra=? ",
                new String[]{String.valueOf(currentProfileId)}, null);

        if (c != null) {
            if (c.moveToFirst()) {
                // Column 0 is the "count" alias from the projection, and any positive count means
                // history exists.
                hasHistory = (c.getInt(0) > 0);
            }
            c.close();
        }

        return hasHistory;
    }

    /**
     * Same row shape as addBrowseHistoryItems, but with parent "My Wishlist" and relation 3;
     * deleteWishListItems relies on both values.
     */
    public static void addWishListItems(ContentResolver resolver, Collection<String> eans)
    {
        List<ContentValues> contents = new ArrayList<ContentValues>();
        final long currentProfileId = Profile.getCurrentProfileInfo(resolver).getId();

        for(String ean : eans){
            ContentValues values = new ContentValues();
            values.put("parent_id", "My Wishlist");
            values.put("extra", currentProfileId);
            values.put("child_id", ean);
            values.put("relation", 3);
            contents.add(values);
        }

        final int count = resolver.bulkInsert(Mappings.CONTENT_URI, contents.toArray(new ContentValues[contents.size()]));
        Log.d(TAG, "addWishListItems count = " + count);
    }

    /**
     * The EAN list is inlined into the IN clause through
     * FormatUtils.toSqlEscapeCommaSeparatedString, while only the profile id is bound as a "?"
     * argument. Wish list rows of other profiles with the same EAN are kept.
     */
    public static void deleteWishListItems(ContentResolver resolver, Collection<String> eans)
    {
        final String where = "relation=3 AND parent_id='My Wishlist' AND child_id IN ("
                + FormatUtils.toSqlEscapeCommaSeparatedString(eans)
                + ") AND extra=?";
        final int count = resolver.delete(Mappings.CONTENT_URI, where, new String[]{String.valueOf(Profile.getCurrentProfileInfo(resolver).getId())});
        Log.d(TAG, "deleteWishListItems deleted = " + count);
    }

    /**
     * Inserts all ProductV2 into the local product table
     *
     * @param resolver {@link ContentResolver} used access our ContentProvider
     * @param productInfos list of ProductV2 objects to be added to the database
     */
    public static void storeProductList(ContentResolver resolver, List<ProductV2> productInfos)
    {
        // Each row is keyed by its EAN in _id; bundleProductData writes the same _id again, so
        // both writes agree.
        List<ContentValues> values = new ArrayList<ContentValues>();
        for (ProductV2 pinfo: productInfos) {
            ContentValues ct = new ContentValues();
            ct.put("_id", pinfo.getEan());
            bundleProductData(pinfo, ct);
            values.add(ct);
        }
        final int updated = resolver.bulkInsert(Products.CONTENT_URI, values.toArray(new ContentValues[values.size()]));
        Log.d(TAG, "deleteUnreferencedProducts count = " + updated);
    }

    /**
     * Inserts the ProductV2 into the local product table
     *
     * @param resolver {@link ContentResolver} used access our ContentProvider
     * @param productInfo ProductV2 object to be added to the database
     */
    public static void storeProduct(ContentResolver resolver, ProductV2 productInfo)
    {
        ContentValues ct = new ContentValues();
        ct.put("_id", productInfo.getEan());
        bundleProductData(productInfo, ct);

        // The EAN is appended to the URI as a numeric id. Long.parseLong throws
        // NumberFormatException for a non-numeric EAN, and in that case nothing is inserted.
        resolver.insert(ContentUris.withAppendedId(Products.CONTENT_URI, Long.parseLong(productInfo.getEan())), ct);
    }

    /**
     * Writes the list header into CuratedLists before the product rows. Each product row carries
     * the mapping fields (parent_id = listId, child_id = EAN, extra) together with all product
     * columns from bundleProductData, and goes to CuratedListProducts in one bulkInsert.
     */
    public static void storeCuratedListProducts(ContentResolver resolver, List<ProductV2> productInfos,
                                                int listId, String listName, int totalCount, long expirationDate, String hashId)
    {
        Log.i(TAG, "storeCuratedListProducts listId=" + listId + ", listName=" + listName
                + ", resultTotal="+ totalCount + ", expiryTime=" + expirationDate
                + ", listIdHash=" + hashId);
        {
            ContentValues ct = new ContentValues();
            ct.put("_id", listId);
            ct.put("name", listName);
            ct.put("result_count", totalCount);
            ct.put("expiration_date", expirationDate);
            ct.put("cloud_list_hash_id", hashId);
            resolver.insert(CuratedLists.CONTENT_URI, ct);
        }

        // The guard uses the reported totalCount, not productInfos.size(). With totalCount 0, only
        // the header is stored even if products were passed.
        if (totalCount > 0) {
            List<ContentValues> values = new ArrayList<ContentValues>(productInfos.size());

            for (ProductV2 pinfo: productInfos) {
                Log.i(TAG, "storeCuratedListProducts ean=" + pinfo.getEan());

                ContentValues ct = new ContentValues();
                ct.put("parent_id", listId);
                ct.put("child_id", pinfo.getEan());
                // FIXME, in case of sorted list, pass in the index into "extra"
                ct.put("extra", 0);

                bundleProductData(pinfo, ct);
                values.add(ct);
            }
            resolver.bulkInsert(CuratedListProducts.CONTENT_URI, values.toArray(new ContentValues[values.size()]));
        }

        Log.i(TAG, "-storeCuratedListProducts");
    }

    /**
     * Removes the relation-0 mapping rows under the list id, which is bound as a string; the
     * CuratedLists header row itself is not touched.
     */
    public static void deleteProductsFromCuratedList(ContentResolver resolver, long listId)
    {
        final String where = "relation=0 AND parent_id=?";
        final int count = resolver.delete(Mappings.CONTENT_URI, where, new String[]{String.valueOf(listId)});
        Log.i(TAG, "deleteProductListWithHash deleted=" + count);
    }

    /**
     * Stores a plain product list as a search: hashId serves as both the search hash and the
     * keyword, the result total is the list size, and the expiration is 0. Product and query type
     * are -1, and there is no cloud list hash.
     */
    public static void storeProductListWithHash(ContentResolver resolver, List<ProductV2> productInfos, String hashId)
    {
        // FIXME, handle these sometime in the future, assuming best match right now
        SortOrder lastOrder = SortOrder.RELEVANCE;
        int productType = -1;
        int queryType = -1;
        storeProductsIntoSearch(resolver, productInfos, hashId, productInfos.size(), 0, hashId, lastOrder,
                productType, queryType, null);
    }

    /**
     * Overload without a locale: it passes a null queryLocale, so no query_language column is
     * written.
     */
    public static void storeProductsIntoSearch(ContentResolver resolver, List<ProductV2> productInfos,
                                               String searchHashId, int resultTotal, long expirationDate, String query, SortOrder lastOrder,
                                               int productType, int queryType, String cloudListHashId)
    {
        storeProductsIntoSearch(resolver, productInfos, searchHashId, resultTotal, expirationDate, query, lastOrder,
                null, productType, queryType, cloudListHashId);
    }

    /**
     * Writes one Searches header row and then one SearchProducts row per product, with parent_id =
     * searchHashId. Unlike storeCuratedListProducts there is no count guard, so an empty list
     * still writes the header and an empty bulkInsert.
     */
    public static void storeProductsIntoSearch(ContentResolver resolver, List<ProductV2> productInfos,
                                               String searchHashId, int resultTotal, long expirationDate, String query, SortOrder lastOrder, String queryLocale,
                                               int productType, int queryType, String cloudListHashId)
    {
        Log.i(TAG, "storeProductsIntoSearch searchHashId=" + searchHashId
                + ", resultTotal="+ resultTotal + ", expiryTime=" + expirationDate
                + ", cloudListId=" + cloudListHashId + ", productType=" + productType);
        {
            ContentValues ct = new ContentValues();
            ct.put("hash_id", searchHashId);
            ct.put("keyword", query);
            ct.put("query_type", queryType);
            ct.put("product_type", productType);
            // sort_type stores the protobuf enum number and is left out entirely when no order is
            // given.
            if (lastOrder != null)
                ct.put("sort_type", lastOrder.getNumber());

            if (!TextUtils.isEmpty(queryLocale))
                ct.put("query_language", queryLocale);

            ct.put("expiration_date", expirationDate);
            ct.put("result_count", resultTotal);
            // The header timestamp is taken at store time and is separate from the expiration_date
            // the caller supplies.
            ct.put("timestamp", System.currentTimeMillis());
            ct.put("cloud_list_hash_id", cloudListHashId);
            resolver.insert(Searches.CONTENT_URI, ct);
        }

        List<ContentValues> values = new ArrayList<ContentValues>(productInfos.size());
        for (ProductV2 pinfo: productInfos) {
            ContentValues ct = new ContentValues();
            ct.put("parent_id", searchHashId);
            ct.put("child_id", pinfo.getEan());
            // FIXME, in case of sorted list, pass in the index into "extra"
            ct.put("extra", 0);

            bundleProductData(pinfo, ct);
            values.add(ct);
        }
        resolver.bulkInsert(SearchProducts.CONTENT_URI, values.toArray(new ContentValues[values.size()]));
    }

    public static void deleteProductListWithHash(ContentResolver resolver, String hashId, String eanToRemoveFromList, int numberOfResults)
    {
        // Two modes. With an EAN, only that child mapping is removed, and the search header goes
        // only if no child is left. Without an EAN, the header is always deleted.
        boolean deleteSearchList = false;
        if (!TextUtils.isEmpty(eanToRemoveFromList)) {
            // Delete the ean from mapping
            int deleted = resolver.delete(Mappings.CONTENT_URI,
                    "parent_id=? AND child_id=?",
                    new String[]{hashId, eanToRemoveFromList});
            Log.d(TAG, "Delete ean from mapping -- hash id: " + hashId + ", ean: " + eanToRemoveFromList + ", deleted: " + deleted);

            // Need to check if the product is the only product from the list?
            Cursor c = resolver.query(Mappings.CONTENT_URI, new String[]{"_id"}, "parent_id=? ", new String[]{hashId}, null);
            // A null cursor leaves deleteSearchList false, so the header is kept rather than
            // removed on an unknown state.
            if (c != null) {
                // The query runs after the single delete, so a count of 0 means the removed EAN
                // was the last child. For example, with hash "h" and one other child still mapped,
                // the count is 1 and the list stays.
                deleteSearchList = (c.getCount() == 0);
                Log.d(TAG, "Also delete the whole list with hash id: " + hashId +"? "+deleteSearchList);
                c.close();
            } else {
                Log.d(TAG, "deleteProductListWithHash() - cursor is null! -- don't delete the list!");
            }
        } else {
            // No single ean given: delete the associated list
            deleteSearchList = true;
        }

        if (deleteSearchList) {
            int count = 0;
            // numberOfResults is compared to the query_type column; -1 selects every Searches row
            // with that hash regardless of type.
            if (numberOfResults != -1){
                // Delete only the Search entries of the given query type
                count = resolver.delete(Searches.CONTENT_URI,
                        "hash_id=? AND query_type=?",
                        new String[]{hashId, String.valueOf(numberOfResults)});
            } else {
                // Delete all Search Result
                count = resolver.delete(Searches.CONTENT_URI,
                        "hash_id=?",
                        new String[]{hashId});
            }
            Log.i(TAG, "deleteProductListWithHash deleted=" + count);
        }
    }

    /**
     * Create a ContentValues Object to bundle the
     * productinformation to be stored into the database.
     *
     * @param product ProductV2 object or extracted row
     * @param values ContentValues object that should be filled in
     */
    private static void bundleProductData(ProductV2 product, ContentValues values)
    {
        // Fills one row from a product. product2 is a trimmed copy holding only the EAN, flags,
        // type and online price. It is the base of both serialized blobs, so the contributors and
        // purchase_option columns each hold that small core plus one repeated field, not the whole
        // product.
        values.put("_id", product.getEan());
        values.put("producttype", product.getProductTypeValue());

        String title = null;
        // Only the first title is stored; with no titles the "title" column is not written at all.
        if (product.getTitlesCount() > 0) {
            title = product.getTitles(0);
            values.put("title", title);
        }

        // Re-create new product without title, contributors, etc
        ProductV2.Builder builder = ProductV2.newBuilder();
        // Only these fields are copied into the trimmed product2; anything else needed by readers
        // of the blobs must be added here.
        builder.setEan(product.getEan());
        builder.setAvailableForSale(product.getAvailableForSale());
        builder.setProductType(product.getProductType());
        builder.setIsRecentlyReleased(product.getIsRecentlyReleased());
        builder.setIsComingSoon(product.getIsComingSoon());
        builder.setIsBrowsable(product.getIsBrowsable());
        builder.setIsLendable(product.getIsLendable());
        builder.setIsFreeProduct(product.getIsFreeProduct());
        builder.setOnlinePrice(product.getOnlinePrice());
        ProductV2 product2 = builder.build();

        // With contributors present, "author" gets the formatted list and the main* columns come
        // from the contributor with the lowest displayOrder.
        if (product.getContributorsCount() > 0) {
            List<ContributorV1> contributors = product.getContributorsList();
            String author = CloudUtils.formatAuthor(contributors);
            values.put("author", author);

            // Sort in order (retrieve the main contributor)
            List<ContributorV1> sortedContributors = new ArrayList<ContributorV1>(contributors);
            // Ascending by displayOrder, and Collections.sort is stable, so ties keep the server's
            // order. For example, orders 2, 0, 1 sort to 0, 1, 2 and the contributor with order 0
            // becomes the main one.
            Collections.sort(sortedContributors, new Comparator<ContributorV1>() {
                @Override
                public int compare(ContributorV1 lhs, ContributorV1 rhs) {
                    return (lhs.getDisplayOrder() - rhs.getDisplayOrder());
                }
            });

            // get(0) cannot fail here because the enclosing branch requires at least one
            // contributor.
            ContributorV1 mainCtor = sortedContributors.get(0);

            String firstName = mainCtor.getFirstName();
            // Each name part is trimmed when not null; a null is stored as null.
            if(firstName != null){
                firstName = firstName.trim();
            }
            values.put("mainAuthorFirstName", firstName);

            String middleName = mainCtor.getMiddleName();
            if(middleName != null){
                middleName = middleName.trim();
            }
            values.put("mainAuthorMiddleName", middleName);

            String lastName = mainCtor.getLastName();
            if(lastName != null){
                lastName = lastName.trim();
            }
            values.put("mainAuthorLastName", lastName);

            // Builds a separate product from the trimmed copy plus all contributors, in the
            // server's order; product2 itself stays without contributors.
            ProductV2.Builder builder2 = ProductV2.newBuilder(product2);
            builder2.addAllContributors(product.getContributorsList());
            values.put("contributors", builder2.build().toByteArray());
        } else {
            /*(constrained column)*/
            Log.d(TAG, "bundleProductData: (constrained column) AUTHOR is missing !!!!!!!!!!!!!!!");
            // The first and middle name columns are not written in this branch, only author and
            // last name.
            values.put("author", "Unknown");
            Log.d(TAG, "bundleProductData: (constrained column) MAIN_AUTHOR_LAST_NAME is missing !!!!!!!!!!!!!!!");
            values.put("mainAuthorLastName", "Unknown");
            /*(constrained column end)*/
        }

        values.put("series_id", product.getSeriesId());

        values.put("ratings", product.getRatingCount());
        values.put("avgrating", product.getAvgRating());
        values.put("soldby", product.getSoldBy());
        values.put("publisher", product.getPublisher());
        values.put("publishdate", product.getPublishedDate());
        values.put("listprice", product.getListPrice());
        values.put("onlineprice", product.getOnlinePrice());
        values.put("file_size", product.getFileSize());
        // Html.fromHtml turns markup and entities into plain text, so "<b>Hi</b> &amp; bye" is
        // stored as "Hi & bye".
        values.put("shortsynopsis", Html.fromHtml(product.getShortSynopsis()).toString());
        // Availability is written as 1 or 0, while the other flags below go in as Boolean values.
        values.put("available", (product.getAvailableForSale() ? 1 : 0));
        values.put("productcode", product.getProductCode());
        values.put("formatcode", product.getFormatCode());
        values.put("salesrank", product.getSalesRank());
        values.put("currency_code", product.getCurrency().getCode());
        values.put("isfree", product.getIsFreeProduct());
        values.put("isrecent", product.getIsRecentlyReleased());
        values.put("iscoming", product.getIsComingSoon());
        values.put("isbrowsable", product.getIsBrowsable());
        values.put("browseable_minutes", product.getBrowseMinutes());
        values.put("islendable", product.getIsLendable());


        // Track the mature flag
        values.put("isMature", product.getIsMatureFlag());

        // Kids Friendly
        KidsFriendlyV1 kidsFriendly = product.getKidsFriendly();
        // Each missing age bound is stored as -1, so an absent bound is told apart from an age of
        // 0.
        if (kidsFriendly != null) {
            values.put("ageRangeMin", kidsFriendly.hasAppropriateStartAge() ? kidsFriendly.getAppropriateStartAge() : -1);
            values.put("ageRangeMax", kidsFriendly.hasAppropriateEndAge() ? kidsFriendly.getAppropriateEndAge() : -1);
        }

        // Sample info
        values.put("sampleean", product.getSampleEan());

        // Magazine/Newspaper
        values.put("isSubscription", product.getIsSubscription());
        values.put("deliveryfrequencystring", product.getDeliveryFrequency());
        values.put("currentissuedate", product.getDateOfCurrentIssue());
        values.put("seriestitle", product.getSeriesTitle());
        values.put("subscription_ean", product.getSubscriptionEan());
        values.put("subscription_price", product.getSubscriptionPrice());
        values.put("issueean", product.getIssueEan());
        values.put("issueprice", product.getIssuePrice());
        values.put("subauthdisc_type", product.getSubAuthDiscType());
        // The discount string is parsed as a float only when present and non-empty; "12.5" becomes
        // 12.5f. A non-numeric value leaves the column unset instead of failing the whole row.
        if (product.hasSubAuthDiscount()) {
            try {
                String subAuthDiscStr = product.getSubAuthDiscount();
                if (!TextUtils.isEmpty(subAuthDiscStr)) {
                    values.put("subauthdisc_value", Float.valueOf(subAuthDiscStr));
                }
            } catch (NumberFormatException ex) {
                // skip
            }
        }
        // pagecount is written only when the field is set, so an absent value stays absent rather
        // than 0.
        if (product.hasPageCount()) {
            values.put("pagecount", product.getPageCount());
        }

        // Thumbnail and Cover url
        values.put("imgthumburl", product.getImages().getSmallImage().getUrl());
        // The thumbnail comes from the small image and the cover from the large image of the same
        // image set.
        values.put("imgcoverurl", product.getImages().getLargeImage().getUrl());

        // Extras
        final int type = product.getProductTypeValue();
        // Only product type value 4 gets the extra_* columns.
        if (type == 4) {
            if (product.getExtrasInfo() != null) {
                ExtrasInfoV1 extra = product.getExtrasInfo();
                values.put("extra_version_code", extra.getVersionCode());
                values.put("extra_version_name", extra.getVersionName());
                values.put("extra_requires_connectivity", extra.getRequiresConnectivity() ? 1 : 0);
                values.put("extra_footprint", extra.getFootprint());
                if (extra.getSupportInfo() != null) {
                    values.put("extra_support_email", extra.getSupportInfo().getEmail());
                    values.put("extra_support_phone", extra.getSupportInfo().getPhone());
                    values.put("extra_support_url", extra.getSupportInfo().getUrl());
                }

                // Each screenshot pair adds the large URL, a space, the small URL and a space. Two
                // pairs give "L1 S1 L2 S2 " with a trailing space, and no pairs give an empty
                // string.
                StringBuilder builder3 = new StringBuilder();
                List<ImagePairV1> pair = extra.getScreenshotsList();
                for(ImagePairV1 pair2 : pair){
                    builder3.append(pair2.getLargeImage().getUrl());
                    builder3.append(' ');
                    builder3.append(pair2.getSmallImage().getUrl());
                    builder3.append(' ');
                }
                values.put("extra_screenshot_urls", builder3.toString());

                StringBuilder supportedVersionBuilder = new StringBuilder();
                // Versions are joined with ", " and nothing after the last one: ["a","b"] gives
                // "a, b".
                for(int i = 0;i < extra.getSupportedDeviceVersionsCount(); i++){
                    String version = extra.getSupportedDeviceVersions(i);
                    supportedVersionBuilder.append(version);
                    if(i < extra.getSupportedDeviceVersionsCount() - 1){
                        supportedVersionBuilder.append(", ");
                    }
                }
                values.put("extra_supported_versions", supportedVersionBuilder.toString());

                values.put("extra_version_date", extra.getVersionDate());
            }
        }

        // For types 5 and 6 this replaces the publishdate written earlier.
        if (type == 5 || type == 6) {
            // convert publish date from year value to real date
            GregorianCalendar gregCal = new GregorianCalendar((int) product.getPublishedDate(), Calendar.FEBRUARY, 0);
            values.put("publishdate", gregCal.getTimeInMillis());

            values.put("language", product.getLanguage());
            // The video message is stored serialized as bytes, next to the language.
            if (product.getVideo() != null) {
                values.put("video_info", product.getVideo().toByteArray());
            }
        }

        // This starts again from the trimmed copy, which does not hold the contributors added to
        // builder2, so the purchase_option blob has only the core fields plus the purchase
        // options.
        builder = ProductV2.newBuilder(product2);
        builder.addAllPurchaseOption(product.getPurchaseOptionList());
        product2 = builder.build(); // rebuild after adding purchase option
        values.put("purchase_option", product2.toByteArray());

        // Each row gets its own write time, taken when that product is bundled.
        values.put("timestamp", System.currentTimeMillis());

        values.put("is_compatible", product.getIsCompatible() ? 1 : 0);

        values.put("pottermore_url", product.getPotterMoreUrl());

        Log.d(TAG, "ean="+product.getEan()
            + ", title="+ title
            + ", price="+ product.getOnlinePrice()
            + ", listPrice="+ product.getListPrice()
            + ", issuePrice="+ product.getIssuePrice()
            + ", subscriptionPrice="+ product.getSubscriptionPrice()
            + ", currency="+product.getCurrency().getCode()
            + ", isCompatible="+product.getIsCompatible()
            + ", productType="+product.getProductTypeValue());
    }

    // One Week Expired Time
    private static final long SHOPPROVIDER_CLEANUP_PERIOD = 604800000L;
    /**
     * Starts the cleanup only when at least SHOPPROVIDER_CLEANUP_PERIOD (7*24*3600*1000 =
     * 604,800,000 ms) has passed since the stored completion time.
     */
    public static void cleanUpShopProduct(Context c)
    {
        boolean doExecute = false;
        long timeNow = System.currentTimeMillis();
        long timeCompleted = SystemUtils.getCleanUpShopProductTimestamp(c, timeNow);
        // check whether it has been at least one week since the last clean-up
        if (timeCompleted + SHOPPROVIDER_CLEANUP_PERIOD > timeNow) {
            doExecute = false;
        } else {
            // TIME TO DO THE CLEAN UP
            doExecute = true;
            // Just do it before executing to prevent multiples
            SystemUtils.setCleanUpShopProductCompleted(c, timeNow);
        }

        if (doExecute) {
            new ShopDBCleanUpTask(c).execute();
        }
    }

    /**
     * Keeps the given context for the background run and uses it only to obtain a ContentResolver.
     */
    private static class ShopDBCleanUpTask extends AsyncTask<Void, Void, Void> {
        Context mContext;
        public ShopDBCleanUpTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... args)
        {
            ContentResolver resolver = mContext.getContentResolver();

            // Set a low priority
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            // Expired history is deleted before unreferenced products, so the product delete runs
            // after those mappings are gone.
            deleteBrowseHistoryOutdatedItems(resolver);
            deleteUnreferencedProducts(resolver);
            return null;
        }
    };
}
