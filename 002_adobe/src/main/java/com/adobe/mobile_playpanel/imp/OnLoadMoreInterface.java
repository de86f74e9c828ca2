package com.adobe.mobile_playpanel.imp;

/**
 * Paired with OnRefreshInterface: this one fires at the end of the list.
 */
public interface OnLoadMoreInterface {

	/**
	 * call this method while the user has scrolled the end of the ListView
	 * 
	 */
	public void onLoadMore();
}
