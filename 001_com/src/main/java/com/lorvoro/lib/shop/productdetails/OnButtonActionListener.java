/*
 * Callbacks for product-detail buttons: refresh, purchase, sample and profile-assignment refresh.
 */
package com.lorvoro.lib.shop.productdetails;

public interface OnButtonActionListener {
	void requestRefresh();
	void onPurchase(String action, boolean suppressCoupon);
	void onGetSample(String ean);
	void onRefreshProfileAssignments(String ean);
}
