package com.bn.nook.drpcommon;

/**
 * Build switches and sizes of the DRP reader. The debug names all follow the app's one debug
 * switch, Constants.DBG.
 */
public final class DrpConfig {
    public static final boolean debug = Constants.DBG;
    public static final boolean debugLogging = Constants.DBG;
    public static final boolean DEBUG = Constants.DBG;
    public static final boolean isDebug = Constants.DBG;

    private DrpConfig() {
    }

    public static final class Flags {
        /**
         * A right-to-left book with an odd page count shows its first page alone, so the spreads
         * of the visual table of contents move by one.
         */
        public static final boolean flipOddPages = true;
    }

    public static final class Sizes {
        public static final int thumbnailWidth = Constants.Modes.THUMBNAIL_WIDTH;
        public static final int thumbnailHeight = Constants.Modes.THUMBNAIL_HEIGHT;
    }

    /**
     * Size of one image tile of a page thumbnail strip.
     */
    public static final class Tile {
        public static final int width = Constants.Modes.THUMBNAIL_WIDTH;
        public static final int height = Constants.Modes.THUMBNAIL_HEIGHT;
    }
}
