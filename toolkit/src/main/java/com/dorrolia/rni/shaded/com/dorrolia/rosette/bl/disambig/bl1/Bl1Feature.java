package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.AnalysisDictionaryTunnel;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Bl1Analysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationActivation;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationHypothesis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1.Bl1FeatureComponent.TokenFeature;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.bl1.Bl1FeatureComponent.TokenPosition;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class for BL 1 disambiguation features.
 */
abstract class Bl1Feature extends DisambiguationFeature {
    private static final Logger LOG = LoggerFactory.getLogger(Bl1Feature.class);
    /**
     * A pre-instantiated 2-D array of partial feature keys, reused for every hypothesis.
     * The first index refers to the token position, the second to the feature.
     */
    private final int[][] partialFeatureKeys;

    Bl1Feature(String name) {
        super(name);
        final int positionCount = TokenPosition.values().length;
        partialFeatureKeys = new int[positionCount][];
        for (int i = 0; i < positionCount; i++) {
            partialFeatureKeys[i] = new int[TokenFeature.values().length];
 
        }
    }

    /**
     * Fills a map of token position to an ordered list of distinct
     * {@link TokenFeature}, representing the features of that token needed
     * by the given features.
     *
     * @param featuresUsedByTokenPosition
     *            the map to fill.
     * @param masterFeatures
     *            all possible features.
     */
    static void populateFeaturesUsedByTokenPosition(
            Map<TokenPosition, List<TokenFeature>> featuresUsedByTokenPosition,
            List<? extends List<Bl1FeatureComponent>> masterFeatures) {
        // The EnumSet removes duplicates; the list keeps the order in which each token feature was
        // first seen.
        Map<TokenPosition, Set<TokenFeature>> featuresUsedAsSetByTokenPosition = new EnumMap<>(
                TokenPosition.class);

        // initialize
        for (TokenPosition position : TokenPosition.values()) {
            featuresUsedAsSetByTokenPosition.put(position,
                    EnumSet.noneOf(TokenFeature.class));
            // Any lists already in the caller's map are replaced, not merged.
            featuresUsedByTokenPosition.put(position, new ArrayList<>());
        }

        for (List<Bl1FeatureComponent> feature : masterFeatures) {
            for (Bl1FeatureComponent fc : feature) {
                if (featuresUsedAsSetByTokenPosition.get(fc.tokenPosition).add(
                        fc.tokenFeature)) {
                    // if the set thought that this is a NEW entry,
                    // then we ensure the list is aware
                    featuresUsedByTokenPosition.get(fc.tokenPosition).add(
                            fc.tokenFeature);
                }
            }
        }

    }

    @Override
    public List<DisambiguationActivation> getActivations(
            DisambiguationHypothesis hyp) {
        // One activation per master feature, in master-feature order.
        return Arrays.stream(getActivationHashes(hyp)).mapToObj(Bl1ActivationShell::new).collect(Collectors.toList());
    }

