/*
 * Builds a Lucene BooleanQuery from the term list of a CommonTermsQuery: terms in registered
 * mandatory fields are always added, and other terms only when their document frequency does not
 * exceed a cutoff. Terms enter through the add methods, which keep termSpecs in step with the
 * inherited terms list, and buildQuery relies on that index alignment to find each term's spec.
 * Each term becomes a FuzzyQuery when its spec allows edits and it is rare enough, otherwise a
 * TermQuery. Every clause is SHOULD, and the inherited low-frequency minimum-should-match applies
 * across all of them.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.index.internal.ExtractTermsQueryVisitor.TermSpec;
import com.dorrolia.shaded.org.apache.lucene.index.Term;
import com.dorrolia.shaded.org.apache.lucene.index.TermContext;
import com.dorrolia.shaded.org.apache.lucene.queries.CommonTermsQuery;
import com.dorrolia.shaded.org.apache.lucene.search.BooleanClause.Occur;
import com.dorrolia.shaded.org.apache.lucene.search.BooleanQuery;
import com.dorrolia.shaded.org.apache.lucene.search.FuzzyQuery;
import com.dorrolia.shaded.org.apache.lucene.search.Query;
import com.dorrolia.shaded.org.apache.lucene.search.TermQuery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * constructs a boolean query where 1) all the mandatory fields must match and 2) optional fields may match.
 * This is much like MinShouldMatch. but it also requires that certain fields 'must' match.
 */
public class PromisingTermsQuery extends CommonTermsQuery {
    /**
     * Parameters shared by every instance of the class.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    public static class Params extends StaticParameterSet {
        /**
         * When false, terms on COMPLETED_DATA_FIELD are left out even though their field is
         * mandatory.
         */
        boolean enableCompletedDataTermFiltering;

