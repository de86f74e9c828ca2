package com.bn.nook.downloads.admin;

import java.util.Arrays;
import java.util.List;

/**
 * Known constants used by the downloads admin code
 */
public class Constants {
    /**
     * This is a fixed-size list from Arrays.asList, so add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> sProductTypes = Arrays.asList(new String[]{"1", "3", "4"});

    /**
     * Take a download type like DICT, UGS, TC and WIFI and
     * use it to get the proper product type value
     *
     * @param type downloads page type
     * @return product type value - null if we don't recognize it
     */
    public static final String getDCValueFromType(String type) {
        // An unknown or null type leaves pt null. TC and WIFI share the value "7".
        String pt = null;
        if ("DICT".equals(type)) {
            pt = "5";
        } else if ("UGS".equals(type)) {
            pt = "6";
        } else if ("TC".equals(type) || "WIFI".equals(type)) {
            pt = "7";
        }
        return pt;
    }
}
