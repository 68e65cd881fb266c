/*
 * Holds the per-name data needed to score one name against others: its HMM graph, observation
 * list, self score and source string, plus two bounded caches of pair scores. Callers look up a
 * score with retrieveScoreAgainstOtherString and, on null, compute it and store it with
 * cacheScoreAgainstOtherString, passing the same suffix flag both times. Cache bounds come either
 * from the HMMPairCacheSize parameter or from explicit arguments supplied by CachedNameFactory.
 */
package com.dorrolia.rlp.names.hmm;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
import com.dorrolia.rlp.names.hmm.topology.HMMObservation;
import com.dorrolia.rni.match.internal.ScoredTokenData;
import com.dorrolia.shaded.com.google.common.cache.Cache;
import com.dorrolia.shaded.com.google.common.cache.CacheBuilder;

import java.util.ArrayList;

/**
 * Support caching of HMMGraph etc for a name we've already seen.
 */
public class CachedName {
    /**
     * Loaded once for the class and read only by the four-argument constructor.
     */
    private static final Params PARAM =
            ParameterProfile.getDefaultParameterSet(Params.class);
    private final double selfScore;
    private final HMMGraph graph;
    private final String source;
    private final ArrayList<HMMObservation> obsArray;
    /**
     * Pair scores for the non-suffix mode, keyed by the other string.
     */
    private final Cache<String, ScoredTokenData> scoreAgainstOtherStrings;
    /**
     * Suffix-mode scores are kept apart so the same key can hold a different result in each mode.
     */
    private final Cache<String, ScoredTokenData> scoreAgainstOtherStringsSuffix;

    /**
     * Params for the per-name score cache.
     */
    public static class Params extends ParameterSet {
        long cacheSize;

        @Override
        protected void setUp() {
            // With the default of 0, Guava's maximumSize(0) evicts each entry right after it is
            // stored, so nothing stays cached.
            cacheSize = getLong("HMMPairCacheSize", 0L);
        }
    }

    public CachedName(HMMGraph graph, ArrayList<HMMObservation> obsArray, double score, String source) {
        this.graph = graph;
        this.selfScore = score;
        this.source = source;
        this.obsArray = obsArray;
        // Each instance owns its own caches; a negative size makes Guava throw
        // IllegalArgumentException.
        scoreAgainstOtherStrings = CacheBuilder.newBuilder().maximumSize(PARAM.cacheSize).build();
        scoreAgainstOtherStringsSuffix = CacheBuilder.newBuilder().maximumSize(PARAM.cacheSize).build();
    }

    public CachedName(HMMGraph graph, ArrayList<HMMObservation> obsArray, double score, String source, int cacheMaxSize, int cacheInitCapacity) {
        this.graph = graph;
        this.selfScore = score;
        this.source = source;
        this.obsArray = obsArray;
        scoreAgainstOtherStrings = CacheBuilder.newBuilder().maximumSize(cacheMaxSize).initialCapacity(cacheInitCapacity).build();
        scoreAgainstOtherStringsSuffix = CacheBuilder.newBuilder().maximumSize(cacheMaxSize).initialCapacity(cacheInitCapacity).build();
    }

    /**
     * Returns null when the key was never stored for this mode or has been evicted.
     */
    public ScoredTokenData retrieveScoreAgainstOtherString(String s, boolean calcSuffix) {
        return (calcSuffix ? scoreAgainstOtherStringsSuffix.getIfPresent(s) : scoreAgainstOtherStrings.getIfPresent(s));
    }
    /**
     * A second put for the same key and mode replaces the earlier score.
     */
    public void cacheScoreAgainstOtherString(String s, boolean calcSuffix, ScoredTokenData d) {
        if (calcSuffix) {
            scoreAgainstOtherStringsSuffix.put(s, d);
        } else {
            scoreAgainstOtherStrings.put(s, d);
        }
    }

    public double getSelfScore() {
        return selfScore;
    }

    public HMMGraph getGraph() {
        return graph;
    }

    public String getSource() {
        return source;
    }

    /**
     * Returns the stored list itself, so caller changes are seen by every user of this instance.
     */
    public ArrayList<HMMObservation> getObsArray() {
        return obsArray;
    }
}
