package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A read-only map.
 */
public interface DelegatingMap extends Map<String, Object> {
    /**
     * Gets the map that underlies this.
     * @return  delegate map
     */
    Map<String, Object> getDelegate();

    /**
     * Gets the number of entries.
     * @return number of entries.
     */
    @Override
    default int size() {
        // Every read calls getDelegate(), so reads always see the delegate's current content.
        return getDelegate().size();
    }

    /**
     * True if no entries.
     * @return true if no entries.
     */
    @Override
    default boolean isEmpty() {
        return getDelegate().isEmpty();
    }

    /**
     * Understand if key is present.
     * @param key key
     * @return true if present.
     */
    @Override
    default boolean containsKey(Object key) {
        return getDelegate().containsKey(key);
    }

    /**
     * Understand if value is present.
     * @param value value
     * @return true if value is present.
     */
    @Override
    default boolean containsValue(Object value) {
        return getDelegate().containsValue(value);
    }

    /**
     * Get associated value.
     * @param key key
     * @return value
     */
    @Override
    default Object get(Object key) {
        return getDelegate().get(key);
    }

    /**
     * Blocked.
     * @param key blocked.
     * @param value blocked.
     * @return blocked.
     */
    @Override
    default Object put(String key, Object value) {
        // All four mutators throw UnsupportedOperationException. Map's default putIfAbsent, merge
        // and compute reach put or remove whenever they would change the map, so they throw as
        // well.
        throw new UnsupportedOperationException();
    }

    /**
     * Blocked.
     * @param key blocked.
     * @return blocked.
     */
    @Override
    default Object remove(Object key) {
        throw new UnsupportedOperationException();
    }

    /**
     * Blocked.
     * @param m blocked.
     */
    @Override
    default void putAll(Map<? extends String, ?> m) {
        throw new UnsupportedOperationException();
    }

    /**
     * Blocked.
     */
    @Override
    default void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * All the keys.
     * @return key set.
     */
    @Override
    default Set<String> keySet() {
        // keySet, values and entrySet return the delegate's views as they are, without wrapping
        // them.
        return getDelegate().keySet();
    }

    /**
     * All the values.
     * @return the values.
     */
    @Override
    default Collection<Object> values() {
        return getDelegate().values();
    }

    /**
     * All the entries.
     * @return the entry set
     */
    @Override
    default Set<Entry<String, Object>> entrySet() {
        return getDelegate().entrySet();
    }
}
