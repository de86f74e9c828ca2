/*
 * Holds the reader's text and display preferences in memory and persists them to a
 * SharedPreferences file. onNewBook loads every field from that file, updating the stored version
 * and migrating an old theme on first run. The getters fill unset fields lazily from
 * ReaderCommonUIConstants defaults, or from fixed defaults for margins. saveBookSettingsLocally
 * writes everything back. Margin size is kept in two fields, and Book's product type decides which
 * one getMarginSize and setMarginSize use. Every key is prefixed with mPrefix, so instances with
 * different prefixes keep separate values in the same file.
 */
package com.bn.nook.reader.lib.model;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.lib.util.ReaderCommonUIConstants;
import com.bn.nook.util.DeviceUtils;

public class UserPreferences  {
    
    private static final String TAG = UserPreferences.class.getSimpleName();
    
	/**
	 * -1 marks a value not loaded or set yet; the getters replace it with a default on first read.
	 */
	private int mBackgroundColor = -1;
	private int mLineSpacing = -1;
	private int mMarginSize = -1;
	private int mPeriodicalMarginSize = -1;
	private double mFontSize = -1; 
	private String mFontStyle;
	private String mUserName;
	private String mCreditCardNumber;
	private String mCurrentVersion;
	private boolean mIsPublisherDefaultSettings;
	private boolean mIsShowHighlights;
	
	/**
	 * Prepended to every key. The empty prefix also changes the publisher_defaults default in
	 * onNewBook.
	 */
	private String mPrefix = "";
	
	private SharedPreferences mUserPreferences;
	
	/**
	 * Delegates to the activity's instance rather than keeping a static one.
	 */
	public static UserPreferences getInstance() {
	    return ReaderApplication.getActivity().getUserPreferences();
	}
	
	public UserPreferences(String prefix) {
	    mPrefix = prefix;
	}
	
	public int getBGColor(){
	    if(mBackgroundColor==-1)
	        mBackgroundColor = ReaderCommonUIConstants.getInstance().getDefaultTheme();
	    
	    return mBackgroundColor;
	}

	public String getCreditCardNumber(){
		return mCreditCardNumber;
	}

	/**
	 * Always returns the general margin, whatever the product type; saveBookSettingsLocally uses
	 * it so that both margins are saved.
	 */
	public int getCurrentMarginSize(){
        if(mMarginSize==-1)
            mMarginSize = 2;

        return mMarginSize;
	}
	
    public int getCurrentPeriodicalMarginSize(){
        if(mPeriodicalMarginSize==-1)
            mPeriodicalMarginSize = 1;

        return mPeriodicalMarginSize;
    }	

	public double getFontSize(){
	    if(mFontSize == -1)
	        mFontSize = ReaderCommonUIConstants.getInstance().getDefaultFontSize(ReaderApplication.getActivity());
	    
	    return mFontSize;
	}
	
	public String getFontStyle(){
	    if(mFontStyle==null)
	        mFontStyle = ReaderCommonUIConstants.getInstance().getDefaultFontFamily();

        return mFontStyle;
	}
	
	public int getLineSpacing(){
        if(mLineSpacing==-1)
            mLineSpacing = ReaderCommonUIConstants.getInstance().getDefaultLineSpacing();

        return mLineSpacing;	    
	}
	
	/**
	 * Product types 2 and 3 read the periodical margin, with default 1; any other type reads the
	 * general margin, with default 2.
	 */
	public int getMarginSize(){
        if(Book.getInstance().getProductType() != 3 && Book.getInstance().getProductType() != 2) { 
            if(this.mMarginSize==-1)
                this.mMarginSize = 2;
            
            return this.mMarginSize;
	    }
        else {              
	        if(mPeriodicalMarginSize==-1)
                mPeriodicalMarginSize =1 ;
	        
	        return mPeriodicalMarginSize;	  
	    }

	}
	
	public String getUserName(){
		return mUserName;
	}
	
