/*
 * Keeps the reader's text and display preferences in memory and persists them to a
 * SharedPreferences file per profile. onLoad fills the fields from storage. For any field not yet
 * loaded or set, the getters replace the -1 or null marker with a default from ReaderCommonUIUtils
 * or a resource on first read. Setters change only the in-memory value; nothing reaches storage
 * until saveBookSettingsLocally writes every field back. Margins are kept in two slots, and the
 * product type chooses which slot is read or written.
 */
package com.bn.nook.reader.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.bn.nook.util.DeviceUtils;

public class UserPreferences extends com.bn.nook.reader.lib.model.UserPreferences {

	private static final String TAG = UserPreferences.class.getSimpleName();
	private String mCreditCardNumber = null;

	private String mUserName = null;
	private ReaderActivity mReaderActivity;
	/**
	 * -1 marks a numeric setting as not yet loaded or set; the getters replace it with a default
	 * on first read.
	 */
	private int mBackgroundColor = -1;
	private int mLineSpacing = -1;
	private int mMarginSize = -1;
	private int mPeriodicalMarginSize = -1;
	/**
	 * Profile the cached preference file was opened for. A mismatch with the activity's current
	 * profile makes the file reopen and onLoad reload.
	 */
	private long mProfileID = 0;

	private double mFontSize = -1.0;
	private String mFontStyle;
	private String mFontWeight;
	private String mJustification;
	private boolean mIsPublisherDefaultSettings;
	private boolean mIsShowHighlights;

	private SharedPreferences mUserPreferences;
	/**
	 * First three characters of the app version name as last stored; every save writes it back.
	 */
	private String mCurrentVersion;

	public UserPreferences(ReaderActivity readerActivity) {
		super("");
		mReaderActivity = readerActivity;
	}

	public int getBGColor() {
		if (mBackgroundColor == -1) {
			int bgcolor = ReaderCommonUIUtils.getDefaultTheme();
			mBackgroundColor = bgcolor;
		}
		return mBackgroundColor;
	}

	public String getCreditCardNumber() {
		return mCreditCardNumber;
	}

	public int getCurrentMarginSize() {
		if (mMarginSize == -1) {
			int marginSelection = ReaderApplication.getContext().getResources().
					getInteger(R.integer.default_margin_selection);
			mMarginSize = marginSelection;
		}
		return mMarginSize;
	}

	public int getCurrentPeriodicalMarginSize() {
		if (mPeriodicalMarginSize == -1) {
			mPeriodicalMarginSize = 1;
		}
		return mPeriodicalMarginSize;
	}

	public double getFontSize() {
		if (mFontSize == -1.0) {
			double fontSize = ReaderCommonUIUtils.getDefaultFontSize(mReaderActivity);
			mFontSize = fontSize ;
		}
		return mFontSize;
	}

	public String getFontStyle() {
		if(mFontStyle == null)
			mFontStyle = ReaderCommonUIUtils.getDefaultFontFamily();
		return mFontStyle;
	}

	public String getFontWeight() {
		if(mFontWeight == null)
			mFontWeight = ReaderCommonUIUtils.getDefaultFontWeight();
		return mFontWeight;
	}

	public int getLineSpacing() {
		if (mLineSpacing == -1) {
			int lineSpacing = ReaderCommonUIUtils.getDefaultLineSpacing(mReaderActivity);
			mLineSpacing = lineSpacing;
		}
		return mLineSpacing;
	}

	/**
	 * The slot is chosen from the Book singleton's product type at call time, so the answer
	 * changes when a book of another type is open. The periodical slot defaults to 1.
	 */
	public int getMarginSize() {
		int type = Book.getInstance().getProductType();
		// Product types 3 and 2 are periodicals
		if(type == 3 || type == 2) {
			if (mPeriodicalMarginSize == -1) {
				mPeriodicalMarginSize = 1;
			}
			return mPeriodicalMarginSize;
		}
		if(mMarginSize == -1) {
			int marginSelection = ReaderApplication.getContext().getResources().getInteger(R.integer.default_margin_selection);
			mMarginSize = marginSelection;
		}
		return mMarginSize;
	}

	/**
	 * Caches an empty string when unset, so this never returns null.
	 */
	public String getJustification() {
		if( mJustification == null )
		{
			mJustification = "";
		}
		return mJustification;
	}

	public String getUserName() {
		return mUserName;
	}

	public boolean isPublisherDefaultSettings() {
		return mIsPublisherDefaultSettings;
	}

	public boolean isShowHighlightsSetting() {
		return mIsShowHighlights;
	}

