/*
 * Holds int fields named after menus. more_menu alone is set in the static block, so readers fetch
 * it at run time.
 */
package com.lorvoro.bnaudiobooksdk;

public abstract class MenuRes {
    public static final int inbox_actions_menu= 2131623941;
    public static final int more_menu;
    public static final int quote_of_the_day_share_edit_menu= 2131623954;
    public static final int quote_of_the_day_share_menu= 2131623955;
    public static final int selection= 2131623967;

    static {
        more_menu= 2131623950;
    }
}
