/*
 * Holds four values as plain mutable fields: a click URL, a store URL, an impression URL and the
 * date of an impression ping. Each is read and written only through its getter and setter, with no
 * checks, and toString hands the whole object to Utils.toJsonString.
 */
package com.adobe.core.entity;

import com.adobe.core.webapis.Utils;

import java.util.Date;

public class AppLiftObject {
	private String appLiftClickUrl;

	/**
	 * Stays null until setAppLiftImpressionPingDate is called; the setter stores the Date
	 * reference the caller passes in.
	 */
	private Date appLiftImpressionPingDate;

	private String appLiftImpressionURL;

	private String appLiftStoreUrl;

	public String getAppLiftClickUrl() {
		return appLiftClickUrl;
	}

	public Date getAppLiftImpressionPingDate() {
		return appLiftImpressionPingDate;
	}

	public String getAppLiftImpressionURL() {
		return appLiftImpressionURL;
	}

	public String getAppLiftStoreUrl() {
		return appLiftStoreUrl;
	}

	public void setAppLiftClickUrl(String appLiftClickUrl) {
		this.appLiftClickUrl = appLiftClickUrl;
	}

	public void setAppLiftImpressionPingDate(Date appLiftImpressionPingDate) {
		this.appLiftImpressionPingDate = appLiftImpressionPingDate;
	}

	public void setAppLiftImpressionURL(String appLiftImpressionURL) {
		this.appLiftImpressionURL = appLiftImpressionURL;
	}

	public void setAppLiftStoreUrl(String appLiftStoreUrl) {
		this.appLiftStoreUrl = appLiftStoreUrl;
	}

	@Override
	public String toString() {
		return Utils.toJsonString(this);
	}
}
