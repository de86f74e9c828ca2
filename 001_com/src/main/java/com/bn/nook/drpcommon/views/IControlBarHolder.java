/*
 * Declares what a control-bar holder must offer: showing and querying the navbar, text-options and
 * brightness panels, loading articles or bookmarks, fitting tab heights to the display, and
 * closing all dialogs.
 */
package com.bn.nook.drpcommon.views;

import com.bn.nook.drpcommon.model.Article;
import com.bn.nook.drpcommon.model.Page;
import com.bn.nook.reader.lib.model.TableOfContent;

import java.util.List;

public interface IControlBarHolder {

    void adjustTabHeights(int display_height);
    void closeAllDialogs();
    boolean isBrightnessViewShown();
    boolean isNavbarShown();
    boolean isTextOptionsShown();
    void loadArticles(TableOfContent toc);
    void loadArticles(List<Article> articles);
    void loadBookmarks(List<Integer> marks, List<Article> articles, List<Page> pages);
    void showBrightnessView();
    void showNavbar();
    void showTextOptions();
}
