/*
 * Each click sends spacing index 0: line spacing indices count from 0, so the first spacing is
 * sent as 0.
 */
package com.bn.nook.reader.commonui;

import android.view.View;

/**
 * Chooses line spacing 1.
 */
class LineSpaceOneClickListener implements View.OnClickListener {
    private final TextSettingsView view;

    LineSpaceOneClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.sendLineSpaceChangeHandlerMessage(0);
    }
}
