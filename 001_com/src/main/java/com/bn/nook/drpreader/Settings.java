/*
 * Holds reader display preferences in memory and persists them to the activity's private
 * SharedPreferences. Until loadSettings runs with a non-null activity, the fields keep their
 * built-in defaults and saveSettings writes nothing. The per-tab tip methods read and write
 * mSettings directly, so loadSettings must run before them. On a first run with no stored version,
 * loadSettings writes starting values, migrating old theme ids on 2014 devices. Each display
 * setter saves every value and then posts message 939 to the registered handler, while the tip
 * setters save without notifying.
 */
package com.bn.nook.drpreader;

import com.lorvoro.app.lib.R;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.Constants;
import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.ISettings;
import com.bn.nook.util.DeviceUtils;

public class Settings implements ISettings {
	private final static String TAG = Settings.class.getSimpleName();

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static Settings sSettings = new Settings();

	/**
	 * Receives the change message; while it is null, changes are still saved but nobody is
	 * notified.
	 */
	private Handler mHandler;

	/**
	 * Null until loadSettings gets a non-null activity; saveSettings checks for this, the per-tab
	 * tip methods do not.
	 */
	private SharedPreferences mSettings;
	
	/**
	 * Serializes saveSettings so two saves never build and commit editors at the same time.
	 */
	private Object sSyncObj = new Object();
	
	/**
	 * Holds only the first three characters of the manifest version name, so "4.2.1" is stored as
	 * "4.2".
	 */
	private String mCurrentVersion;

	private boolean mIsPublisherSettings;
	private boolean mIsShowNotes;
	private boolean mShowArticleTip = true;
	private boolean mShowPureReadingTip = true;
	/**
	 * Defaults used before loadSettings; typeface id 3 is the Georgia entry in Parameters.
	 */
	private int mBackgroundColor = 1;
	private int mFontSize = 4;
	private int mLineHeight = 2;
	private int mMargin = 2;
	private int mTextColor = 1;
	private int mTypefaceId = 3;

	public static Settings getInstance() {
		return sSettings;
	}

