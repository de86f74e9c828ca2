/*
 * Each click sends size index 2: size indices count from 0, so the third size is sent as 2.
 */
package com.bn.nook.reader.commonui;

import android.view.View;

/**
 * Chooses text size 3.
 */
class FontSizeThreeClickListener implements View.OnClickListener {
    private final TextSettingsView view;

    FontSizeThreeClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.sendTextSizeChangeHandlerMessage(2);
    }
}
