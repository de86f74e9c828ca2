package com.bn.nook.reader.epub3.interfaces;

import android.webkit.WebView;

import java.util.List;

import org.readium.nook.sdk.android.SpineItem;

/**
 * Pager hosting EPUB3 content. Pager page indices and document item indices are separate
 * numberings. Convert between them with getPageIndexToItemIndex and getItemIndexToPageIndex rather
 * than mixing them.
 */
public interface EPub3PagerInterface {
    int getCurrentPage();

    /**
     * get WebView for current pager
     * @return WebView
     */
    WebView getWebView();

    /**
     * get Spines
     * @return List<SpineItem>
     */
    List<SpineItem> getSpines();

    /**
     * get item index for pager index
     * @param pageIndex The page index for pager
     * @return int
     */
    int getPageIndexToItemIndex(int pageIndex);

    /**
     * get pager index for item index
     * @param itemIndex The item index for document
     * @return int
     */
    int getItemIndexToPageIndex(int itemIndex);

    /**
     *
     * @return <code>true:</code> is RightToLeft reading
     */
    boolean isRightToLeftBook();

    /**
     * Shows or hides the spinner.
     * @param show
     */
    void showSpinner(boolean show);

    /**
     *
     * @param pageIndex The page index for pager
     * @return The path of thumbnail show in TOC
     */
    String getThumbnailPath(int pageIndex);

    boolean needShowTwoPage();

    /**
     *
     * @return <code>true</code> if Page is Spread
     */
    boolean isPageSpread();

    /**
     *
     * @param pageIndex The page Index in pager
     * @return <code>true</code> if is Last page
     */
    boolean isEndOfBook(int pageIndex);

    /**
     *
     * @return <code>true</code> if is display thumbnail instead of video/audio
     */
    boolean isDisplayThumbnail();
}
