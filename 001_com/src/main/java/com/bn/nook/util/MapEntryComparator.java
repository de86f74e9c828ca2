package com.bn.nook.util;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders map entries by key, then by the text of their value, so that a set of entries always
 * prints in the same order.
 */
public class MapEntryComparator implements Comparator<Map.Entry<String, Object>> {

    @Override
    public int compare(Map.Entry<String, Object> lhs, Map.Entry<String, Object> rhs) {
        final int byKey = compareText(lhs.getKey(), rhs.getKey());
        if (byKey != 0) {
            return byKey;
        }
        return compareText(String.valueOf(lhs.getValue()), String.valueOf(rhs.getValue()));
    }

    private static int compareText(String lhs, String rhs) {
        if (lhs == null) {
            return rhs == null ? 0 : -1;
        }
        return rhs == null ? 1 : lhs.compareTo(rhs);
    }
}
