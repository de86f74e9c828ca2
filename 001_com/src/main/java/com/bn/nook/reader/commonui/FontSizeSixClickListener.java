/*
 * Each click sends size index 5: size indices count from 0, so the sixth size is sent as 5.
 */
package com.bn.nook.reader.commonui;

import android.view.View;

/**
 * Chooses text size 6.
 */
class FontSizeSixClickListener implements View.OnClickListener {
    private final TextSettingsView view;

    FontSizeSixClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.sendTextSizeChangeHandlerMessage(5);
    }
}
