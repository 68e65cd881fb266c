/*
 * Splits a token into several tokens when one of its analyses matches a rule keyed by surface form
 * and part of speech. Rules arrive from YAML as a key plus a list of result pieces and are stored
 * in a TreeMap, so lookups go through RuleKey.compareTo rather than equals. processToken looks up
 * each analysis and builds one output token per result piece, sharing the original offsets,
 * normalized forms and source. Each piece gets an analysis copied from the matched one, with the
 * rule's lemma, part of speech and raw. getCase classifies the original text, and convertCase
 * reapplies that case to the piece texts.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rosette.dm.ListAttribute;
import com.dorrolia.rosette.dm.MorphoAnalysis;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonFormat;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonProperty;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dorrolia.shaded.com.google.common.base.MoreObjects;
import com.dorrolia.shaded.com.ibm.icu.lang.UCharacter;
import com.dorrolia.shaded.com.ibm.icu.lang.UProperty;
import com.dorrolia.shaded.com.ibm.icu.text.BreakIterator;
import com.dorrolia.shaded.com.ibm.icu.util.ULocale;
import com.dorrolia.util.LanguageCode;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Create an annotator that can supply rules for splitting contractions. This class supports
 * splitting contractions where the split is only determined by the word and part of speech.
 * </p>
 * <p>
 * rule key: matchSurfaceForm, matchPartOfSpeech
 * </p>
 * <p>
 * rule result: [[ text, partOfSpeech, lemma, raw ], [ text, partOfSpeech, lemma, raw ]] text must be surface form.
 * </p>
 * <p>
 * YAML:
 *
 * <pre>
 * {@code
 * - [ [ din, ADP ], [ [ din, ADP, din, null ], [ ver, PRP, ver, null ] ] ]
 * }
 * </pre>
 */
class SimpleContractionSplittingAnnotator extends AbstractTokenSplittingAnnotator {
    private static final Logger LOG = LoggerFactory.getLogger(SimpleContractionSplittingAnnotator.class);

    /**
     * Built in the constructor from the language's ISO 639-3 code and used for the
     * locale-sensitive case conversions in convertCase.
     */
    private ULocale locale;
    /**
     * Stays null when the constructor gets a null rule list; processToken then leaves every token
     * unsplit.
     */
    private Map<RuleKey, Rule> rules;

    /**
     * Case pattern of a token's text as found by getCase; UNKNOWN_CASE covers mixed case and text
     * with no cased letters, and convertCase leaves such text unchanged.
     */
    private enum Case {
        LOWER_CASE,
        TITLE_CASE,
        UPPER_CASE,
        UNKNOWN_CASE
    }

