/*
 * Sort orders and context-menu tables for the highlights-and-notes screens.
 */
package com.lorvoro.lib.highlightsnotes;

import com.lorvoro.app.lib.R;

public class Constants {

    /**
     * Only the two date orders switch the library query to most-recent; every other order sorts by
     * title.
     */
    public enum SortOrder {
        SORT_BY_AZ_ASC,
        SORT_BY_AZ_DSC,
        SORT_BY_DATE_ASC,
        SORT_BY_DATE_DSC,
        SORT_BY_BOOK;
    }

    // Each entry is { menu label string id, menu action id }
    public static final int[][] MENU_ITEMS = new int[][] {
            new int[] { R.string.hl_menu_item_edit_note, 4 },
            new int[] { R.string.hl_menu_item_delete_note, 3 },
            new int[] { R.string.hl_menu_item_delete_highlight,
                1 }, new int[] {
                R.string.hl_menu_item_go_to_book, 5 } };

    /**
     * Used for highlights without a note, so it offers add note in place of edit and delete note;
     * the rows the two tables share keep the same action ids.
     */
    public static final int[][] MENU_ITEMS_NO_NOTE = new int[][] {
            new int[] { R.string.hl_menu_item_add_note, 2 },
            new int[] { R.string.hl_menu_item_delete_highlight,
                1 }, new int[] {
                R.string.hl_menu_item_go_to_book, 5 } };

}
