/*
 * Bridges the text settings interface to the reader activity. Reads return values from the
 * activity's user preferences, and changes are posted to the activity as message codes, carrying
 * either a setting id as the first argument or a payload object. Most setters convert the id to a
 * value through ReaderCommonUIUtils, compare it with the current preference, and send nothing when
 * it is unchanged. Every setter except setFontWeight calls closeTextSettings before that
 * comparison, so on a video page the panel closes even when the value stays the same. No
 * preference is written here.
 */
package com.bn.nook.reader.model;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.addons.AddOnManager;
import com.bn.nook.reader.lib.interfaces.TextSettingsActionInterface;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;

public class TextSettings implements TextSettingsActionInterface {
	private AddOnManager mAddOnManager;
	private static final String TAG = TextSettings.class.getSimpleName();

	public TextSettings(AddOnManager addOnManager) {
		this.mAddOnManager = addOnManager;
	}

	@Override
	public String getDefaultFontFamily() {
		return mAddOnManager.getReaderActivity().getUserPreferences()
				.getFontStyle();

	}

	@Override
	public String getDefaultFontWeight() {
		return mAddOnManager.getReaderActivity().getUserPreferences()
				.getFontWeight();
	}

	@Override
	public double getDefaultFontSize() {
		return mAddOnManager.getReaderActivity().getUserPreferences()
				.getFontSize();
	}

	@Override
	public boolean hasCustomFont() {
		return mAddOnManager.getReaderActivity().hasCustomFont();
	}

	@Override
	public int getDefaultLineSpacing() {
		return mAddOnManager.getReaderActivity().getUserPreferences()
				.getLineSpacing();
	}

	@Override
	public int getDefaultMargin() {
		return mAddOnManager.getReaderActivity().getUserPreferences()
				.getMarginSize();
	}

	@Override
	public String getDefaultJustification() {
		return mAddOnManager.getReaderActivity().getUserPreferences()
				.getJustification();
	}

	@Override
	public boolean getPublisherDefaultSetting() {
		return mAddOnManager.getReaderActivity().getUserPreferences()
				.isPublisherDefaultSettings();
	}

	/**
	 * Packs all six ids into a Texter that travels as the message object;
	 * UserPreferences.updateOnPublisherSettingsOff turns a Texter of this shape back into values.
	 */
	@Override
	public void restoreBookSettings(int fontFamilyId, int fontSizeId,
			String fontWeight, int lineSpacingId, int marginId, int bgId) {
		mAddOnManager.getReaderActivity().sendMessage(
				34,
				0,
				0,
				new Texter(fontFamilyId, fontSizeId, fontWeight, lineSpacingId,
						marginId, bgId));
	}

	@Override
	public void setBookDefaults() {
		closeTextSettings();
		mAddOnManager.getReaderActivity().sendMessage(
				35, 0, 0, null);

	}

	@Override
	public void setFontFamily(int fontStyleId) {
		String newFontStyle = null;
		newFontStyle = ReaderCommonUIUtils.getFontFamily(fontStyleId);
		String currentFontStyle = mAddOnManager.getReaderActivity()
				.getUserPreferences().getFontStyle();

		closeTextSettings();

		// When both the new id and the current preference map to the same family name, compareTo
		// returns 0 and no message is sent. A null current style always sends.
		if (currentFontStyle != null
				&& currentFontStyle.compareTo(newFontStyle) == 0) {
			return;
		}
		if (Constants.DBG) {
			Log.v(TAG, " [READER]      [RequestedFontStyle] " + newFontStyle
					+ " [CurrentFontStyle] " + currentFontStyle);
		}
		mAddOnManager.getReaderActivity().sendMessage(
				27, fontStyleId, 0, null);
	}

