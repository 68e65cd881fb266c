/*
 * Builds a Lucene BooleanQuery of SHOULD clauses from terms that were added together with a
 * TermSpec each. buildQuery pairs queryTerms[i] with termSpecs.get(i), so both add methods append
 * to the two lists together. Terms in mandatory fields are always tried and raise the document
 * frequency limit to their own frequency. Other terms are kept only if they are absent from the
 * index or within that limit, and high-frequency terms are dropped rather than put in a separate
 * clause. A term becomes fuzzy when its spec allows edits and it is rarer than the fuzzy limit.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.shaded.org.apache.lucene.index.Term;
import com.dorrolia.shaded.org.apache.lucene.index.TermContext;
import com.dorrolia.shaded.org.apache.lucene.queries.CommonTermsQuery;
import com.dorrolia.shaded.org.apache.lucene.search.BooleanClause;
import com.dorrolia.shaded.org.apache.lucene.search.BooleanQuery;
import com.dorrolia.shaded.org.apache.lucene.search.FuzzyQuery;
import com.dorrolia.shaded.org.apache.lucene.search.Query;
import com.dorrolia.shaded.org.apache.lucene.search.TermQuery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A CommonTermsQuery in which terms from mandatory fields are always included, while
 * terms from other fields are included only if their document frequency does not exceed
 * the limit (raised to the frequency of the most frequent mandatory term). Terms whose
 * spec allows edits and which are rare enough become fuzzy queries.
 */
public class PromisingTermsQuery extends CommonTermsQuery {

    /**
     * Compared with each term's full field string, so a term added with a prefix is mandatory only
     * if that full prefixed name is in this set.
     */
    private final Set<String> mandatoryFields = new HashSet<>();
    private final List<ExtractTermsQueryVisitor.TermSpec> termSpecs= new ArrayList<>();
    private final float maxFuzzyTermFrequency;

    /**
     * Both frequency limits are read as an absolute document count when they are at least 1, and
     * as a fraction of the index size when they are below 1.
     */
    public PromisingTermsQuery(float maxTermFrequency, float maxFuzzyTermFrequency) {
        super(BooleanClause.Occur.SHOULD, BooleanClause.Occur.SHOULD, maxTermFrequency);
        this.maxFuzzyTermFrequency = maxFuzzyTermFrequency;
    }

    @Override
    public void add(Term term) {
        // Rejected because every term needs a matching TermSpec to keep the parallel lists
        // aligned.
        throw new UnsupportedOperationException("PromisingTermsQuery does not support add(Term)");
    }

    public void add(ExtractTermsQueryVisitor.TermSpec termSpec) {
        termSpecs.add(termSpec);
        terms.add(new Term(termSpec.getField().fieldName(), termSpec.getValue()));
    }

    public void add(String prefix, ExtractTermsQueryVisitor.TermSpec termSpec) {
        termSpecs.add(termSpec);
        terms.add(new Term(prefix + termSpec.getField().fieldName(), termSpec.getValue()));
    }

    /**
     * Creates a fuzzy clause when the spec allows edits and the term's document frequency is below
     * the fuzzy limit, where a term missing from the index counts as frequency 0; the edit
     * distance is capped at 2. Otherwise it adds an exact clause only when the term exists in the
     * index, so a missing term with no edits allowed adds nothing.
     */
    private static void addTermQuery(BooleanQuery.Builder queryBuilder, Term term, TermContext context,
                                     ExtractTermsQueryVisitor.TermSpec termSpec, int maxFuzzyFreq) {
        int maxEdits = termSpec.getMaxEdits();
        if (maxEdits > 0 && (context == null ? 0 : context.docFreq()) < maxFuzzyFreq) {
            FuzzyQuery fuzzyQuery = new FuzzyQuery(term, Math.min(maxEdits, 2));

            queryBuilder.add(fuzzyQuery, BooleanClause.Occur.SHOULD);
        } else if (context != null) {
            queryBuilder.add(new TermQuery(term, context), BooleanClause.Occur.SHOULD);
        }
    }


    @Override
    protected Query buildQuery(int maxDoc, TermContext[] contextArray, Term[] queryTerms) {
        BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();
        // Example: a maxTermFrequency of 0.01 with maxDoc 1050 gives ceil(10.5) = 11 documents,
        // while a value of 25 means 25 documents.
        int maxFreq = (int) (maxTermFrequency >= 1.0f ? maxTermFrequency
                : Math.ceil(maxTermFrequency * maxDoc));

        int maxFuzzyFreq = (int) (maxFuzzyTermFrequency >= 1.0f ? maxFuzzyTermFrequency
                : Math.ceil(maxFuzzyTermFrequency * maxDoc));

        // The mandatory pass must run first because it can only raise maxFreq. Example: with a
        // limit of 11 and a mandatory term in 40 documents, the limit becomes 40 for the optional
        // terms.
        for (int i = 0; i < queryTerms.length; i++) {
            Term term = queryTerms[i];
            if (mandatoryFields.contains(term.field())) {
                TermContext termContext = contextArray[i];
                addTermQuery(queryBuilder, term, termContext, termSpecs.get(i), maxFuzzyFreq);
                // raise the frequency limit to the most frequent mandatory term
                if (termContext != null) {
                    if (termContext.docFreq() > maxFreq) {
                        maxFreq = termContext.docFreq();
                    }
                }
            }
        }

        // Optional terms above the raised limit are skipped entirely.
        for (int i = 0; i < queryTerms.length; i++) {
            Term t = queryTerms[i];
            TermContext termContext = contextArray[i];
            if (!mandatoryFields.contains(t.field())
                    && (termContext == null || termContext.docFreq() <= maxFreq)) {
                addTermQuery(queryBuilder, t, termContext, termSpecs.get(i), maxFuzzyFreq);
            }
        }

        // Builds an interim query only to count the clauses. The minimum-should-match value from
        // the inherited calcLowFreqMinimumNumberShouldMatch covers every clause, mandatory ones
        // included.
        int numLowFreqClauses = queryBuilder.build().clauses().size();
        if (numLowFreqClauses > 0) {
            // only set this when it has low frequency clauses
            int minMustMatch = calcLowFreqMinimumNumberShouldMatch(numLowFreqClauses);
            queryBuilder.setMinimumNumberShouldMatch(minMustMatch);
        }

        return queryBuilder.build();
    }

    @Override
    public void setHighFreqMinimumNumberShouldMatch(float min) {
        // No high-frequency clause is ever built, so there is nothing for this setting to apply
        // to.
        throw new UnsupportedOperationException("PromisingTermsQuery does not include high frequency terms");
    }

    @Override
    public float getHighFreqMinimumNumberShouldMatch() {
        return 0.0f;
    }

    /**
     * Takes effect only if it is called before the query is rewritten through buildQuery.
     */
    void addMandatoryField(IndexFields field) {
        mandatoryFields.add(field.fieldName());
    }

}
