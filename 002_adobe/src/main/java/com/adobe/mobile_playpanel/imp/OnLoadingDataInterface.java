package com.adobe.mobile_playpanel.imp;

/**
 * Returns a boxed Boolean, so callers that unbox it must handle null.
 */
public interface OnLoadingDataInterface {
	/**
	 * continue loading data from last point
	 * 
	 * */
	public Boolean LoadingData();
}