	@Override
	public void setFontSize(int fontSizeId) {
		double fontSize = 0.0;
		fontSize = ReaderCommonUIUtils.getFontSize(fontSizeId);
		double currentFontSize = mAddOnManager.getReaderActivity()
				.getUserPreferences().getFontSize();

		closeTextSettings();

		// A current size of -1.0 marks an unset preference, so the message is sent without
		// comparing. Doubles are compared exactly, so sizes that differ only by rounding still
		// send a message.
		if (currentFontSize != -1.0) {
			// Nothing to do if the font size is the same
			if (fontSize == currentFontSize) {
				return;
			}
		}

		if (Constants.DBG) {
			Log.v(TAG, " [READER]      [RequestedFontSize] " + fontSize
					+ " [CurrentFontSize] " + currentFontSize);
		}
		mAddOnManager.getReaderActivity().sendMessage(
				28, fontSizeId, 0, null);
	}

	@Override
	public void setFontWeight(String weight) {
		String currentWeight = mAddOnManager.getReaderActivity()
				.getUserPreferences().getFontWeight();
		// Uses equals and does not close the panel, unlike the other setters. The weight string
		// itself is the message object.
		if (!currentWeight.equals(weight)) {
			mAddOnManager.getReaderActivity().sendMessage(
					29, 0, 0, weight);
		}
	}

	@Override
	public void setLineSpacing(int lineSpacingId) {
		int lineSpacing = ReaderCommonUIUtils.getLineSpacing(lineSpacingId);
		int currentLineSpacing = mAddOnManager.getReaderActivity()
				.getUserPreferences().getLineSpacing();

		closeTextSettings();

		// Line spacing equality check.
		if (currentLineSpacing != -1) {
			// Nothing to do, line spacing hasn't changed.
			if (currentLineSpacing == lineSpacing) {
				return;
			}
		}

		if (Constants.DBG) {
			Log.v(TAG, " [READER] [RequestedLineSpacing] " + lineSpacing
					+ " [CurrentLineSpacing] " + currentLineSpacing);
		}

		mAddOnManager.getReaderActivity().sendMessage(
				32, lineSpacingId, 0, null);
	}

	/**
	 * Only this setter is synchronized. The message carries the margin id, not the converted size.
	 */
	@Override
	public synchronized void setMargin(int marginId) {
		int requiredMarginSize = ReaderCommonUIUtils.getMarginSize(marginId);
		int currentMargin = mAddOnManager.getReaderActivity()
				.getUserPreferences().getMarginSize();

		closeTextSettings();

		// Margin equality check.
		if (currentMargin != -1) {
			// Nothing to do, margin hasn't changed.
			if (currentMargin == requiredMarginSize) {
				return;
			}
		}

		if (Constants.DBG) {
			Log.v(TAG, " [READER] [RequestedMargin] " + requiredMarginSize
					+ " [CurrentMargin] " + currentMargin);
		}
		mAddOnManager.getReaderActivity().sendMessage(
				31, marginId, 0, null);
	}

	@Override
	public void setJustification(int justificationId) {
		String newJustification = ReaderCommonUIUtils
				.getJustification(justificationId);
		String currentJustification = mAddOnManager.getReaderActivity()
				.getUserPreferences().getJustification();

		closeTextSettings();

		// Nothing to do, justification hasn't changed.
		if (currentJustification != null
				&& currentJustification.compareTo(newJustification) == 0) {
			return;
		}

		if (Constants.DBG) {
			Log.v(TAG, " [READER]      [RequestedJustification] "
					+ newJustification + " [CurrentJustification] "
					+ currentJustification);
		}
		mAddOnManager.getReaderActivity()
				.sendMessage(30,
						justificationId, 0, null);
	}

	/*
	 * Explicitly closes the text settings when the current page holds a video.
	 */
	private void closeTextSettings() {
		// Null-checks the navigation manager and the video page wrapper at each step. Message 7
		// goes to the add-on manager only when the page reports a video.
		if (mAddOnManager.getReaderActivity().getNavigationManager() != null
				&& mAddOnManager.getReaderActivity().getNavigationManager()
						.getVideoPageWrap() != null
				&& mAddOnManager.getReaderActivity().getNavigationManager()
						.getVideoPageWrap().hasVideo()) {
			mAddOnManager.handleMessage(7);
		}
	}
}
