/*
 * Each click toggles the font layout and hides the theme layout, so opening fonts closes themes.
 * Then it tells the host, when one is set, that the font expand button was clicked.
 */
package com.bn.nook.reader.commonui;

import android.view.View;

/**
 * Opens or closes the list of fonts under the chosen one.
 */
class DefaultFontClickListener implements View.OnClickListener {
    private final TextSettingsView view;

    DefaultFontClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.mFontLayout.setVisibility(view.mFontLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        view.mThemeLayout.setVisibility(View.GONE);
        if (view.mActionContext != null) {
            view.mActionContext.processFontExpandButtonClick();
        }
    }
}
