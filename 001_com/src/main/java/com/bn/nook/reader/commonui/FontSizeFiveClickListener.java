/*
 * Each click sends size index 4: size indices count from 0, so the fifth size is sent as 4.
 */
package com.bn.nook.reader.commonui;

import android.view.View;

/**
 * Chooses text size 5.
 */
class FontSizeFiveClickListener implements View.OnClickListener {
    private final TextSettingsView view;

    FontSizeFiveClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.sendTextSizeChangeHandlerMessage(4);
    }
}