    /**
     * Calculates the hashed values to use in the activation object.
     *
     * @param hyp object to derive the token information from
     */
    private int[] getActivationHashes(
            DisambiguationHypothesis hyp) {
        if (LOG.isDebugEnabled()) {
            // Requires that a token exists after this hypothesis's token index.
            Token prevToken = hyp.getTokens()[hyp.getThisTokenIndex()];
            Token currentToken = hyp.getTokens()[hyp.getThisTokenIndex() + 1];
            LOG.debug("{}|{} {}|{}", prevToken, currentToken,
                    hyp.getThisTokenAnalysisIndex(),
                    hyp.getNextTokenAnalysisIndex());
        }
        List<? extends List<Bl1FeatureComponent>> masterFeatures = this
                .getMasterFeatures();
        int masterFeatureCount = masterFeatures.size();
        int activationList[] = new int[masterFeatureCount];

        // 0. Fill in the per-token partial feature keys
        getUsedTokenFeatures(hyp);

        // 1. create our base as a mixture of this feature set and
        // the current token's POS (key), so that every key produced below
        // incorporates the current token's POS.
        // NOTE: By getting TokenPosition.I/TokenFeature.PART_OF_SPEECH, we assume this will always exist.
        int base = getBaseHashSeed()
                + partialFeatureKeys[TokenPosition.I.ordinal()][TokenFeature.PART_OF_SPEECH
                        .ordinal()];

        // 2. For each feature,
        for (int i = 0; i < masterFeatureCount; ++i) {
            List<Bl1FeatureComponent> feature = masterFeatures.get(i);
            // 3. For each incorporating component/key sub combination
            int finalKey = base;
            int featureSize = feature.size();
            for (int j = 0; j < featureSize; ++j) {
                // 4. Extend the current feature's key with this next one
                Bl1FeatureComponent featureComponent = feature.get(j);
                // Polynomial hash in wrapping int arithmetic, so component order matters. With a
                // base of 5, a HASH_SEED of 31 and partial keys 2 then 3: (5*31+2)*31+3 = 4870.
                finalKey = finalKey
                        * MorphoCacheEnricher.HASH_SEED
                        + partialFeatureKeys[featureComponent.tokenPosition
                                .ordinal()][featureComponent.tokenFeature
                                .ordinal()];
            }
            activationList[i] = finalKey;
        }
        // Each feature thus reduces to a single number combining all of its
        // components, seeded with the current token's POS.
        return activationList;
    }

    @Override
    protected int[] getActivationHashes(DisambiguationHypothesis hyp, int hashSeed) {
        // The seed argument is ignored; getBaseHashSeed supplies the seed instead.
        return getActivationHashes(hyp);
    }

    /** The components that make up each feature. */
    protected abstract List<? extends List<Bl1FeatureComponent>> getMasterFeatures();

    /** For each position, which features are used. */
    protected abstract Map<TokenPosition, List<TokenFeature>> getFeaturesUsedByTokenPosition();

    /**
     * Only entries for the features listed per position are rewritten; others keep their earlier
     * values.
     */
    private void getUsedTokenFeatures(DisambiguationHypothesis hyp) {
        /*
         * For each token position, derive only the partial keys that the
         * features require, using precalculated dictionary data when available.
         */
        for (TokenPosition position : TokenPosition.values()) {
            // 1. determine which partial feats we need to derive
            int[] tokenFeatureCache = partialFeatureKeys[position.ordinal()];
            List<TokenFeature> featuresUsed = getFeaturesUsedByTokenPosition()
                    .get(position);
            Analysis rawAnalysis = position.getAnalysis(hyp);

            ByteBuffer precalculatedData = null;
            // Precalculated data is only looked up for Bl1Analysis instances; other analyses use
            // the per-token path below.
            if (rawAnalysis instanceof Bl1Analysis) {
                precalculatedData = AnalysisDictionaryTunnel.getDisambiguationData((Bl1Analysis) rawAnalysis);
            }
            
            if (precalculatedData != null) {
                for (int i = 0; i < featuresUsed.size(); i ++) {
                    final TokenFeature feature = featuresUsed.get(i);
                    // An absolute read, so the buffer's position is not moved. The data holds one
                    // 4-byte int per TokenFeature ordinal, starting at the current position.
                    int precalculated = precalculatedData.getInt(feature.ordinal() * 4 + precalculatedData.position());
                    // Same position scaling as the other path, so both sources give keys on the
                    // same scale; position ordinal 2 multiplies by 3.
                    precalculated = precalculated * (position.ordinal() + 1);
                    tokenFeatureCache[feature.ordinal()] = precalculated;
                }
            } else {
                Token token = position.getToken(hyp);
                // That's the same as the above but with different objects being manipulated.              
                for (int i = 0; i < featuresUsed.size(); i ++) {
                    final TokenFeature feature = featuresUsed.get(i);
                    int hash = feature.partialKey(token,  rawAnalysis);              
    
                    // Numeric identifier to distinguish keys from this position from other keys.
                    hash = hash * (position.ordinal() + 1);
                    tokenFeatureCache[feature.ordinal()] = hash;
                }
            }
        }
    }
    
    @Override
    public String getAnalysisDebugCharacterizationString(Analysis analysis) {
        return analysis.getPartOfSpeech();
    }

}
