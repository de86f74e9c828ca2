/*
 * Callbacks for next-page and previous-page key events, each getting the KeyEvent.
 */
package com.lorvoro.lib.epdcommon;

import android.view.KeyEvent;

public interface EpdPageKeyEventInterface {
    void onNextPageKeyEvent(KeyEvent keyEvent);

    void onPreviousPageKeyEvent(KeyEvent keyEvent);
}
