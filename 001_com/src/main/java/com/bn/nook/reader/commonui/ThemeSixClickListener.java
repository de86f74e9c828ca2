/*
 * Each click sends theme number 6. Unlike the text sizes, these theme numbers start at 1, not 0.
 */
package com.bn.nook.reader.commonui;

import android.view.View;

/**
 * Chooses reading theme 6.
 */
class ThemeSixClickListener implements View.OnClickListener {
    private final TextSettingsView view;

    ThemeSixClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.sendThemeChangeHandlerMessage(6);
    }
}
