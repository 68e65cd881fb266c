package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.ara;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.APOS;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.ArabicAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationActivation;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationHypothesis;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Arabic feature generator, back to the basic categories.
 */
public class OriginalArabicFeature extends DisambiguationFeature {

    private static final Logger LOG = LoggerFactory.getLogger(OriginalArabicFeature.class);

    /**
     * Construct the basic feature object.
     */
    public OriginalArabicFeature() {
        super("OriginalArabicFeatures");
    }

    /**
     * Cross a list of APOS with itself.
     * @param results the output collection
     * @param f the feature type
     * @param list the input list
     */
    private void selfCross(List<DisambiguationActivation> results, ArabicFeatureComponent f, List<APOS> list) {
        // Each unordered pair with x < y is taken once and no tag is paired with itself, so n tags
        // give n(n-1)/2 activations; 4 tags give 6.
        for (int x = 0; x < list.size(); x++) {
            APOS pos1 = list.get(x);
            for (int y = x + 1; y < list.size(); y++) {
                APOS pos2 = list.get(y);
                results.add(new ArabicActivation(f, f, pos1, pos2, this));
            }
        }
    }

    /**
     * Produce the cross product between 2 lists, the first of Strings or APOSs, the second of APOSs.
     * @param results the output list
     * @param first the first label, first argument of the activation
     * @param second the second label, second argument of the activation
     * @param list1 the first input list
     * @param list2 the second input list
     */
    private void cross(List<DisambiguationActivation> results, ArabicFeatureComponent first,
                       ArabicFeatureComponent second, List<?> list1, List<APOS> list2) {
        // This yields |list1| * |list2| activations, and none if either list is empty. The
        // unchecked casts depend on first.isString() matching the list's element type.
        if (first.isString()) {
            for (String s : (List<String>) list1) {
                for (APOS ap2 : list2) {
                    results.add(new ArabicActivation(first, second, s, ap2, this));
                }
            }
        } else {
            for (APOS ap1 : (List<APOS>) list1) {
                for (APOS ap2 : list2) {
                    results.add(new ArabicActivation(first, second, ap1, ap2, this));
                }
            }
        }
    }

    @Override
    public List<DisambiguationActivation> getActivations(DisambiguationHypothesis hyp) {
        // Get input tokens from the local hypothesis.
        final Token t1 = hyp.getTokens()[hyp.getThisTokenIndex()];
        // thisTokenIndex must be below the last index, since the following token is read too.
        final Token t2 = hyp.getTokens()[hyp.getThisTokenIndex() + 1];

        if (LOG.isDebugEnabled()) {
            LOG.debug("countActivations: " + t1.toString() + " | " + t2.toString());
        }

        // Get local analyses from the hypothesis.
        final ArabicAnalysis a1 = (ArabicAnalysis) t1.getAnalyses()[hyp.getThisTokenAnalysisIndex()];
        // Current components are extracted from a2, the following token's analysis, and previous
        // components from a1.
        final ArabicAnalysis a2 = (ArabicAnalysis) t2.getAnalyses()[hyp.getNextTokenAnalysisIndex()];

        List<DisambiguationActivation> bigramPen = new ObjectArrayList<>();

        // Extractions cached per feature component ordinal.
        List<APOS>[] prevExtractions = (List<APOS>[]) new List[ArabicFeatureComponent.values().length];
        List<?>[] currentExtractions = new List[ArabicFeatureComponent.values().length];

        for (final ArabicFeatureComponent currentFeature : ArabicFeatureComponent.CURRENT_FEATURES) {
            int currentOrdinal = currentFeature.ordinal();
            List<?> list1 = currentExtractions[currentOrdinal];
            if (list1 == null) {
                list1 = currentFeature.extract(a2);
                currentExtractions[currentOrdinal] = list1;
            }

            // Cross current features with themselves and each other. Mainly can just cross tags.
            for (final ArabicFeatureComponent currentFeature2 : ArabicFeatureComponent.TAG_FEATURES) {
                // A tag component paired with itself is self-crossed, and the cast is valid
                // because TAG_FEATURES holds only APOS lists. Distinct tag pairs are crossed in
                // both orders, and those hash differently.
                if (currentFeature == currentFeature2) {
                    selfCross(bigramPen, currentFeature, (List<APOS>) list1);
                } else {
                    int currentOrdinal2 = currentFeature2.ordinal();
                    List<?> list2 = currentExtractions[currentOrdinal2];
                    if (list2 == null) {
                        list2 = currentFeature2.extract(a2);
                        currentExtractions[currentOrdinal2] = list2;
                    }

                    cross(bigramPen, currentFeature, currentFeature2, list1, (List<APOS>) list2);
                }
            }

            // Cross current features with previous features
            for (final ArabicFeatureComponent previousFeature : ArabicFeatureComponent.PREVIOUS_FEATURES) {
                int previousOrdinal = previousFeature.ordinal();
                List<APOS> list2 = prevExtractions[previousOrdinal];
                if (list2 == null) {
                    list2 = (List<APOS>) previousFeature.extract(a1);
                    prevExtractions[previousOrdinal] = list2;
                }

                // Each of the seven current components is crossed with all three previous tag
                // components.
                cross(bigramPen, currentFeature, previousFeature, list1, list2);
            }
        }

        return bigramPen;
    }

    @Override
    public String getAnalysisDebugCharacterizationString(Analysis a) {
        // Asserts run only with -ea; without them a wrong type fails at the cast instead.
        assert a instanceof ArabicAnalysis;
        return ((ArabicAnalysis) a).getStemTags().toString();
    }
}
