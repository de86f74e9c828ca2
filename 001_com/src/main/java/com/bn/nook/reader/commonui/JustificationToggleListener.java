/*
 * Passes each change of the toggle's checked state on as the new justification. It also fires when
 * code changes the checked state, not only on a user tap.
 */
package com.bn.nook.reader.commonui;

import android.widget.CompoundButton;

/**
 * Turns justified text on or off.
 */
class JustificationToggleListener implements CompoundButton.OnCheckedChangeListener {
    private final TextSettingsView view;

    JustificationToggleListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        view.sendJustificationChangeHandlerMessage(isChecked);
    }
}
