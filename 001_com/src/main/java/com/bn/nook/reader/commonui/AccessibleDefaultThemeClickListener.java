package com.bn.nook.reader.commonui;

import android.view.View;

/**
 * With touch exploration, opens or closes the themes as a list that is read out row by row.
 */
class AccessibleDefaultThemeClickListener implements View.OnClickListener {
    private final TextSettingsView view;

    AccessibleDefaultThemeClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.mThemeList.setVisibility(view.mThemeList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        view.mFontLayout.setVisibility(View.GONE);
        if (view.mActionContext != null) {
            view.mActionContext.processThemeExpandButtonClick();
        }
    }
}