        @Override
        protected void setUp() {
            this.enableCompletedDataTermFiltering = getBoolean("enableCompletedDataTermFiltering");
        }
    }

    /**
     * Field names whose terms skip the frequency cutoff and raise it.
     */
    private final Set<String> mandatoryFields = new HashSet<>();

    /**
     * Same order as the inherited terms list; entry i describes term i.
     */
    private final List<TermSpec> termSpecs = new ArrayList<>();

    /**
     * Read like maxTermFrequency: 1 or more is a document count, below 1 a fraction of maxDoc.
     */
    private final float maxFuzzyTermFrequency;

    /**
     * Constructor.
     * @param maxTermFrequency maximum number or fraction for low frequency terms.
     * @param maxFuzzyTermFrequency maximum number or fraction for FuzzyQuery.
     */
    public PromisingTermsQuery(float maxTermFrequency, float maxFuzzyTermFrequency) {
        // The high-frequency clause is never built here, so only the low-frequency occurrence and
        // cutoff matter.
        super(Occur.SHOULD, Occur.SHOULD, maxTermFrequency);
        this.maxFuzzyTermFrequency = maxFuzzyTermFrequency;
    }

    @Override
    public void add(Term term) {
        // A bare Term has no TermSpec and would break the index alignment buildQuery depends on.
        throw new UnsupportedOperationException("PromisingTermsQuery does not support add(Term)");
    }

    public void add(TermSpec termSpec) {
        this.termSpecs.add(termSpec);
        this.terms.add(new Term(termSpec.getField().fieldName(), termSpec.getValue()));
    }

    /**
     * mandatoryFields holds unprefixed names, so unless the prefixed name equals a registered
     * field name, buildQuery treats the term as optional.
     */
    public void add(String prefix, TermSpec termSpec) {
        this.termSpecs.add(termSpec);
        this.terms.add(new Term(prefix + termSpec.getField().fieldName(), termSpec.getValue()));
    }

    /**
     * A term missing from the index (null context) counts as frequency 0, so it is still searched
     * fuzzily if edits are allowed. Edits are capped at FuzzyQuery.defaultMaxEdits; e.g. maxEdits
     * 3, docFreq 4 and maxFuzzyFreq 10 give a FuzzyQuery with 2 edits. A missing term with no
     * edits adds nothing.
     */
    private static void addTermQuery(
            BooleanQuery.Builder queryBuilder,
            Term term,
            TermContext context,
            TermSpec termSpec,
            int maxFuzzyFreq) {

        int maxEdits = termSpec.getMaxEdits();
        if (maxEdits > 0 && (context == null ? 0 : context.docFreq()) < maxFuzzyFreq) {
            // use FuzzyQuery as the max edit is greater than 0 and doc frequency for the term is lower than maxFuzzyFreq
            queryBuilder.add(new FuzzyQuery(
                    term,
                    Math.min(maxEdits, FuzzyQuery.defaultMaxEdits)),
                    Occur.SHOULD);
        } else if (context != null) {
            queryBuilder.add(new TermQuery(term, context), Occur.SHOULD);
        }
    }

    @Override
    protected Query buildQuery(int maxDoc, TermContext[] contextArray, Term[] queryTerms) {
        BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();

        // Example: 0.01 over 1,050 documents gives ceil(10.5) = 11.
        int maxFreq = (int) (this.maxTermFrequency >= 1.0f ?
                this.maxTermFrequency :
                Math.ceil(this.maxTermFrequency * maxDoc));

        int maxFuzzyFreq = (int) (this.maxFuzzyTermFrequency >= 1.0f ?
                this.maxFuzzyTermFrequency :
                Math.ceil(this.maxFuzzyTermFrequency * maxDoc));

        // first: add all mandatory terms
        for (int i = 0; i < queryTerms.length; ++i) {
            Term term = queryTerms[i];
            if (!mandatoryFields.contains(term.field())) {
                continue;
            }
            if (!PARAM.enableCompletedDataTermFiltering
                    && term.field().equals(IndexFields.COMPLETED_DATA_FIELD.fieldName())) {
                continue;
            }

            TermContext termContext = contextArray[i];
            addTermQuery(queryBuilder, term, termContext, termSpecs.get(i), maxFuzzyFreq);
            // Raising the cutoff to the most common mandatory term keeps optional terms no more
            // frequent than it.
            if (termContext != null && termContext.docFreq() > maxFreq) {
                maxFreq = termContext.docFreq();
            }
        }

        // second: the optional terms
        for (int i = 0; i < queryTerms.length; ++i) {
            Term term = queryTerms[i];
            TermContext termContext = contextArray[i];
            if (mandatoryFields.contains(term.field())) {
                continue;
            }
            // Terms missing from the index pass this check and add a clause only if they are
            // searched fuzzily.
            if (termContext != null && termContext.docFreq() > maxFreq) {
                // skip high freq terms
                continue;
            }
            addTermQuery(queryBuilder, term, termContext, termSpecs.get(i), maxFuzzyFreq);
        }

        // Built once just to count clauses, which can be fewer than terms because of skips.
        int numLowFreqClauses = queryBuilder.build().clauses().size();
        if (numLowFreqClauses > 0) {
            // The inherited low-frequency rule turns the clause count into the required number of
            // matches.
            int minMustMatch = calcLowFreqMinimumNumberShouldMatch(numLowFreqClauses);

            queryBuilder.setMinimumNumberShouldMatch(minMustMatch);
        }

        return queryBuilder.build();
    }

    @Override
    public void setHighFreqMinimumNumberShouldMatch(float min) {
        throw new UnsupportedOperationException("PromisingTermsQuery does not include " +
                "high frequency terms");
    }

    @Override
    public float getHighFreqMinimumNumberShouldMatch() {
        return 0.0f;
    }

    /**
     * Must be called before buildQuery runs, since that is when the set is read.
     */
    void addMandatoryField(IndexFields field) {
        mandatoryFields.add(field.fieldName());
    }
}
