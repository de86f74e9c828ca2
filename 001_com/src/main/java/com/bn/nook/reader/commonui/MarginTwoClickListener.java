/*
 * Each click sends margin index 1: margin indices count from 0, so the second margin is sent as 1.
 */
package com.bn.nook.reader.commonui;

import android.view.View;

/**
 * Chooses margin 2.
 */
class MarginTwoClickListener implements View.OnClickListener {
    private final TextSettingsView view;

    MarginTwoClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.sendMarginChangeHandlerMessage(1);
    }
}