	/**
	 * Reloads every field only when no file is open yet or the profile has changed. Otherwise
	 * in-memory values are kept, including unsaved changes made through setters.
	 */
	public void onLoad() {

		String currentVersion = DeviceUtils.getVersionNameFromManifest(mReaderActivity);

		// Keep only the first three characters of the version name
		currentVersion = currentVersion.substring(0,3);

		// getUserPreferences updates mProfileID and the cached file, so a later call for the same
		// profile skips this block.
		if (mUserPreferences == null || mProfileID != mReaderActivity.getProfileID()) {
			// Retrieve the user preferences
			getUserPreferences();

			mCurrentVersion = mUserPreferences.getString("current_version", "");

			if (Constants.DBG)
				Log.d(TAG, "onLoad: current version = " + mCurrentVersion + " latest version = " + currentVersion);

			// An empty stored version means none was ever saved. The theme is then migrated
			// through getNewThemeId from an older stored bgcolor, only on a device reporting the
			// year checked below, or is reset to the default theme.
			if (TextUtils.isEmpty(mCurrentVersion)) {
				mCurrentVersion = currentVersion;

				// No stored version: new installation or upgrade from an older release
				int oldBgColor = mUserPreferences.getInt("bgcolor", -1);

				// We need to update the version stored in the shared preferences file along with the theme
				if (oldBgColor != -1 && DeviceUtils.getNookDeviceYear() == 2014) {
					mBackgroundColor = getNewThemeId(oldBgColor);
					Log.i(TAG, "onLoad: Upgrade old setting: " + oldBgColor);
				} else {
					mBackgroundColor = ReaderCommonUIUtils.getDefaultTheme();
				}

				// Stores the version together with the chosen theme, so later loads take the else
				// branch and the migration is not repeated.
				mUserPreferences.edit().putString("current_version", mCurrentVersion).putInt("bgcolor", mBackgroundColor).commit();
			} else {
				// If the version has changed, then we just save it
				if (!mCurrentVersion.equals(currentVersion)) {
					mCurrentVersion = currentVersion;
					mUserPreferences.edit().putString("current_version", mCurrentVersion).commit();
				}

				mBackgroundColor = mUserPreferences.getInt("bgcolor", ReaderCommonUIUtils.getDefaultTheme());
			}

			mLineSpacing = mUserPreferences.getInt("line_spacing", ReaderCommonUIUtils.getDefaultLineSpacing(mReaderActivity));
			// Rewrites mLineSpacing in place for the three older values. The corrected value
			// reaches storage only on the next save.
			convertOldLineSpacingValues(mLineSpacing);
			mMarginSize = mUserPreferences.getInt("margin_size",  ReaderApplication.getContext().getResources().getInteger(R.integer.default_margin_selection));
			mPeriodicalMarginSize = mUserPreferences.getInt("periodical_margin_size", 1);
			// The font size is stored scaled by 100; values below 100 are scaled up before converting back
			mFontSize = mUserPreferences.getInt("font_size",  (int) (ReaderCommonUIUtils.getDefaultFontSize(mReaderActivity) * 100));

			// Example: a stored 150 is not below 100, so it becomes 1.5. A stored 18 is below 100,
			// is scaled to 1800, and becomes 18.0.
			if (Math.abs(mFontSize) < 100)
			{
				mFontSize = mFontSize * 100;
			}
			mFontSize = mFontSize / 100.0;

			mFontStyle = mUserPreferences.getString("font_style", ReaderCommonUIUtils.getDefaultFontFamily());
			mFontWeight = mUserPreferences.getString("font_weight", ReaderCommonUIUtils.getDefaultFontWeight());
			mIsPublisherDefaultSettings = mUserPreferences.getBoolean("publisher_defaults", false);
			mIsShowHighlights = mUserPreferences.getBoolean("show_highlights", true);
			mJustification = mUserPreferences.getString("justification", ReaderCommonUIUtils.getDefaultJustification());
		}
	}

	private void convertOldLineSpacingValues(int lineSpacing) {
		switch (lineSpacing)  {
			case 113: mLineSpacing = 130; break;
			case 145: mLineSpacing = 160; break;
			case 170: mLineSpacing = 200; break;
		}
	}

	public void setShowHighlightSetting(boolean on) {
		mIsShowHighlights = on;

		saveBookSettingsLocally();
	}

	/**
	 * Uses the getters rather than the fields, so any unset setting is written out as its default
	 * and becomes a stored value.
	 */
	public void saveBookSettingsLocally() {
		if (Constants.DBG) Log.d(TAG, "saveBookSettingsLocally");

		getUserPreferences().edit().putString("current_version", mCurrentVersion)
				.putString("font_weight", getFontWeight())
				.putInt("font_size", (int) (getFontSize() * 100)) // Stored as an int scaled by 100
				.putInt("bgcolor", getBGColor())
				.putInt("margin_size", getCurrentMarginSize())
				.putInt("periodical_margin_size", getCurrentPeriodicalMarginSize())
				.putInt("line_spacing", getLineSpacing())
				.putBoolean("publisher_defaults", isPublisherDefaultSettings())
				.putBoolean("show_highlights", isShowHighlightsSetting())
				.putString("justification", getJustification()).commit();

		// Font style goes in a second commit. It is skipped for Original Fonts or an empty string,
		// which leaves the previously stored style in place.
		if(!getFontStyle().equals("Original Fonts") && !getFontStyle().isEmpty())
			getUserPreferences().edit().putString("font_style", getFontStyle()).commit();
	}

