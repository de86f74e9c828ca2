/*
 * Holds the reader's display preferences (colours, font size, typeface, line height, margin and
 * tip flags) in one eagerly created shared instance that serves them through the ISettings
 * getters. Changes reach storage only through saveSettings(), which writes every field to
 * SharedPreferences under fixed keys.
 */
package com.bn.nook.reader.util;

import android.content.SharedPreferences;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.content.Constants;
import com.bn.nook.reader.interfaces.ISettings;

public class Settings implements ISettings {

	private static final String TAG = Settings.class.getSimpleName();
	/**
	 * Created when the class loads, so getInstance() never returns null and needs no locking.
	 */
	private static Settings sSettings = new Settings();

	/**
	 * These starting values stay in effect until a setter changes them.
	 */
	private int mBackgroundColor = 0x01;
	private boolean mIsPublisherSettings;
	private int mFontSize= 0x04;
	private int mLineHeight = 0x02;
	private int mMargin = 0x02;
	private int mTextColor = 0x01;
	private int mTypefaceId = 0x03;
	private boolean mIsShowNotes;
	private boolean mShowArticleTip = true;
	private boolean mShowPureReadingTip = true;
	private SharedPreferences mSettings;
	
	/**
	 * Per-instance lock, but since only one instance exists, it serializes every saveSettings()
	 * call.
	 */
	private Object sSyncObj = new Object();
	
	private Settings() {
		
	}
	
	public static Settings getInstance() {
		return sSettings;
	}


	@Override
	public int getBackgroundColor() {
		return mBackgroundColor;
	}


	@Override
	public int getFontSize() {
		return mFontSize;
	}


	@Override
	public int getLineHeight() {
		return mLineHeight;
	}


	@Override
	public int getMargin() {
		return mMargin;
	}


	@Override
	public int getTextColor() {
		return mTextColor;
	}


	@Override
	public int getTypefaceId() {
		return mTypefaceId;
	}


	@Override
	public boolean isPublisherSettings() {
		return mIsPublisherSettings;
	}
	
	@Override
	public boolean isShowArticleTip() {
		return mShowArticleTip;
	}
	
	
	public void saveSettings() {
		if(Constants.DBG) {
			Log.d(TAG, " [DRP]     [SAVE SETTINGS] ");
		}

		synchronized (sSyncObj) {
			// With no SharedPreferences attached, the save is skipped and the values live only in
			// memory.
			if(mSettings != null) {
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putInt("TEXT_COLOR", mTextColor);
				editor.putInt("BACKGROUND_COLOR", mBackgroundColor);
				editor.putInt("FONT_SIZE", mFontSize);
				editor.putInt("FONT_FAMILY", mTypefaceId);
				editor.putInt("LINE_HEIGHT", mLineHeight);
				editor.putInt("MARGIN", mMargin);
				editor.putBoolean("SHOW_NOTES", mIsShowNotes);
				editor.putBoolean("PUBLISHER_SETTINGS", mIsPublisherSettings);
				editor.putBoolean("SHOW_ARTICLE_TIP", mShowArticleTip);
				editor.putBoolean("SHOW_PURE_READING_TIP", mShowPureReadingTip);
				// commit() writes synchronously, so the values are stored before saveSettings()
				// returns.
				editor.commit();
			}
			
		}
	}

	@Override
	public void setShowArticleTip(boolean show) {
		if(Constants.DBG) {
			Log.d(TAG, " [DRP]     [SHOW ARTICLE TIP] ");
		}
		mShowArticleTip = show;
		// Persists right away rather than waiting for a later save.
		saveSettings();
	}

}
