/*
 * Builds ShopQuery objects for keyword or filter searches, category browsing and two custom lists,
 * then passes each to CommonLaunchUtils.openSearchResults to show the results. The search and
 * category methods catch and print any exception while building or launching, so nothing opens and
 * the caller is not told. The custom list methods let exceptions through.
 */
package com.bn.nook.util;

import android.content.Context;
import android.text.TextUtils;

import com.bn.gpb.search.GpbSearch;
import com.bn.gpb.util.GPBAppConstants;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.constants.ShopConstants;
import com.bn.nook.model.ShopQuery;
import com.lorvoro.encore.D;

public class ShopQueryUtils {
	private static final String TAG = "ShopQueryUtils";
	
	@SuppressWarnings("unused")
	public static GPBAppConstants.Endpoint getCloudEndpointFromInt(int cloudEndpoint) {
		GPBAppConstants.Endpoint endPoint;

		// Treats the int as an Endpoint ordinal. Anything out of range, such as -1 or the number
		// of constants, maps to OTHERS instead of throwing.
		if (cloudEndpoint < 0) {
			endPoint = GPBAppConstants.Endpoint.OTHERS;
		} else if (cloudEndpoint >= GPBAppConstants.Endpoint.values().length){
			endPoint = GPBAppConstants.Endpoint.OTHERS;
		} else {
			endPoint = GPBAppConstants.Endpoint.values()[cloudEndpoint];
		}

		return endPoint;
	}
	
	public static void openProductSearch(Context context, String cloudSearch, String keywords, int sortOrder, int productType, boolean showTotalCount, boolean allowProductTypeFilter, boolean sortEnabled, String title,
				boolean isSearch, String baseListName) {
		if (D.D) {
			Log.d(TAG, "openProductSearch - productType: " + productType + ", sortOrder: " + sortOrder 
					+ ", showTotalCount: " + showTotalCount + ", enableProductTypeFilter: " + allowProductTypeFilter + ", enableSort: " + sortEnabled + ", title: " + title);
		}
		ShopQuery query;
		// isSearch only picks the query type, Search or Browse; the fields set below are the same
		// for both.
		if (isSearch) {
			query = new ShopQuery(ShopQuery.QueryType.Search);
		}
		else {
			query = new ShopQuery(ShopQuery.QueryType.Browse);
		}

		try {
			// A non-empty cloudSearch takes over completely: keywords, productType and sortOrder
			// are then ignored, and the query uses the cloud filter alone.
			if (!TextUtils.isEmpty(cloudSearch)) {
				query.setCloudFilter(cloudSearch);
				query.setUseCloudFilterOnly(true);
			} else {
				query.setKeyword(keywords);
				query.setProductType(productType);
				query.setSortType(GpbSearch.SortOrder.valueOf(sortOrder));
			}
			
			// These display options apply in both branches.
			query.setShowTotalCount(showTotalCount);
			query.setLabel(title);
			query.setProductTypeFilterEnabled(allowProductTypeFilter);
			query.setSortEnabled(sortEnabled);
			
			if (D.D) {Log.d(TAG, "openProductSearch query: " + query);}
            CommonLaunchUtils.openSearchResults(context, query);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void openProductsForCategory(Context context, long productCategoryId,
			int sortOrder, boolean showTotalCount, boolean enableProductTypeFilter, boolean enableSort, String title) {
		if (D.D) {
			Log.d(TAG, "openProductsForCategory - id: " + productCategoryId + ", sortOrder: " + sortOrder 
					+ ", showTotalCount: " + showTotalCount + ", enableProductTypeFilter: " + enableProductTypeFilter + ", enableSort: " + enableSort + ", title: " + title);
		}
		
		// setup our query to do what we need later
		ShopQuery query = new ShopQuery(ShopQuery.QueryType.Browse);
		
		try {
			// The category id becomes the Browse query's id; no keyword or product type is set.
			query.setId(productCategoryId);
			query.setSortType(GpbSearch.SortOrder.valueOf(sortOrder));
			query.setShowTotalCount(showTotalCount);
			query.setLabel(title);
			query.setProductTypeFilterEnabled(enableProductTypeFilter);
			query.setSortEnabled(enableSort);
			
			if (D.D) {Log.d(TAG, "openProductsForCategory query: " + query);}
            CommonLaunchUtils.openSearchResults(context, query);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public static void openRecentlyViewed(Context context) {
		// Custom list queries carry only an id, with no sort, label or count options.
		ShopQuery query = new ShopQuery(ShopQuery.QueryType.CustomList);
		// The list ID is the enum ordinal, so reordering ShopConstants.CustomList changes which
		// list opens.
		query.setId(ShopConstants.CustomList.RecentlyViewed.ordinal());
        CommonLaunchUtils.openSearchResults(context, query);
	}

	/**
	 * Works like openRecentlyViewed with a different list ordinal, so the same ordering rule
	 * applies.
	 */
	public static void openWishList(Context context) {
		ShopQuery query = new ShopQuery(ShopQuery.QueryType.CustomList);
		query.setId(ShopConstants.CustomList.WishList.ordinal());
        CommonLaunchUtils.openSearchResults(context, query);
	}
}
