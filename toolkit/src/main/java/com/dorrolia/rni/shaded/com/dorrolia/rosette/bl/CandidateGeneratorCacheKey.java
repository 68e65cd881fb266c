/*
 * Acts as an equality key for reusing analyzers. Two keys match when they share the language, the
 * lookup script name and all six boolean settings. Both equals and hashCode read the same eight
 * fields, so the key behaves correctly in hash-based collections. The constructor normalizes one
 * flag so that a setting with no effect does not split otherwise equal keys.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.shaded.com.google.common.base.MoreObjects;
import com.dorrolia.util.LanguageCode;

import java.util.Objects;

/**
 * Specifies the key for the cache of analyzers: tells when one analyzer is reusable for a query.
 */
final class CandidateGeneratorCacheKey {

    /**
     * All fields are final and set only in the constructor, so a key's hash never changes once it
     * is stored.
     */
    final LanguageCode language;
    final String lookupScriptName;
    final boolean caseSensitive;
    final boolean deliverExtendedTags;
    final boolean compoundComponentSurfaceForms;
    final boolean decomposeCompounds;
    final boolean fasterDisambiguation;
    final boolean useDictionaryLemmatizer;

    CandidateGeneratorCacheKey(LanguageCode language,
                               String lookupScriptName,
                               boolean caseSensitive,
                               boolean deliverExtendedTags,
                               boolean compoundComponentSurfaceForms,
                               boolean decomposeCompounds,
                               boolean fasterDisambiguation,
                               boolean useDictionaryLemmatizer) {
        this.language = language;
        this.lookupScriptName = lookupScriptName;
        this.caseSensitive = caseSensitive;
        this.deliverExtendedTags = deliverExtendedTags;
        // Surface forms count only when compounds are decomposed. For example,
        // decomposeCompounds=false with compoundComponentSurfaceForms=true stores false, giving a
        // key equal to one built with both flags false.
        this.compoundComponentSurfaceForms = decomposeCompounds && compoundComponentSurfaceForms;
        this.decomposeCompounds = decomposeCompounds;
        this.fasterDisambiguation = fasterDisambiguation;
        this.useDictionaryLemmatizer = useDictionaryLemmatizer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            CandidateGeneratorCacheKey that = (CandidateGeneratorCacheKey) o;
            // LanguageCode is compared by identity as an enum, while Objects.equals lets two null
            // script names match.
            return language == that.language
                && caseSensitive == that.caseSensitive
                && deliverExtendedTags == that.deliverExtendedTags
                && compoundComponentSurfaceForms == that.compoundComponentSurfaceForms
                && decomposeCompounds == that.decomposeCompounds
                && fasterDisambiguation == that.fasterDisambiguation
                && useDictionaryLemmatizer == that.useDictionaryLemmatizer
                && Objects.equals(lookupScriptName, that.lookupScriptName);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal keys land in the same
        // bucket.
        return Objects.hash(language, lookupScriptName, caseSensitive, deliverExtendedTags, 
                            compoundComponentSurfaceForms, decomposeCompounds,
                            fasterDisambiguation, useDictionaryLemmatizer);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("language", language)
            .add("lookupScript", lookupScriptName)
            .add("caseSensitive", caseSensitive)
            .add("deliverExtendedTags", deliverExtendedTags)
            .add("compoundComponentSurfaceForms", compoundComponentSurfaceForms)
            .add("fasterDisambiguation", fasterDisambiguation)
            .add("useDictionaryLemmatizer", useDictionaryLemmatizer)
            .toString();
    }

}
