/*
 * Holds per-language morphology tag settings that Jackson builds from JSON, ignoring unknown
 * properties. Each tag property arrives as one whitespace-separated string, and parseList splits
 * it into a collection. Last-resort tags go into an ordered list and the rest into sets. For
 * languages in Configuration.NO_POS_LANGUAGES, the configured last-resort string is ignored. The
 * getters hand out the stored collections themselves, not copies.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonProperty;
import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains per-language configuration parameters.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PerLanguageConfig {
    /**
     * Unlike the other tag fields this is a list, so the configured order and any repeated tags
     * are kept.
     */
    private final List<String> lastResortTags = new ArrayList<>();
    private final Set<String> compoundTags;
    private final Set<String> compoundLinkTags;
    private final Set<String> specialTags;
    private final Set<String> replaceTags;
    private final Set<String> derivationBoundaryTags;
    private final String separablePrefixTag;

    @JsonCreator
    public PerLanguageConfig(@JsonProperty("language") String language,
                             @JsonProperty("morpho-last-resort-tags") String lastResortTags,
                             @JsonProperty("morpho-compound-tags") String compoundTags,
                             @JsonProperty("morpho-compound-link-tags") String compoundLinkTags,
                             @JsonProperty("morpho-special-tags") String specialTags,
                             @JsonProperty("morpho-replace-tags") String replaceTags,
                             @JsonProperty("morpho-derivation-boundary-tags") String derivationBoundaryTags,
                             @JsonProperty("morpho-separable-prefix-tag") String separablePrefixTag) {

        // languages without PoS tags get a single null last-resort tag
        if (!Configuration.NO_POS_LANGUAGES.contains(LanguageCode.lookupByISO639(language))) {
            // The parameter shadows the field here; tags are appended in the order written, so
            // "NOUN VERB" gives [NOUN, VERB].
            parseList(lastResortTags, this.lastResortTags);
        } else {
            this.lastResortTags.add(null);
        }

        this.compoundTags = new HashSet<>();
        parseList(compoundTags, this.compoundTags);
        this.compoundLinkTags = new HashSet<>();
        parseList(compoundLinkTags, this.compoundLinkTags);
        this.specialTags = new HashSet<>();
        parseList(specialTags, this.specialTags);
        this.replaceTags = new HashSet<>();
        parseList(replaceTags, this.replaceTags);
        this.derivationBoundaryTags = new HashSet<>();
        parseList(derivationBoundaryTags, this.derivationBoundaryTags);

        // Stored as given, so it is null when the JSON omits the property.
        this.separablePrefixTag = separablePrefixTag;
    }

    /**
     * Splits on each single whitespace character, so "A  B" also yields an empty entry between A
     * and B, while trailing whitespace adds nothing; a null list leaves the target empty.
     */
    private static void parseList(final String list, final Collection<String> target) {
        if (list != null) {
            Collections.addAll(target, list.split("\\s"));
        }
    }

    /**
     * Returns the internal list, so changes made by a caller alter this configuration.
     */
    public List<String> getLastResortTags() {
        return lastResortTags;
    }

    public Set<String> getCompoundTags() {
        return compoundTags;
    }

    public Set<String> getCompoundLinkTags() {
        return compoundLinkTags;
    }

    public Set<String> getSpecialTags() {
        return specialTags;
    }

    public Set<String> getReplaceTags() {
        return replaceTags;
    }

    public Set<String> getDerivationBoundaryTags() {
        return derivationBoundaryTags;
    }

    public String getSeparablePrefixTag() {
        return separablePrefixTag;
    }
}
