package com.bn.nook.reader.util;

import p3.PageHelper;

/**
 * Makes the reader's page helper.
 */
public final class PageHelperProvider {

    private PageHelperProvider() {
    }

    public static PageHelper create() {
        return new PageHelper() {
        };
    }
}
