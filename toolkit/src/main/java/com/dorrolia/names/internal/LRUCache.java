package com.dorrolia.names.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache LRU of limited capacity.
 * @param <K> the key
 * @param <V> the value
 */
public class LRUCache<K, V> implements ILRUCache<K, V> {

    /**
     * Load factor of the backing map.
     */
    public static final float LOAD_FACTOR = 0.5f;

    /**
     * Access-ordered LinkedHashMap: get moves an entry to most recent, and put evicts the least
     * recently used once size exceeds maxEntries.
     */
    private int maxEntries;
    private LinkedHashMap<K, V> map;

    public LRUCache(int maxEntries) {
        this.maxEntries = maxEntries;
        // Size the map so that maxEntries fit without rehashing.
        int capacity = ((int)Math.ceil(maxEntries / LOAD_FACTOR)) + 1;
        this.map = new LinkedHashMap<K, V>(capacity, LOAD_FACTOR, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> oldest) {
                return size() > maxEntries;
            }
        };
    }

    /**
     * Here the initial capacity is given directly, so growing to maxEntries may rehash.
     */
    public LRUCache(int maxEntries, int cacheCapacity) {
        this.maxEntries = maxEntries;
        this.map = new LinkedHashMap<K, V>(cacheCapacity, LOAD_FACTOR, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> oldest) {
                return size() > maxEntries;
            }
        };
    }

    @Override
    public V get(K key) {
        // Not synchronized; a get changes the access order, so even reads need outside locking
        // when shared.
        return map.get(key);
    }

    @Override
    public void put(K key, V value) {
        map.put(key, value);
    }


}
