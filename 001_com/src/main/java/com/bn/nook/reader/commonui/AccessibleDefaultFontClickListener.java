package com.bn.nook.reader.commonui;

import android.view.View;

/**
 * With touch exploration, opens or closes the fonts as a list that is read out row by row.
 */
class AccessibleDefaultFontClickListener implements View.OnClickListener {
    private final TextSettingsView view;

    AccessibleDefaultFontClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.mFontList.setVisibility(view.mFontList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        view.mThemeLayout.setVisibility(View.GONE);
        if (view.mActionContext != null) {
            view.mActionContext.processFontExpandButtonClick();
        }
    }
}
