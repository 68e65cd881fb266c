/*
 * Turns a query specification tree into a Lucene query by double dispatch: each spec's accept
 * calls back one method here, and the disjunction-max and boolean specs recurse by calling accept
 * on their children with this same visitor. Boolean clauses pass through the nested clause
 * visitor, which maps each clause kind to a Lucene occurrence. The only per-instance state is two
 * frequency cutoffs fixed at construction. When filtering is enabled in the static parameters and
 * the exact cutoff is non-negative, the root boolean query gains an extra filter built from the
 * spec's extracted terms.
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
 * A visitor of a query specification which generates a Lucene query.
 */
public final class LuceneQueryVisitor implements QueryVisitor<Query> {
    /**
     * Loaded once per class from the parameter profile, so the enable flag and factors are shared
     * by every instance; only their products with the count differ between visitors.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);
    /**
     * Exact-term cutoff; -1 means promising-term filtering is off, which booleanQuery tests with
     * >= 0.
     */
    private final float promisingTermFrequency;
    private final float promisingFuzzyTermFrequency;

    /**
     * Visitor property settings.
     */
    public static class Params extends StaticParameterSet {
        /**
         * Utilize the PromisingTermsQuery as a filter on the root boolean query.
         * The PromisingTermsQuery filters out terms that are too common to
         * usefully filter the search results.
         */
        boolean enablePromisingTermFiltering;

        /**
         * The maximum frequency cutoff factor for exact matches for when
         * enablePromisingTermFiltering is set to {@code true}.
         */
        float promisingTermFrequencyFactor;

        /**
         * The maximum frequency cutoff factor for fuzzy matches for when
         * enablePromisingTermFiltering is set to {@code true}.
         */
        float promisingFuzzyTermFrequencyFactor;

        @Override
        protected void setUp() {
            enablePromisingTermFiltering = getBoolean("enablePromisingTermFiltering");
            // Factors are read as doubles bounded to 0..Float.MAX_VALUE and then narrowed to
            // float, so they are never negative.
            promisingTermFrequencyFactor = (float) getDouble("promisingTermFrequencyFactor", 0.0, Float.MAX_VALUE);
            promisingFuzzyTermFrequencyFactor = (float) getDouble("promisingFuzzyTermFrequencyFactor", 0.0, Float.MAX_VALUE);
        }
    }

    /**
     * Creates an visitor that doesn't use promising term search.
     */
    public LuceneQueryVisitor() {
        // The fuzzy cutoff is only read when the exact cutoff is non-negative, so its value does
        // not matter here.
        promisingTermFrequency = -1;
        promisingFuzzyTermFrequency = 0;
    }

    /**
     * Creates an visitor that uses promising term search.
     * 
     * @param count
     *            the matched name-word count, >= 0, or < 0 to turn off promising
     *            term filtering.
     */
    LuceneQueryVisitor(int count) {
        // Cutoffs scale with the count: count 200 and factor 0.5 give 100.0. A count of 0 gives
        // 0.0, which still turns filtering on because the test is >= 0.
        if (count >= 0) {
            promisingTermFrequency = count * PARAM.promisingTermFrequencyFactor;
            promisingFuzzyTermFrequency = count * PARAM.promisingFuzzyTermFrequencyFactor;
        } else {
            promisingTermFrequency = -1;
            promisingFuzzyTermFrequency = 0;
        }
    }

    @Override
    public Query termQuery(QuerySpec selfSpec, IndexFields field, String value, float boost) {
        // The value is used as one term exactly as given, with no analysis, so it must already
        // match the form stored in the field.
        TermQuery q = new TermQuery(new Term(field.fieldName(), value));
        return new BoostQuery(q, boost);
    }

    @Override
    public Query fuzzyQuery(QuerySpec selfSpec, IndexFields field, String value, int maxEdits) {
        // Lucene's fuzzy query supports at most two edits
        return new FuzzyQuery(new Term(field.fieldName(), value), Math.min(maxEdits, 2));
    }

