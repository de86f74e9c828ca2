/*
 * Each click sends spacing index 2: line spacing indices count from 0, so the third spacing is
 * sent as 2.
 */
package com.bn.nook.reader.commonui;

import android.view.View;

/**
 * Chooses line spacing 3.
 */
class LineSpaceThreeClickListener implements View.OnClickListener {
    private final TextSettingsView view;

    LineSpaceThreeClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.sendLineSpaceChangeHandlerMessage(2);
    }
}
