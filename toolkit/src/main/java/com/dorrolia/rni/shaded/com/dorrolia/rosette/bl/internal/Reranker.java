package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.FstAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.PartOfSpeechMappingAnnotator;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.PartOfSpeechMappingAnnotatorBuilder;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Disambiguator;
import com.dorrolia.shaded.com.google.common.collect.ImmutableList;
import com.dorrolia.util.LanguageCode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reranks the analyses of each token by lemma-count probabilities.
 * The lemma counts are read in from resource files, which are available
 * for English, Hebrew and Spanish.
 */
public class Reranker implements Disambiguator {
    private static final Logger LOG = LoggerFactory.getLogger(Reranker.class);

    /**
     * Spanish single-letter surface forms that are conjunctions.
     */
    private static final List<String> SINGLE_LETTER_CONJUNCTIONS = ImmutableList.of("e", "o", "u", "y");

    /**
     * The value of QUESTIONABLE_PROBABILITY must be negative and less than any actual
     * probability. This value is returned to indicate that the particular
     * surface form/POS combination given by the caller is questionable.
     */
    private static final double QUESTIONABLE_PROBABILITY = -1.0d;

    private LanguageCode language;
    private double samePosThreshold;
    private double switchPosThreshold;
    private Path rootDirectory;
    private PartOfSpeechMappingAnnotator posMappingAnnotator;
    /**
     * This carries state from one token to the next within a disambiguate call, so one instance
     * should work on one token list at a time.
     */
    private boolean startOfSentence = true;

    public Reranker(LanguageCode language, double samePosThreshold, double switchPosThreshold, Path rootDirectory) {
        this.language = language;
        this.samePosThreshold = samePosThreshold;
        this.switchPosThreshold = switchPosThreshold;
        this.rootDirectory = rootDirectory;
    }

    /**
     * When no analysis is selected, the token must have at least one analysis.
     */
    private void rerank(Token token) {
        Analysis[] analyses = token.getAnalyses();

        Analysis originalAnalysis;
        // No analysis selected yet: start from the first one
        if (token.getSelectedAnalysis() == null) {
            originalAnalysis = analyses[0];
        } else {
            originalAnalysis = token.getSelectedAnalysis();
            // In English, a capitalized PROP whose lemma matches its surface and that is not at
            // the start of a sentence keeps its current selection.
            if (language == LanguageCode.ENGLISH && token.getSurfaceChars() != null && isLikelyProperNoun(token)) {
                // This is updated before returning so the next token knows whether this one ended
                // a sentence.
                startOfSentence = token.isEndOfSentence();
                return;
            }
        }

        startOfSentence = token.isEndOfSentence();

        String pos = originalAnalysis.getPartOfSpeech();

        // English ordinals (e.g., first, second) and comparatives (e.g., better) are not reranked
        if (language == LanguageCode.ENGLISH && ("ORD".equals(pos) || "ADJCMP".equals(pos))) {
            token.setSelectedAnalysis(originalAnalysis);
            return;
        }

        // The original analysis sets the baseline that any candidate must beat by a threshold.
        double originalProb = getLemmaProbability(token, originalAnalysis);

        double bestProbSamePos = originalProb;
        Analysis bestAnalysisSamePos = originalAnalysis;
        double bestProbSwitchPos = originalProb;
        Analysis bestSwitchPos = originalAnalysis;

        for (Analysis analysis : analyses) {
            double prob = getLemmaProbability(token, analysis);

            if (Objects.equals(pos, analysis.getPartOfSpeech())) {
                // Same-POS and switch-POS candidates are tracked separately, each with its own
                // threshold. For example, with an original probability of 0.2 and samePosThreshold
                // 0.1, a candidate at 0.25 is rejected and one at 0.35 is accepted.
                if (prob > bestProbSamePos && prob - originalProb >= samePosThreshold) {
                    bestProbSamePos = prob;
                    bestAnalysisSamePos = analysis;
                }
            } else {
                if (prob > bestProbSwitchPos && prob - originalProb >= switchPosThreshold) {
                    bestProbSwitchPos = prob;
                    bestSwitchPos = analysis;
                }
            }
        }

        // On a tie, the same-POS candidate wins over a switch-POS one.
        if (bestProbSamePos > originalProb && bestProbSamePos >= bestProbSwitchPos) {
            token.setSelectedAnalysis(bestAnalysisSamePos);
        } else if (bestProbSwitchPos > originalProb) {
            token.setSelectedAnalysis(bestSwitchPos);
        } else if (token.getSelectedAnalysis() == null) {
            token.setSelectedAnalysis(originalAnalysis);
        }
    }

    private boolean isLikelyProperNoun(Token token) {
        String surface = token.toString();

        Analysis analysis = token.getSelectedAnalysis();

        // This expects a selected analysis. It is only reached from the branch where one exists.
        return (!startOfSentence
            && "PROP".equals(analysis.getPartOfSpeech())
            && !surface.isEmpty()
            && Character.isUpperCase(surface.charAt(0))
            && surface.equalsIgnoreCase(analysis.getLemma()));
    }

