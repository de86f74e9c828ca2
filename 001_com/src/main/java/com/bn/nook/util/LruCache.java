package com.bn.nook.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simple LRU cache using a LinkedHashMap
 *
 * @param <K> Key
 * @param <V> Value
 */
public class LruCache<K, V> extends LinkedHashMap<K, V> {
    private final int mMaxEntries;

    public LruCache(int maxEntries) {
        // With accessOrder true, get() also moves an entry to the newest position, so eviction
        // follows use rather than insertion.
        super(maxEntries, 0.75f, true);
        mMaxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry entry) { // number of entries in LinkedHashMap is higher than maxEntries
        // This is checked after each insert, so the map holds at most maxEntries entries.
        return size() > mMaxEntries;
    }
}
