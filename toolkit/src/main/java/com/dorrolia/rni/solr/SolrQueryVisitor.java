/*
 * Turns a tree of QuerySpec nodes into a Lucene 4 Query by double dispatch: each node's accept
 * calls back the matching method here. Composite nodes recurse by handing this visitor, or the
 * boolean clause visitor, to their children. Every field name gets the prefix given at
 * construction. The only state is that prefix, so one instance can convert many specs.
 */
package com.dorrolia.rni.solr;

import com.dorrolia.rni.index.internal.FieldSpec;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.index.internal.QuerySpec;
import com.dorrolia.rni.index.internal.QueryVisitor;

import java.util.Collection;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;

final class SolrQueryVisitor implements QueryVisitor<Query> {

    /**
     * This is concatenated with no separator; for example prefix "p_" and a field named "f" give
     * "p_f".
     */
    private final String prefix;

    SolrQueryVisitor(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Query termQuery(QuerySpec selfSpec, IndexFields field, String value, float boost) {
        // This is an exact match on the term as given, with no analysis, and its score is scaled
        // by boost.
        Query q = new TermQuery(new Term(prefix + field.fieldName(), value));
        q.setBoost(boost);
        return q;
    }

    @Override
    public Query fuzzyQuery(QuerySpec selfSpec, IndexFields field, String value, int maxEdits) {
        // Capped at defaultMaxEdits because FuzzyQuery does not accept a larger edit distance; for
        // example 5 becomes 2.
        return new FuzzyQuery(new Term(prefix + field.fieldName(), value), Math.min(maxEdits, FuzzyQuery.defaultMaxEdits));
    }

    @Override
    public Query disjunctionMaxQuery(QuerySpec selfSpec,
            Collection<QuerySpec> disjuncts, float tieBreakerMultiplier) {
        DisjunctionMaxQuery dmq = new DisjunctionMaxQuery(tieBreakerMultiplier);
        for (QuerySpec spec : disjuncts) {
            // Each disjunct is converted recursively with this visitor. The score is the best
            // disjunct plus the multiplier times the rest; for example, scores 3 and 1 with 0.1
            // give 3.1.
            dmq.add(spec.accept(this));
        }
        return dmq;
    }

    @Override
    public Query phraseQuery(QuerySpec selfSpec, List<FieldSpec> fields, int slop) {
        SpanQuery[] sqs = new SpanQuery[fields.size()];
        for (int i = 0; i < sqs.length; i++) {
            FieldSpec field = fields.get(i);
            // Each term uses its own FieldSpec's field. SpanNearQuery needs every clause to share
            // one field, so the list must not mix index fields.
            sqs[i] = new SpanTermQuery(new Term(prefix + field.getField().fieldName(), field.getStringValue()));
        }
        // With inOrder false, the terms may appear in any order, as long as they fall within slop
        // positions of each other.
        return new SpanNearQuery(sqs, slop, false);
    }

    @Override
    public Query booleanQuery(QuerySpec selfSpec, List<ClauseSpec> clauseSpecs, int minMatches, boolean rootQuery) {
        BooleanQuery bq = new BooleanQuery();
        // A value of zero or less keeps Lucene's default; a value of 2 requires at least two
        // should clauses to match.
        if (minMatches > 0) {
            bq.setMinimumNumberShouldMatch(minMatches);
        }
        // Each boolean query gets its own clause visitor bound to bq, so nested boolean specs
        // build separate BooleanQuery objects.
        BooleanClauseVisitor bcv = new BooleanClauseVisitor(bq, this);
        for (ClauseSpec spec : clauseSpecs) {
            spec.accept(bcv);
        }
        return bq;
    }

    @Override
    public Query intRangeQuery(QuerySpec selfSpec, IndexFields field, int value, int range, float boost) {
        // Both ends are inclusive; for example, value 10 with range 3 matches 7 through 13.
        Query q = NumericRangeQuery.newIntRange(prefix + field.fieldName(), value - range, value + range, true, true);
        q.setBoost(boost);
        return q;
    }

    /**
     * Maps each clause kind onto a Lucene Occur, building each clause's query with the outer
     * visitor so the prefix applies.
     */
    private static final class BooleanClauseVisitor implements ClauseVisitor {

        final BooleanQuery booleanQuery;
        final SolrQueryVisitor queryVisitor;

        BooleanClauseVisitor(BooleanQuery booleanQuery, SolrQueryVisitor queryVisitor) {
            this.booleanQuery = booleanQuery;
            this.queryVisitor = queryVisitor;
        }

        @Override
        public void mustClause(QuerySpec spec) {
            booleanQuery.add(spec.accept(queryVisitor), BooleanClause.Occur.MUST);
        }

        @Override
        public void mustNotClause(QuerySpec spec) {
            booleanQuery.add(spec.accept(queryVisitor), BooleanClause.Occur.MUST_NOT);
        }

        @Override
        public void shouldClause(QuerySpec spec) {
            booleanQuery.add(spec.accept(queryVisitor), BooleanClause.Occur.SHOULD);
        }

        /**
         * Lucene 4 has no FILTER clause: the filter becomes a MUST clause that adds nothing to the
         * score.
         */
        @Override
        public void filterClause(QuerySpec spec) {
            // The inner query still has to match, but its own scores are ignored.
            Query q = new ConstantScoreQuery(spec.accept(queryVisitor));
            q.setBoost(0f);
            booleanQuery.add(q, BooleanClause.Occur.MUST);
        }
    }
}
