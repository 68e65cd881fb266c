package com.dorrolia.rni.index.internal;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extract the terms in a QuerySpec, merged by max fuzz.
 */
public final class ExtractTermsQueryVisitor implements QueryVisitor<Void> {
    /**
     * Set of index term {@link IndexFields#fieldName()} for allowance search.
     */
    public static final Set<String> ALLOWANCE_TERMS;

    static {
        // Built once at class load; mutable, so callers must not modify it.
        ALLOWANCE_TERMS = new HashSet<>();
        for (IndexFields indexField : IndexFields.NAME_INDEX_FIELDS) {
            ALLOWANCE_TERMS.add(indexField.fieldName());
        }
    }

    /**
     * Specification of an index term.
     */
    public static final class TermSpec {
        /** Index field. */
        private final IndexFields field;
        /** Index term associated with the field. */
        private final String value;
        /**
         * Maximum edit distance for the index term to match a query term.
         * Meaningful for string terms only.
         */
        private final int maxEdits;

        private TermSpec(IndexFields field, String value, int maxEdits) {
            this.field = field;
            this.value = value;
            this.maxEdits = maxEdits;
        }

        /**
         * Return the index field associated with the term.
         *
         * @return index field
         */
        public IndexFields getField() {
            return field;
        }

        /**
         * Return the index term.
         *
         * @return return the index term
         */
        public String getValue() {
            return value;
        }

        /**
         * Return the maximum edit distance for the index term to match the
         * query term.
         *
         * @return maximum edit distance
         */
        public int getMaxEdits() {
            return maxEdits;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof TermSpec)) {
                return false;
            }
            TermSpec that = (TermSpec) obj;
            // Equality and hash ignore maxEdits so a term seen with different fuzz collapses into
            // one entry.
            return this.field == that.field && this.value.equals(that.value);
        }

        @Override
        public int hashCode() {
            int rv = field.hashCode();
            rv = rv * 47 + value.hashCode();
            return rv;
        }
    }

    private final Map<TermSpec, TermSpec> terms;

    private ExtractTermsQueryVisitor(Map<TermSpec, TermSpec> terms) {
        this.terms = terms;
    }

    private void addTermSpec(IndexFields field, String value, int maxEdits) {
        TermSpec newspec = new TermSpec(field, value, maxEdits);
        TermSpec oldspec = this.terms.get(newspec);
        // Keeps only the largest edit distance seen for each field and value.
        if (oldspec == null || oldspec.maxEdits < newspec.maxEdits) {
            // remove first so the key itself is replaced, not only the value
            this.terms.remove(newspec);
            this.terms.put(newspec, newspec);
        }
    }

    /**
     * Return the minimal set of index term specifications for the query.
     *
     * @param spec query specification
     * @return term specifications
     */
    public static Collection<TermSpec> extractTermSet(QuerySpec spec) {
        Map<TermSpec, TermSpec> rv = new HashMap<>();
        spec.accept(new ExtractTermsQueryVisitor(rv));
        // The key set is a live view of rv; removeIf in extractAllowanceTermSet relies on it
        // supporting removal.
        return rv.keySet();
    }

    /**
     * Return the minimal set of index term specifications required by
     * the allowance search. This differs from
     * {@link #extractTermSet(QuerySpec)} in that it returns only the index
     * term specifications whose field is in {@link #ALLOWANCE_TERMS}.
     *
     * @param spec query specification
     * @return term specifications
     */
    public static Collection<TermSpec> extractAllowanceTermSet(QuerySpec spec) {
        Collection<TermSpec> allTerms = extractTermSet(spec);
        allTerms.removeIf(termSpec -> !ALLOWANCE_TERMS.contains(termSpec.getField().fieldName()));
        return allTerms;
    }

    @Override
    public Void termQuery(QuerySpec selfSpec, IndexFields field, String value, float boost) {
        addTermSpec(field, value, 0);
        return null;
    }

    @Override
    public Void fuzzyQuery(QuerySpec selfSpec, IndexFields field, String value, int maxEdits) {
        addTermSpec(field, value, maxEdits);
        return null;
    }

    @Override
    public Void disjunctionMaxQuery(QuerySpec selfSpec, Collection<QuerySpec> disjuncts, float tieBreakerMultiplier) {
        for (QuerySpec spec : disjuncts) {
            spec.accept(this);
        }
        return null;
    }

    @Override
    public Void phraseQuery(QuerySpec selfSpec, List<FieldSpec> fields, int slop) {
        for (FieldSpec field : fields) {
            addTermSpec(field.getField(), field.getStringValue(), 0);
        }
        return null;
    }

    @Override
    public Void booleanQuery(QuerySpec selfSpec, List<ClauseSpec> clauseSpecs, int minMatches, boolean rootQuery) {
        BooleanClauseVisitor bcv = new BooleanClauseVisitor(this);
        for (ClauseSpec spec : clauseSpecs) {
            spec.accept(bcv);
        }
        return null;
    }

    @Override
    public Void intRangeQuery(QuerySpec selfSpec, IndexFields field, int value, int range, float boost) {
        // Int ranges are recorded as the exact value text with no edits; range is not expanded
        // into terms.
        addTermSpec(field, String.valueOf(value), 0);
        return null;
    }


    private static final class BooleanClauseVisitor implements QueryVisitor.ClauseVisitor {
        final ExtractTermsQueryVisitor queryVisitor;

        BooleanClauseVisitor(ExtractTermsQueryVisitor queryVisitor) {
            this.queryVisitor = queryVisitor;
        }

        @Override
        public void mustClause(QuerySpec spec) {
            // All clause kinds, including must-not, contribute their terms.
            spec.accept(queryVisitor);
        }

        @Override
        public void mustNotClause(QuerySpec spec) {
            spec.accept(queryVisitor);
        }

        @Override
        public void shouldClause(QuerySpec spec) {
            spec.accept(queryVisitor);
        }

        @Override
        public void filterClause(QuerySpec spec) {
            spec.accept(queryVisitor);
        }
    }


}