	public void setBGColor(int mBGColor) {
		mBackgroundColor = mBGColor;
	}

	public void setCurrentPeriodicalMarginSize(int currentPeriodicalMargin) {
		mPeriodicalMarginSize = currentPeriodicalMargin;
	}

	public void setFontSize(double requiredFontSize) {
		if (Constants.DBG) Log.d(TAG, "setFontSize: " + requiredFontSize);
		mFontSize = requiredFontSize;
	}

	public void setFontStyle(String mFontStyle) {
		this.mFontStyle = mFontStyle;
	}

	public void setFontWeight(String weight) {
		mFontWeight = weight;
	}

	public void setLineSpacing(int currentLineSpacing) {
		mLineSpacing = currentLineSpacing;
	}

	public void setMarginSize(int requiredMarginSize) {
		int bookType = Book.getInstance().getProductType();
		if(bookType == 3 || bookType == 2) {
			mPeriodicalMarginSize = requiredMarginSize;
		} else {
			mMarginSize = requiredMarginSize;
		}
	}

	public void setJustification(String justify) {
		mJustification = justify;

	}

	public void setPublisherDefaultSettings(boolean value) {
		mIsPublisherDefaultSettings = value;
	}

	public void setUserCredentials(String userName, String ccName) {
		mUserName = userName;
		mCreditCardNumber = ccName;
	}

	/**
	 * Applies a Texter: each id is converted through ReaderCommonUIUtils, while the font weight
	 * and background id are stored as given. The margin slot follows the passed book's product
	 * type, not the singleton's.
	 */
	public void updateOnPublisherSettingsOff(Book book, Texter texter) {
		mIsPublisherDefaultSettings = false;
		mFontStyle = ReaderCommonUIUtils.getFontFamily(texter.getFontFamilyId());
		mFontWeight = texter.getFontWeight();
		mFontSize = ReaderCommonUIUtils.getFontSize(texter.getFontSizeId());

		this.mBackgroundColor = texter.getBgId();
		mLineSpacing = ReaderCommonUIUtils.getLineSpacing(texter.getLineSpacingId());

		if(book.getProductType() == 3 || book.getProductType() == 2) {
			mPeriodicalMarginSize = ReaderCommonUIUtils.getMarginSize(texter.getMarginId());
		} else {
			mMarginSize = ReaderCommonUIUtils.getMarginSize(texter.getMarginId());
		}
	}

	/**
	 * Returns the note indicator, scaled to a square no larger than the smaller of one line height
	 * and margins[1] when the decoded image is wider than that limit; narrower images keep their
	 * own size.
	 */
	public Bitmap getNoteIcon(Context context) {
		Resources r = context.getResources();
		int productType = Book.getInstance().getProductType();
		float margins[] = ReaderCommonUIUtils.getMargins(productType != 3 && productType != 2 ? mMarginSize
				: mPeriodicalMarginSize);
		// The line spacing is divided as a float. At 300 dpi, round(50) times 160 / 100 = 1.6 gives
		// 80 pixels, and margins[1] then caps this.
		float maxHeight = Math.round(ReaderCommonUIUtils.getDpi() * 0.16666667F) *
						(getLineSpacing() / 100.0F);

		maxHeight= Math.min(maxHeight, margins[1]);
		Bitmap decodeResource = BitmapFactory.decodeResource(r,R.drawable.bn_ic_note_indicator_normal);
		if(decodeResource.getWidth() > maxHeight) {
			int mSize = (int)maxHeight;
			Bitmap bm = Bitmap.createScaledBitmap(decodeResource, mSize, mSize, false);

			// createScaledBitmap can return the source itself when the size already matches, so
			// the source is recycled only when a new bitmap was made.
			if(bm != decodeResource){
				decodeResource.recycle();
			}
			decodeResource = bm;
		}
		return decodeResource;
	}

	/**
	 * Opens a file named ReaderPreferences followed by the profile ID, so each profile keeps its
	 * own settings. The handle is cached until the activity's profile ID changes.
	 */
	public SharedPreferences getUserPreferences() {
		if (mUserPreferences == null || mProfileID != mReaderActivity.getProfileID())
		{
			if (mProfileID != mReaderActivity.getProfileID())
			{
				Log.i(TAG,"getProfileID: Profile changed, retrieve from ReaderActivity again...");
				mProfileID = mReaderActivity.getProfileID();
			}
			mUserPreferences = mReaderActivity.getSharedPreferences("ReaderPreferences" + mProfileID, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
		}
		return mUserPreferences;
	}

	/**
	 * Maps a theme value from the older scheme: 2, 3 and 4 become 6, 5 and 2; 5 and 6 both become
	 * 3. 1 and any unlisted value become 1, because the default label sits on case 1.
	 */
	private int getNewThemeId(int oldValue)
	{
		int retval;

		switch (oldValue)
		{
			default:
			case 1: retval = 1;
				break;
			case 2: retval = 6;
				break;
			case 3: retval = 5;
				break;
			case 4: retval = 2;
				break;
			case 5: // Fall through

			case 6: retval = 3;
				break;
		}
		return retval;
	}
}
