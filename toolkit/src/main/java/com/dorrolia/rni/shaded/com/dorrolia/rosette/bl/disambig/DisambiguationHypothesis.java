/*
 * Holds one disambiguation hypothesis, fixed at construction: the token array, the current token's
 * index, the analysis indices chosen for it and for its next and previous tokens, and an optional
 * feature cache. The fields are final and package-visible, so code in this package can read them
 * directly as well as through the getters. The nested adapter interface lets a model score, index
 * and update features against such a hypothesis.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.perceptron.AbstractHyp;

import java.util.Map;

public class DisambiguationHypothesis extends AbstractHyp {
    final Token[] tokens;
    final int thisTokenIndex;
    final int thisTokenAnalysisIndex;
    final int nextTokenAnalysisIndex;
    final int prevTokenAnalysisIndex;
    /**
     * Keys are integers and the value maps are raw-typed, so their contents are not type-checked
     * here. It is null unless the six-argument constructor supplies a map.
     */
    final Map<Integer,Map> featureCache;

    /**
     * Empty hypothesis for subclasses, with no tokens, all indices zero and no feature cache.
     */
    protected DisambiguationHypothesis() {
        tokens = null;
        thisTokenAnalysisIndex = 0;
        thisTokenIndex = 0;
        nextTokenAnalysisIndex = 0;
        prevTokenAnalysisIndex = 0;
        featureCache = null;
    }

    public DisambiguationHypothesis(Token[] tokens, int thisTokenIndex,
                                    int thisTokenAnalysisIndex,
                                    int nextTokenAnalysisIndex,
                                    int prevTokenAnalysisIndex,
                                    Map<Integer,Map> featureCache) {
        this.tokens = tokens;
        this.thisTokenIndex = thisTokenIndex;
        this.thisTokenAnalysisIndex = thisTokenAnalysisIndex;
        this.nextTokenAnalysisIndex = nextTokenAnalysisIndex;
        this.prevTokenAnalysisIndex = prevTokenAnalysisIndex;
        this.featureCache = featureCache;
    }

    /**
     * Leaves the previous token's analysis index at 0 and the feature cache null.
     */
    public DisambiguationHypothesis(Token[] tokens, int thisTokenIndex, int thisTokenAnalysisIndex, int nextTokenAnalysisIndex) {
        this.tokens = tokens;
        this.thisTokenIndex = thisTokenIndex;
        this.thisTokenAnalysisIndex = thisTokenAnalysisIndex;
        this.nextTokenAnalysisIndex = nextTokenAnalysisIndex;
        prevTokenAnalysisIndex = 0;
        featureCache = null;
    }

    public Token[] getTokens() {
        return tokens;
    }

    public int getThisTokenIndex() {
        return thisTokenIndex;
    }

    public int getThisTokenAnalysisIndex() {
        return thisTokenAnalysisIndex;
    }

    public int getNextTokenAnalysisIndex() {
        return nextTokenAnalysisIndex;
    }

    public int getPrevTokenAnalysisIndex() {
        return prevTokenAnalysisIndex;
    }

    public Map<Integer,Map> getFeatureCache() {
        return featureCache;
    }

    @Override
    public String toString() {
        // The output lists the token index and the two analysis indices; the previous index and
        // the cache are left out.
        String tid = "";
        return "DisambiguationWorkingHyp{" +
                "thisTokenIndex=" + thisTokenIndex +
                tid +
                ", thisTokenAnalysisIndex=" + thisTokenAnalysisIndex +
                ", nextTokenAnalysisIndex=" + nextTokenAnalysisIndex +
                '}';
    }
    
    /**
     * Links features to a model: it reads a feature's parameter for a hypothesis, maps a feature
     * to a perceptron weight index from precomputed hashes, and applies a delta update at a given
     * hash.
     */
    public interface DisambiguationModelAdapter {
        double getParameter(DisambiguationFeature feat, DisambiguationHypothesis dHyp);

        int getPerceptronIndex(DisambiguationFeature feat, DisambiguationHypothesis dHyp, int[] cachedHashes);

        void update(DisambiguationFeature feat, DisambiguationHypothesis dHyp, double delta, int hash);

        DisambiguationPerceptron getPerceptron();
    }
}
