package com.adobe.mobile_playpanel.imp;

/**
 * Implementers start a load for a content id and report failure for the same id.
 */
public interface ChangeContentInterface {

	/**
	 * Fetch data from server
	 * 
	 * @param contentID
	 */
	public void doContentChange(final int contentID);
	
	/**
	 * Show loading failed message
	 * 
	 * @param contentID
	 */
	public void showLoadingFail(final int contentID);
}
