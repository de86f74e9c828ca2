/*
 * Ignores a click on a label whose tag is not a TypefaceInfo, including a null tag. Otherwise it
 * sends the typeface id as the new font, shows its name in the chosen-font label and closes the
 * font layout.
 */
package com.bn.nook.reader.commonui;

import android.view.View;

/**
 * Chooses the font that the clicked label shows (its tag).
 */
class TypefaceClickListener implements View.OnClickListener {
    private final TextSettingsView view;

    TypefaceClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof com.bn.nook.reader.lib.model.TypefaceInfo) {
            view.sendFontChangeHandlerMessage(((com.bn.nook.reader.lib.model.TypefaceInfo) tag).id);
            view.mDefaultFontView.setText(((com.bn.nook.reader.lib.model.TypefaceInfo) tag).name);
            view.mFontLayout.setVisibility(View.GONE);
        }
    }
}
