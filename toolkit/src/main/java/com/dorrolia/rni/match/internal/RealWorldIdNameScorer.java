package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rni.match.internal.explain.name.NameJsonExplainInfo;
import com.dorrolia.util.NEConstants;

import java.util.List;

/**
 * Name scorer to do perfect-match score for real-world IDs.
 */
public final class RealWorldIdNameScorer implements NameScorer {

    /**
     * Profile parameters. Persons have their own switch and score, so they can be tuned apart from
     * other entity types.
     */
    public static class Params extends ParameterSet {

        /**
         * Should perfect-match scores be generated at all?
         * @type boolean
         */
        boolean useRealWorldIds;

        /**
         * Should perfect-match scores be generated at all for persons?
         * @type boolean
         */
        boolean useRealWorldIdsForPersons;

        /**
         * Score for matches between names that match in real-world IDs.
         * @type double
         */
        double realWorldIdScore;

        /**
         * Score for matches between names that match in real-world IDs, when
         * scoring for persons.
         * @type double
         */
        double realWorldIdScoreForPersons;

        @Override
        protected void setUp() {
            useRealWorldIds = getBoolean("useRealWorldIds");
            useRealWorldIdsForPersons = getBoolean("useRealWorldIdsForPersons");
            // Both scores are read within 0.0 to 1.0, so a real-world ID match never scores
            // outside that range.
            realWorldIdScore = getDouble("realWorldIdScore", 0.0, 1.0);
            realWorldIdScoreForPersons = getDouble("realWorldIdScoreForPersons", 0.0, 1.0);
        }
    }

    private final Params params;
    private final Name queryName;
    /**
     * Fixed at construction. When false, score hands back the one shared empty explain object.
     */
    private boolean includeExplainInfo;
    private final String[] queryRealWorldIds;

    /**
     * Shared by every result built without explain info, so it must stay unfilled; addTuple is
     * called only when includeExplainInfo is set.
     */
    private static final NameJsonExplainInfo EMPTY_EXPLAIN_INFO = new NameJsonExplainInfo();

    private RealWorldIdNameScorer(Params params, Name queryName, String[] queryRealWorldIds) {
        this(params, queryName, queryRealWorldIds, false);
    }

    private RealWorldIdNameScorer(Params params,
                                  Name queryName,
                                  String[] queryRealWorldIds,
                                  boolean includeExplainInfo) {
        this.params = params;
        this.queryName = queryName;
        this.queryRealWorldIds = queryRealWorldIds;
        this.includeExplainInfo = includeExplainInfo;
    }

    /**
     * Add scorer to list if applicable.
     * @param scorers list to add to
     * @param pf parameter profile
     * @param queryName the query name
     * @param includeExplainInfo whether to collect explain info while scoring
     */
    public static void addScorer(List<NameScorer> scorers,
                                 ParameterProfile pf,
                                 Name queryName,
                                 boolean includeExplainInfo) {
        String[] queryRealWorldIds = queryName.getRealWorldIds();
        // In case real-world IDs are not resolved previously
        assert queryRealWorldIds != null;
        Params params = pf.getParameterSet(Params.class);
        boolean isPersonQuery = queryName.getEntityType() == NEConstants.NE_TYPE_PERSON;
        // No scorer is added for a query without IDs, since it could only return 0.0. Which switch
        // applies depends on whether the query is a person.
        if (queryRealWorldIds.length > 0 && (!isPersonQuery && params.useRealWorldIds
                || isPersonQuery && params.useRealWorldIdsForPersons)) {
            scorers.add(new RealWorldIdNameScorer(params, queryName, queryRealWorldIds, includeExplainInfo));
        }
    }

    @Override
    public MatchResult score(Name source, Name target) throws NameMatchingException {
        // A scorer is bound to the query it was built for; source IDs come from the constructor,
        // not from source.
        assert source == queryName;
        NameJsonExplainInfo explainInfo = includeExplainInfo
                ? new NameJsonExplainInfo(source, target)
                : EMPTY_EXPLAIN_INFO;

        // Same person test as addScorer, so the score matches the switch that enabled this scorer.
        double matchScore = source.getEntityType() == NEConstants.NE_TYPE_PERSON
                ? params.realWorldIdScoreForPersons : params.realWorldIdScore;
        // One shared ID is enough. The first equal pair returns at once, so only that ID is
        // recorded in explain info.
        for (String targetId : target.getRealWorldIds()) {
            for (String sourceId : queryRealWorldIds) {
                if (targetId.equals(sourceId)) {
                    if (includeExplainInfo) {
                        explainInfo.addTuple(matchScore, matchScore, source.getData(),
                                target.getData(), true, SpanMatch.Reason.REAL_WORLD_ID,
                                targetId,
                                -1, -1, -1, -1);
                    }
                    return new SimpleMatchResult(MatchResult.Type.REAL_WORLD_ID,
                            matchScore, source.getData(), target.getData(),
                            explainInfo);
                }
            }
        }
        // No shared ID, including a target with no IDs, yields a 0.0 result rather than none.
        return new SimpleMatchResult(0.0, explainInfo);
    }

    @Override
    public void close() {
    }

}
