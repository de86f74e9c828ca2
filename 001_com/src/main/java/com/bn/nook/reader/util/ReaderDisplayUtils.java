package com.bn.nook.reader.util;

import app.display.ReaderCommonUIUtils;
import display.DisplayConfig;

/**
 * The display that the reader lays its pages out for.
 */
public final class ReaderDisplayUtils {

    private ReaderDisplayUtils() {
    }

    public static DisplayConfig getConfig() {
        return new DisplayConfig(ReaderCommonUIUtils.getRealScreenWidth(), ReaderCommonUIUtils.getRealScreenHeight(),
                ReaderCommonUIUtils.getScreenDensityDpi());
    }
}
