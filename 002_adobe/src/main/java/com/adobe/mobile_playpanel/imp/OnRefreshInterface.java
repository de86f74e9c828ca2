package com.adobe.mobile_playpanel.imp;

/**
 * Fires at the start of the list, the counterpart of onLoadMore.
 */
public interface OnRefreshInterface {


	/**
	 * call this method while the user has scrolled the beginning of the
	 * ListView
	 * 
	 */
	public void onRefresh();
}