    /**
     * The file name combines a fixed name with the activity's profile id, and mode 0 makes the
     * file private to the app. It is opened once and then cached.
     */
    public SharedPreferences getUserPreferences() {
        if (mUserPreferences==null) {
          mUserPreferences = ReaderApplication.getActivity().getSharedPreferences("ReaderPreferences"+ReaderApplication.getActivity().getProfileID(),0);
        }
        return mUserPreferences;
    }
	
	public boolean isPublisherDefaultSettings(){
		return mIsPublisherDefaultSettings;
	}	
	
	public boolean isShowHighlightsSetting(){
		return mIsShowHighlights;
	}


    /**
     * Reloads every field from storage, so any value set in memory and not yet saved is
     * overwritten.
     */
    public void onNewBook() {

        String latestVersion = DeviceUtils.getVersionNameFromManifest(ReaderApplication.getActivity());
        // Keeps only the first three characters of the version name, so it requires a name at
        // least three characters long, or substring throws.
        latestVersion = latestVersion.substring(0, 3);
        getUserPreferences();
        mCurrentVersion = mUserPreferences.getString(mPrefix + "current_version", "");

        // An empty stored version means first run. The theme is then migrated or defaulted, and it
        // is written together with the version.
        if (TextUtils.isEmpty(mCurrentVersion)) {
            mCurrentVersion = latestVersion;
            int oldTheme = mUserPreferences.getInt(mPrefix + "bgcolor", -1);
            if (oldTheme != -1 && DeviceUtils.isHardwareAvatar()) { // Invalid value - means not there
                mBackgroundColor = getNewThemeId(oldTheme);
                Log.i(TAG, "upgrade old setting: " + oldTheme);
            } else {
                mBackgroundColor = ReaderCommonUIConstants.getInstance().getDefaultTheme();
            }
            mUserPreferences.edit()
                .putString(mPrefix + "current_version", mCurrentVersion)
                .putInt(mPrefix + "bgcolor", mBackgroundColor).commit();

        } else {
            if (!mCurrentVersion.equals(latestVersion)) {
                mCurrentVersion = latestVersion;
                mUserPreferences.edit().putString(mPrefix + "current_version", mCurrentVersion).commit();
            }
            mBackgroundColor = mUserPreferences.getInt(mPrefix + "bgcolor", ReaderCommonUIConstants.getInstance().getDefaultTheme());
        }
        mLineSpacing = mUserPreferences.getInt(mPrefix + "line_spacing", ReaderCommonUIConstants.getInstance().getDefaultLineSpacing());
        mMarginSize = mUserPreferences.getInt(mPrefix + "margin_size", 2);
        mPeriodicalMarginSize = mUserPreferences.getInt(mPrefix + "periodical_margin_size",1);
        mFontSize = mUserPreferences.getInt(mPrefix + "font_size", (int)(ReaderCommonUIConstants.getInstance().getDefaultFontSize(ReaderApplication.getActivity())*100));
        // Values under 100 are taken as unscaled and raised first. Example: stored 150 gives 1.5;
        // stored 2 becomes 200 and gives 2.0.
        if (Math.abs(mFontSize) < 100)
           mFontSize *= 100;
        mFontSize/=100; // font size is stored as an int scaled by 100
        mFontStyle = mUserPreferences.getString(mPrefix + "font_style", ReaderCommonUIConstants.getInstance().getDefaultFontFamily());

        // With no prefix, publisher defaults start off; with any prefix, they start on.
        if (mPrefix.equals(""))
            mIsPublisherDefaultSettings = mUserPreferences.getBoolean(mPrefix + "publisher_defaults", false);
        else
            mIsPublisherDefaultSettings = mUserPreferences.getBoolean(mPrefix + "publisher_defaults", true);

        mIsShowHighlights = mUserPreferences.getBoolean(mPrefix + "show_highlights", true);
    }
    
