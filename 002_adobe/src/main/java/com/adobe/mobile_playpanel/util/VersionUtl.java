/*
 * Turns free-form version text into a dotted version number and maps such a number to a fixed
 * integer. getVersionString pulls the first dotted version out of arbitrary text, and
 * getAPIversion sorts a bare version string into integer values through ordered whole-string regex
 * matches.
 */
package com.adobe.mobile_playpanel.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionUtl {
    public static String getVersionString(String versString) {
        String version = null;
        if (versString != null) {
            String pattern = "(\\d\\.){1,2}\\d"; // regex for version string such as 4.4.2 or 4.4
            Pattern compiledPattern = Pattern.compile(pattern);
            Matcher matcher = compiledPattern.matcher(versString);

            // find takes the first match and each part is a single digit, so "Android 4.4.2" gives
            // "4.4.2" while "4.10" gives "4.1"; no match or null input returns null.
            if (matcher.find()) {
                version = matcher.group(0);
            }
        }

        return version;
    }

    public static int getAPIversion(String versionString) {

        int apiVersion;

        // Null input skips every pattern and gives 1.
        if(versionString == null){
            apiVersion = 1;
        } else {
            String pattern23 = "2\\.3\\.[3-7]";
            String pattern3 = "3\\.(\\d\\.){0,1}\\d";
            String pattern4 = "[4-9]\\.(\\d\\.){0,1}\\d";

            String pattern401 = "4\\.0(\\.[1-2]){0,1}";
            String pattern402 = "4\\.0(\\.[3-4]){0,1}";
            String pattern41 = "4\\.1(\\.\\d){0,1}";
            String pattern42 = "4\\.2(\\.\\d){0,1}";
            String pattern43 = "4\\.3(\\.\\d){0,1}";
            String pattern44 = "4\\.4(\\.\\d){0,1}";

            // String.matches must cover the whole string, and the tests run in order: "2.3.5"
            // gives 10, "3.2" gives 11, "4.0" hits pattern401 first and gives 14, "4.0.3" gives
            // 15, "4.4.2" gives 19, "5.0" or "4.0.5" fall through to 99, and anything else, such
            // as "2.2" or "2.3.2", gives 9.
            if (versionString.matches(pattern23)) {
                apiVersion = 10;
            } else if(versionString.matches(pattern3)) {
                apiVersion = 11;
            } else if(versionString.matches(pattern4)) {
                if(versionString.matches(pattern401)){
                    apiVersion = 14;
                } else if(versionString.matches(pattern402)){
                    apiVersion = 15;
                } else if(versionString.matches(pattern41)){
                    apiVersion = 16;
                } else if(versionString.matches(pattern42)){
                    apiVersion = 17;
                } else if(versionString.matches(pattern43)){
                    apiVersion = 18;
                } else if(versionString.matches(pattern44)){
                    apiVersion = 19;
                } else {
                    apiVersion = 99;
                }
            } else {
                apiVersion = 9;
            }
        }


        return apiVersion;
    }
}