	private Settings() {
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public int getFontSize() {
		return mFontSize;
	}
	
	public int getLineHeight() {
		return mLineHeight;
	}
	
	public int getMargin(){
		return mMargin;
	}
	
	public int getTextColor() {
		return mTextColor;
	}

	public int getTypefaceId() {
		return mTypefaceId;
	}

	public boolean isPublisherSettings() {
		return mIsPublisherSettings;
	}

	public boolean isShowArticleTip(){
		return mShowArticleTip;
	}

	public boolean isShowPureReadingTip() {
		return mShowPureReadingTip;
	}
	
	/**
	 * The key is the prefix followed by the tab id, so each tab keeps its own flag; a missing key
	 * reads as true.
	 */
	public boolean isShowRLComicsTip(String tabId){
		return mSettings.getBoolean("SHOW_RLCOMICS_TIP" + tabId, true);
	}
	
	public boolean isShowZoomViewTip(String tabId){
		return mSettings.getBoolean("SHOW_ZOOMVIEW_TIP" + tabId, true);
	}
	
	/**
	 * A null activity leaves every field unchanged.
	 */
	public void loadSettings(DRPCommonActivity activity){
		if (Constants.DBG){
			Log.d(TAG, "loadSettings");
		}
		if (activity != null) {
			// Replaced below by the stored MARGIN value, which falls back to this same resource.
			mMargin = activity.getResources().getInteger(R.integer.article_default_margin);
			String appVersionName = DeviceUtils.getVersionNameFromManifest(activity).substring(0, 3);
			mSettings = activity.getPreferences(Activity.MODE_PRIVATE);
			mCurrentVersion = mSettings.getString("CURRENT_VERSION", "");	
			if (Constants.DBG){
				Log.d(TAG, "loadSettings: current version = " + mCurrentVersion + ", latest version = " + appVersionName);
			}

			// No stored version: on 2014 devices, map old BACKGROUND_COLOR and TEXT_COLOR values to the new theme ids.
			if(TextUtils.isEmpty(mCurrentVersion)){
				// store the current version and upgrade the old setting items
				mCurrentVersion = appVersionName;
				// -1 marks a missing TEXT_COLOR key, meaning there is no old setting to migrate.
				int origTextColor = mSettings.getInt("TEXT_COLOR", -1);
				if (origTextColor != -1 && DeviceUtils.getNookDeviceYear() == 2014){
					// The setting item exists and needs an upgrade.
					int origBackgroundColor = mSettings.getInt("BACKGROUND_COLOR", 1);
					// Old values map through getNewThemeId, so an old text color of 3 becomes 5
					// and an old background of 4 becomes 2.
					mTextColor = getNewThemeId(origTextColor);
					mBackgroundColor = getNewThemeId(origBackgroundColor);
					Log.i(TAG, "upgrade old setting: " + origTextColor);
				} else {
					mBackgroundColor = 1;
					mTextColor = 1;
				}
                // Writing CURRENT_VERSION here makes the next launch take the else branch, so
                // migration runs once.
                mSettings.edit()
				.putInt("BACKGROUND_COLOR", mBackgroundColor)
				.putInt("TEXT_COLOR", mTextColor)
                .putInt("FONT_SIZE", activity.getResources().getInteger(R.integer.default_font_size_index))
				.putString("CURRENT_VERSION", mCurrentVersion)
				.commit();
			} else {
				// update SharedPreferences to latest version
				if(!mCurrentVersion.equals(appVersionName)){
					mCurrentVersion = appVersionName;
					mSettings.edit().putString("CURRENT_VERSION", mCurrentVersion).commit();
				}
				mTextColor = mSettings.getInt("TEXT_COLOR", 1);
				mBackgroundColor = mSettings.getInt("BACKGROUND_COLOR", 1);
			}
		    // Read on both paths; the typeface and line height defaults match the field
		    // initializers.
		    mFontSize = mSettings.getInt("FONT_SIZE", activity.getResources().getInteger(R.integer.default_font_size_index));
		    mTypefaceId = mSettings.getInt("FONT_FAMILY", 3);
		    mLineHeight = mSettings.getInt("LINE_HEIGHT", 2);
		    mMargin = mSettings.getInt("MARGIN", activity.getResources().getInteger(R.integer.article_default_margin));
		    mIsShowNotes = mSettings.getBoolean("SHOW_NOTES", true);
		    mIsPublisherSettings = mSettings.getBoolean("PUBLISHER_SETTINGS", false);
		    mShowArticleTip = mSettings.getBoolean("SHOW_ARTICLE_TIP", true);
		    mShowPureReadingTip = mSettings.getBoolean("SHOW_PURE_READING_TIP", true);
		}
	}
	
	
	/**
	 * Writes ten values in one synchronous commit; the per-tab tip flags are not included because
	 * their setters write them directly.
	 */
	public void saveSettings() {
		if (Constants.DBG){
			Log.d(TAG, " [DRP]     [SAVE SETTINGS] ");
		}		
		synchronized (sSyncObj) {
			if (mSettings != null) {
				SharedPreferences.Editor e = mSettings.edit();
	
				e.putInt("TEXT_COLOR", mTextColor);
				e.putInt("BACKGROUND_COLOR", mBackgroundColor);
				e.putInt("FONT_SIZE", mFontSize);
				e.putInt("FONT_FAMILY", mTypefaceId);
				e.putInt("LINE_HEIGHT", mLineHeight);
				e.putInt("MARGIN", mMargin);
				e.putBoolean("SHOW_NOTES", mIsShowNotes);
				e.putBoolean("PUBLISHER_SETTINGS", mIsPublisherSettings);
				e.putBoolean("SHOW_ARTICLE_TIP", mShowArticleTip);
				e.putBoolean("SHOW_PURE_READING_TIP", mShowPureReadingTip);
				e.commit();
			}
		}
	}

	/**
	 * Display setters assign the value and then go through settingsChanged to save and notify.
	 */
	public void setBackgroundColor( int color) {
		this.mBackgroundColor = color;
		settingsChanged();
	}

	public void setFontSize(int size) {
		mFontSize = size;
		settingsChanged();
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void setLineHeight(int height) {
		mLineHeight = height;
		settingsChanged();
	}
	
	public void setMargin(int margin){
		mMargin = margin;
		settingsChanged();
	}

	public void setPublisherSettings(boolean isPublisherSettings) {
		mIsPublisherSettings = isPublisherSettings;
		settingsChanged();
	}
	
	/**
	 * Tip flags are saved but do not trigger the change message.
	 */
	public void setShowArticleTip(boolean showTip) {
		if (Constants.DBG){
			Log.d(TAG, " [DRP]     [SHOW ARTICLE TIP] ");
		}		
		mShowArticleTip = showTip;
		saveSettings();
	}
	
	public void setShowPureReadingTip(boolean showTip) {
		if (Constants.DBG){
			Log.d(TAG, " [DRP]     [SHOW READING TIP] ");
		}		
		mShowPureReadingTip = showTip;
		saveSettings();
	}
	
	/**
	 * Writes only this one key, with the tab id appended, without going through saveSettings.
	 */
	public void setShowRLComicsTip(boolean showTip, String tabid) {
		if (Constants.DBG){
			Log.d(TAG, " [DRP]     [SHOW RL COMICS TIP] ");
		}		
		SharedPreferences.Editor e = mSettings.edit();
		e.putBoolean("SHOW_RLCOMICS_TIP" + tabid, showTip);
		e.commit();
	}
	
	public void setShowZoomViewTip(boolean showTip, String tabid) {
		if (Constants.DBG){
			Log.d(TAG, " [DRP]     [SHOW ZOOM VIEW TIP] ");
		}		
		SharedPreferences.Editor e = mSettings.edit();
		e.putBoolean("SHOW_ZOOMVIEW_TIP" + tabid, showTip);
		e.commit();
	}

	public void setTextColor(int color) {
		mTextColor = color;
		settingsChanged();
	}

	public void setTypefaceId(int typefaceId) {

		mTypefaceId = typefaceId;
		settingsChanged();
	}

	/**
	 * Removing any pending 939 before sending keeps at most one queued, so rapid changes collapse
	 * into a single notification.
	 */
	private void settingsChanged() {
		if(Constants.DBG){
			Log.d(TAG," [DRP]     [SETTINGS CHANGED] ");
		}
		saveSettings();
		if (mHandler != null) {
			mHandler.removeMessages(939);
			mHandler.sendEmptyMessage(939);
		}
		
	}
	
	// Maps an old theme id to its new theme id.
	private int getNewThemeId(int origThemeId){
		// Old ids 5 and 6 both become 3; any id outside 1 to 6 falls back to 1.
		int newThemeId = 1;
		switch (origThemeId){
		case 1:
			newThemeId = 1;
			break;
		case 2:
			newThemeId = 6;
			break;
		case 3:
			newThemeId = 5;
			break;
		case 4:
			newThemeId = 2;
			break;
		case 5:
		case 6:
			newThemeId = 3;
			break;
		default:
			newThemeId = 1;
			break;
		}
		return newThemeId;
	}
}