    @Override
    public Query disjunctionMaxQuery(QuerySpec selfSpec, Collection<QuerySpec> disjuncts, float tieBreakerMultiplier) {
        Collection<Query> list = new ArrayList<>();
        // Each disjunct is visited recursively; the max query scores a document by its best
        // disjunct plus tieBreakerMultiplier times the scores of the others.
        for (QuerySpec spec : disjuncts) {
            list.add(spec.accept(this));
        }
        return new DisjunctionMaxQuery(list, tieBreakerMultiplier);
    }

    @Override
    public Query phraseQuery(QuerySpec selfSpec, List<FieldSpec> fields, int slop) {
        // Terms go in at consecutive positions in list order, and slop allows that many position
        // moves. Every FieldSpec must name the same field, because the Lucene builder rejects
        // terms from different fields.
        PhraseQuery.Builder queryBuilder = new PhraseQuery.Builder();
        for (FieldSpec field : fields) {
            queryBuilder.add(
                new Term(field.getField().fieldName(), field.getStringValue()));
        }
        queryBuilder.setSlop(slop);
        return queryBuilder.build();
    }
    
    @Override
    public Query booleanQuery(QuerySpec selfSpec, List<QueryVisitor.ClauseSpec> clauseSpecs, int minMatches, boolean rootQuery) {
        BooleanQuery.Builder bqb = new BooleanQuery.Builder();
        // Zero or a negative value keeps Lucene's default of no minimum; a value of 2 means at
        // least two SHOULD clauses must match.
        if (minMatches > 0) {
            bqb.setMinimumNumberShouldMatch(minMatches);
        }
        // The clause visitor adds into this same builder, so clauses keep spec order and any
        // filter below is appended after them.
        final BooleanClauseVisitor bcv = new BooleanClauseVisitor(bqb, this);
        for (QueryVisitor.ClauseSpec spec : clauseSpecs) {
            spec.accept(bcv);
        }
        // Only the root boolean gets the filter, so nested booleans built through recursion never
        // add it, and all three conditions must hold.
        if (rootQuery && PARAM.enablePromisingTermFiltering && promisingTermFrequency >= 0) {
            PromisingTermsQuery promising = new PromisingTermsQuery(promisingTermFrequency, promisingFuzzyTermFrequency);
            for (ExtractTermsQueryVisitor.TermSpec field : ExtractTermsQueryVisitor.extractTermSet(selfSpec)) {
                promising.add(field);
            }

            promising.addMandatoryField(IndexFields.COMPLETED_DATA_FIELD);
            promising.addMandatoryField(IndexFields.TRANSLATED_DATA_FIELD);
            promising.setLowFreqMinimumNumberShouldMatch(1.0f);

            // FILTER limits which documents match without adding to their score.
            bqb.add(promising, BooleanClause.Occur.FILTER);
        }
        return bqb.build();
    }

    @Override
    public Query intRangeQuery(QuerySpec selfSpec, IndexFields field, int value, int range, float boost) {
        // Bounds are inclusive: value 30 and range 5 match 25 through 35. The sums use int
        // arithmetic and wrap on overflow.
        Query rangeQuery = IntPoint.newRangeQuery(field.fieldName(), value - range, value + range);
        return new BoostQuery(rangeQuery, boost);
    }

    /**
     * A clause visitor for boolean queries.
     *
     */
    private static final class BooleanClauseVisitor implements QueryVisitor.ClauseVisitor {
        final BooleanQuery.Builder booleanQueryBuilder;
        final LuceneQueryVisitor queryVisitor;

        BooleanClauseVisitor(BooleanQuery.Builder booleanQueryBuilder, LuceneQueryVisitor queryVisitor) {
            this.booleanQueryBuilder = booleanQueryBuilder;
            this.queryVisitor = queryVisitor;
        }

        /**
         * MUST clauses must match and add to the score, MUST_NOT clauses exclude, SHOULD clauses
         * are optional unless a minimum is set, and FILTER clauses must match without scoring.
         */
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
