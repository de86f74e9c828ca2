package settings;

import reader.state.FontFamilyItem;

/**
 * The DRP reader's settings as the reader asks for them: its page and display state, the text
 * settings of the article view and the per-book tips.
 */
public interface ReaderSettingsContract {
    void setPageOffset(int pageIndex);

    void setBrightness(int color);

    int getCurrentPage();

    void setCurrentPage(int page);

    int getTotalPages();

    boolean isAnimating();

    int getFontSize();

    int getMargin();

    boolean isNightMode();

    void setFullScreen(boolean onOff);

    int getLineSpacing();

    void setLineSpacing(int pages);

    boolean hasNote(String guid);

    void setTocVisible(boolean visibility);

    void setSelectionState(boolean showTip, String guid);

    void setTextSelectable(boolean shown);

    void setZoom(int index);

    void clearSelection();

    void setAnnotated(boolean shown, String guid);

    void setPageLimit(int fontFamily);

    FontFamilyItem getCurrentSpine();

    boolean isSupported(String guid);

    boolean isReady();
}
