/*
 * Shared constants for the reader UI, grouped as ids, limits, action codes, heights, theme ids and
 * theme maps, plus an immutable Theme holder of five ints. Classes reach them either by
 * implementing the interface or by qualified name.
 */
package com.bn.nook.reader.commonui;

import android.os.Build;

import java.util.Map;

public interface ReaderCommonUIConstants {

    final static public String CNP_BOOKMARKS_TAB_ID = "cnp_tab_bookmarks";
    final static public String CNP_CONTENTS_TAB_ID = "cnp_tab_contents";
    final static public String CNP_NOTES_TAB_ID = "cnp_tab_notes";

    /**
     * Evaluated once, at class load, from Build.MODEL: 50 when the model string contains the
     * tested token, otherwise 20. ReaderBrightnessView raises lower brightness values to this
     * minimum.
     */
    final static public int READER_BRIGHTNESS_MIN = Build.MODEL.contains("NABI2")
        ? 50 : 20;
    final static public int READER_BRIGHTNESS_MAX = 255;
    
    /**
     * Action codes are distinct and sit in separate ranges, 1000-1008 here and 1100-1106 below, so
     * one handler can switch on either set without clashes.
     */
    final static public int CNP_ACTION_SYNC_TO_FURTHEST_READ_POINT = 1000;
    final static public int CNP_ACTION_RECOMMEND                   = 1001;
    final static public int CNP_ACTION_LEND                        = 1002;
    final static public int CNP_ACTION_SHARE_READING_STATUS        = 1003;
    final static public int CNP_ACTION_VIEW_IN_SHOP                = 1004;
    final static public int CNP_ACTION_DISCUSS                     = 1005;
    final static public int CNP_ACTION_ADD_RATING            	   = 1006;
    final static public int CNP_ACTION_SYNC_ADD_TO_LIST            = 1007;
    final static public int CNP_ACTION_ADD_TO_MYSHELF              = 1008;

    // highlight popup menu actions
    public final static int HL_ACTION_LOOKUP=1100;
    public final static int HL_ACTION_SHARE=1101;
    public final static int HL_ACTION_NOTE=1102;
    public final static int HL_ACTION_HIGHLIGHT=1103;
    public final static int HL_ACTION_COPY=1104;
    public final static int HL_ACTION_PREV_OCCUR=1105;
    public final static int HL_ACTION_NEXT_OCCUR=1106;

    final static public int NOTE_MAX_CHAR_LENGTH = 512;
    
    // popup heights per CNP mode
    final static public int CNPMODE_DEFAULT_HEIGHT = 33;
    final static public int CNPMODE_EXPANDED_HEIGHT = 900;
    final static public int CNPMODE_NORMAL_HEIGHT   = 300;

    final static public int THEME_ID_NORMAL = 1;
    final static public int THEME_ID_NIGHT  = 2;
    final static public int THEME_ID_SEPHIA = 3;
    final static public int THEME_ID_BUTTER = 4;
    final static public int THEME_ID_MOCHA  = 5;
    final static public int THEME_ID_GRAY   = 6;
    
    /**
     * Each map is a single raw-typed instance, created when the interface is initialized and
     * shared by every user.
     */
    final static Map THEME_MAP = new ThemeMap();

    final static Map UI_THEME_MAP = new PackageReplacedTask();

    /**
     * Nested in an interface, so it is implicitly public and static. All five fields are final, so
     * a Theme never changes after construction.
     */
    public class  Theme {

    	public final int labelR;
        public final int bgColorR;
        public final int textColorR;
        public final int linkColorR;
        public final int titleColorR;

        public Theme(int label, int bgColor, int textColor, int linkColor, 
                int titleColor) {
            labelR = label;
            bgColorR = bgColor; textColorR = textColor;
            linkColorR = linkColor; titleColorR = titleColor;
        }

    }
}
