/*
 * Reads the NamedId in the clicked row and sends its id as the new theme. It shows the name in the
 * chosen-theme label, sets the default-theme background colour for that id and hides the list. The
 * rows must hold NamedId items.
 */
package com.bn.nook.reader.commonui;

import android.view.View;
import android.widget.AdapterView;

/**
 * Chooses a theme from the read-out list of themes.
 */
class ThemeItemClickListener implements AdapterView.OnItemClickListener {
    private final TextSettingsView view;

    ThemeItemClickListener(TextSettingsView view) {
        this.view = view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
        TextSettingsView$SelectableListAdapter$NamedId item =
                (TextSettingsView$SelectableListAdapter$NamedId) parent.getItemAtPosition(position);
        view.sendThemeChangeHandlerMessage(item.id);
        view.mDefaultTheme.setText(item.name);
        view.setBGColorToDefaultTheme(item.id);
        view.mThemeList.setVisibility(View.GONE);
    }
}
