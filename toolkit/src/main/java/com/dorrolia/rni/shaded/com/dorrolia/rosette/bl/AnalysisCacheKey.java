/*
 * Immutable key for the analysis options a cache depends on: a language plus flags for
 * disambiguation, sentence-initial handling and morphological tags, all four of which equals
 * compares.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.util.LanguageCode;

/**
 * Key made of the options that an analysis cache depends on.
 */
final class AnalysisCacheKey {
    private final LanguageCode language;
    private final boolean disambiguation;
    private final boolean sentenceInitial;
    private final boolean morphoTags;

    AnalysisCacheKey(LanguageCode language, boolean disambiguation, boolean sentenceInitial, boolean morphoTags) {
        this.language = language;
        this.disambiguation = disambiguation;
        this.sentenceInitial = sentenceInitial;
        this.morphoTags = morphoTags;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AnalysisCacheKey that = (AnalysisCacheKey) o;
        return language == that.language
                && disambiguation == that.disambiguation
                && sentenceInitial == that.sentenceInitial
                && morphoTags == that.morphoTags;
    }

    @Override
    public int hashCode() {
        // Only the language and the disambiguation flag feed the hash, so keys that differ only in
        // the other two flags share a hash but stay unequal. For example, a language hashing to 7
        // with disambiguation on gives 31*7+1 = 218.
        return 31 * language.hashCode() + (disambiguation ? 1 : 0);
    }
}
