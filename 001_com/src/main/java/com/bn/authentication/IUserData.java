/*
 * Read-only view of a user's account: identity fields, tokens, validity checks, and a promotion
 * value that may be null.
 */
package com.bn.authentication;

public interface IUserData {
    public boolean isOK();
	public boolean isValidAccountID();
	public String getEmail();
	public long getAccountID();
	public String getCustID();
	public String getToken();
	public String getVodDeviceToken();
	public String getVodUserToken();
	public String getFirstName();
	public String getLastName();
	public String getPromotionOrNull();
}
