/*
 * Immutable holder of the six text settings that TextSettings.restoreBookSettings sends as a
 * message object. Every field is an id for ReaderCommonUIUtils lookups except the font weight
 * string and the background id, which UserPreferences stores directly.
 */
package com.bn.nook.reader.model;

public class Texter {

	private int mFontFamilyId;
	private int mFontSizeId;
	private String mFontWeight;
	private int mLineSpacingId;
	private int mMarginId;
	private int mBgId;

	public Texter(int fontFamilyId, int fontSizeId, String fontWeight,
			int lineSpacingId, int marginId, int bgId) {

		mFontFamilyId = fontFamilyId;
		mFontSizeId = fontSizeId;
		mFontWeight = fontWeight;
		mLineSpacingId = lineSpacingId;
		mMarginId = marginId;
		mBgId = bgId;
	}

	public int getBgId() {
		return mBgId;
	}

	public int getFontFamilyId() {
		return mFontFamilyId;
	}

	public int getFontSizeId() {
		return mFontSizeId;
	}

	public int getLineSpacingId() {
		return mLineSpacingId;
	}

	public int getMarginId() {
		return mMarginId;
	}
	public String getFontWeight() {
		return mFontWeight;
	}

}
