/*
 * Each click sends margin index 0: margin indices count from 0, so the first margin is sent as 0.
 */
package com.bn.nook.reader.commonui;

import android.view.View;

/**
 * Chooses margin 1.
 */
class MarginOneClickListener implements View.OnClickListener {
    private final TextSettingsView view;

    MarginOneClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.sendMarginChangeHandlerMessage(0);
    }
}
