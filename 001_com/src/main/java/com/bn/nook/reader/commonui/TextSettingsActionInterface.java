/*
 * Lets a text settings screen read a book's default font size, line spacing, font family, theme,
 * margin and justification, then push the user's choices back one setting at a time or all
 * together.
 */
package com.bn.nook.reader.commonui;

import android.content.Context;

public interface TextSettingsActionInterface {
    public int getDefaultFontSizeIndex();

    public int getDefaultLineSpacingIndex();

    public String getDefaultFontFamily();

    public int getDefaultTheme();

    public int getDefaultMarginIndex();

    public boolean getDefaultJustification();

    /**
     * Returns a boxed Boolean, so null is a possible value besides true and false.
     */
    public Boolean getDefaultPublisherSettings();

    public Context getContext();

    public void setFontSize(int fontSizeIndex);

    public void setLineSpacing(int lineSpacingIndex);

    public void setFontFamily(int fontFamilyIndex);

    public void setBackgroundTheme(int theme);

    public void setMargin(int marginIndex);

    public void setJustification(boolean justified);

    public void setBookDefaults();

    public void restoreBookSettings(int fontSizeIndex, int lineSpacingIndex, int fontFamilyIndex, int margin, int theme, boolean justified);

    public void processFontExpandButtonClick();

    public void processThemeExpandButtonClick();
}
