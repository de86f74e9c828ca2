package com.bn.nook.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Array and collection helpers shared by the cursors and queries.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * The arrays one after the other, in the order given; a null array counts as empty, and only
     * nulls give null.
     */
    @SafeVarargs
    public static <T> T[] arrayConcat(T[]... arrays) {
        T[] result = null;
        for (T[] array : arrays) {
            if (array == null) {
                continue;
            }
            if (result == null) {
                result = array.clone();
            } else {
                int offset = result.length;
                result = Arrays.copyOf(result, offset + array.length);
                System.arraycopy(array, 0, result, offset, array.length);
            }
        }
        return result;
    }

    /**
     * A set backed by the given empty map, with the map's ordering, concurrency and weak keys.
     */
    @SuppressWarnings("unchecked")
    public static <E> Set<E> newSetFromMap(Map<E, ?> map) {
        return Collections.newSetFromMap((Map<E, Boolean>) map);
    }
}
