/*
 * Builds the browsing-history cursor for a profile and attaches a map of locker products keyed by
 * EAN. getHistoryItems queries the user-list provider, wraps the result in a SearchResultCursor
 * with the same projection and records the row count on the ShopQuery. When rows exist, the
 * numeric child ids are collected as EANs and the matching valid locker products are loaded as
 * parcelable copies. After collection the input cursor is moved back to its first row.
 */
package com.lorvoro.lib.shop.common.util;

import com.bn.nook.constants.ShopItems;
import android.content.ContentResolver;
import android.database.Cursor;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.ShopQuery;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.product.SearchResultCursor;
import com.bn.nook.model.profile.Profile;

import java.util.ArrayList;
import java.util.HashMap;

public class ShopQueryHelper {

    /**
     * Both the provider query and the SearchResultCursor wrapper receive this projection, so they
     * share one column order.
     */
    public static final String[] USER_LIST_RESULTS_PROJECTION = {
        "mappings._id",
        "child_id",
        "time_updated",
        "producttype",
        "title",
        "author",
        "avgrating",
        "ratings",
        "shortsynopsis",
        "onlineprice",
        "formatcode",
        "browseable_minutes",
        "iscoming",
        "imgthumburl",
        "imgcoverurl",
        "issueean", "issueprice",
        "subscription_ean", "subscription_price",
        "deliveryfrequency",
        "deliveryfrequencystring",
        "publisher",
        "available",
        "islendable",
        "publishdate",
        "extra", "pottermore_url",
        "currency_code", "isSubscription",
        "contributors",
        "series_id",
        "isMature",
        "purchase_option",
        "ageRangeMin",
        "ageRangeMax",
        "language",
        "video_info"
    };

    public static Cursor getHistoryItems(ContentResolver resolver, ShopQuery shopQuery) {

        // -1 means no profile has been chosen; the current profile is looked up and written back
        // into the query.
        if(shopQuery.getProfileId() == -1) {
            Profile.ProfileInfo profile = Profile.getCurrentProfileInfo(resolver);
            shopQuery.setProfileId(profile.getId());
        }
        Long profileId = shopQuery.getProfileId();

        // History rows are those whose parent is 'History' and whose extra column holds the
        // profile id, e.g. profile 7 gives "parent_id='History' AND extra=7".
        String selectionBase = "parent_id" + "='History'" + " AND " + "extra" + "=" + profileId;

        // Newest entries come first.
        Cursor cursor = resolver.query(ShopItems.UserListProducts.CONTENT_URI, USER_LIST_RESULTS_PROJECTION, selectionBase, null, "time_updated" + " DESC");

        SearchResultCursor src = new SearchResultCursor(cursor, USER_LIST_RESULTS_PROJECTION);
        if(src.moveToFirst()) {
            // The total is the full row count of this query.
            shopQuery.setAbsoluteTotal(src.getCount());
            // Now we create the locker product mapping.
            HashMap<String, Product> map = getLockerMapFromCursor(src);
            src.setLockerProductMap(map);
            // end of locker product mapping.
        } else {
            // With no rows the total is 0 and no locker map is attached.
            shopQuery.setAbsoluteTotal(0);
        }

        return src;
    }

    /**
     * Makes one locker query for all collected EANs and stores only valid products, as parcelable
     * copies keyed by product EAN; a repeated EAN keeps the last copy. The locker cursor is closed
     * here, while the input cursor stays open.
     */
    public static HashMap<String, Product> getLockerMapFromCursor(Cursor cursor) {
        HashMap<String, Product> map = new HashMap<String, Product>();
        final ArrayList<String> eans = getEansFromCursor(cursor);
        Cursor lockerCursor = Products.getLibraryItemCursorByEans(NookApplication.getContext(), eans);
        if (lockerCursor != null) {
            lockerCursor.moveToFirst();
            while(!lockerCursor.isAfterLast()) {
                Product product = Products.newLockerProductFromCursorAtPosition(lockerCursor, lockerCursor.getPosition());
                if(product.isValid()) {
                    map.put(product.getProductEan(), ParcelableProduct.copyOf(product));
                }
                lockerCursor.moveToNext();
            }
            lockerCursor.close();
        }

        return map;
    }

    private static ArrayList<String> getEansFromCursor(Cursor cursor) {
        final ArrayList<String> eans = new ArrayList<String>();

        // Retrieve ean list from the results of query
        if ((cursor != null) && (cursor.getCount() > 0)) {
            final int childIdx = cursor.getColumnIndex("child_id");
                for (boolean nextExists = cursor.moveToFirst(); nextExists; nextExists = cursor.moveToNext()) {
                    String childId = cursor.getString(childIdx);
                    // Filter non-ean IDs: skip any ID that doesn't parse as a long
                    try {
                        // Only ids that parse as a long are kept: "9781234" stays and "abc" is
                        // skipped; a null id also fails to parse and is skipped.
                        Long.valueOf(childId);
                    } catch (Exception e) {
                        continue;
                    }
                    eans.add(childId);
            }
            // Rewinds so callers still find the cursor on its first row, as it was when
            // getHistoryItems called this.
            cursor.moveToFirst();
        }

        return eans;
    }

}
