/*
 * Declares setters and default getters for text layout: font size, family and weight,
 * justification, line spacing and margin. restoreBookSettings applies all six in one call and
 * takes font weight as a string, unlike the int values.
 */
package com.bn.nook.reader.lib.interfaces;

public interface TextSettingsActionInterface {

    void setFontSize(int size);

    void setFontFamily(int fontId);

    void setJustification(int justification);

    void setLineSpacing(int lineSpacing);

    void setMargin(int margin);

    void restoreBookSettings(int fontSize, int justification, String fontWeight, int fontId,
            int lineSpacing, int margin);

    void setBookDefaults();

    void setFontWeight(String onOffString);

    int getDefaultLineSpacing();

    int getDefaultMargin();

    double getDefaultFontSize();

    String getDefaultFontFamily();

    String getDefaultJustification();

    String getDefaultFontWeight();

    boolean getPublisherDefaultSetting();

    boolean hasCustomFont();

}
