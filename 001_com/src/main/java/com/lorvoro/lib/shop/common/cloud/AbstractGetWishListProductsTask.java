/*
 * Builds the cursor of a profile's wishlist joined with product rows from the shop provider, for
 * the inherited product-details task. getWishListProducts loads the wishlist, keeps its numeric
 * EANs, queries the matching products and joins the two cursors on EAN. Along the way it gathers
 * entries that are not purchasable, from library items and from LockerEanCache, prunes them from
 * the profile wishlist and deletes them from the shop provider wishlist. When some wishlist EANs
 * have no product row, it registers them, hands them to setEans for fetching and returns null.
 * Otherwise it re-joins against a feature-filtered product query and stores the total in the
 * query.
 */
package com.lorvoro.lib.shop.common.cloud;

import com.bn.nook.constants.ShopItems;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.JoinedCursor;
import com.bn.nook.model.QueryHelper;
import com.bn.nook.model.ShopProviderHelper;
import com.bn.nook.model.ShopQuery;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.product.SmartProductCursor;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.Profiles;
import com.bn.nook.util.FormatUtils;
import com.bn.nook.util.LockerEanCache;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractGetWishListProductsTask extends
        AbstractGetProductDetailsTask {

    private static final String TAG = AbstractGetWishListProductsTask.class.getSimpleName();

    /**
     * Format codes excluded by getFilteredSelectedString when feature 39 is absent;
     * PDF_FORMAT_CODES is used the same way for feature 40.
     */
    private static final String[] EPIB_FORMAT_CODES = { "K1", "K2", "K3", "Q5", "Q6", "Q7", "Q8", "Q9", "QX" };
    private static final String[] PDF_FORMAT_CODES = { "E7", "E9", "EE", "EJ", "W2", "W4" };

    /**
     * Sort order for every products query here except the one in createFilteredCursor; null leaves
     * the provider's default order.
     */
    private String mSortCriteriaWishList = null;
    /**
     * When true, a match on the query bundle's user_query against title and author names is added
     * to the selection used for filtering.
     */
    private boolean mIsWishlistSearch = false;

    /**
     * Columns requested from the shop products provider; each SmartProductCursor is built from
     * this same array, so a column added here reaches both the query and the wrapper.
     */
    public static final String[] PRODUCTS_PROJECTION = {
        "_id",
        "timestamp",
        "producttype",
        "title",
        "author",
        "mainAuthorLastName",
        "mainAuthorFirstName",
        "mainAuthorFirstName",
        "avgrating",
        "ratings",
        "shortsynopsis",
        "onlineprice",
        "formatcode",
        "browseable_minutes",
        "iscoming",
        "imgthumburl",
        "imgcoverurl",
        "issueean",
        "issueprice",
        "subscription_ean",
        "subscription_price",
        "deliveryfrequency",
        "deliveryfrequencystring",
        "publisher",
        "available",
        "islendable",
        "publishdate",
        "pottermore_url",
        "currency_code",
        "isSubscription",
        "contributors",
        "series_id",
        "isMature",
        "purchase_option",
        "ageRangeMin",
        "ageRangeMax",
        "language",
        "video_info",
        "sampleean"
    };

    /**
     * Order becomes the sort order of the products queries; the text search stays off.
     */
    protected AbstractGetWishListProductsTask(ContentResolver cr,
            BnCloudRequestSvcManager manager, ShopQuery query, String Order) {
        super(cr, manager, query);
        mSortCriteriaWishList = Order;
    }

    /**
     * isSearch turns on the user_query text match in getWishListProducts.
     */
    protected AbstractGetWishListProductsTask(ContentResolver cr,
            BnCloudRequestSvcManager manager, ShopQuery query,
            String Order, boolean isSearch) {
        super(cr, manager, query);
        mSortCriteriaWishList = Order;
        mIsWishlistSearch = isSearch;
    }
    /**
     * Serves the local wishlist join, or null when missing products were handed to setEans for
     * fetching.
     */
    @Override
    protected final Cursor obtainCursorFromLocalOrNull(boolean isRefresh) {
        return getWishListProducts(mContentResolver, mQuery, isRefresh);
    }

    /**
     * imRefresh true skips the LockerEanCache checks and the scan for missing products, so no
     * fetch starts and the join is returned even if some rows have no product.
     */
    public Cursor getWishListProducts(ContentResolver cr, ShopQuery query, boolean imRefresh) {
        // -1 marks an unset profile; the current profile id is written back into the query so
        // later steps and calls use it.
        if (query.getProfileId() == -1L) {
            Profile.ProfileInfo profileInfo = Profile.getCurrentProfileInfo(cr);
            query.setProfileId(profileInfo.getId());
        }

        Log.d(TAG, "getWishListProducts: Profile = " + query.getProfileId());

        Cursor wishListCursor, shopCursor = null;
        String queryString;
        wishListCursor = Profile.loadWishlistBlocking(cr, query.getProfileId());
        // Only EANs that parse as numbers go into the IN list below.
        ArrayList<String> eans = getEansByWishlistEans(wishListCursor);
        queryString = "_id IN (" + FormatUtils.toSqlEscapeCommaSeparatedString(eans) + ")";

        // The first products query uses only the id selection, so the join sees every wishlist
        // product; the text match lives in queryString, which only createFilteredCursor and the
        // later re-query apply.
        if (mIsWishlistSearch) {
            String idSelect = queryString;
            queryString += " AND IFNULL(title,'')||' '|| IFNULL(author,'')||' '|| IFNULL(mainAuthorLastName,'')||' '|| IFNULL(mainAuthorFirstName,'')"
                            + " LIKE " + DatabaseUtils.sqlEscapeString("%" + query.getBundle().getString("user_query") + "%");
            shopCursor = cr.query(ShopItems.Products.CONTENT_URI, PRODUCTS_PROJECTION, idSelect, null, mSortCriteriaWishList);
        } else {
            shopCursor = cr.query(ShopItems.Products.CONTENT_URI, PRODUCTS_PROJECTION, queryString, null, mSortCriteriaWishList);
        }

        SmartProductCursor c = new SmartProductCursor(shopCursor, PRODUCTS_PROJECTION);
        // Pairs each wishlist row, by its ean, with the product row whose _id matches; rows
        // without a product are picked out below with isEmptyRow(c).
        JoinedCursor joinedCursor = new JoinedCursor("ean",
                wishListCursor, new String[] { "_id" }, c);
        Log.d(TAG, "getWishListProducts: shopCursor: " + shopCursor.getCount() + ", wishListCursor: "
                    + wishListCursor.getCount() + ", joinedCursor: " + joinedCursor.getCount());
        /* collect not purchasable library items first */
        List<String> invalidItemsList = null;
        // Library items for the same EANs that are valid but not purchasable are marked for
        // removal; the library cursor is closed after the scan.
        Cursor items = Products.getLibraryItemCursorByEans(NookApplication.getContext(), eans);
        if (items != null) {
            items.moveToFirst();
            while (!items.isAfterLast()) {
                int idx = items.getPosition();
                Product prod = Products.newLockerProductFromCursorAtPosition(items, idx);
                if (prod.isValid() && !prod.isPurchasable()) {
                    if (invalidItemsList == null)
                        invalidItemsList = new ArrayList<String>();
                    Log.d(TAG, "delete not purchasable item:" + prod.getTitle() + " " + prod.getEan() + " from wishlist");
                    invalidItemsList.add(prod.getEan());
                }
                items.moveToNext();
            }
            items.close();
        }
        /* eans that have no product row in the shop provider yet */
        List <String> addList = null;
        // Each EAN not already marked is checked in LockerEanCache: a valid, non-purchasable
        // product is marked and skipped; otherwise an EAN whose joined row has no product is
        // queued for fetching.
        if (!imRefresh && joinedCursor.moveToFirst()) {
            int i = wishListCursor.getColumnIndex("ean");
            do {
                String ean = joinedCursor.getString(i);
                if (invalidItemsList == null || !invalidItemsList.contains(ean)) {
                    Product prod = LockerEanCache.getInstance().getProduct(ean);
                    if (prod != null && prod.isValid()) {
                        if (!prod.isPurchasable()) {
                            Log.d(TAG, "delete not purchasable item:" + prod.getTitle() + " " + ean + " from wishlist");
                            if (invalidItemsList == null)
                                invalidItemsList = new ArrayList<String>();
                            invalidItemsList.add(ean);
                            prod.close();
                            // continue in a do-while jumps to the moveToNext condition, so the
                            // loop still advances.
                            continue;
                        }
                        prod.close();
                    }
                    if (joinedCursor.isEmptyRow(c)) {
                        if (addList == null)
                            addList = new ArrayList<String>();
                        addList.add(ean);
                    }
                }
            } while (joinedCursor.moveToNext());
        }
        // Missing products trigger a fetch instead of returning a partial result.
        if (addList != null) {
            /* request the details of the missing products */
            try{
                // An interrupt during the registration check is only logged; the items are still
                // added and fetched.
                QueryHelper.checkDeviceRegistration(NookApplication.getContext());
            } catch(InterruptedException e) {
                Log.d(TAG, "checkDeviceRegistration by InterruptedException <<<<< " + e.getMessage());
            }

            ShopProviderHelper.addWishListItems(cr, addList);

            Log.d(TAG, "found eans that don't exist in ShopProvider count = " + addList.size());
            // Passes only the missing EANs to the inherited details task for fetching.
            setEans(addList);

            // No cursor is returned while the missing products are being fetched.
            joinedCursor.close();
            if (null != wishListCursor)
                wishListCursor.close();
            if (null != shopCursor)
                shopCursor.close();

            // Pruning runs here too, and the shop-provider deletion below still applies, even
            // though null is returned.
            pruneWishList(invalidItemsList);
            joinedCursor = null;

        } else {
            // True only when the profile wishlist actually lost at least one row.
            boolean wasActuallyPruned = pruneWishList(invalidItemsList);
            if (joinedCursor.moveToFirst()) {
                // createFilteredCursor returns null only for an empty wishlist cursor; the first
                // join is then kept unchanged.
                Cursor filteredCursor = createFilteredCursor(wishListCursor, queryString, cr, query.getProfileId(), wasActuallyPruned);
                if (filteredCursor != null) {
                    /*
                     * Keep only the wishlist entries whose products
                     * pass the shop filter
                     */
                    joinedCursor.closePrimary();
                    c.close();
                    String shopSelect = getFilteredSelectedString();
                    // The product cursor is rebuilt with the feature filter plus the id and text
                    // selection, then joined the other way round: products by _id to the filtered
                    // wishlist rows by ean.
                    c = new SmartProductCursor(cr.query(ShopItems.Products.CONTENT_URI, PRODUCTS_PROJECTION,
                            TextUtils.isEmpty(shopSelect) ? queryString : shopSelect + " AND " + queryString, null, mSortCriteriaWishList), PRODUCTS_PROJECTION);
                    joinedCursor = new JoinedCursor("_id", c,
                            new String[] { "ean" }, filteredCursor);
                    // The new join no longer uses the original wishlist cursor, so it is closed
                    // here.
                    wishListCursor.close();
                }
                // The total counts the rows of whichever join is returned, so products removed by
                // the filter are not counted.
                query.setAbsoluteTotal(joinedCursor.getCount());
            } else {
                query.setAbsoluteTotal(0);
            }
        }
        /* remove the not purchasable entries from the shop provider wishlist */
        if (invalidItemsList != null && invalidItemsList.size() > 0)
            ShopProviderHelper.deleteWishListItems(cr, invalidItemsList);
        // Null when missing products were queued for fetching; otherwise the join is returned open
        // to the caller.
        return joinedCursor;
    }

    /**
     * Example: wishlist eans "9781234567897" and "abc" give a list with only the first; a null or
     * empty cursor gives an empty list. The cursor is rewound so the join can read it from its
     * first row.
     */
    private ArrayList<String> getEansByWishlistEans(Cursor wishListCursor){
        ArrayList<String> eans = new ArrayList<String>();
        if(wishListCursor!=null && wishListCursor.getCount()>0){
            for (boolean hasItem = wishListCursor.moveToFirst(); hasItem; hasItem = wishListCursor.moveToNext()) {
                String ean = wishListCursor.getString(wishListCursor.getColumnIndex("ean"));
                try {
                    // Used only as a numeric check; a null or non-digit value throws and is
                    // skipped.
                    Long.valueOf(ean);
                } catch (Exception e) {
                    Log.e(TAG, "Invalid EAN in wishlist database " + ean);
                     continue;
                }
                eans.add(ean);
            }
            wishListCursor.moveToFirst();
        }
        return eans;
    }

    /**
     * Returns the profile's wishlist rows, newest _id first, whose products pass the feature
     * filter and the id and text selection. When no product matches, the list is left as IN ().
     */
    private Cursor createFilteredCursor(Cursor wishListCursor,
            String queryString, ContentResolver cr, long profileId, boolean wasActuallyPruned) {
        if (wishListCursor.getCount() <= 0) {
            return null;
        }
        String shopSelect = getFilteredSelectedString();

        if (!TextUtils.isEmpty(shopSelect)) {
            shopSelect += " AND " + queryString;
        } else {
            shopSelect = queryString;
        }

        // Only the ids are read, so this ordering does not change which wishlist rows are
        // selected.
        Cursor shopCursor = cr.query(ShopItems.Products.CONTENT_URI, PRODUCTS_PROJECTION, shopSelect, null, "timestamp DESC");

        String wishListSelect = "profileId=? AND ean IN (";

        Log.d(TAG, "createFilteredCursor: shopSelect = " + shopSelect + ", wishListSelect = " + wishListSelect);

        if (shopCursor != null) {
            if (shopCursor.getCount() > 0) {
                shopCursor.moveToFirst();

                do {
                    int install = shopCursor.getColumnIndex("_id");
                    // Product ids are appended unquoted into the IN list.
                    wishListSelect += shopCursor.getString(install) + ",";
                } while (shopCursor.moveToNext());

                // Drops the trailing comma: ids 11 and 12 give profileId=? AND ean IN (11,12).
                wishListSelect = wishListSelect.substring(0, wishListSelect.length() - 1) + ")";
            } else {
                wishListSelect += ")";
            }

            shopCursor.close();
        }

        Cursor wishListCursorFiltered = cr.query(Profiles.CONTENT_URI_WISHLIST,
                new String[] { "ean" }, wishListSelect,
                new String[] { String.valueOf(profileId) }, "_id DESC");

        Log.d(TAG, "createFilteredCursor: filteredWishListCursor: " + wishListCursorFiltered.getCount());

        return wishListCursorFiltered;
    }

    /**
     * Adds one exclusion per missing feature, all joined with AND; null when features 2, 3, 39 and
     * 40 are all present. Example: only feature 3 missing gives productcode != 'VD'; feature 40
     * missing alone adds six formatcode terms.
     */
    private String getFilteredSelectedString() {
        String shopSelect = null;
        if (!NookApplication.hasFeature(2)) {
            shopSelect = extendFilteredSelectedString(shopSelect, "productcode != 'NE'");
        }
        if (!NookApplication.hasFeature(3)) {
            shopSelect = extendFilteredSelectedString(shopSelect, "productcode != 'VD'");
        }
        if (!NookApplication.hasFeature(39)) {
            for(String format:EPIB_FORMAT_CODES) {
                shopSelect = extendFilteredSelectedString(shopSelect, "formatcode != '"
                        + format + "'");
            }
        }
        if (!NookApplication.hasFeature(40)) {
            for(String format:PDF_FORMAT_CODES) {
                shopSelect = extendFilteredSelectedString(shopSelect, "formatcode != '"
                        + format + "'");
            }
        }
        return shopSelect;
    }

    /**
     * A null start returns b alone, so the first term has no leading AND.
     */
    private String extendFilteredSelectedString(String a, String b) {
        if (a == null)
            return b;
        return a + " AND " + b;
    }

    /**
     * Null or empty input makes no provider call and returns false; otherwise true only if
     * removePurchasedItemFromWishList reports deleted rows.
     */
    private boolean pruneWishList(List <String> eans) {
        boolean pruned = false;
        if (eans != null && eans.size() > 0) {
            int deleted = Profile.removePurchasedItemFromWishList(mContentResolver, eans);
            if (deleted > 0) {
                pruned = true;
            }
        }
        return pruned;
    }
}
