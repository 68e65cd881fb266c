/*
 * Declares a visitor whose methods each turn one kind of query spec into a result of type T; the
 * boolean case hands over clause specs, and each clause dispatches itself through accept to a
 * separate clause visitor that returns nothing.
 */
package com.dorrolia.rni.index.internal;

import java.util.Collection;
import java.util.List;

/**
 * A visitor for query types, processing a {@link QuerySpec} spec into a query object.
 */
public interface QueryVisitor<T> {
    T termQuery(QuerySpec spec, IndexFields specified, String term, float boost);

    T fuzzyQuery(QuerySpec spec, IndexFields specified, String term, int maxEdits);

    T disjunctionMaxQuery(QuerySpec spec, Collection<QuerySpec> subqueries, float tieBreaker);

    T phraseQuery(QuerySpec spec, List<FieldSpec> fieldSpecs, int slop);

    T booleanQuery(QuerySpec spec, List<ClauseSpec> clauses, int minShouldMatch, boolean coord);

    T intRangeQuery(QuerySpec spec, IndexFields specified, int min, int max, float boost);

    public interface ClauseSpec {
        void accept(ClauseVisitor visitor);
    }

    /**
     * Clause callbacks return void, so an implementation must collect the clauses it receives in
     * its own state, for example while building a boolean query.
     */
    public interface ClauseVisitor {
        void mustClause(final QuerySpec query);

        void mustNotClause(final QuerySpec query);

        void shouldClause(final QuerySpec query);

        void filterClause(final QuerySpec query);
    }
}
