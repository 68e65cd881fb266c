/*
 * Picks one analysis for each token that has candidate analyses but no selection yet, using a
 * perceptron model runtime loaded from the model path. Setters supply the language, model path,
 * single feature, null analysis and root directory; initialize then builds a one-feature set and a
 * decoder whose algorithm depends on the language. During disambiguate, Hebrew analyses get their
 * part of speech rewritten by rule-based mapping only while decoding, and other languages get tag
 * values filled from their disambiguation part of speech. The decoder's analysis indices then set
 * each token's selected analysis.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Bl1Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.PartOfSpeechMappingAnnotator;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.PartOfSpeechMappingAnnotatorBuilder;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Disambiguator;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.InternalKoreanAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.PathUtils;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.perceptron.AbstractHyp;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.collect.ImmutableList;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.util.LanguageCode;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerceptronDisambiguator implements Disambiguator {
    private static final Logger LOG = LoggerFactory.getLogger(DisambiguationDecoderHandler.class.getName());
    private LanguageCode languageCode;
    private ImmutableStringToTag stringToTag;
    private Path modelPath;
    private DisambiguationDecoderHandler decoder;
    private DisambiguationFeature feature;
    private Analysis nullAnalysis;
    private PartOfSpeechMappingAnnotator posMappingAnnotator;
    private Path rootDirectory;

    public PerceptronDisambiguator(ImmutableStringToTag stringToTag) {
        this.stringToTag = stringToTag;
    }

    /**
     * The language code, model path, feature and null analysis must already be set; with a null
     * language code the switch throws NullPointerException.
     */
    @PostConstruct
    public void initialize() {
        DisambigMappedHashPlusBloomRuntime bloomRuntime = new DisambigMappedHashPlusBloomRuntime();
        bloomRuntime.setModel(this.modelPath);
        bloomRuntime.initialize();

        if (LOG.isDebugEnabled()) {
            LOG.debug("Initializing {} Perceptron runtime from {}",
                    this.languageCode.languageName(),
                    this.modelPath);
        }

        // The feature set holds exactly the one configured feature and takes the loaded runtime as
        // its model adapter.
        DisambiguationFeatureSet featureSet = new DisambiguationFeatureSet();
        featureSet.setModelAdapter(bloomRuntime);
        featureSet.setFeatures(Lists.newArrayList(feature));

        DisambiguationDecoderHandler.Decoder decoderForLanguage;
        // Arabic, Hebrew and the three Korean codes decode with Viterbi; every other language uses
        // best-first.
        switch (languageCode) {
            case ARABIC:
            case NORTH_KOREAN:
            case SOUTH_KOREAN:
            case HEBREW:
            case KOREAN:
                decoderForLanguage = DisambiguationDecoderHandler.Decoder.VITERBI;
                break;
            default:
                decoderForLanguage = DisambiguationDecoderHandler.Decoder.BEST_FIRST;
                break;
        }
        this.decoder = new DisambiguationDecoderHandler(decoderForLanguage);

        decoder.setNullToken(DisambiguatorToken.newNullToken(nullAnalysis));
        decoder.setFeatures(featureSet);
    }

    public void setLanguageCode(LanguageCode languageCode) {
        this.languageCode = languageCode;
    }

    public void setModelPath(Path modelPath) {
        this.modelPath = modelPath;
    }

    public void setNullAnalysis(Analysis nullAnalysis) {
        this.nullAnalysis = nullAnalysis;
    }

    public void setFeature(DisambiguationFeature feature) {
        this.feature = feature;
    }

    @Override
    public void disambiguate(List<Token> tokens) {
        // Input order is kept, so the i-th decoded index later belongs to the i-th token collected
        // here.
        List<Token> ambiguousTokens = new ArrayList<>(tokens.size());
        // Keyed by reference, so two distinct analyses that compare equal each keep, and get back,
        // their own original part of speech.
        IdentityHashMap<Analysis, String> originalPOSMap = new IdentityHashMap<>();
        for (Token token : tokens) {
            Analysis[] analyses = token.getAnalyses();
            // Tokens without analyses, or with one already selected, are neither decoded nor
            // changed.
            if (analyses == null || token.getSelectedAnalysis() != null) {
                continue;
            }
            ambiguousTokens.add(token);

            // Only for Hebrew, map each analysis's POS before decoding; it is restored afterwards.
            if (languageCode == LanguageCode.HEBREW) {
                for (Analysis analysis : analyses) {
                    // Ensure that we don't map something twice
                    if (!originalPOSMap.containsKey(analysis)) {
                        String originalPOS = analysis.getPartOfSpeech();
                        originalPOSMap.put(analysis, originalPOS);
                        // The surface string is built from the token's whole surface character
                        // array.
                        String mappedPOS = mapPOS(originalPOS, String.valueOf(token.getSurfaceChars()), "");
                        analysis.setPartOfSpeech(mappedPOS);
                    }
                }
                // Hebrew analyses skip the tag filling below; the decoder sees their mapped part
                // of speech.
                continue;
            }

            fixIncompleteAnalyses(analyses);
        }
        // This return happens only when every token was skipped, and then no Hebrew part of speech
        // has been changed.
        if (ambiguousTokens.isEmpty()) {
            return;
        }

        final DisambiguationDecoderResult result = new DResult();
        try {
            // The loop below reads one analysis index per ambiguous token from the result this
            // call is given.
            this.decoder.decode(ambiguousTokens, result);
        } catch (DisambiguationDecodeFailure decodeFailure) {
            // On failure nothing is selected.
            throw new RuntimeException(decodeFailure);
        } finally {
            // Hebrew analyses get their original POS back, whether or not decoding succeeded.
            for (Map.Entry<Analysis, String> entry : originalPOSMap.entrySet()) {
                entry.getKey().setPartOfSpeech(entry.getValue());
            }
        }

        // The restore has already run, so selected Hebrew analyses carry their original part of
        // speech. Example: with tokens A (already selected), B and C, ambiguousTokens is [B, C],
        // and indices [2, 0] select B's analysis 2 and C's analysis 0.
        int i = 0;
        for (Token token : ambiguousTokens) {
            final int allAnalysesIndex = result.getAnalysisIndices()[i];
            token.setSelectedAnalysis(token.getAnalyses()[allAnalysesIndex]);
            ++i;
        }
    }

    /**
     * Only Bl1Analysis and InternalKoreanAnalysis entries with a non-null disambiguation part of
     * speech change: the first gets a tag symbol, the second a one-element tag list. Unlike the
     * Hebrew mapping, these changes stay after decoding.
     */
    private void fixIncompleteAnalyses(Analysis[] analyses) {
        for (Analysis analysis : analyses) {
            if (analysis instanceof Bl1Analysis) {
                Bl1Analysis bl1Analysis = (Bl1Analysis) analysis;
                String partOfSpeechForDisambiguation = bl1Analysis.getPartOfSpeechForDisambiguation();
                if (partOfSpeechForDisambiguation != null) {
                    bl1Analysis.setPosSymbol(stringToTag.stringToTag(partOfSpeechForDisambiguation));
                }
            } else if (analysis instanceof InternalKoreanAnalysis) {
                InternalKoreanAnalysis koreanAnalysis = (InternalKoreanAnalysis) analysis;
                String partOfSpeechForDisambiguation = koreanAnalysis.getPartOfSpeechForDisambiguation();
                if (partOfSpeechForDisambiguation != null) {
                    koreanAnalysis.setIntTags(stringToTag.stringsToTags(ImmutableList.of(partOfSpeechForDisambiguation)));
                }
            }
        }
    }

    /**
     * Read only by mapPOS, to find the mapping rules.
     */
    public void setRootDirectory(Path rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    /**
     * Result holder for runtime decoding that returns null for both the correct and the actual
     * hypothesis.
     */
    private static final class DResult extends DisambiguationDecoderResult {

        public AbstractHyp getCorrectHyp() {
            return null;
        }

        public AbstractHyp getActualHyp() {
            return null;
        }
    }

    /**
     * Only called for Hebrew.
     */
    private String mapPOS(String originalPos, String surface, String rawAnalysis) {
        // The annotator is built on the first call and reused after that; the language code and
        // root directory must be set by then.
        if (posMappingAnnotator == null) {
            if (languageCode == null) {
                throw new RuntimeException("mapPOS requires languageCode to be specified.");
            }
            if (rootDirectory == null) {
                throw new RosetteRuntimeException("rootDirectory must be specified for perceptron disambiguation.");
            }
            try {
                // The rule file is resolved from the root directory and upt-16, with a name built
                // from the ISO 639-3 code; a code of heb gives upt-16-heb.yaml.
                Path rulePath = PathUtils.resolvePath(rootDirectory, "upt-16", String.format("upt-16-%s.yaml", languageCode.ISO639_3()));
                posMappingAnnotator = new PartOfSpeechMappingAnnotatorBuilder().rules(rulePath).build();
            } catch (IOException e) {
                // The annotator cannot be built without its rules, so the failure is reported
                // with its cause.
                LOG.error("Unable to build a PartOfSpeechMappingAnnotator", e);
                throw new RuntimeException("Unable to build a PartOfSpeechMappingAnnotator", e);
            }
        }
        return posMappingAnnotator.mapPOS(originalPos, surface, rawAnalysis);
    }
}
