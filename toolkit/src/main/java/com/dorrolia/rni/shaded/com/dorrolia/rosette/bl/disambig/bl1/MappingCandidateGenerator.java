/*
 * Wraps another CandidateGenerator and rewrites the part of speech of each analysis it returns,
 * using rules read from a YAML document when the object is built. Rules are indexed by the
 * incoming part of speech, and each rule holds an ordered list of mappings. The first mapping
 * whose regex on the analysis's raw string and case-insensitive token text both hold supplies the
 * new tag. An analysis with no rule, or with no matching mapping, raises a RuntimeException.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.CandidateGenerator;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.FstAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.DisambiguatableAnalysis;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonFormat;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonProperty;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dorrolia.shaded.com.fasterxml.jackson.core.type.TypeReference;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.dorrolia.shaded.com.google.common.collect.Maps;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class MappingCandidateGenerator implements CandidateGenerator {
    private CandidateGenerator delegate;
    private Map<String, Rule> rules;

    public MappingCandidateGenerator(CandidateGenerator delegate, URL ruleUrl) throws IOException {
        this.delegate = delegate;
        List<Rule> originalRules = readRules(ruleUrl);
        // Sized for the rule count. If two rules share a part of speech, the later one replaces
        // the earlier one in the map.
        this.rules = Maps.newHashMapWithExpectedSize(originalRules.size());
        for (Rule rule : originalRules) {
            rules.put(rule.partOfSpeech, rule);
        }
    }

    @Override
    protected final void finalize() {
        // Empty and final, so subclasses cannot add finalization.
    }

    static class Mapping {
        @JsonProperty("m")
        final Pattern morphoTags;

        @JsonProperty("s")
        final String surfaceForm;

        @JsonProperty("t")
        final String tag;

        @JsonCreator
        Mapping(@JsonProperty("m") String morphoTags,
                @JsonProperty("s") String surfaceForm,
                @JsonProperty("t") String tag) {
            // Compiled once at load time. A null m leaves the pattern null, which matches any raw
            // string, and a malformed pattern fails while the rules are being read.
            this.morphoTags = morphoTags == null ? null : Pattern.compile(morphoTags);
            this.surfaceForm = surfaceForm;
            this.tag = tag;
        }

        boolean matches(Analysis analysis, String tokenText, String rawString) {
            // Absent fields act as wildcards, so a mapping with neither m nor s matches every
            // analysis and works as a default when listed last. The pattern uses find, so it may
            // match anywhere in the raw string. When a pattern is set but there is no raw string,
            // the mapping never matches.
            return (morphoTags == null || (rawString != null && morphoTags.matcher(rawString).find())) &&
                    (surfaceForm == null || surfaceForm.equalsIgnoreCase(tokenText));
        }
    }

    // Read as a two-element array: the part of speech, then its mappings.
    @JsonFormat(shape=JsonFormat.Shape.ARRAY)
    @JsonPropertyOrder({"partOfSpeech", "mappings"})
    static class Rule {
        @JsonProperty
        final String partOfSpeech;

        @JsonProperty
        final List<Mapping> mappings;

        @JsonCreator
        Rule(@JsonProperty("partOfSpeech") String partOfSpeech, @JsonProperty("mappings") List<Mapping> mappings) {
            this.partOfSpeech = partOfSpeech;
            this.mappings = mappings;
        }
    }

    private static List<Rule> readRules(URL ruleUrl) throws IOException {
        YAMLFactory yamlFactory = new YAMLFactory();
        ObjectMapper mapper = new ObjectMapper(yamlFactory);
        // The YAML top level must be a list of rules. Read and parse errors surface as IOException
        // from the constructor.
        return mapper.readValue(ruleUrl, new TypeReference<List<Rule>>() {});
    }

    @Override
    public List<Analysis> generate(String word) {
        List<Analysis> analyses = delegate.generate(word);
        // Analyses are changed in place, and the delegate's own list is returned. If one analysis
        // fails to map, the exception leaves the earlier analyses already rewritten.
        for (Analysis analysis : analyses) {
            editAnalysis(analysis, word);
        }
        return analyses;
    }

    @Override
    public List<Analysis> generate(String word, boolean isStartOfSentence) {
        // Sentence position is ignored.
        return generate(word);
    }

    private void editAnalysis(Analysis analysis, String word) {
        Rule rule = rules.get(analysis.getPartOfSpeech());
        if (rule == null) {
            throw new RuntimeException("Couldn't find a rule for: " + analysis.getPartOfSpeech());
        }
        // FstAnalysis is tested first. Any other analysis type leaves rawString null, so only
        // mappings without m can match it.
        String rawString = null;
        // The string that the mappings' morpho tag patterns are matched against.
        if (analysis instanceof FstAnalysis) {
            rawString = ((FstAnalysis)analysis).getRawAnalysisString();
        } else if (analysis instanceof DisambiguatableAnalysis) {
            rawString = ((DisambiguatableAnalysis)analysis).characteristicString();
        }

        // Mappings are tried in file order and the first match wins; no later mapping is consulted
        // for this analysis.
        for (Mapping m : rule.mappings) {
            if (m.matches(analysis, word, rawString)) {
                analysis.setPartOfSpeech(m.tag);
                return;
            }
        }
        // The part of speech in this message is still the original one, since no mapping was
        // applied.
        throw new RuntimeException(String.format("Couldn't map \"%s\" with POS: %s", word, analysis.getPartOfSpeech()));
    }
}
