package com.adobe.mobile_playpanel.imp;

/**
 * Per the parameter docs, i is a percentage and msg names the kind of work.
 */
public interface OnProgressListenerInterface {
	/**
	 * coordinate with loadmoredata process
	 * 
	 * @param msg execute type
	 * @param i progress %
	 * 
	 */
	public void onSendMessage(String msg, int i);

}
