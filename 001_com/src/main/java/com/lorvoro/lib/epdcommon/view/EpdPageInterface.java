package com.lorvoro.lib.epdcommon.view;

/**
 * A list that turns whole pages, driven by its page footer.
 */
public interface EpdPageInterface {

    void goNextPage();

    void goPreviousPage();
}
