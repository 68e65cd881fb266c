/*
 * Turns a tree of QuerySpec nodes into Lucene queries by double dispatch: each node's accept calls
 * back the matching method here. Boolean nodes pass their clauses to a BooleanClauseVisitor, which
 * translates each one through this same visitor and adds it with its occurrence. Every field name
 * gets fieldPrefix in front of it. When the visitor is built with a result count, a root boolean
 * query may also get a PromisingTermsQuery filter, whose frequency thresholds scale with that
 * count and with the static parameter factors.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.shaded.org.apache.lucene.document.IntPoint;
import com.dorrolia.shaded.org.apache.lucene.index.Term;
import com.dorrolia.shaded.org.apache.lucene.search.BooleanClause;
import com.dorrolia.shaded.org.apache.lucene.search.BooleanQuery;
import com.dorrolia.shaded.org.apache.lucene.search.BoostQuery;
import com.dorrolia.shaded.org.apache.lucene.search.DisjunctionMaxQuery;
import com.dorrolia.shaded.org.apache.lucene.search.FuzzyQuery;
import com.dorrolia.shaded.org.apache.lucene.search.PhraseQuery;
import com.dorrolia.shaded.org.apache.lucene.search.Query;
import com.dorrolia.shaded.org.apache.lucene.search.TermQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Visits the query tree of QuerySpec objects and transforms it into Lucene Query objects.
 */
public final class LuceneQueryVisitor implements QueryVisitor<Query> {
    private static final Params PARAM
            = ParameterProfile.getStaticParameterSet(Params.class);

    /** Name-match-specific stuff. */
    public static class Params extends StaticParameterSet {
        boolean enablePromisingTermFiltering;
        float promisingTermFrequencyFactor;
        float promisingFuzzyTermFrequencyFactor;
        int maxExpansions;

        @Override
        protected void setUp() {
            enablePromisingTermFiltering = getBoolean("enablePromisingTermFiltering");
            promisingTermFrequencyFactor = (float) getDouble("promisingTermFrequencyFactor", 0.0, Float.MAX_VALUE);
            promisingFuzzyTermFrequencyFactor = (float) getDouble("promisingFuzzyTermFrequencyFactor", 0.0, Float.MAX_VALUE);
            maxExpansions = getInt("maxExpansions", 0);
        }
    };

    /**
     * A negative value turns off the promising-term filter; both public constructors set -1, and
     * so does the count constructor for negative counts.
     */
    private final float promisingTermFrequency;

    private final float promisingFuzzyTermFrequency;

    // Prefix added to every field name referenced in the generated queries.
    private final String fieldPrefix;

    /**
     * Constructs a non-prefixed visitor.
     */
    public LuceneQueryVisitor() {
        this("");
    }

    /**
     * Constructs a visitor that optionally adds a prefix to the fields referenced in queries.
     * @param fieldPrefix the prefix or the empty string (not null) for no prefix.
     */
    public LuceneQueryVisitor(String fieldPrefix) {
        this.promisingTermFrequency = -1;
        this.promisingFuzzyTermFrequency = 0;
        this.fieldPrefix = fieldPrefix;
    }

    /**
     * Constructs a name-match visitor.
     * @param count the number of results.
     */
    LuceneQueryVisitor(int count) {
        if (count >= 0) {
            // The thresholds scale linearly with the count: 200 results and a factor of 0.5 give
            // 100; a count of 0 gives 0, which still enables filtering.
            this.promisingTermFrequency = count * PARAM.promisingTermFrequencyFactor;
            this.promisingFuzzyTermFrequency = count * PARAM.promisingFuzzyTermFrequencyFactor;
        } else {
            this.promisingTermFrequency = -1;
            this.promisingFuzzyTermFrequency = 0;
        }
        this.fieldPrefix = "";
    }
    
    @Override
    public Query termQuery(QuerySpec selfSpec, IndexFields field, String value, float boost) {
        TermQuery q = new TermQuery(new Term(fieldPrefix + field.fieldName(), value));
        return new BoostQuery(q, boost);
    }

    @Override
    public Query fuzzyQuery(QuerySpec selfSpec, IndexFields field, String value, int maxEdits) {
        // The edit distance is capped at FuzzyQuery.defaultMaxEdits, no common prefix is required,
        // at most maxExpansions terms are expanded, and a transposition counts as one edit.
        return new FuzzyQuery(new Term(fieldPrefix + field.fieldName(), value),
                Math.min(maxEdits, FuzzyQuery.defaultMaxEdits), 0, PARAM.maxExpansions, true);
    }

