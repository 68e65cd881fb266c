/*
 * Builds the activation list for one disambiguation hypothesis by pairing feature values taken
 * from Korean analyses. getActivations picks the chosen analysis of the current token and of the
 * token after it. For each component in CURRENT_FEATURES, it pairs values inside the next analysis
 * and against the current analysis, through selfCross and cross. Every pair goes to the abstract
 * activate, so subclasses decide what an activation is; that is why the element type is generic.
 * The caller's list is appended to throughout and returned.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.kor;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationFeatureEnum;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationHypothesis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.InternalKoreanAnalysis;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Directly produces an activation set from the internal Korean analyses.
 */
public abstract class KoreanFeature<T> extends DisambiguationFeature {
    private static final Logger LOG = LoggerFactory.getLogger(KoreanFeature.class);

    public KoreanFeature() {
        super(DisambiguationFeatureEnum.KOREAN_FEATURES.name());
    }

    @Override
    public String getAnalysisDebugCharacterizationString(Analysis analysis) {
        return "debug characterization";
    }

    /**
     * Pairs each value with every later value of the same list, never with itself and in one order
     * only. A list of 3 tags gives the pairs (0,1), (0,2) and (1,2), and fewer than two values
     * give none.
     */
    private void selfCross(List<T> activations,
                           KoreanFeatureComponent feature,
                           InternalKoreanAnalysis analysis,
                           int hashSeed) {
        List<?> affixes = feature.extract(analysis);
        for (int x = 0; x < affixes.size(); x++) {
            for (int y = x + 1; y < affixes.size(); y++) {
                activate(activations, feature, feature, affixes.get(x), affixes.get(y), hashSeed);
            }
        }
    }

    private void cross(List<T> activations,
                       KoreanFeatureComponent ft1, KoreanFeatureComponent ft2,
                       InternalKoreanAnalysis a1, InternalKoreanAnalysis a2,
                       int hashSeed) {
        // Full cartesian product: n values against m values yield n*m activations, and an empty
        // list on either side yields none.
        List<?> list1 = ft1.extract(a1);
        List<?> list2 = ft2.extract(a2);

        for (Object fv1: list1) {
            for (Object fv2: list2) {
                activate(activations, ft1, ft2, fv1, fv2, hashSeed);
            }
        }
    }

    /**
     * Crosses the features of the next token's analysis with its own tag features
     * and with the features of the current token's analysis.
     */
    protected List<T> getActivations(DisambiguationHypothesis hyp, List<T> activations, int hashSeed) {
        // The hypothesis must have a token after the current one, since the next index is read
        // without a bounds check.
        Token tThis = hyp.getTokens()[hyp.getThisTokenIndex()];
        Token tNext = hyp.getTokens()[hyp.getThisTokenIndex() + 1];
        if (LOG.isDebugEnabled()) {
            LOG.debug(
                    "countActivations: " + Arrays.toString(tThis.getSurfaceChars())
                            + " | " + Arrays.toString(tNext.getSurfaceChars())
            );
        }

        final InternalKoreanAnalysis aThis =
                (InternalKoreanAnalysis) tThis.getAnalyses()[hyp.getThisTokenAnalysisIndex()];
        final InternalKoreanAnalysis aNext =
                (InternalKoreanAnalysis) tNext.getAnalyses()[hyp.getNextTokenAnalysisIndex()];

        for (KoreanFeatureComponent ft1: KoreanFeatureComponent.CURRENT_FEATURES) {
            for (KoreanFeatureComponent ft2: KoreanFeatureComponent.TAG_FEATURES) {
                // With TAG_FEATURES holding only TAG, this branch runs when ft1 is TAG, so tag
                // pairs within the next analysis are unordered pairs rather than the full square.
                if (ft1 == ft2) {
                    selfCross(activations, ft1, aNext, hashSeed);
                } else {
                    cross(activations, ft1, ft2, aNext, aNext, hashSeed);
                }
            }

            // Here the ft1 values come from the next token and the ft2 values from the current
            // token. For example, a next analysis with 2 tags, 1 morpheme and its surface, against
            // a current analysis with 1 morpheme and 2 tags, adds (2+1+1)*(1+2)=12 activations.
            for (KoreanFeatureComponent ft2: KoreanFeatureComponent.PREVIOUS_FEATURES) {
                cross(activations, ft1, ft2, aNext, aThis, hashSeed);
            }
        }

        return activations;
    }

    protected abstract void activate(List<T> activations,
                                  KoreanFeatureComponent ft1,
                                  KoreanFeatureComponent ft2,
                                  Object fv1,
                                  Object fv2,
                                  int hashSeed);
}
