/*
 * Builds JavaScript call strings that push the reader's display settings into a page-side Helper
 * object. One-based setting values pick entries from the Constants.Settings arrays. Both scripts
 * pass the same ordered, quoted values: publisher flag, background, text colour, line height, top
 * margin and side margin.
 */
package com.bn.nook.drpcommon.utils.html;

import com.bn.nook.drpcommon.Constants;
import com.bn.nook.drpcommon.ISettings;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;

public class JSHelper {
    public static String getBackgroundColor(ISettings settings) {
        // Setting values are one-based, so 1 selects index 0; 0 or a value past the array length
        // throws ArrayIndexOutOfBoundsException.
        return Constants.Settings.BACKGROUND_COLOR[settings.getBackgroundColor() - 1];
    }

    private static String getTextColor(ISettings settings) {
        return Constants.Settings.TEXT_COLOR[settings.getTextColor() - 1];
    }

    private static String getLineHeight(ISettings settings) {
        return Constants.Settings.LINE_HEIGHT[settings.getLineHeight() - 1];
    }

    private static String getMarginTop(int pageInPageNumberMode) {
        // Base top margin is 15px; on page 1 the cutout height is added, so a 24dip cutout yields
        // "39px".
        int margin = 15;

        // The first page leaves extra room for the display cutout
        if (pageInPageNumberMode == 1) {
            margin += ReaderCommonUIUtils.getCutoutHeightDip();
        }
        return margin + "px";
    }

    private static String getMargin(ISettings settings) {
        // The modulo wraps large values: with three margins, setting 4 maps to index 0.
        return Constants.Settings.MARGIN[(settings.getMargin() - 1) % Constants.Settings.MARGIN.length];
    }

    public static String usePublisherSettings(ISettings settings) {
        // Passed quoted, so the script receives '' when publisher settings are off.
        return settings.isPublisherSettings() ? "use" : "";
    }

    public static String getOnLoadCompleteScript(ISettings settings, int pageToRestore, int pageIndexInPageNumberMode) {
        // Any negative page, for example -5, is sent as -1.
        return "Helper.onLoadComplete(" +
                String.valueOf(pageToRestore >= 0 ? pageToRestore : -1) + "," +
                "'" + usePublisherSettings(settings) + "'" + "," +
                "'" + getBackgroundColor(settings) + "'" + "," +
                "'" + getTextColor(settings) + "'" + "," +
                "'" + getLineHeight(settings) + "'" + "," +
                "'" + getMarginTop(pageIndexInPageNumberMode) + "'" + "," +
                "'" + getMargin(settings) + "'" + ");";
    }

    public static String getLoadSettingsScript(ISettings settings, int pageInPageNumberMode) {
        // Same argument order as getOnLoadCompleteScript, minus the leading page.
        return "Helper.loadSettings(" +
                "'" + usePublisherSettings(settings) + "'" + "," +
                "'" + getBackgroundColor(settings) + "'" + "," +
                "'" + getTextColor(settings) + "'" + "," +
                "'" + getLineHeight(settings) + "'" + "," +
                "'" + getMarginTop(pageInPageNumberMode) + "'" + "," +
                "'" + getMargin(settings) + "'" + ");";
    }
}
