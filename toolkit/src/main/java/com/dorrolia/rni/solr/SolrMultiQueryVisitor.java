package com.dorrolia.rni.solr;

import com.dorrolia.rni.index.internal.FieldSpec;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.index.internal.QuerySpec;
import com.dorrolia.rni.index.internal.QueryVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.spans.SpanMultiTermQueryWrapper;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;

final class SolrMultiQueryVisitor implements QueryVisitor<Query> {

    private final String prefix;

    SolrMultiQueryVisitor(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Query termQuery(QuerySpec selfSpec, IndexFields field, String value, float boost) {
        // Terms are built as span queries, not plain term queries, so that boolean clauses can
        // later be paired into SpanNearQuery.
        Query q = new SpanTermQuery(new Term(prefix + field.fieldName(), value));
        q.setBoost(boost);
        return q;
    }

    @Override
    public Query fuzzyQuery(QuerySpec selfSpec, IndexFields field, String value, int maxEdits) {
        // Edit distance is capped at defaultMaxEdits because FuzzyQuery rejects larger values;
        // for example a requested 3 becomes 2. Wrapping it as a span lets it sit inside span
        // queries like the term queries here.
        return new SpanMultiTermQueryWrapper<FuzzyQuery>(new FuzzyQuery(new Term(prefix + field.fieldName(), value), Math.min(maxEdits, FuzzyQuery.defaultMaxEdits)));
    }

    @Override
    public Query disjunctionMaxQuery(QuerySpec selfSpec,
            Collection<QuerySpec> disjuncts, float tieBreakerMultiplier) {
        DisjunctionMaxQuery dmq = new DisjunctionMaxQuery(tieBreakerMultiplier);
        for (QuerySpec spec : disjuncts) {
            dmq.add(spec.accept(this));
        }
        return dmq;
    }

    @Override
    public Query phraseQuery(QuerySpec selfSpec, List<FieldSpec> fields, int slop) {
        // Every term is put into the prefixed field of its own FieldSpec; SpanNearQuery expects
        // all clauses to be on one field, which booleanQuery ensures by grouping.
        SpanQuery[] sqs = new SpanQuery[fields.size()];
        for (int i = 0; i < sqs.length; i++) {
            FieldSpec field = fields.get(i);
            sqs[i] = new SpanTermQuery(new Term(prefix + field.getField().fieldName(), field.getStringValue()));
        }
        return new SpanNearQuery(sqs, slop, false);
    }

    @Override
    public Query booleanQuery(QuerySpec selfSpec, List<ClauseSpec> clauseSpecs, int minMatches, boolean rootQuery) {
        BooleanQuery bq = new BooleanQuery();
        if (minMatches > 0) {
            bq.setMinimumNumberShouldMatch(minMatches);
        }
        BooleanClauseVisitor bcv = new BooleanClauseVisitor(bq, this);
        List<FieldSpec> fields = new ArrayList<FieldSpec>();
        // The visitor keeps state across clauses: doSolr turns false for good once any should
        // clause is not a dismax-free FieldSpec, and fs holds the qualifying one of the current
        // clause, if any. The check
        // runs after each clause, so a field seen earlier stays collected even if a later clause
        // clears doSolr.
        for (ClauseSpec spec : clauseSpecs) {
            spec.accept(bcv);
            if (bcv.doSolr && bcv.fs != null) {
                fields.add(bcv.fs);
            }
            bcv.fs = null;
        }

        // Group the collected fields by their index field
        Map<IndexFields, ArrayList<FieldSpec>> fieldsMap = new HashMap<IndexFields, ArrayList<FieldSpec>>();
        ArrayList<FieldSpec> fList;
        FieldSpec f;
        for (int i = 0; i < fields.size(); i++) {
            f = fields.get(i);
            IndexFields field = f.getField();
            if (fieldsMap.isEmpty() || !fieldsMap.containsKey(field)) {
                fList = new ArrayList<FieldSpec>();
                fList.add(f);
                fieldsMap.put(field, fList);
            } else {
                fieldsMap.get(field).add(f);
            }
        }

        /*
         * Now take every consecutive pair of term fields of the same index field and add it as an unordered
         * span-near 'should' clause.
         */

        for (IndexFields indexField : fieldsMap.keySet()) {
            ArrayList<FieldSpec> fs = fieldsMap.get(indexField);
            int fieldNum = fs.size();
            // For a list [a, b, c] this adds near(a,b) then near(b,c): a sliding window of two,
            // unordered, any distance apart. Fewer than two fields in a group adds nothing.
            while (fieldNum > 1) {
                // The subList view is read when the anonymous spec is visited, which happens
                // inside shouldClause before remove(0) changes the list.
                final List<FieldSpec> spanNearPair = fs.subList(0, 2);
                bcv.shouldClause(new QuerySpec(true) {
                    @Override
                    public <T> T accept(QueryVisitor<T> qv) {
                        return qv.phraseQuery(this, spanNearPair, Integer.MAX_VALUE);
                    }
                });
                fs.remove(0);
                fieldNum = fs.size();
            }
        }
        return bq;
    }

    @Override
    public Query intRangeQuery(QuerySpec selfSpec, IndexFields field, int value, int range, float boost) {
        Query q = NumericRangeQuery.newIntRange(prefix + field.fieldName(), value - range, value + range, true, true);
        q.setBoost(boost);
        return q;
    }

    private static final class BooleanClauseVisitor implements ClauseVisitor {

        final BooleanQuery booleanQuery;
        final SolrMultiQueryVisitor queryVisitor;
        boolean doSolr = true;
        FieldSpec fs;

        BooleanClauseVisitor(BooleanQuery booleanQuery, SolrMultiQueryVisitor queryVisitor) {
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
            // Pair clauses built above pass through here too; they are not FieldSpecs, so doSolr
            // is cleared, which is harmless once collection has finished.
            if (!spec.isDisMaxFree() || !(spec instanceof FieldSpec)) {
                this.doSolr = false;
            } else {
                this.fs = (FieldSpec) spec;
            }
        }

        /**
         * Lucene 4 has no FILTER clause: the filter becomes a MUST clause that adds nothing to the
         * score.
         */
        @Override
        public void filterClause(QuerySpec spec) {
            Query q = new ConstantScoreQuery(spec.accept(queryVisitor));
            q.setBoost(0f);
            booleanQuery.add(q, BooleanClause.Occur.MUST);
        }

    }
}
