package com.dorrolia.names.parameters.internal;

import com.dorrolia.util.LanguageCode;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;

/**
 * A set of languages repped by 'standard' values.
 * Adding elements is not supported.
 */

public final class LanguageSet extends AbstractSet<LanguageCode> {

    /**
     * Contains every language this application knows about.
     */
    public static final LanguageSet ALL = new LanguageSet(EnumSet.allOf(LanguageCode.class));

    /**
     * Contains no languages this application knows about.
     */
    public static final LanguageSet NONE = new LanguageSet(EnumSet.<LanguageCode>noneOf(LanguageCode.class));
         
    private static final String JOINER = ", ";
    /**
     * EnumSet iterates in enum declaration order, so toString and iteration are deterministic.
     */
    private final EnumSet<LanguageCode> set;

    /**
     * private constructor from an existing {@link EnumSet}.
     * @param set the set
     */
    private LanguageSet(EnumSet<LanguageCode> set) {
        // The set is kept without copying and is only used for ALL and NONE.
        this.set = set;
    }
    
    /**
     * Create a new set of languages.
     * @param langs the languages
     */
    public LanguageSet(Collection<LanguageCode> langs) {
        // Uses noneOf plus addAll rather than EnumSet.copyOf, which throws on an empty collection
        // that is not an EnumSet. Duplicates collapse, and a null element throws.
        this.set = EnumSet.noneOf(LanguageCode.class);
        this.set.addAll(langs);        
    }
    
    /**
     * Create a new set of languages.
     * @param lang the single language
     */
    public LanguageSet(LanguageCode lang) {     
        // A null lang makes EnumSet.of throw NullPointerException.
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
    public boolean contains(Object o) {
        // An object that is not a LanguageCode simply gives false.
        return this.set.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return this.set.containsAll(c);
    }    

    /**
     * ISO 639-3 is a safe human-readable transformation
     */
    @Override
    public String toString() {
        if (set.isEmpty()) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        for (LanguageCode lang : set) {
            // Every element is prefixed with JOINER and the first prefix is cut off, giving e.g.
            // "[eng, fra]".
            sb.append(JOINER);
            sb.append(lang.ISO639_3());
        }
        return "[" + sb.substring(JOINER.length()) + "]";
    }
}