    @Override
    public Query disjunctionMaxQuery(QuerySpec selfSpec, Collection<QuerySpec> disjuncts, float tieBreakerMultiplier) {
            Collection<Query> list = new ArrayList<>();
            for (QuerySpec spec : disjuncts) {
                list.add(spec.accept(this));
            }
            // A document scores as its best-matching disjunct plus tieBreakerMultiplier times the
            // scores of the other disjuncts it matches.
            return new DisjunctionMaxQuery(list, tieBreakerMultiplier);
    }

    @Override
    public Query phraseQuery(QuerySpec selfSpec, List<FieldSpec> fields, int slop) {
        PhraseQuery.Builder queryBuilder = new PhraseQuery.Builder();

        for (FieldSpec field : fields) {
            queryBuilder.add(new Term(fieldPrefix + field.getField().fieldName(), field.getStringValue()));
        }

        // Slop is how far terms may move from the listed order and still match; 0 requires them to
        // be adjacent and in order.
        queryBuilder.setSlop(slop);
        return queryBuilder.build();
    }

    @Override
    public Query booleanQuery(QuerySpec selfSpec, List<ClauseSpec> clauseSpecs,
            int minMatches, boolean rootQuery) {

        final BooleanQuery.Builder bqb = new BooleanQuery.Builder();

        // A minMatches of 0 or less keeps Lucene's default, under which SHOULD clauses are
        // optional when MUST or FILTER clauses are present.
        if (minMatches > 0) {
            bqb.setMinimumNumberShouldMatch(minMatches);
        }

        BooleanClauseVisitor bcv = new BooleanClauseVisitor(bqb, this);
        for (ClauseSpec spec : clauseSpecs) {
            spec.accept(bcv);
        }

        // The rootQuery test prevents filters from getting injected in recursive calls
        if (rootQuery && PARAM.enablePromisingTermFiltering && promisingTermFrequency >= 0) {
            // Built from every term extracted from the whole spec, plus two mandatory fields; it
            // is added as FILTER, so it narrows the matches without changing scores.
            final PromisingTermsQuery promising = new PromisingTermsQuery(promisingTermFrequency, promisingFuzzyTermFrequency);
            for (ExtractTermsQueryVisitor.TermSpec field : ExtractTermsQueryVisitor.extractTermSet(selfSpec)) {
                promising.add(fieldPrefix, field);
            }
            promising.addMandatoryField(IndexFields.COMPLETED_DATA_FIELD);
            promising.addMandatoryField(IndexFields.TRANSLATED_DATA_FIELD);

            promising.setLowFreqMinimumNumberShouldMatch(1.0f);

            bqb.add(promising, BooleanClause.Occur.FILTER);
        }

        return bqb.build();
    }

    @Override
    public Query intRangeQuery(QuerySpec selfSpec, IndexFields field, int value, int range, float boost) {
        // The range is inclusive at both ends: value 5 with range 2 matches 3 through 7, and range
        // 0 matches only the value; the bounds are not clamped to the field's usual values.
        Query rangeQuery = IntPoint.newRangeQuery(fieldPrefix + field.fieldName(), value - range, value + range);
        return new BoostQuery(rangeQuery, boost);
    }
    
    /**
     * Adds each clause's translated query to the shared builder with the occurrence named by the
     * callback; translation goes through the outer visitor, so the prefix and thresholds carry
     * into nested queries.
     */
    private static final class BooleanClauseVisitor implements ClauseVisitor {
        final BooleanQuery.Builder booleanQueryBuilder;
        final LuceneQueryVisitor queryVisitor;

        BooleanClauseVisitor(BooleanQuery.Builder booleanQueryBuilder, LuceneQueryVisitor queryVisitor) {
            this.booleanQueryBuilder = booleanQueryBuilder;
            this.queryVisitor = queryVisitor;
        }

        @Override
        public void mustClause(QuerySpec spec) {
            booleanQueryBuilder.add(spec.accept(queryVisitor), BooleanClause.Occur.MUST);
        }

        @Override
        public void mustNotClause(QuerySpec spec) {
            booleanQueryBuilder.add(spec.accept(queryVisitor), BooleanClause.Occur.MUST_NOT);
        }

        @Override
        public void shouldClause(QuerySpec spec) {
            booleanQueryBuilder.add(spec.accept(queryVisitor), BooleanClause.Occur.SHOULD);
        }

        @Override
        public void filterClause(QuerySpec spec) {
            booleanQueryBuilder.add(spec.accept(queryVisitor), BooleanClause.Occur.FILTER);
        }
    }
}
