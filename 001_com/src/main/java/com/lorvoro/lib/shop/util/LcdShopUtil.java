/*
 * Turns a shop endpoint, with its filter, title, product type and sort order, into a ShopQuery and
 * opens the matching screen. handleEndPoint first fills the fields every endpoint shares. The
 * switch then picks the query type and either starts the results activity through ShopUtil or, for
 * product details, opens the details screen directly, using the filter as the product key. A null
 * or unrecognised endpoint never opens a screen; it shows the general error dialog, with a short
 * reason string that tells the two cases apart.
 */
package com.lorvoro.lib.shop.util;

import android.content.Context;
import android.text.TextUtils;

import com.bn.gpb.search.GpbSearch;
import com.bn.gpb.util.GPBAppConstants;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.ShopQuery;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.lib.shop.common.util.ShopUtil;

public class LcdShopUtil extends ShopUtil {
    private static final String TAG = LcdShopUtil.class.getSimpleName();

    public LcdShopUtil() {

    }

    /**
     * cloudFilter does a different job for each endpoint: a filter string for search, a numeric
     * list id for curated lists, and a product key for details. The title becomes the query label.
     */
    public static void handleEndPoint(Context context, GPBAppConstants.Endpoint endpoint, String cloudFilter,
                                      String title, int productType, GpbSearch.SortOrder sortOrder, boolean showTotalCount) {
        ShopQuery shopQuery = new ShopQuery();
        shopQuery.setCloudFilter(cloudFilter);
        shopQuery.setLabel(title);
        shopQuery.setShowTotalCount(showTotalCount);
        if (D.D) {
            Log.d(TAG, "goToResultsListActivity endpoint=" + (endpoint != null ? endpoint.getId() : null) +
                    ", filter =" + cloudFilter + ", title=" + title);
        }
        if (endpoint != null) {
            switch (endpoint) {

                case INSTANT_COLLECTION_DETAILS:
                    shopQuery.setQueryType(ShopQuery.QueryType.InstantCollectionsProducts);
                    ShopUtil.startResultsActivity(context, shopQuery);
                    break;

                case SEARCH:
                    // The query starts as Search and is switched to Browse below when a product
                    // type is given; the product type and sort order are set either way.
                    shopQuery.setQueryType(ShopQuery.QueryType.Search);
                    shopQuery.setProductType(productType);
                    // -1 means no specific product type; anything else is a browse query
                    if (productType != -1) {
                        shopQuery.setQueryType(ShopQuery.QueryType.Browse);
                    }
                    shopQuery.setSortType(sortOrder);
                    shopQuery.setUseCloudFilterOnly(true);
                    ShopUtil.startResultsActivity(context, shopQuery);
                    break;

                case CDS_PRODUCTS:
                    try {
                        shopQuery.setQueryType(ShopQuery.QueryType.CuratedList);
                        // The filter must parse as a long, so "12345" becomes id 12345. A null or
                        // non-numeric filter throws NumberFormatException, which is only printed,
                        // and no activity is started.
                        shopQuery.setId(Long.valueOf(cloudFilter));
                        ShopUtil.startResultsActivity(context, shopQuery);
                    } catch (final NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
                case PNR:
                    shopQuery.setQueryType(ShopQuery.QueryType.ProductRecommendations);
                    ShopUtil.startResultsActivity(context, shopQuery);
                    break;
                case PDS:
                    // A null or empty filter opens nothing and shows no error dialog, unlike the
                    // default branch.
                    if (!TextUtils.isEmpty(cloudFilter)) {
                        LaunchUtils.showProductDetails(context, cloudFilter, null);
                    }
                    break;
                default:
                    // Error code 0 with the reason "Invalid EndPoint" separates an unhandled
                    // endpoint from the null case below.
                    LaunchUtils.showErrorDialog(context,
                            context.getString(R.string.dialog_error_general_title),
                            context.getString(R.string.dialog_error_general_msg),
                            0,
                            "Invalid EndPoint",
                            null
                    );

                    break;
            }

        } else {
            LaunchUtils.showErrorDialog(context,
                    context.getString(R.string.dialog_error_general_title),
                    context.getString(R.string.dialog_error_general_msg),
                    0,
                    "Null EndPoint",
                    null
            );
        }
    }

}
