/*
 * Each click sends size index 3: size indices count from 0, so the fourth size is sent as 3.
 */
package com.bn.nook.reader.commonui;

import android.view.View;

/**
 * Chooses text size 4.
 */
class FontSizeFourClickListener implements View.OnClickListener {
    private final TextSettingsView view;

    FontSizeFourClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.sendTextSizeChangeHandlerMessage(3);
    }
}
