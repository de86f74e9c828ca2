/*
 * Reads the NamedId in the clicked row, sends its id as the new font, shows its name in the
 * chosen-font label and hides the list. The rows must hold NamedId items, or the cast throws.
 */
package com.bn.nook.reader.commonui;

import android.view.View;
import android.widget.AdapterView;

/**
 * Chooses a font from the read-out list of fonts.
 */
class FontItemClickListener implements AdapterView.OnItemClickListener {
    private final TextSettingsView view;

    FontItemClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
        TextSettingsView$SelectableListAdapter$NamedId item =
                (TextSettingsView$SelectableListAdapter$NamedId) parent.getItemAtPosition(position);
        view.sendFontChangeHandlerMessage(item.id);
        view.mDefaultFontView.setText(item.name);
        view.mFontList.setVisibility(View.GONE);
    }
}