    /**
     * Lookup key for a rule, serialized as a two-element YAML sequence of surface form then part
     * of speech.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE)
    @JsonFormat(shape = JsonFormat.Shape.ARRAY)
    @JsonPropertyOrder({"matchSurfaceForm", "matchPartOfSpeech"})
    static class RuleKey implements Comparable<RuleKey>  {
        final String matchSurfaceForm;
        final String matchPartOfSpeech;

        @JsonCreator
        RuleKey(@JsonProperty("matchSurfaceForm")String matchSurfaceForm,
                @JsonProperty("matchPartOfSpeech")String matchPartOfSpeech) {
            this.matchSurfaceForm = matchSurfaceForm;
            this.matchPartOfSpeech = matchPartOfSpeech;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            RuleKey ruleKey = (RuleKey) o;
            return Objects.equals(matchPartOfSpeech, ruleKey.matchPartOfSpeech)
                && Objects.equals(matchSurfaceForm, ruleKey.matchSurfaceForm);
        }

        @Override
        public int hashCode() {
            return Objects.hash(matchPartOfSpeech, matchSurfaceForm);
        }

        // Orders by surface form ignoring case, then by part of speech with case. Because rules is
        // a TreeMap, this method, not equals, decides lookups, so token text "Din" finds the rule
        // keyed "din", while "adp" does not find "ADP".
        @Override
        public int compareTo(RuleKey o) {
            int caseCmp = matchSurfaceForm.compareToIgnoreCase(o.matchSurfaceForm);
            if (caseCmp < 0) {
                return -1;
            } else if (caseCmp == 0) {
                return matchPartOfSpeech.compareTo(o.matchPartOfSpeech);
            } else {
                return 1;
            }
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("matchSurfaceForm", matchSurfaceForm)
                .add("matchPartOfSpeech", matchPartOfSpeech)
                .toString();
        }
    }

/* Unlike MorphoAnalysis, a RuleResultAnalysis also carries the text of the resulting token. */
    @JsonFormat(shape = JsonFormat.Shape.ARRAY)
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE)
    @JsonPropertyOrder({"text", "partOfSpeech", "lemma", "raw"})
    static class RuleResultAnalysis {
        // The piece's surface text as written in the rule; processToken recases it to match the
        // original token before use.
        final String text;
        final String partOfSpeech;
        final String lemma;
        final String raw;

        @JsonCreator
        RuleResultAnalysis(@JsonProperty("text")String text,
                           @JsonProperty("partOfSpeech")String partOfSpeech,
                           @JsonProperty("lemma")String lemma,
                           @JsonProperty("raw")String raw) {

            this.text = text;
            this.partOfSpeech = partOfSpeech;
            this.lemma = lemma;
            this.raw = raw;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            RuleResultAnalysis that = (RuleResultAnalysis) o;
            return Objects.equals(text, that.text)
                && Objects.equals(partOfSpeech, that.partOfSpeech)
                && Objects.equals(lemma, that.lemma)
                && Objects.equals(raw, that.raw);
        }

        @Override
        public int hashCode() {
            return Objects.hash(text, partOfSpeech, lemma, raw);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("text", text)
                .add("partOfSpeech", partOfSpeech)
                .add("lemma", lemma)
                .add("raw", raw)
                .toString();
        }
    }

    /**
     * One YAML rule: a key and an ordered array of pieces. The array length is the number of
     * tokens a match produces, and all rules matched for one token must share that length.
     */
    @JsonFormat(shape = JsonFormat.Shape.ARRAY)
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE)
    @JsonPropertyOrder({"key", "result"})
    static class Rule {
        final RuleKey key;
        final RuleResultAnalysis[] result;

        @JsonCreator
        Rule(@JsonProperty("key")RuleKey key,
             @JsonProperty("result")RuleResultAnalysis[] result) {
            this.key = key;
            this.result = result;
        }
    }

    /**
     * A null list leaves rules null, which makes the annotator split nothing. Duplicate keys, or
     * keys equal under compareTo such as "Din" and "din" with the same part of speech, keep only
     * the last rule read.
     */
    SimpleContractionSplittingAnnotator(List<Rule> originalRules, LanguageCode language) {
        if (originalRules != null) {
            this.rules = new TreeMap<>();
            for (Rule rule : originalRules) {
                rules.put(rule.key, rule);
            }
        }
        locale = new ULocale(LanguageCode.normalizeNonStandard(language).ISO639_3());
    }

    /**
     * Returns 0 when nothing was split; otherwise it appends each piece token to tlBuilder and
     * returns indexToProcess + 1, and the original token itself is not added here.
     */
    @Override
    protected int processToken(List<com.dorrolia.rosette.dm.Token> originalTokens, int indexToProcess,
            ListAttribute.Builder<com.dorrolia.rosette.dm.Token> tlBuilder) {
        com.dorrolia.rosette.dm.Token token = originalTokens.get(indexToProcess);
        boolean split = false;
        if (token.getAnalyses() == null || rules == null) {
            return 0;
        }
        // One builder per output piece, created lazily from the first matching rule, so that
        // rule's length fixes the piece count for this token.
        com.dorrolia.rosette.dm.Token.Builder[] builder = null;

        Case tokenCase = getCase(token.getText());

        // Every analysis is tried, so a token whose analyses match several rules of equal length
        // gets one analysis per match on each piece, in analysis order.
        for (MorphoAnalysis analysis : token.getAnalyses()) {
            RuleKey key = new RuleKey(token.getText(), analysis.getPartOfSpeech());
            Rule rule = rules.get(key);
            if (rule != null) {
                if (builder == null) {
                    builder = new com.dorrolia.rosette.dm.Token.Builder[rule.result.length];
                } else if (rule.result.length != builder.length) {
                    LOG.warn("Mismatched token count for multiple matches, at least one match ignored.");
                    continue;
                }

                split = true;

                for (int i = 0; i < rule.result.length; i++) {
                    RuleResultAnalysis resultAnalysis = rule.result[i];
                    if (builder[i] == null) {
                        // Pieces keep the original token's start and end offsets, so all output
                        // tokens span the same text.
                        builder[i] = new com.dorrolia.rosette.dm.Token.Builder(token.getStartOffset(),
                            token.getEndOffset(), convertCase(resultAnalysis.text, tokenCase)
                        );
                        // Only the first piece stays title case. For token "Din" with pieces "din"
                        // and "ver", the texts become "Din" and "ver"; an upper-case token "DIN"
                        // gives "DIN" and "VER".
                        if (tokenCase == Case.TITLE_CASE) {
                            tokenCase = Case.LOWER_CASE;
                        }
                        if (token.getNormalized() != null) {
                            for (String norm : token.getNormalized()) {
                                builder[i].addNormalized(norm);
                            }
                        }
                        if (token.getSource() != null) {
                            builder[i].source(token.getSource());
                        }
                    }

                    // The copy keeps the original analysis's other fields and its tag set, then
                    // takes lemma, part of speech and raw from the rule piece, which may be null
                    // as raw is in the YAML example.
                    MorphoAnalysis.Builder<?, ?> maBuilder = builderForAnalysisCopy(analysis);
                    maBuilder.lemma(resultAnalysis.lemma);
                    maBuilder.partOfSpeech(resultAnalysis.partOfSpeech);
                    maBuilder.tagSet(analysis.getTagSet());
                    maBuilder.raw(resultAnalysis.raw);
                    builder[i].addAnalysis(maBuilder.build());
                }
            }
        }

        if (!split) {
            return 0;
        } else {
            for (com.dorrolia.rosette.dm.Token.Builder tb : builder) {
                tlBuilder.add(tb.build());
            }
            return indexToProcess + 1;
        }
    }

    /**
     * Skips leading uncased characters, then decides from the first cased letter. Uppercase
     * followed by uppercase is UPPER_CASE ("DIN"). Uppercase or titlecase followed by lowercase is
     * TITLE_CASE ("Din", and also a lone "D"). Lowercase throughout is LOWER_CASE ("din"). Any
     * cased letter that breaks the pattern ("DiN"), an empty string, or a string with no cased
     * letters gives UNKNOWN_CASE.
     */
    protected Case getCase(String text) {
        Case result = Case.UNKNOWN_CASE;

        int len = text.length();
        if (len > 0) {
            int index = 0;

            // skip initial characters without case
            for (; index < len && !UCharacter.hasBinaryProperty(text.charAt(index), UProperty.CASED);
                    index++) {
                // empty
            }

            if (index < len) {
                // first character
                if (UCharacter.isUUppercase(text.charAt(index))) {
                    result = Case.TITLE_CASE;
                    // second character, as upper
                    if (index < len) {
                        index++;
                        // skip characters without case after first char
                        for (; index < len
                                && !UCharacter.hasBinaryProperty(text.charAt(index), UProperty.CASED);
                                index++) { }
                        if (index < len) {
                            char ch = text.charAt(index);
                            if (UCharacter.isUUppercase(ch)) {
                                result = Case.UPPER_CASE;
                                // Uncased characters such as apostrophes or digits are ignored;
                                // the loop stops once a cased, non-uppercase letter sets
                                // UNKNOWN_CASE.
                                for (index++; result != Case.UNKNOWN_CASE && index < len;
                                        index++) {
                                    ch = text.charAt(index);
                                    if (!UCharacter.isUUppercase(ch)
                                        && UCharacter.hasBinaryProperty(ch, UProperty.CASED)) {
                                        result = Case.UNKNOWN_CASE;
                                    }
                                }
                            } else if (UCharacter.isULowercase(ch)) {
                                result = Case.TITLE_CASE;
                                for (index++; result != Case.UNKNOWN_CASE && index < len; index++) {
                                    ch = text.charAt(index);
                                    if (!UCharacter.isULowercase(ch)
                                        && UCharacter.hasBinaryProperty(ch, UProperty.CASED)) {
                                        result = Case.UNKNOWN_CASE;
                                    }
                                }
                            } else {
                                result = Case.UNKNOWN_CASE;
                            }
                        }
                    }
                } else {
                    // A first cased letter that is not uppercase yields TITLE_CASE only for
                    // titlecase letters and LOWER_CASE otherwise; an initial "d" makes "dIN"
                    // UNKNOWN_CASE in the loop below.
                    result = UCharacter.isTitleCase(text.charAt(index)) ? Case.TITLE_CASE : Case.LOWER_CASE;
                    for (index++; result != Case.UNKNOWN_CASE && index < len; index++) {
                        char ch = text.charAt(index);
                        if (!UCharacter.isULowercase(ch)
                            && UCharacter.hasBinaryProperty(ch, UProperty.CASED)) {
                            result = Case.UNKNOWN_CASE;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Recases a piece's rule text with the annotator's locale. Title case goes through a sentence
     * break iterator, so only the start of each sentence is titlecased and the rest is lowered.
     * UNKNOWN_CASE returns the text unchanged.
     */
    protected String convertCase(String text, Case toCase) {
        switch (toCase) {
        case LOWER_CASE:
            return UCharacter.toLowerCase(locale, text);

        case TITLE_CASE:
            return UCharacter.toTitleCase(locale, text, BreakIterator.getSentenceInstance(locale));

        case UPPER_CASE:
            return UCharacter.toUpperCase(locale, text);

        default:
            break;
        }
        return text;
    }
}
