package com.dorrolia.names.parameters.internal;

import com.dorrolia.util.LanguageCode;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;

/**
 * A <code>Set</code> implementation for <code>LanguageCode</code>,
 * whose output is a list of three-letter codes
 * in the declaration order of <code>LanguageCode</code>.
 */
public final class LanguageSet extends AbstractSet<LanguageCode> {

    /**
     * The set with every possible language.
     */
    public static final LanguageSet ALL = new LanguageSet(EnumSet.allOf(LanguageCode.class));

    /**
     * The set with no languages at all.
     */
    public static final LanguageSet NONE = new LanguageSet(EnumSet.noneOf(LanguageCode.class));

    /**
     * Separator between printouts of Language Codes.
     */
    private static final String JOINER = ", ";

    /**
     * The Set of languages that we're wrapping.
     */
    private final EnumSet<LanguageCode> set;

    /**
     * Constructor with an already constructed Set.
     * 
     * @param theSet
     *            a Set of LanguageCode
     */
    private LanguageSet(final EnumSet<LanguageCode> theSet) {
        // Wraps the given EnumSet without copying; only used for ALL and NONE, which must not be
        // mutated.
        this.set = theSet;
    }

    /**
     * Constructor with just a Collection of language codes.
     * 
     * @param langs
     *            the languages, as codes
     */
    public LanguageSet(final Collection<LanguageCode> langs) {
        this.set = EnumSet.noneOf(LanguageCode.class);
        // Copying into a fresh EnumSet drops duplicates and orders by LanguageCode declaration
        // order; a null element throws.
        this.set.addAll(langs);
    }

    /**
     * Convenience Constructor for singleton
     * 
     * @param lang
     *            the language as a code
     */
    public LanguageSet(final LanguageCode lang) {
        // EnumSet.of rejects null.
        this.set = EnumSet.of(lang);
    }

    @Override
    public int size() {
        return this.set.size();
    }

    @Override
    public Iterator<LanguageCode> iterator() {
        return this.set.iterator();
    }

    @Override
    public boolean contains(final Object o) {
        // Delegates straight to the EnumSet rather than the AbstractSet linear scan.
        return this.set.contains(o);
    }

    @Override
    public boolean containsAll(final Collection<?> c) {
        return this.set.containsAll(c);
    }

    /**
     * Printout is like a list of strings, each of which is the three-letter ISO
     * code of a LanguageCode.
     */
    @Override
    public String toString() {
        // The empty case is handled first because substring below assumes at least one joiner.
        if (this.set.isEmpty()) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        for (LanguageCode lang : this.set) {
            sb.append(JOINER);
            sb.append(lang.ISO639_3());
        }
        // Strips the leading joiner, e.g. ", eng, fra" becomes "[eng, fra]".
        return "[" + sb.substring(JOINER.length()) + "]";
    }

}