    @Override
    public void disambiguate(List<Token> tokens) {
        // Each token list starts at the beginning of a sentence.
        startOfSentence = true;
        for (Token token : tokens) {
            rerank(token);
        }
    }

    public LanguageCode language() {
        return this.language;
    }

    /**
     * Get the lemma count probability of a surface form/POS/lemma combination.
     * @param token Needed to get the surface form of the token.
     * @param analysis The ma analysis to rank.
     * @return A probability, or QUESTIONABLE_PROBABILITY for a questionable surface/POS/lemma combination.
     */
    double getLemmaProbability(Token token, Analysis analysis) {
        String surfaceForm = token.toString();

        String lemma = analysis.getLemma();
        String pos = analysis.getPartOfSpeech();
        String lowerSurfaceForm = surfaceForm.toLowerCase(Locale.ROOT);

        //Spanish analyses with uppercase lemmas are not in the lemma count file
        if (language == LanguageCode.SPANISH && lemma != null) {
            lemma = lemma.toLowerCase(Locale.ROOT);
        }

        //Spanish analyses with one-letter conjunctions are questionable
        if (language == LanguageCode.SPANISH
            && !"CONJ".equals(pos)
            && SINGLE_LETTER_CONJUNCTIONS.contains(lowerSurfaceForm)) {

            // -1 is below any real probability, so this analysis never replaces an original that
            // scores 0 or more.
            return QUESTIONABLE_PROBABILITY;

        }

        // The key is the lowercased surface. Spanish appends a tab and the mapped POS to match the
        // file's surface-and-POS keys.
        String key = lowerSurfaceForm;
        if (language == LanguageCode.SPANISH && pos != null) {
            //Map the part of speech with the upt-16 rules
            if (analysis instanceof FstAnalysis) {
                pos = mapPOS(pos, surfaceForm, ((FstAnalysis) analysis).getRawAnalysisString());
            }
            key = lowerSurfaceForm + "\t" + pos;
        }

        Map<String, Map<String, Integer>> lemmaCountMap = LemmaCountMaps.get(this.language);
        Map<String, Integer> lemmaCounts = lemmaCountMap.get(key);

        //If the key consisting of surface form and POS returns nothing, try just the surface form
        if (lemmaCounts == null) {
            // The surface-only entry sums counts over all parts of speech.
            key = lowerSurfaceForm;
            lemmaCounts = lemmaCountMap.get(key);
        }

        if (lemmaCounts == null) {
            //If a word is a PROP but isn't in English lemma counts, its surface form and lemma should be the same
            if (language == LanguageCode.ENGLISH && "PROP".equals(pos) && !lowerSurfaceForm.equalsIgnoreCase(lemma)) {
                return QUESTIONABLE_PROBABILITY;
            }

            //All occurrences of token types missing from the lemma count maps are modeled with one lemma
            //Calculate the token's lemma probability based on its occurrence alone
            lemmaCounts = lemmaCountMap.get("\tanysurface");

            int count =  0;
            // A lemma absent from the map gets a count of 0, which scores log 1 = 0.
            if (lemmaCounts.containsKey(lemma)) {
                count = lemmaCounts.get(lemma);
            }
            int countTotal = lemmaCounts.get("\ttotal");

            return Math.log((double) count + 1) / Math.log((double) countTotal + 1);
        }

        int countTotal = 0;
        int count = 0;

        if (lemmaCounts.containsKey(lemma)) {
            count = lemmaCounts.get(lemma);
        }
        Collection<Integer> lemmaCountValues = lemmaCounts.values();
        for (int c : lemmaCountValues) {
            countTotal += c;
        }

        // This is add-one smoothing over this surface's lemmas. With counts {a:3, b:1}, lemma a
        // scores (3+1)/(4+2) = 0.667 and an unseen lemma scores 1/6.
        return ((double) count + 1) / ((double) countTotal + lemmaCountValues.size());
    }

    /**
     * Maps a part of speech using the language's upt-16 rules; the mapper is built on first use.
     * @param originalPos The original part of speech.
     * @param surface Original surface form (with capitalization)
     * @param rawAnalysis Raw analysis from the FstAnalysis
     * @return the POS as string.
     *
     */
    String mapPOS(String originalPos, String surface, String rawAnalysis) {
        // The mapper is built on first use from rootDirectory/upt-16/upt-16-<ISO 639-3>.yaml. A
        // failed build is reported with its cause, as in PerceptronDisambiguator.
        if (posMappingAnnotator == null) {
            try {
                Path rulePath = PathUtils.resolvePath(rootDirectory, "upt-16",
                    String.format("upt-16-%s.yaml", language.ISO639_3()));
                posMappingAnnotator = new PartOfSpeechMappingAnnotatorBuilder().rules(rulePath).build();
            } catch (IOException e) {
                LOG.error("Unable to build a PartOfSpeechMappingAnnotator", e);
                throw new RuntimeException("Unable to build a PartOfSpeechMappingAnnotator", e);
            }
        }

        return posMappingAnnotator.mapPOS(originalPos, surface, rawAnalysis);
    }

}
