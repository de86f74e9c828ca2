/*
 * Each click sends size index 1: size indices count from 0, so the second size is sent as 1.
 */
package com.bn.nook.reader.commonui;

import android.view.View;

/**
 * Chooses text size 2.
 */
class FontSizeTwoClickListener implements View.OnClickListener {
    private final TextSettingsView view;

    FontSizeTwoClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.sendTextSizeChangeHandlerMessage(1);
    }
}
