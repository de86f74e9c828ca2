/*
 * Converts between an EAN and its title-column form, the EAN with ".epub" appended, and back
 * again.
 */
package com.bn.nook.downloads;

import com.bn.os.Environment;

public class CommonConstants {
    public static final String DICTIONARY_PATH = Environment.DIRECTORY_DICTIONARY;
    public static String constructEanForTitleColumn(String ean) {
        return ean + ".epub";
    }
    /**
     * Cuts at the first dot, so "9781.epub" gives "9781"; a null title or one without a dot gives
     * null.
     */
    public static String destructTitleToEan(String title) {
        if(title != null && title.contains(".")) {
            return title.substring(0, title.indexOf("."));
        }
        return null;
    }
}
