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
     * The arrays one after the other, in the order given.
     */
    @SafeVarargs
    public static <T> T[] arrayConcat(T[]... arrays) {
        int length = 0;
        for (T[] array : arrays) {
            length += array.length;
        }
        T[] result = Arrays.copyOf(arrays[0], length);
        int offset = arrays[0].length;
        for (int i = 1; i < arrays.length; i++) {
            System.arraycopy(arrays[i], 0, result, offset, arrays[i].length);
            offset += arrays[i].length;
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
