package com.adobe.core.model;

import com.adobe.mobile_playpanel.sc.AnalyticsConstants;

public class MeSettingItem {

	/**
	 * Values for CommType, matching the 0 and 1 documented on the constructors.
	 */
	public final static int NEW_ACTIVITY = 0;
	public final static int CHANGE_CONTENT = 1;

	private int iconURL;
	private String settingName;
	private String titileName;
	private int activityString;
	/**
	 * Stays NEW_ACTIVITY unless set through the public constructor or setCommType.
	 */
	private int CommType = 0;
	private int hintNum = 0;

	/**
	 * Null unless passed to the public constructor or setAnalyticsTag; getAnalyticsAction and
	 * getAnalyticsState throw while it is null.
	 */
	private AnalyticsConstants.MenuItemTag mAnalyticsTag;

	/**
	 * @param IconURL The icon of the setting.
	 */
	private MeSettingItem(int IconURL, String settingName, int activityString) {
		super();
		this.iconURL = IconURL;
		this.settingName = settingName;
		this.activityString = activityString;
	}

	/**
	 * @param IconURL The icon of the setting.
	 * @param CommType The type of the string. 0: New activity, 1: Change content
	 * @param itemTag Analytics tag associated with this setting item.
	 */
	public MeSettingItem(int IconURL, String settingName, int CommType,
			int activityString, AnalyticsConstants.MenuItemTag itemTag) {
		// Chains through the private constructors so icon, name and activity string are set before
		// CommType and then the tag.
		this(IconURL, settingName, CommType, activityString);
		mAnalyticsTag = itemTag;
	}

	/**
	 * @param IconURL The icon of the setting.
	 * @param CommType The type of the string. 0: New activity, 1: Change content
	 */
	private MeSettingItem(int IconURL, String settingName, int CommType, int activityString) {
		this(IconURL, settingName, activityString);
		this.CommType = CommType;
	}

	/**
	 * Convenience method to access action part of analytics tag associated with this setting item.
	 * @return Action part of analytics tag associated with this setting item.
	 */
	public String getAnalyticsAction() {
		return mAnalyticsTag.getAction();
	}

	/**
	 * Convenience method to access state part of analytics tag associated with this setting item.
	 * @return State part of analytics tag associated with this setting item.
	 */
	public String getAnalyticsState() {
		return mAnalyticsTag.getState();
	}

	/**
	 * Associate analytics tag with this setting item.
	 */
	public void setAnalyticsTag(AnalyticsConstants.MenuItemTag analyticsTag) {
		mAnalyticsTag = analyticsTag;
	}

	/**
	 * Accessor for analytics tag associated with this setting item.
	 * @return The analytics tag associated with this setting item.
	 */
	public AnalyticsConstants.MenuItemTag getAnalyticsTag() {
		return mAnalyticsTag;
	}

	public int getIconURL() {
		return iconURL;
	}

	public void setIconURL(int iconURL) {
		this.iconURL = iconURL;
	}

	public String getSettingName() {
		return settingName;
	}

	public void setSettingName(String settingName) {
		this.settingName = settingName;
	}

	public void setTitleName(String titleName) {
		this.titileName = titleName;
	}

	/**
	 * Falls back to the setting name when no title was set, so setTitleName(null) brings the
	 * fallback back.
	 */
	public String getTitleName() {
		String title;
		if (titileName != null) {
			title = titileName;
		} else {
			title = settingName;
		}
		return title;
	}

	public int getActivityString() {
		return activityString;
	}

	public void setActivityString(int activityString) {
		this.activityString = activityString;
	}

	public int getCommType() {
		return CommType;
	}

	public void setCommType(int CommType) {
		this.CommType = CommType;
	}

	public int getHintNum() {
		return hintNum;
	}

	public void setHintNum(int hintNum) {
		this.hintNum = hintNum;
	}

}
