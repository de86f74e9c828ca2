/*
 * Holds the sort orders for the lookup history list and the pop-over menu tables; each menu row
 * pairs a string resource with the id that SystemBarMenuHelper's click listeners switch on.
 */
package com.lorvoro.app.dictionarylookup;

import com.lorvoro.app.lib.R;

public class Constants {

    /**
     * Each value maps to one ORDER BY clause in SystemBarMenuHelper.getSortOrder.
     */
    public enum SortOrder {
        SORT_BY_AZ_ASC,
        SORT_BY_AZ_DESC,
        SORT_BY_DATE_ASC,
        SORT_BY_DATE_DESC,
        SORT_BY_BOOK_ASC,
        SORT_BY_BOOK_DESC,
    };

    //----------/
    // Pop-over menu item lists/
    //----------/
    public static final int [][] MENU_TOC_ITEMS = {
            { R.string.dl_menu_item_delete_all,1 },
            { R.string.dl_menu_item_import,2 }
    };

    public static final int [][] MENU_AZ_ITEMS = {
            { R.string.dl_menu_item_sort_az,1 },
            { R.string.dl_menu_item_sort_book_title,2 },
            { R.string.dl_menu_item_sort_date,3 }
    };


}
