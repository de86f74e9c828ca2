/*
 * Declares reader display settings (colors, typeface, font size, line height, margin), a
 * publisher-settings flag and tip-visibility flags, with saveSettings to persist them.
 */
package com.bn.nook.drpcommon;

public interface ISettings
{
	void saveSettings();

	boolean isPublisherSettings();

	void setPublisherSettings(boolean publisherSettings);

	int getBackgroundColor();

	void setBackgroundColor(int backgroundColor);

	int getTextColor();

	void setTextColor(int textColor);

	int getTypefaceId();

	void setTypefaceId(int typefaceId);

	int getFontSize();

	void setFontSize(int fontSize);

	int getLineHeight();

	void setLineHeight(int lineHeight);

	int getMargin();

	void setMargin(int margin);

	boolean isShowPureReadingTip();

	void setShowPureReadingTip(boolean showPureReadingTip);

	boolean isShowArticleTip();

	void setShowArticleTip(boolean showArticleTip);

	/**
	 * The zoom-view and RL comics tip flags take an eisbn, so they are read and set per eisbn
	 * value.
	 */
	boolean isShowZoomViewTip(String eisbn);

	void setShowZoomViewTip(boolean showZoomViewTip, String eisbn);

	boolean isShowRLComicsTip(String eisbn);

	void setShowRLComicsTip(boolean showRLComicsTip, String eisbn);
}
