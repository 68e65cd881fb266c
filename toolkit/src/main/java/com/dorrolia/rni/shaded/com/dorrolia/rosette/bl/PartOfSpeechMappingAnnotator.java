package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rosette.dm.MorphoAnalysis;
import com.dorrolia.rosette.dm.TagSet;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonFormat;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonProperty;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dorrolia.shaded.com.google.common.collect.Maps;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create an annotator that can supply rules for mapping part of speech.
 * This class supports mapping rules that examine the
 * raw analysis string and the surface form.
 * <p>
 * A set of mapping rules from original part of speech to
 * new part of speech consists of a list of rules, each of which
 * has an original part of speech and a list of mappings.
 * </p>
 * <p>
 * The mapping consists of a tag and optional matching conditions: a pattern
 * to find in the raw analysis, a surface form, and a pattern to find in the
 * lowercased surface form. The first mapping that matches supplies the new tag.
 * <p>
 * The YAML format for this is:
 * <pre>
 * {@code
 *  - [ VERB, [
 *    {t: N, m: MORPH},
 *    {t: V_PV, m: MORPH.*AO},
 *    {t: VBD, p: _[23][fm]s_IND_PAST_ACT},
 *    {t: VBI, p: _[23](fp|mp|md)_PRES_ACT},
 *    {t: VB_AUX, s: kon}
 *   ] ]
 * }
 * </pre>
 * Matching to the surface form is case-insensitive.
 *
 */
@Deprecated
public class PartOfSpeechMappingAnnotator extends AbstractAnalysisMappingAnnotator {
    private static final Logger LOG = LoggerFactory.getLogger(PartOfSpeechMappingAnnotator.class);
    /**
     * Keyed by original part of speech. If the rule list repeats a part of speech, the later rule
     * replaces the earlier one.
     */
    private final Map<String, Rule> rules;

    /**
     * A single mapping to a new part of speech tag.
     */
    static class Mapping {
        @JsonProperty("m")
        final Pattern morphoTags;
        @JsonProperty("s")
        final String surfaceForm;
        @JsonProperty("p")
        final Pattern pattern;
        @JsonProperty("t")
        final String tag;

        @JsonCreator
        Mapping(
                @JsonProperty("m")String morphoTags,
                @JsonProperty("s")String surfaceForm,
                @JsonProperty("p")String pattern,
                @JsonProperty("t")String tag) {
            // Patterns are compiled once, here, so a malformed regex fails while the rules are
            // read rather than during mapping.
            this.morphoTags = morphoTags == null ? null : Pattern.compile(morphoTags);
            this.surfaceForm = surfaceForm;
            this.pattern = pattern == null ? null : Pattern.compile(pattern);
            this.tag = tag;
        }

        /**
         * Try to match the mapping rule against an analysis.
         *
         * @param analysis Analysis to match.
         * @param tokenText text of the input token.
         * @return match status
         */
        boolean matches(MorphoAnalysis analysis, String tokenText) {
            return matches(analysis.getRaw(), tokenText);
        }

        boolean matches(String rawAnalysis, String tokenText) {
            // Every condition that is present must hold, and an absent condition matches anything.
            // With m set, a null raw analysis never matches. m and p use find(), so they match
            // anywhere in the string unless anchored with ^ and $. p is searched in the token text
            // after Locale.ROOT lowercasing. The s comparison ignores case.
            return (morphoTags == null || (rawAnalysis != null && morphoTags.matcher(rawAnalysis).find()))
                        && (surfaceForm == null || surfaceForm.equalsIgnoreCase(tokenText))
                        && (pattern == null || pattern.matcher(tokenText.toLowerCase(Locale.ROOT)).find());
        }
    }

    /**
     * Each rule is read as a two-element array [partOfSpeech, mappings], as in the YAML above.
     */
    @JsonFormat(shape = JsonFormat.Shape.ARRAY)
    @JsonPropertyOrder({"partOfSpeech", "mappings"})
    static class Rule {
        @JsonProperty
        final String partOfSpeech;

        @JsonProperty
        final List<Mapping> mappings;

        @JsonCreator
        Rule(
                @JsonProperty("partOfSpeech")String partOfSpeech,
                @JsonProperty("mappings") List<Mapping> mappings) {
            this.partOfSpeech = partOfSpeech;
            this.mappings = mappings;
        }
    }

    PartOfSpeechMappingAnnotator(List<Rule> originalRules) {
        this.rules = Maps.newHashMapWithExpectedSize(originalRules.size());
        for (Rule rule : originalRules) {
            this.rules.put(rule.partOfSpeech, rule);
        }
    }

    @Override
    public MorphoAnalysis mapAnalysis(com.dorrolia.rosette.dm.Token originalToken, MorphoAnalysis analysis) {
        // Analyses without a part of speech pass through untouched and keep their original tag
        // set.
        String originalPOS = analysis.getPartOfSpeech();
        if (originalPOS == null) {
            return analysis;
        }

        // Any analysis with a part of speech gets tag set UPT16_V1, even when no mapping matched
        // and the original tag is kept.
        return builderForAnalysisCopy(analysis)
                .partOfSpeech(mapPOS(originalPOS, originalToken.getText(), analysis.getRaw()))
                .tagSet(TagSet.UPT16_V1)
                .build();
    }


    /**
     * Given a part of speech and a word, return a new part of speech by mapping rules.
     * @param originalPOS original part of speech
     * @param surface surface form
     * @param rawAnalysis raw analysis string
     * @return mapped part of speech (or the original if no rules match)
     */
    public String mapPOS(String originalPOS, String surface, String rawAnalysis) {
        Rule rule = rules.get(originalPOS);
        if (rule == null) {
            LOG.debug("No mapping for part of speech {}", originalPOS);
            return originalPOS;
        }
        boolean mapped = false;
        String pos = originalPOS;
        // List order decides: the first matching mapping wins. Put specific mappings before
        // general ones, such as an s-only mapping.
        for (Mapping mapping : rule.mappings) {
            if (mapping.matches(rawAnalysis, surface)) {
                pos = mapping.tag;
                mapped = true;
                break;
            }
        }
        if (!mapped) {
            LOG.debug("No mapping for {} : {}", surface, pos);
        }
        return pos;
    }


}
