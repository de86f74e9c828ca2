/*
 * Pairs a display name with a numeric id for rows of the font and theme lists; toString returns
 * the name, which ArrayAdapter shows as the row text.
 */
package com.bn.nook.reader.commonui;

public class TextSettingsView$SelectableListAdapter$NamedId {
    final TextSettingsView$SelectableListAdapter adapter;
    public int id;
    public String name;

    public TextSettingsView$SelectableListAdapter$NamedId(TextSettingsView$SelectableListAdapter adapter, String name,
            int id) {
        this.adapter = adapter;
        this.name = name;
        this.id = id;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
