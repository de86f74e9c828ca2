/*
 * Each click sends margin index 2: margin indices count from 0, so the third margin is sent as 2.
 */
package com.bn.nook.reader.commonui;

import android.view.View;

/**
 * Chooses margin 3.
 */
class MarginThreeClickListener implements View.OnClickListener {
    private final TextSettingsView view;

    MarginThreeClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.sendMarginChangeHandlerMessage(2);
    }
}
