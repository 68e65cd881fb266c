/*
 * Stores pairwise override entries between data values tagged with a language and a selector, and
 * answers lookups of one pair's entry or of all values linked to one value. addEntry interns both
 * sides as Text nodes through findText, links them both ways when the score is positive, and
 * stores the entry once, on the node with the smaller uid, keyed by type. check, expand and
 * expandAndScore find nodes with getText, which never creates them, and return null or empty
 * results when a node is missing. Hebrew inputs pass through internallyNormalize on both load and
 * lookup so both sides are normalized alike, and selectors are lowercased everywhere so they match
 * without regard to case.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

public class OverrideTable<T> {
    /**
     * Type key that TypeMap keeps in wildValue rather than in its per-type slots; check falls back
     * to it when the asked type has no entry of its own.
     */
    protected static final int WILD_TYPE = -1;

    static final String DEFAULT_OVERRIDES_SELECTOR = "default";

    // placeholder object
    private final Set<Text<T>> noMatches = Collections.emptySet();

    // placeholder object
    private final List<Result<T>> noResults = Collections.emptyList();

    /**
     * Interned nodes by language, then lowercased selector, then data value, so the same data
     * under another selector or language is a separate node.
     */
    private final Map<LanguageCode, Map<String, Map<T, Text<T>>>> textRegistry = new EnumMap<>(LanguageCode.class);

    /**
     * Uids grow in creation order; comparing them decides which of a pair's two nodes holds the
     * pair's scores.
     */
    private int uidCounter = Integer.MIN_VALUE;

    protected OverrideTable() {
    }

    /**
     * Example: if x was interned first (uid MIN) and y second (MIN+1), the entry lands in
     * x.scoresMap[y][type]; calling again with x and y swapped writes the same slot, so the latest
     * entry for a pair, type and selector replaces earlier ones. Entries with score zero or below
     * are still stored for check but add no expansion links.
     */
    protected void addEntry(T xData, LanguageCode xLang, T yData, LanguageCode yLang, int type, OverrideTableEntry entry, String selector) {
        selector = selector.toLowerCase(Locale.ROOT);
        assert entry != null;

        if (xLang == LanguageCode.HEBREW) {
            xData = internallyNormalize(xData); 
        }
        if (yLang == LanguageCode.HEBREW) {
            yData = internallyNormalize(yData); 
        }

        // findText creates missing nodes, unlike getText used by the lookups.
        Text<T> x = findText(xData, xLang, selector);
        Text<T> y = findText(yData, yLang, selector);

        // Add a directed 'expansion' only if the score is positive.
        // Zero scores on expansions doesn't make sense.
        if (entry.score > 0.0) {
        	addExpansion(x, y, type);
        	addExpansion(y, x, type); }
        
        // The lower-uid node holds the pair's scores; check and expandAndScore2 read from the same
        // side.
        if (y.uid < x.uid) {
            Text<T> temp = x;
            x = y;
            y = temp;
        }

        if (x.scoresMap == null) {
            x.scoresMap = new HashMap<>();
        }

        TypeMap<OverrideTableEntry> scores = x.scoresMap.get(y);
        if (scores == null) {
            scores = new TypeMap<>();
            x.scoresMap.put(y, scores);
        }

        // A repeated type for the same pair overwrites the previous entry.
        scores.put(type, entry);
    }

    /**
     * Links are kept in the node's own TypeMap; a WILD_TYPE link goes into wildValue, and the set
     * ignores repeated additions.
     */
    private void addExpansion(Text<T> x, Text<T> y, int type) {
        Set<Text<T>> expansions = x.get(type);
        if (expansions == null) {
            expansions = new HashSet<>();
            x.put(type, expansions);
        }

        expansions.add(y);
    }

    /**
     * Empty hook for subclasses; does nothing in this class.
     */
    protected void finishedLoading() {

    }

    public OverrideTableEntry check(T xData, LanguageCode xLang, T yData, LanguageCode yLang, int type) {
        return check(xData, xLang, yData, yLang, type, DEFAULT_OVERRIDES_SELECTOR);
    }

    /**
     * Overloads without a type use type 0, and those without a selector use the default one.
     */
    public OverrideTableEntry check(T xData, LanguageCode xLang, T yData, LanguageCode yLang) {
        return check(xData, xLang, yData, yLang, 0, DEFAULT_OVERRIDES_SELECTOR);
    }

    public OverrideTableEntry check(T xData, LanguageCode xLang, T yData, LanguageCode yLang, String selector) {
        return check(xData, xLang, yData, yLang, 0, selector);
    }

    /**
     * Returns null when either node, the pair, or an entry for the type is missing; the order of x
     * and y does not matter because the pair is read from the lower-uid node. getOrWild falls back
     * to the pair's WILD_TYPE entry when the type has none.
     */
    public OverrideTableEntry check(T xData, LanguageCode xLang, T yData, LanguageCode yLang, int type, String selector) {
        selector = selector.toLowerCase(Locale.ROOT);

        if (xLang == LanguageCode.HEBREW) {
            xData = internallyNormalize(xData); 
        }
        if (yLang == LanguageCode.HEBREW) {
            yData = internallyNormalize(yData); 
        }

        Text<T> x = getText(xData, xLang, selector);
        if (x == null) {
            return null;
        }

        Text<T> y = getText(yData, yLang, selector);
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

    public Set<Text<T>> expand(T xData, LanguageCode xLang, int type) {
        return expand(xData, xLang, type, DEFAULT_OVERRIDES_SELECTOR);
    }

    /**
     * Returns the nodes linked to x under the type together with those under WILD_TYPE, both only
     * from positive-score entries.
     */
    public Set<Text<T>> expand(T xData, LanguageCode xLang, int type, String selector) {
        selector = selector.toLowerCase(Locale.ROOT);

        if (xLang == LanguageCode.HEBREW) {
            xData = internallyNormalize(xData); 
        }

        Text<T> x = getText(xData, xLang, selector);
        if (x == null) {
            return noMatches;
        }

        Set<Text<T>> wildExpansions = x.wildValue;
        Set<Text<T>> typeExpansions = x.get(type);

        if (wildExpansions == null) {
            if (typeExpansions == null) {
                return noMatches;
            }

            // When only one set exists the result is an unmodifiable view of the live internal
            // set, so later addEntry calls show through; when both exist it is a fresh mutable
            // union.
            return Collections.unmodifiableSet(typeExpansions);
        }

        if (typeExpansions == null) {
            return Collections.unmodifiableSet(wildExpansions);
        }

        Set<Text<T>> rv = new HashSet<>(wildExpansions);
        rv.addAll(typeExpansions);
        return rv;
    }

    /**
     * Applied only to values whose language is HEBREW.
     */
    protected T internallyNormalize(T t) {
        // Unless otherwise overridden by a subclass, we
        // just return the input parameter unmodified.
        return t;
    }

    /**
     * Removes every character from U+0591 to U+05C7, the Hebrew range holding cantillation marks,
     * vowel points and a few punctuation signs.
     */
    protected static String removeDiacriticsHebrew(String s) {
        return s.replaceAll("[\u0591-\u05C7]", "");
    }

    /**
     * One neighbour found by expandAndScore with its entry; wild is true when it came from the
     * WILD_TYPE pass.
     */
    public static final class Result<U> {
        private final Text<U> text;
        private final OverrideTableEntry entry;
        @Getter private final boolean wild;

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
    }

    /**
     * Interned node whose inherited TypeMap holds its expansion sets per type. scoresMap stays
     * null until the node is the lower-uid side of some pair, and without equals overrides nodes
     * are compared by identity in sets and maps.
     */
    public static final class Text<U> extends TypeMap<Set<Text<U>>> {
        @Getter
        private final U data;
        @Getter
        private final LanguageCode language;
        private final int uid;
        private Map<Text<U>, TypeMap<OverrideTableEntry>> scoresMap;

        private Text(U data, LanguageCode lang, int uid) {
            this.data = data;
            this.language = lang;
            this.uid = uid;
        }

        @Override
        public String toString() {
            return String.format("<%s, %s>", data, language);
        }
    }

    /**
     * Public and creating: any call with an unseen value, language or selector adds it to the
     * registry.
     */
    public Text<T> findText(T data, LanguageCode lang, String selector) {
        selector = selector.toLowerCase(Locale.ROOT);

        Map<String, Map<T, Text<T>>> langMap = textRegistry.computeIfAbsent(lang, k -> new HashMap<>());
        Map<T, Text<T>> selectorMap = langMap.computeIfAbsent(selector, k -> new HashMap<>());

        Text<T> rv = selectorMap.get(data);
        if (rv == null) {
            rv = new Text<>(data, lang, uidCounter++);
            selectorMap.put(data, rv);
        }

        return rv;
    }

    /**
     * Read-only counterpart of findText; unknown values leave the registry unchanged.
     */
    private Text<T> getText(T data, LanguageCode lang, String selector) {
        selector = selector.toLowerCase(Locale.ROOT);

        Map<String, Map<T, Text<T>>> langMap = textRegistry.get(lang);
        if (langMap == null) {
            return null;
        }

        Map<T, Text<T>> selectorMap = langMap.get(selector);
        if (selectorMap == null) {
            return null;
        }

        return selectorMap.get(data);
    }

    public List<Result<T>> expandAndScore(T xData, LanguageCode xLang, LanguageCode yLang, int type) {
        return expandAndScore(xData, xLang, yLang, type, DEFAULT_OVERRIDES_SELECTOR);
    }

    /**
     * Collects neighbours of x in language yLang with their stored entries: first those linked
     * under the type, then those linked only under WILD_TYPE, so each neighbour appears once and
     * its typed entry wins. An unknown x gets the shared empty list.
     */
    public List<Result<T>> expandAndScore(T xData, LanguageCode xLang, LanguageCode yLang, int type, String selector) {
        selector = selector.toLowerCase(Locale.ROOT);

        // With WILD_TYPE both passes would read the same set.
        assert type != WILD_TYPE;

        if (xLang == LanguageCode.HEBREW) {
            xData = internallyNormalize(xData);
        }

        Text<T> x = getText(xData, xLang, selector);
        if (x == null) {
            return noResults;
        }

        List<Result<T>> rv = new ArrayList<>();
        expandAndScore2(x, yLang, type, rv);
        expandAndScore2(x, yLang, WILD_TYPE, rv);

        return rv;
    }

    public static String getDefaultOverridesSelector() {
        return DEFAULT_OVERRIDES_SELECTOR;
    }

    /**
     * A scores entry exists for every link because addEntry stores the entry under the same type
     * whenever it adds a link; the entry is read by exact type, with no wild fallback.
     */
    private static <U> void expandAndScore2(Text<U> x, LanguageCode yLang, int type, List<Result<U>> rv) {
        Set<Text<U>> expansions = x.get(type);
        if (expansions == null) {
            return;
        }

        for (Text<U> y : expansions) {
            if (y.language != yLang) {
                continue;
            }
            // Only the wild pass can meet a node the typed pass already added.
            if (type == WILD_TYPE && inResults(y, rv)) {
                continue;
            }

            TypeMap<OverrideTableEntry> scores;
            if (x.uid < y.uid) {
                assert x.scoresMap != null;
                scores = x.scoresMap.get(y);
            } else {
                assert y.scoresMap != null;
                scores = y.scoresMap.get(x);
            }

            assert scores != null;
            OverrideTableEntry entry = scores.get(type);
            assert entry != null;

            rv.add(new Result<>(y, entry, type == WILD_TYPE));
        }
    }

    /**
     * Linear scan comparing nodes by reference.
     */
    private static <U> boolean inResults(Text<U> y, List<Result<U>> rv) {
        for (Result<U> r : rv) {
            if (r.text == y) {
                return true;
            }
        }

        return false;
    }

    /**
     * Int-keyed map that skips allocating a HashMap while at most one non-wild type is used.
     * Example: put(3,a) fills aType/aValue; put(3,b) overwrites aValue; put(5,c) moves both into
     * table {3:b, 5:c}, after which aType and aValue are no longer read.
     */
    private static class TypeMap<V> {
        V wildValue;
        private int aType = WILD_TYPE;
        private V aValue;
        private Map<Integer, V> table;

        void put(int type, V value) {
            if (type == WILD_TYPE) {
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

        /**
         * Exact lookup; WILD_TYPE returns wildValue, and no other type falls back to it.
         */
        V get(int type) {
            if (type == WILD_TYPE) {
                return wildValue;
            } else if (table != null) {
                return table.get(type);
            } else if (aType == type) {
                return aValue;
            } else {
                return null;
            }
        }

        /**
         * Before any put aType is WILD_TYPE, which never equals the asked type, so the result is
         * wildValue, possibly null.
         */
        V getOrWild(int type) {
            assert type != WILD_TYPE;

            if (table != null) {
                V rv = table.get(type);
                if (rv == null) {
                    return wildValue;
                } else {
                    return rv;
                }
            } else if (aType == type) {
                return aValue;
            } else {
                return wildValue;
            }
        }
    }
}
