package com.bn.nook.util;

import android.database.DatabaseUtils;

import java.util.Collection;

/**
 * Compares dotted version names such as "5.2.1" part by part: numeric parts by value, others as
 * text; a missing part counts as 0, so "5.2" equals "5.2.0"
 */
public final class VersionComparer {
    private VersionComparer() {
    }

    /**
     * The values as a comma-separated list of quoted SQL text literals, for an IN (...) clause:
     * ["1", "it's"] gives '1','it''s'
     */
    public static String toSqlList(Collection<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            DatabaseUtils.appendEscapedSQLString(sb, value);
        }
        return sb.toString();
    }

    /**
     * Negative when first is older than second, 0 when equal, positive when newer
     */
    public static int compare(String first, String second) {
        String[] a = first.trim().split("\\.");
        String[] b = second.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int result;
            if (isNumber(x) && isNumber(y)) {
                result = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } else {
                result = x.compareTo(y);
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * The whole number a value holds; throws NumberFormatException for anything else
     */
    public static int parseVersion(String value) {
        return Integer.parseInt(value.trim());
    }

    private static boolean isNumber(String part) {
        if (part.isEmpty() || part.length() > 18) {
            return false;
        }
        for (int i = 0; i < part.length(); i++) {
            if (!Character.isDigit(part.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
