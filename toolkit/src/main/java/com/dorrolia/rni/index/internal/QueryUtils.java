/*
 * Static helpers that assemble QuerySpec trees and clause lists, which stay abstract until a
 * QueryVisitor walks them. Each clause is a lambda that calls the matching ClauseVisitor method,
 * and each combining helper returns an anonymous QuerySpec whose accept calls the visitor method
 * for its kind. makeBooleanQuery also works out the dis-max-free flag from its clauses at build
 * time.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.internal.QueryVisitor.ClauseSpec;
import com.dorrolia.rni.index.internal.QueryVisitor.ClauseVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class QueryUtils {

    /**
     * Boost applied by overloads that take none.
     */
    public static final float USUAL_BOOST = 1.2f;

    private QueryUtils() {
    }

    public static void addQuerySpec(List<QuerySpec> specs, IndexFields field, String value) {
        specs.add(new FieldSpec(field, value, USUAL_BOOST));
    }

    public static void addQuerySpec(List<QuerySpec> specs, IndexFields field, String value, float boost) {
        specs.add(new FieldSpec(field, value, boost));
    }

    /**
     * Non-root query with minMatches 0.
     */
    public static QuerySpec makeBooleanQuery(List<ClauseSpec> clauseSpecs) {
        return makeBooleanQuery(clauseSpecs, 0, false);
    }

    public static QuerySpec makeBooleanRootQuery(List<ClauseSpec> clauseSpecs, int minMatches) {
        return makeBooleanQuery(clauseSpecs, minMatches, true);
    }

    /**
     * The clauses are walked once, so the flag is true only if every clause's spec is
     * dis-max-free, and true for an empty list. The list is captured by reference: clauses added
     * later reach visitors but do not change the flag.
     */
    public static QuerySpec makeBooleanQuery(List<ClauseSpec> clauseSpecs, int minMatches, boolean rootQuery) {
        DisMaxFreeClauseVisitor cv = new DisMaxFreeClauseVisitor();
        for (ClauseSpec clauseSpec : clauseSpecs) {
            clauseSpec.accept(cv);
        }

        return new QuerySpec(cv.free) {
            @Override
            public <T> T accept(QueryVisitor<T> qv) {
                return qv.booleanQuery(this, clauseSpecs, minMatches, rootQuery);
            }
        };
    }

    public static void addMustClause(List<ClauseSpec> clauses, IndexFields field, String value) {
        addMustClause(clauses, new FieldSpec(field, value));
    }

    public static void addMustClause(List<ClauseSpec> clauses, QuerySpec querySpec) {
        clauses.add((ClauseSpec) cv -> cv.mustClause(querySpec));
    }

    public static void addFilterClause(List<ClauseSpec> clauses, QuerySpec querySpec) {
        clauses.add((ClauseSpec) cv -> cv.filterClause(querySpec));
    }

    /**
     * All disjuncts become one should clause; an empty list adds nothing, and a single disjunct is
     * added as is.
     */
    public static void addShouldClausesAsSubQuery(List<ClauseSpec> clauses, List<QuerySpec> disjuncts) {
        if (!disjuncts.isEmpty()) {
            addShouldClause(clauses, makeOrQuery(disjuncts));
        }
    }

    /**
     * Each disjunct is its own should clause, so each counts separately toward an enclosing
     * minMatches.
     */
    static void addShouldClausesIndividually(List<ClauseSpec> clauses, List<QuerySpec> disjuncts) {
        for (QuerySpec disjunct : disjuncts) {
            addShouldClause(clauses, disjunct);
        }
    }

    /**
     * Marked as not dis-max-free, so any boolean query containing it is not either.
     */
    public static QuerySpec makeDisjunctionMaxQuery(Collection<QuerySpec> disjuncts, float tieBreakerMultiplier) {
        return new QuerySpec(false) {
            @Override
            public <T> T accept(QueryVisitor<T> qv) {
                return qv.disjunctionMaxQuery(this, disjuncts, tieBreakerMultiplier);
            }
        };
    }

    public static void addShouldClause(List<ClauseSpec> clauses, IndexFields field, String value) {
        addShouldClause(clauses, new FieldSpec(field, value, USUAL_BOOST));
    }

    public static void addShouldClause(List<ClauseSpec> clauses, QuerySpec querySpec) {
        clauses.add((ClauseSpec) cv -> cv.shouldClause(querySpec));
    }

    /**
     * A single disjunct is returned unchanged; an empty list yields a boolean query with no
     * clauses.
     */
    public static QuerySpec makeOrQuery(List<QuerySpec> disjuncts) {
        if (disjuncts.size() == 1) {
            return disjuncts.get(0);
        }

        List<ClauseSpec> clauses = new ArrayList<>();
        for (QuerySpec disjunct : disjuncts) {
            QueryUtils.addShouldClause(clauses, disjunct);
        }

        return QueryUtils.makeBooleanQuery(clauses);
    }

    public static QuerySpec makeAndQuery(List<QuerySpec> conjuncts) {
        if (conjuncts.size() == 1) {
            return conjuncts.get(0);
        }

        List<ClauseSpec> clauses = new ArrayList<>();
        for (QuerySpec conjunct : conjuncts) {
            QueryUtils.addMustClause(clauses, conjunct);
        }

        return QueryUtils.makeBooleanQuery(clauses);
    }

    /**
     * free starts true and stays false after the first spec that is not dis-max-free.
     */
    private static final class DisMaxFreeClauseVisitor implements ClauseVisitor {

        boolean free = true;

        @Override
        public void mustClause(QuerySpec spec) {
            free = free && spec.isDisMaxFree();
        }

        @Override
        public void mustNotClause(QuerySpec spec) {
            free = free && spec.isDisMaxFree();
        }

        @Override
        public void shouldClause(QuerySpec spec) {
            free = free && spec.isDisMaxFree();
        }

        @Override
        public void filterClause(QuerySpec spec) {
            free = free && spec.isDisMaxFree();
        }
    }

}
