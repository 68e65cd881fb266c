/*
 * Holds symmetric override scores between pairs of texts, each text tagged with a language, and
 * keyed by an int type, where WILD_TYPE is the fallback used when no entry exists for the exact
 * type. Texts are interned per language and given increasing uids. An entry for a pair is stored
 * only in the scoresMap of the text with the smaller uid, so a lookup with the arguments in either
 * order finds it. Entries with a positive score also add each text to the other's expansion set
 * for that type; expand and expandAndScore read these sets. Hebrew data passes through
 * internallyNormalize both when loading and at each lookup.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OverrideTable<T> {

    /**
     * An entry stored under this type applies to any type that has no entry of its own.
     */
    protected static final int WILD_TYPE = -1;

    private final Set<Text<T>> noMatches = Collections.emptySet();
    private final List<Result<T>> noResults = Collections.emptyList();

    private final Map<LanguageCode, Map<T, Text<T>>> textRegistry = new EnumMap<>(LanguageCode.class);

    /**
     * Starting at Integer.MIN_VALUE gives ascending uids in creation order across the whole int
     * range; the uid order decides which text of a pair holds the entry.
     */
    private int uidCounter = Integer.MIN_VALUE;

    protected OverrideTable() {
    }

    protected void addEntry(T xData, LanguageCode xLang, T yData, LanguageCode yLang, int type,
                            OverrideTableEntry entry) {
        assert entry != null;

        // Normalizes in the same way as the lookups below, so Hebrew keys match regardless of the
        // form they were loaded in.
        if (xLang == LanguageCode.HEBREW) {
            xData = internallyNormalize(xData);
        }
        if (yLang == LanguageCode.HEBREW) {
            yData = internallyNormalize(yData);
        }

        Text<T> x = findText(xData, xLang);
        Text<T> y = findText(yData, yLang);

        // Only positive scores make a pair expandable. A zero or negative entry is still returned
        // by check but is never listed by expand or expandAndScore.
        if (entry.score > 0) {
            addExpansion(x, y, type);
            addExpansion(y, x, type);
        }

        // Swaps so that x has the smaller uid. Example: x has uid -5 and y has uid -7, so the
        // entry goes into the map of the text with uid -7, keyed by the one with uid -5. Adding
        // the same pair and type again replaces the earlier entry.
        if (y.uid < x.uid) {
            Text<T> tem = x;
            x = y;
            y = tem;
        }
        if (x.scoresMap == null) {
            x.scoresMap = new HashMap<>();
        }
        TypeMap<OverrideTableEntry> scores = x.scoresMap.get(y);
        if (scores == null) {
            scores = new TypeMap<>();
            x.scoresMap.put(y, scores);
        }
        scores.put(type, entry);
    }

    private void addExpansion(Text<T> x, Text<T> y, int type) {
        Set<Text<T>> expansions = x.get(type);
        if (expansions == null) {
            expansions = new HashSet<>();
            x.put(type, expansions);
        }
        expansions.add(y);
    }

    /**
     * Hook called after loading; it does nothing here.
     */
    protected void finishedLoading() {
    }

    /**
     * Returns null when either text was never loaded or the pair has no entries; otherwise it
     * returns the entry for the exact type, or the pair's WILD_TYPE entry if there is none.
     */
    public OverrideTableEntry check(T xData, LanguageCode xLang, T yData, LanguageCode yLang,
            int type) {
        if (xLang == LanguageCode.HEBREW) {
            xData = internallyNormalize(xData);
        }
        if (yLang == LanguageCode.HEBREW) {
            yData = internallyNormalize(yData);
        }
        Text<T> x = getText(xData, xLang);
        if (x == null) {
            return null;
        }
        Text<T> y = getText(yData, yLang);
        if (y == null) {
            return null;
        }
        TypeMap<OverrideTableEntry> scores;
        if (x.uid < y.uid) {
            if (x.scoresMap == null) {
                return null;
            }
            scores = x.scoresMap.get(y);
        } else {
            if (y.scoresMap == null) {
                return null;
            }
            scores = y.scoresMap.get(x);
        }
        if (scores == null) {
            return null;
        }
        return scores.getOrWild(type);
    }

    /**
     * Returns a set of Text items that are related to the given one.
     */
    public Set<Text<T>> expand(T xData, LanguageCode xLang, int type) {
        if (xLang == LanguageCode.HEBREW) {
            xData = internallyNormalize(xData);
        }
        Text<T> x = getText(xData, xLang);
        if (x == null) {
            return noMatches;
        }
        // Combines the text's expansions under WILD_TYPE with those under the requested type. When
        // only one set exists it is returned as a read-only view; when both exist a new mutable
        // union is returned.
        Set<Text<T>> r1 = x.wildValue;
        Set<Text<T>> r2 = x.get(type);
        if (r1 == null) {
            if (r2 == null) {
                return noMatches;
            } else {
                return Collections.unmodifiableSet(r2);
            }
        } else {
            if (r2 == null) {
                return Collections.unmodifiableSet(r1);
            } else {
                Set<Text<T>> rv = new HashSet<>(r1);
                rv.addAll(r2);
                return rv;
            }
        }
    }

    /**
     * Identity here; subclasses can override it, for example with removeDiacriticsHebrew, and the
     * same function is applied on load and on lookup.
     */
    protected T internallyNormalize(T t) {
        return t;
    }

    protected static String removeDiacriticsHebrew(String s) {
        // Deletes every character in the range U+0591 to U+05C7.
        return s.replaceAll("[\u0591-\u05c7]", "");
    }

    /**
     * A TypeMap from type to the set of related texts, plus scoresMap holding the pair entries for
     * partner texts with a larger uid. Identity is the interned instance, since no equals is
     * defined.
     */
    public final static class Text<U> extends TypeMap<Set<Text<U>>> {

        private final U data;
        private final LanguageCode lang;
        private final int uid;
        private Map<Text<U>, TypeMap<OverrideTableEntry>> scoresMap;

        private Text(U data, LanguageCode lang, int uid) {
            this.data = data;
            this.lang = lang;
            this.uid = uid;
        }

        public U getData() {
            return data;
        }

        public LanguageCode getLanguage() {
            return lang;
        }

        @Override
        public String toString() {
            return String.format("<%s, %s>", data, lang);
        }
    }

    /**
     * Creates and registers the text if it is missing, which is what loading needs; getText below
     * only looks it up and returns null if it is missing.
     */
    public Text<T> findText(T data, LanguageCode lang) {
        Map<T, Text<T>> map = textRegistry.get(lang);
        if (map == null) {
            map = new HashMap<>();
            textRegistry.put(lang, map);
        }
        Text<T> rv = map.get(data);
        if (rv == null) {
            rv = new Text<>(data, lang, uidCounter++);
            map.put(data, rv);
        }
        return rv;
    }

    private Text<T> getText(T data, LanguageCode lang) {
        Map<T, Text<T>> map = textRegistry.get(lang);
        if (map == null) {
            return null;
        }
        return map.get(data);
    }

    /**
     * Lists the texts in yLang that are related to the given text: first the pairs of the exact
     * type, then the WILD_TYPE pairs whose text is not already listed, with those marked wild.
     * Texts that were never loaded give a shared empty list.
     */
    public List<Result<T>> expandAndScore(T xData, LanguageCode xLang, LanguageCode yLang, int type) {
        assert type != WILD_TYPE;
        if (xLang == LanguageCode.HEBREW) {
            xData = internallyNormalize(xData);
        }
        Text<T> x = getText(xData, xLang);
        if (x == null) {
            return noResults;
        }
        List<Result<T>> rv = new ArrayList<>();
        expandAndScore2(x, yLang, type, rv);
        expandAndScore2(x, yLang, WILD_TYPE, rv);
        return rv;
    }

    private static <U> void expandAndScore2(Text<U> x, LanguageCode yLang, int type, List<Result<U>> rv) {
        Set<Text<U>> t = x.get(type);
        if (t == null) {
            return;
        }
        for (Text<U> y : t) {
            if (y.lang != yLang) {
                continue;
            }
            // De-duplication is needed only in the wild pass because the exact pass runs first;
            // the comparison by reference works because texts are interned.
            if (type == WILD_TYPE && inResults(y, rv)) {
                continue;
            }
            TypeMap<OverrideTableEntry> scores;
            // Uses the same smaller-uid rule as addEntry to find where the pair's entry is stored.
            if (x.uid < y.uid) {
                assert x.scoresMap != null;
                scores = x.scoresMap.get(y);
            } else {
                assert y.scoresMap != null;
                scores = y.scoresMap.get(x);
            }
            assert scores != null;
            OverrideTableEntry e = scores.get(type);
            assert e != null;
            rv.add(new Result<>(y, e, type == WILD_TYPE));
        }
    }

    private static <U> boolean inResults(Text<U> y, List<Result<U>> rv) {
        for (Result<U> r : rv) {
            if (r.text == y) {
                return true;
            }
        }
        return false;
    }

    public final static class Result<U> {
        private final Text<U> text;
        private final OverrideTableEntry entry;
        private final boolean wild;

        private Result(Text<U> text, OverrideTableEntry entry, boolean wild) {
            this.text = text;
            this.entry = entry;
            this.wild = wild;
        }

        public U getData() {
            return text.data;
        }

        public double getScore() {
            return entry.score;
        }

        public boolean isForced() {
            return entry.forced;
        }

        public boolean isWild() {
            return wild;
        }
    }

    /**
     * Stores the WILD_TYPE value in its own field, one other type inline, and moves to a HashMap
     * only when a second distinct type arrives. Example: put(3,a) stores inline, put(3,b) replaces
     * it, and put(5,c) creates the table {3:a, 5:c}.
     */
    private static class TypeMap<V> {
        V wildValue;
        private int aType = OverrideTable.WILD_TYPE;
        private V aValue;
        private Map<Integer, V> table;

        void put(int type, V value) {
            if (type == OverrideTable.WILD_TYPE) {
                wildValue = value;
            } else if (table != null) {
                table.put(type, value);
            } else if (aValue != null && aType != type) {
                table = new HashMap<>();
                table.put(aType, aValue);
                table.put(type, value);
            } else {
                aType = type;
                aValue = value;
            }
        }

        V get(int type) {
            if (type == OverrideTable.WILD_TYPE) {
                return wildValue;
            }
            if (table != null) {
                return table.get(type);
            } else if (aType == type) {
                return aValue;
            } else {
                return null;
            }
        }

        /**
         * Returns the exact type's value, falling back to the WILD_TYPE value when there is none.
         */
        V getOrWild(int type) {
            assert type != OverrideTable.WILD_TYPE;
            if (table != null) {
                V rv = table.get(type);
                if (rv == null) {
                    return wildValue;
                }
                return rv;
            } else if (aType == type) {
                return aValue;
            } else {
                return wildValue;
            }
        }
    }
}