    /**
     * Maps 2 to 6, 3 to 5, 4 to 2, and 5 or 6 to 3; every other value, including 1, gives 1.
     */
    private int getNewThemeId(int oldThemeId) {

        int newThemeId = 1;

        switch (oldThemeId) {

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
        }
        return newThemeId;
    }
    
	/**
	 * Sets whether highlights are shown and saves state to the preferences.
	 * @param isShowHighlight
	 */
	public void setShowHighlightSetting(boolean isShowHighlight){
		mIsShowHighlights = isShowHighlight;
		saveBookSettingsLocally();
	}
	
	/**
	 * Goes through the getters, so any unset field is first replaced by its default and that
	 * default is what gets saved.
	 */
	public void saveBookSettingsLocally(){
	    getUserPreferences().edit().
	        putString(mPrefix + "current_version", mCurrentVersion).
	        putString(mPrefix + "font_style", getFontStyle()).
	        putInt(mPrefix + "font_size", (int)(getFontSize()*100)).
	        putInt(mPrefix + "bgcolor", getBGColor()).
	        putInt(mPrefix + "margin_size", getCurrentMarginSize()).
                putInt(mPrefix + "periodical_margin_size", getCurrentPeriodicalMarginSize()).
	        putInt(mPrefix + "line_spacing", getLineSpacing()).
	        putBoolean(mPrefix + "publisher_defaults", isPublisherDefaultSettings()).
	        putBoolean(mPrefix + "show_highlights", isShowHighlightsSetting()).
	        commit();

	}
	
	public void setBGColor(int color) {
	    mBackgroundColor = color;
	}
	
	public void setCurrentPeriodicalMarginSize(int periodicalMarginSize) {
	    mPeriodicalMarginSize = periodicalMarginSize;
	}
	
	public void setFontSize(double fontSize) {
	    mFontSize = fontSize;
	}

	public void setFontStyle(String fontStyle) {
	    mFontStyle = fontStyle;
	}

	public void setLineSpacing(int lineSpacing){
	    mLineSpacing = lineSpacing;
	}
	
	/**
	 * Like getMarginSize, it routes product types 2 and 3 to the periodical margin.
	 */
	public void setMarginSize(int marginSize){
	    int productType = Book.getInstance().getProductType();
	    if(productType == 3 || productType == 2)
	        mPeriodicalMarginSize = marginSize;
	    else
	        mMarginSize = marginSize;
	}
	
	public void setPublisherDefaultSettings(boolean isPublisherDefault){
		mIsPublisherDefaultSettings = isPublisherDefault;
	}
	
	/**
	 * Set user credentials
	 * @param username
	 * @param creditCardNumber
	 */
	public void setUserCredentials(String username, String creditCardNumber){
		this.mUserName = username;
		this.mCreditCardNumber = creditCardNumber;
	}
	
	/**
	 * Clears the publisher-default flag and resolves each Texter id to a value. The background id
	 * is the exception and is stored as given. The margin goes to the periodical or general field
	 * depending on the product type of the book passed in. Nothing is saved until
	 * saveBookSettingsLocally is called.
	 */
	public void updateOnPublisherSettingsOff(Book book, Texter t) {
	    mIsPublisherDefaultSettings = false;
	    mFontStyle = ReaderCommonUIConstants.getInstance().getFontFamily(t.getFontFamilyId());
	    
	    mFontSize = ReaderCommonUIConstants.getInstance().getFontSize(t.getFontSizeId());
        mBackgroundColor = t.getBgId(); 
	    mLineSpacing = ReaderCommonUIConstants.getInstance().getLineSpacing(t.getLineSpacingId());

	    int productType = book.getProductType();
	    if(productType == 3 || productType == 2)
    	    mPeriodicalMarginSize = ReaderCommonUIConstants.getInstance().getMarginSize(t.getMarginId());
	    else
    	    mMarginSize = ReaderCommonUIConstants.getInstance().getMarginSize(t.getMarginId());
	}
	
}
