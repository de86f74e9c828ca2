/*
 * Each click sends theme number 3. Unlike the text sizes, these theme numbers start at 1, not 0.
 */
package com.bn.nook.reader.commonui;

import android.view.View;

/**
 * Chooses reading theme 3.
 */
class ThemeThreeClickListener implements View.OnClickListener {
    private final TextSettingsView view;

    ThemeThreeClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.sendThemeChangeHandlerMessage(3);
    }
}
