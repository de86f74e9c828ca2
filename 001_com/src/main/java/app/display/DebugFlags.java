package app.display;

import com.lorvoro.app.lib.R;

import config.AppConfig;

/**
 * The reader's debug-logging switch; it follows the build's DEBUG setting.
 */
public final class DebugFlags {
    public static final boolean DEBUG = AppConfig.DEBUG;

    /** Whether the readers log their steps: in debug builds. */
    public static final boolean enabled = DEBUG;

    public static final boolean debug = DEBUG;

    /** Where a book that the reader opens comes from. */
    public enum BookType {
        LOCKER_BOOK,
        SIDELOADED_BOOK,
        INSTORE_BOOK,
        DEFERRED_BOOK
    }

    /** How the reader turns its pages. */
    public enum NavigationMode {
        NAVIGATION_SLIDE_MODE,
        NAVIGATION_TAP_MODE,
        NAVIGATION_CURL_MODE
    }

    /** The kind of document the reader engine lays out. */
    public enum ReaderType {
        READER_TYPE_RMSDK_BOOK,
        READER_TYPE_RMSDK_NEWSPAPER
    }

    /** A listener that the reader screen is handed and keeps. */
    public interface ActivityListener {
    }

    /** How the reader turns pages: at a tap, sliding, or curling. */
    public enum HighlightState {
        NAVIGATION_TAP_MODE,
        NAVIGATION_SLIDE_MODE,
        NAVIGATION_CURL_MODE
    }

    /** The rows ({string id, item id}) of the contents panel's item menus: a bookmark's ... */
    public static final int[][] DEFAULT = {{R.string.cnp_remove_bookmark, 2}};

    /** ... a highlight or note's ... */
    public static final int[][] PAGE = {{R.string.hl_menu_item_edit_note, 1}, {R.string.hl_menu_item_delete, 2}};

    /** ... and one made in another version of the book's file, whose note is opened as "view note". */
    public static final int[][] PAGE_RTL = {{R.string.hl_menu_item_view_note, 3}, {R.string.hl_menu_item_delete, 2}};

    private DebugFlags() {
    }
}
