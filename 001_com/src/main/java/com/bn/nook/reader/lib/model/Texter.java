/*
 * Immutable bundle of five text-setting choice ids (font family, font size, line spacing, margin
 * and background), built by TextSettings.restoreBookSettings and read by
 * UserPreferences.updateOnPublisherSettingsOff, which turns the ids into values.
 */
package com.bn.nook.reader.lib.model;

public class Texter
{
    private int mBgId;

    private int mFontFamilyId;

    private int mFontSizeId;

    private int mLineSpacingId;

    private int mMarginId;

    public Texter( int fontFamilyId, int fontSizeId, int lineSpacingId, int marginId, int bgId )
    {
        mFontFamilyId = fontFamilyId;
        mFontSizeId = fontSizeId;
        mLineSpacingId = lineSpacingId;
        mMarginId = marginId;
        mBgId = bgId;
    }

    public int getBgId()
    {
        return mBgId;
    }

    public int getFontFamilyId()
    {
        return mFontFamilyId;
    }

    public int getFontSizeId()
    {
        return mFontSizeId;
    }

    public int getLineSpacingId()
    {
        return mLineSpacingId;
    }

    public int getMarginId()
    {
        return mMarginId;
    }
}
