package com.dorrolia.rosette.internal.take5build;

import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * The content of one named entry point of a {@link Take5Builder}.
 */
public class Take5EntryPoint {
    /** Copies of the pairs loaded, sorted by key (UTF-16 code unit order). */
    final TreeMap<String, ReusableTake5Pair> pairs = new TreeMap<>();

    /**
     * Copies every pair the iterator gives, so the caller may reuse a pair object between calls
     * to next(). Pairs may come in any order.
     * @throws Take5BuildException when a key comes twice.
     */
    public void loadContent(Iterator<Take5Pair> content) throws Take5BuildException {
        while (content.hasNext()) {
            Take5Pair pair = content.next();
            String key = new String(pair.getKey(), 0, pair.getKeyLength());
            byte[] value = Arrays.copyOfRange(pair.getValue(), pair.getOffset(), pair.getOffset() + pair.getLength());
            if (pairs.put(key, new ReusableTake5Pair(key, value, pair.getAlignment())) != null) {
                throw new Take5BuildException("Duplicate key: " + key);
            }
        }
    }
}
