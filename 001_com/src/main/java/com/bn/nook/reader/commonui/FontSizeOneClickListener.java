/*
 * Each click sends size index 0: size indices count from 0, so the first size is sent as 0.
 */
package com.bn.nook.reader.commonui;

import android.view.View;

/**
 * Chooses text size 1.
 */
class FontSizeOneClickListener implements View.OnClickListener {
    private final TextSettingsView view;

    FontSizeOneClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.sendTextSizeChangeHandlerMessage(0);
    }
}
