/*
 * Scores a candidate name against a query name by whether they share a real-world ID. addScorer
 * adds a scorer to the list only when the parameter profile enables real-world IDs and the query
 * name carries at least one ID. score returns a REAL_WORLD_ID result with the configured score on
 * the first equal ID pair, and otherwise a plain zero result. score must be called with the same
 * query name the scorer was built for.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;

import java.util.List;

public final class RealWorldIdNameScorer implements NameScorer {
    private final Params params;
    private final Name queryName;
    private final String[] queryRealWorldIds;

    public static class Params extends ParameterSet {
        boolean useRealWorldIds;
        double realWorldIdScore;

        @Override
        protected void setUp() {
            useRealWorldIds = getBoolean("useRealWorldIds");
            // Read with bounds 0 and 1.
            realWorldIdScore = getDouble("realWorldIdScore", 0d, 1d);
        }
    }

    private RealWorldIdNameScorer(Params params, Name queryName, String[] queryRealWorldIds) {
        this.params = params;
        this.queryName = queryName;
        this.queryRealWorldIds = queryRealWorldIds;
    }

    public static void addScorer(List<NameScorer> scorers, ParameterProfile pf, Name queryName) {
        String[] queryRealWorldIds = queryName.getRealWorldIds();
        // getRealWorldIds must return an array, not null; an empty array means no scorer is added.
        assert queryRealWorldIds != null;
        Params params = pf.getParameterSet(Params.class);
        if (params.useRealWorldIds && queryRealWorldIds.length > 0) {
            scorers.add(new RealWorldIdNameScorer(params, queryName, queryRealWorldIds));
        }
    }

    @Override
    public MatchResult score(Name queryName, Name name) throws NameMatchingException {
        assert queryName == this.queryName;
        // Compares every candidate ID with every query ID and returns on the first equal pair, so
        // duplicate IDs never change the score.
        for (String id : name.getRealWorldIds()) {
            for (String queryId : queryRealWorldIds) {
                if (id.equals(queryId)) {
                    return new SimpleMatchResult(MatchResult.Type.REAL_WORLD_ID, params.realWorldIdScore,
                            queryName.getData(), name.getData());
                }
            }
        }
        // No shared ID: a bare zero score with no match type.
        return new SimpleMatchResult(0.0);
    }

    /**
     * Holds no resources, so closing has nothing to release.
     */
    @Override
    public void close() {
    }
}
