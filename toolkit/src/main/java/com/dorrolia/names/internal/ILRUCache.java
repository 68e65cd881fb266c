package com.dorrolia.names.internal;

/**
 * LRU Cache interface.
 *
 * @param <K> the cache key type
 * @param <V> the value type
 */
public interface ILRUCache<K, V> {
    /**
     * Fetch the value for a key.
     * @param key the key
     * @return the value
     */
    V get(K key);

    /**
     * Put the key, linked to the value.
     * @param key the key
     * @param value the value.
     */
    void put(K key, V value);
}
