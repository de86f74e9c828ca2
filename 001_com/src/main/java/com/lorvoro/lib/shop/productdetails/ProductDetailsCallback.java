/*
 * Events a product details screen reports: text changes, link clicks, refresh, dismiss, slot
 * selection and back.
 */
package com.lorvoro.lib.shop.productdetails;

public interface ProductDetailsCallback {
	void onTextChanged(String key);
	void onLinkClicked(String link);
	void onRefresh();
	void onDismiss();
	void onItemSelected(String slotId, boolean manual);
	void onBack();
}
