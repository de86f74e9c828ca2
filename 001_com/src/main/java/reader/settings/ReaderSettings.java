/*
 * Declares the operations a reader exposes to callers. These cover readiness and page position,
 * layout values such as font size, margin, zoom and line spacing, and display toggles like full
 * screen, table of contents, selection and annotation. It holds no state; each implementer decides
 * how every call behaves.
 */
package reader.settings;

import reader.state.FontFamilyItem;

public abstract interface ReaderSettings
{
	public abstract boolean isSupported(String paramString);

	public abstract boolean isReady();

	public abstract void setBrightness(int paramInt);

	public abstract void setTextSelectable(boolean paramBoolean);

	public abstract void setSelectionState(boolean paramBoolean, String paramString);

	public abstract void setFullScreen(boolean isFullscreen);

	public abstract boolean hasNote(String paramString);

	public abstract void setAnnotated(boolean paramBoolean, String paramString);

	public abstract void setCurrentPage(int paramInt);

	public abstract int getTotalPages();

	public abstract int getCurrentPage();

	public abstract void setTocVisible(boolean isTocVisible);

	/**
	 * Returns a FontFamilyItem, the same element type that ReaderState.getItems lists.
	 */
	public abstract FontFamilyItem getCurrentSpine();

	public abstract boolean isAnimating();

	public abstract int getFontSize();

	public abstract int getMargin();

	public abstract boolean isNightMode();

	public abstract int getLineSpacing();

	public abstract void setLineSpacing(int lineSpacing);

	public abstract void setPageLimit(int limit);

	public abstract void setZoom(int zoom);

	public abstract void setPageOffset(int offset);

	public abstract void clearSelection();
}
