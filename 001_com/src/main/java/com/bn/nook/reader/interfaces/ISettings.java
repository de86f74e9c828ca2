/*
 * Supplies reading display settings such as margin, line height, typeface, font size, colors and
 * the publisher flag, plus a readable and writable article-tip flag.
 */
package com.bn.nook.reader.interfaces;

public interface ISettings {
    int getMargin();

    int getLineHeight();

    int getTypefaceId();

    int getFontSize();

    int getTextColor();

    int getBackgroundColor();

    boolean isPublisherSettings();

    boolean isShowArticleTip();

    void setShowArticleTip(boolean value);
}
