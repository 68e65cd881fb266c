package com.dorrolia.rni.index.internal;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extract the actual terms used in a query -- i.e. the names (well,
 * normalization forms) and date strings. All term, fuzzy, phrase and
 * range queries are accepted, in every kind of boolean clause, even those
 * that are constraints only. The caller must filter to find the desired
 * IndexFields entries.
 */
public final class ExtractTermsQueryVisitor implements QueryVisitor<Void> {
    /**
     * Field names of the name index fields.
     */
    public static final Set<String> ALLOWANCE_TERMS = new HashSet<String>();
    static {
        for (IndexFields field : IndexFields.NAME_INDEX_FIELDS) {
            ALLOWANCE_TERMS.add(field.fieldName());
        }
    }

    /**
     * The search term along with the maximum number of edits (so far) allowed for it.
     */
    public static final class TermSpec {
        private final IndexFields field;
        private final String value;
        private final int maxEdits;

        private TermSpec(IndexFields field, String value, int maxEdits) {
            this.field = field;
            this.value = value;
            this.maxEdits = maxEdits;
        }

        public IndexFields getField() {
            return field;
        }

        public String getValue() {
            return value;
        }

        public int getMaxEdits() {
            return maxEdits;
        }

        /**
         * Equality ignores maxEdits, so the same field and value from different query parts share
         * one map entry.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof TermSpec)) {
                return false;
            }
            TermSpec that = (TermSpec)obj;
            return (this.field == that.field) && this.value.equals(that.value);
        }

        @Override
        public int hashCode() {
            // Uses only field and value, to stay consistent with equals.
            int rv = field.hashCode();
            rv *= 47;
            rv += value.hashCode();
            return rv;
        }
    }

    /**
     * Key and value are the same spec. The value slot holds the one with the most edits seen so
     * far.
     */
    private final Map<TermSpec,TermSpec> terms;

    private ExtractTermsQueryVisitor(Map<TermSpec,TermSpec> terms) {
        this.terms = terms;
    }

    private void addTermSpec(IndexFields field, String value, int maxEdits) {
        TermSpec newspec = new TermSpec(field,value,maxEdits);
        TermSpec oldspec = terms.get(newspec);
        // Replaces the stored value only when the new spec allows more edits. An exact term, with
        // 0 edits, seen after a fuzzy term with 2 edits does not lower the count.
        if ((oldspec == null) || (oldspec.maxEdits<newspec.maxEdits)) {
            terms.remove(newspec);
            terms.put(newspec,newspec);
        }
    }

    /**
     * Extract TermSpec for all term queries.
     *
     * @return all terms mentioned in the query.
     */
    public static Collection<TermSpec> extractTermSet(QuerySpec spec) {
        Map<TermSpec,TermSpec> rv = new HashMap<TermSpec,TermSpec>();
        spec.accept(new ExtractTermsQueryVisitor(rv));
        // This is a view backed by rv, so removing from it removes entries from the map.
        return rv.keySet();
    }

    /**
     * Extract TermSpec for all term queries, but only for allowance fields.
     *
     * @return all allowance terms mentioned in the query.
     */
    public static Collection<TermSpec> extractAllowanceTermSet(QuerySpec spec) {
        Collection<TermSpec> allTerms = extractTermSet(spec);
        // Removes in place from the key-set view returned above.
        allTerms.removeIf(termSpec -> !ALLOWANCE_TERMS.contains(termSpec.getField().fieldName()));
        return allTerms;
    }

    /**
     * Record the term as we proceed down.
     * @param selfSpec
     *         Unused.
     * @param field
     *         the field of interest.
     * @param value
     *         The string the user asked that the field match.
     * @param boost
     *         Unused.
     *
     * @return no return.
     */
    @Override
    public Void termQuery(QuerySpec selfSpec, IndexFields field, String value, float boost) {
        // Exact terms are recorded with zero edits.
        addTermSpec(field,value,0);
        return null;
    }

    /**
     * Record the term and how much fuzziness was allowed.
     *
     * @param selfSpec
     *         Unused.
     * @param field
     *         The field of interest.
     * @param value
     *         The string that the user wanted to match (with fuzziness)
     * @param maxEdits
     */
    @Override
    public Void fuzzyQuery(QuerySpec selfSpec, IndexFields field, String value, int maxEdits) {
        addTermSpec(field,value,maxEdits);
        return null;
    }

    /**
     * Even if clauses are double-specified, that will be straightened
     * out when added to the per-field map.
     * Ignores the tieBreakerMultiplier arg.
     * @param selfSpec
     * @param disjuncts
     *
     * @return no return.
     */
    @Override
    public Void disjunctionMaxQuery(QuerySpec selfSpec, Collection<QuerySpec> disjuncts, float tieBreakerMultiplier) {
        for (QuerySpec spec : disjuncts) {
            spec.accept(this);
        }
        return null;
    }

    /**
     * Records each field of the phrase as a term.
     * Ignores slop.
     */
    @Override
    public Void phraseQuery(QuerySpec selfSpec, List<FieldSpec> fields, int slop) {
        for (FieldSpec field : fields) {
            // getStringValue throws if a phrase field holds a binary value.
            addTermSpec(field.getField(),field.getStringValue(),0);
        }
        return null;
    }

    /**
     * Every clause kind, including must-not and filter, is visited alike, so terms from negated
     * clauses are also extracted.
     */
    private static final class BooleanClauseVisitor implements ClauseVisitor {
        final ExtractTermsQueryVisitor queryVisitor;

        BooleanClauseVisitor(ExtractTermsQueryVisitor queryVisitor) {
            this.queryVisitor = queryVisitor;
        }

        @Override
        public void mustClause(QuerySpec spec) {
            spec.accept(this.queryVisitor);
        }

        @Override
        public void mustNotClause(QuerySpec spec) {
            spec.accept(this.queryVisitor);
        }

        @Override
        public void shouldClause(QuerySpec spec) {
            spec.accept(this.queryVisitor);
        }

        @Override
        public void filterClause(QuerySpec spec) {
            spec.accept(this.queryVisitor);
        }

    }

   /**
     * Ignores minMatches and rootQuery.
     * @param selfSpec
     * @param clauseSpecs
     *
     * @return no return.
     */
    @Override
    public Void booleanQuery(QuerySpec selfSpec, List<ClauseSpec> clauseSpecs, int minMatches, boolean rootQuery) {
        ClauseVisitor bcv = new BooleanClauseVisitor(this);
        for (ClauseSpec spec : clauseSpecs) {
            spec.accept(bcv);
        }
        return null;
    }

    /**
     * All range queries are handled as if term queries; the range and boost
     * are ignored.
     * @param selfSpec
     * @param field
     * @param value
     * @param range
     * @param boost
     *
     * @return no return.
     */
    @Override
    public Void intRangeQuery(QuerySpec selfSpec, IndexFields field, int value, int range, float boost) {
        // Only the centre value is recorded, as its decimal string.
        addTermSpec(field,String.valueOf(value),0);
        return null;
    }
}
