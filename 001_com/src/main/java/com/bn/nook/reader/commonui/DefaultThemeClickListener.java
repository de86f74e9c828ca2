/*
 * Each click toggles the theme layout and hides the font layout, so opening themes closes fonts.
 * Then it tells the host, when one is set, that the theme expand button was clicked.
 */
package com.bn.nook.reader.commonui;

import android.view.View;

/**
 * Opens or closes the list of themes under the chosen one.
 */
class DefaultThemeClickListener implements View.OnClickListener {
    private final TextSettingsView view;

    DefaultThemeClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.mThemeLayout.setVisibility(view.mThemeLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        view.mFontLayout.setVisibility(View.GONE);
        if (view.mActionContext != null) {
            view.mActionContext.processThemeExpandButtonClick();
        }
    }
}
