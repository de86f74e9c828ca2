/*
 * Each click sends spacing index 1: line spacing indices count from 0, so the second spacing is
 * sent as 1.
 */
package com.bn.nook.reader.commonui;

import android.view.View;

/**
 * Chooses line spacing 2.
 */
class LineSpaceTwoClickListener implements View.OnClickListener {
    private final TextSettingsView view;

    LineSpaceTwoClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.sendLineSpaceChangeHandlerMessage(1);
    }
}
