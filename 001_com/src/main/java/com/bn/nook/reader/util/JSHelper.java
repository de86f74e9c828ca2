/*
 * Builds JavaScript call strings for a ReaderHelper object from the reader's display settings.
 * Each 1-based setting value is mapped to a string from the constant tables. Both builders share
 * the same private lookups, so they pass the publisher flag, background, text color, line height
 * and margin in the same order. The load-complete call adds a horizontal offset before them.
 */
package com.bn.nook.reader.util;

import com.bn.nook.reader.content.Constants;
import com.bn.nook.reader.interfaces.ISettings;

public class JSHelper {
    public static String getBackgroundColor(ISettings settings) {
        // Setting values are 1-based, so a value of 0, or one above the table length, throws
        // ArrayIndexOutOfBoundsException.
        return Constants.Settings.BACKGROUND_COLOR[settings.getBackgroundColor() - 1];
    }

    private static String getTextColor(ISettings settings) {
        return Constants.Settings.TEXT_COLOR[settings.getTextColor() - 1];
    }

    private static String getLineHeight(ISettings settings) {
        return Constants.Settings.LINE_HEIGHT[settings.getLineHeight() - 1];
    }

    private static String getMargin(ISettings settings) {
        // Unlike the other lookups, the margin index wraps past the table's end: with a
        // three-entry table, margin 4 gives index (4-1) % 3 = 0.
        return Constants.Settings.MARGIN[(settings.getMargin() - 1) % Constants.Settings.MARGIN.length];
    }

    public static String usePublisherSettings(ISettings settings) {
        // Yields "use" when publisher settings are on and an empty string otherwise.
        return settings.isPublisherSettings() ? "use" : "";
    }

    public static String getOnLoadCompleteScript(ISettings settings, int xOffset) {
        // Any negative offset is sent as -1, and each setting is wrapped in single quotes as a
        // JavaScript string argument.
        return new StringBuilder()
        .append("ReaderHelper.onLoadComplete(")
        .append(xOffset >= 0 ? Integer.valueOf(xOffset) : "-1")
        .append(",'").append(usePublisherSettings(settings)).append("'")
        .append(",'").append(getBackgroundColor(settings)).append("'")
        .append(",'").append(getTextColor(settings)).append("'")
        .append(",'").append(getLineHeight(settings)).append("'")
        .append(",'").append(getMargin(settings)).append("'")
        .append(");").toString();
    }

    public static String getLoadSettingsScript(ISettings settings) {
        return
            new StringBuilder("ReaderHelper.loadSettings('")
            .append(usePublisherSettings(settings)).append("','")
            .append(getBackgroundColor(settings)).append("','")
            .append(getTextColor(settings)).append("','")
            .append(getLineHeight(settings)).append("','")
            .append(getMargin(settings)).append("');")
            .toString();
    }

}
