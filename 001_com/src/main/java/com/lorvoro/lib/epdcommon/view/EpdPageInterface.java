package com.lorvoro.lib.epdcommon.view;

/**
 * A list that turns whole pages, driven by its page footer. The fast flip mode and the page
 * count and position are told to those lists that follow them; the others ignore them.
 */
public interface EpdPageInterface {

    void goNextPage();

    void goPreviousPage();

    default void enterFastFlipMode() {
    }

    default void leaveFastFlipMode() {
    }

    default void setCurrentPage(int index) {
    }

    default void setTotalPages(int totalCount) {
    }
}
