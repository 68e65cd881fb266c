/*
 * Builders called back by QuerySpec.accept, one per query kind, so one spec tree can be turned
 * into results of any type T. Boolean queries pass their ClauseSpecs, which report their
 * occurrence kind through ClauseVisitor.
 */
package com.dorrolia.rni.index.internal;

import java.util.Collection;
import java.util.List;

public interface QueryVisitor<T> {

    T termQuery(QuerySpec querySpec, IndexFields field, String value, float boost);

    T fuzzyQuery(QuerySpec querySpec, IndexFields field, String value, int maxEdits);

    T disjunctionMaxQuery(QuerySpec querySpec, Collection<QuerySpec> disjuncts, float tieBreakerMultiplier);

    T phraseQuery(QuerySpec querySpec, List<FieldSpec> fieldSpecs, int slop);

    T booleanQuery(QuerySpec querySpec, List<ClauseSpec> clauseSpecs, int minMatches, boolean rootQuery);

    T intRangeQuery(QuerySpec querySpec, IndexFields field, int lower, int upper, float boost);

    interface ClauseVisitor {

        void mustClause(QuerySpec spec);

        void mustNotClause(QuerySpec spec);

        void shouldClause(QuerySpec spec);

        void filterClause(QuerySpec spec);
    }

    interface ClauseSpec {

        void accept(ClauseVisitor cv);
    }
}
