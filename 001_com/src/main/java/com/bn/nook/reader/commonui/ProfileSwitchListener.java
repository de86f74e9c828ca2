/*
 * On each change of the switch, it first calls TogglePublisherSettings with the new state. It then
 * queues the book defaults when checked, or the user's settings again when unchecked. Changes made
 * in code trigger it too.
 */
package com.bn.nook.reader.commonui;

import android.widget.CompoundButton;

/**
 * Switches between the publisher's settings of the book and the reader's own.
 */
class ProfileSwitchListener implements CompoundButton.OnCheckedChangeListener {
    private final TextSettingsView view;

    ProfileSwitchListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        view.TogglePublisherSettings(isChecked);
        if (isChecked) {
            view.sendSetBookDefaultsHandlerMessage();
        } else {
            view.sendRestoreAppSettingsHandlerMessage();
        }
    }
}
