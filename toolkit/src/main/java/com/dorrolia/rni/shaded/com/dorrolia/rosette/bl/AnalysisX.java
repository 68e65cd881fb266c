package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Map-like analysis object.
 */
@Deprecated
public final class AnalysisX extends Analysis implements Map<String, Object> {

    /**
     * Every Map read rebuilds a fresh HashMap from the fields through toMap, so each call pays for
     * a map build and sees current field values.
     */
    @Override
    public int size() {
        return toMap(this).size();
    }

    @Override
    public boolean isEmpty() {
        return toMap(this).isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return toMap(this).containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return toMap(this).containsValue(value);
    }

    @Override
    public Object get(Object key) {
        return toMap(this).get(key);
    }

    /**
     * The map view is read-only, and every mutator throws UnsupportedOperationException.
     */
    @Override
    public Object put(String key, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object remove(Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll(Map<? extends String, ?> m) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> keySet() {
        return toMap(this).keySet();
    }

    @Override
    public Collection<Object> values() {
        return toMap(this).values();
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        return toMap(this).entrySet();
    }

    /**
     * The map always holds the same nine keys, null values included. So size() is always 9,
     * isEmpty() is always false, and containsKey is true for those keys whatever their values.
     */
    public static Map<String, Object> toMap(Analysis analysis) {
        Map<String, Object> map = new HashMap<>();
        map.put("normalizedToken", analysis.normalizedToken); //NOPMD use direct field access
        map.put("lemma", analysis.lemma); //NOPMD use direct field access
        map.put("stem", analysis.stem); //NOPMD use direct field access
        map.put("partOfSpeech", analysis.partOfSpeech); //NOPMD use direct field access
        map.put("tagSet", analysis.tagSet); //NOPMD use direct field access
        map.put("semiticRoot", analysis.semiticRoot); //NOPMD use direct field access
        map.put("compoundComponentSurfaceForms", analysis.compoundComponentSurfaceForms); //NOPMD use direct field access
        map.put("compoundComponents", analysis.compoundComponents); //NOPMD use direct field access
        map.put("readings", analysis.readings); //NOPMD use direct field access
        return map;
    }
}
