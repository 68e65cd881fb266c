package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A cache.
 *
 * @param <T>
 *            Value stored in the cache (Bundle, Analysis, etc.)
 */
@Deprecated
public final class AnalysisCache<T> {
    /** The default cache size. */
    private static final int DEFAULT_CACHE_SIZE = 20000;
    /**
     * Once the cache holds this many entries, the next put empties it.
     */
    private int maxSize;
    private ConcurrentMap<String, T> data;

    /**
     * Creates a new analysis cache.
     *
     * @param maxSize
     *            maximum size of new cache, in units of words
     */
    public AnalysisCache(int maxSize) {
        this.maxSize = maxSize;
        // The maximum size also serves as the map's initial capacity.
        this.data = new ConcurrentHashMap<>(this.maxSize);
    }

    /**
     * Creates a new analysis cache, using the default size of a given language.
     *
     * @param langCode
     *            language code to look up
     */
    public AnalysisCache(LanguageCode langCode) {
        // Every language gets DEFAULT_CACHE_SIZE, 20000 entries.
        this(getDefaultCacheSize(langCode));
    }

    /**
     * Gets the default cache size for the given language, which is {@link #DEFAULT_CACHE_SIZE} for every language.
     *
     * @param langCode
     *            language code to look up
     * @return default cache size, in units of words
     */
    private static int getDefaultCacheSize(LanguageCode langCode) {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * At the limit the cache is cleared rather than trimmed. With maxSize 3, the fourth distinct
     * put leaves a single entry, and re-putting an existing key while full also clears.
     */
    public void put(String key, T value) {
        // When full, the whole cache is dropped.
        if (data.size() >= maxSize) {
            data.clear();
        }

        data.put(key, value);
    }

    /**
     * Looks up a word in the cache.
     *
     * @param key
     *            surface form word to look up
     * @return the data associated with the given surface word, or {@code null} if there is none
     */
    public T get(String key) {
        return data.get(key);
    }

    public int size() {
        return data.size();
    }

    public void clear() {
        data.clear();
    }

    public void dump(Writer out) throws IOException {
        // Writes keys only, one per line, in the map's iteration order.
        for (String key : data.keySet()) {
            out.write(key);
            out.write('\n');
        }
    }
}
