/*
 * A fixed-size key-value cache that drops the least recently pushed key when it is full. The list
 * holds keys newest-first, the map holds the values, and every method changes both under the lock
 * on this.
 */
package com.bn.nook.util;

import java.util.HashMap;
import java.util.LinkedList;

public class LruCacheQueue<K, V> {

    private LinkedList<K> mItemLruList = new LinkedList<K>();
    private HashMap<K, V> mItems;
    private int mMaxSize;
    private String TAG = LruCacheQueue.class.getSimpleName();

    public LruCacheQueue(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        mMaxSize = maxSize;
        mItems = new HashMap<K, V>();
        mItemLruList = new LinkedList<K>();
    }

    public boolean contains(K key) {
        synchronized (this) {
            return mItems.containsKey(key);
        }
    }

    public V push(K key, V value) {
        synchronized (this) {
            // Pushing a key again only moves it to the front, with no eviction. With maxSize 2,
            // pushing a, b and then c evicts a.
            if (mItems.containsKey(key)) { // Reorder LRU list
                mItemLruList.remove(key);
            } else if (mItems.size() >= mMaxSize) {
                K removeKey = mItemLruList.removeLast();
                mItems.remove(removeKey);
            }

            mItemLruList.addFirst(key);
            // Returns the key's previous value, or null.
            return mItems.put(key, value);
        }
    }

    /**
     * Removes the oldest key from the tail. Returns null when the cache is empty.
     */
    public V dequeue() {
        synchronized (this) {
            V result = null;
            if (mItemLruList.size() > 0) {
                K key = mItemLruList.removeLast();
                result = mItems.remove(key);
            }
            return result;
        }
    }
}
