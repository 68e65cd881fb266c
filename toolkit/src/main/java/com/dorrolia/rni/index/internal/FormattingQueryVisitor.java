/*
 * Renders a QuerySpec tree as indented text for inspecting queries. format starts a visitor with
 * an empty prefix. Each composite node creates a child visitor with the prefix four spaces longer,
 * and the child writes into the same StringBuilder, so nesting depth shows as indentation. Boolean
 * clauses are routed through BooleanClauseVisitor, which prints a must, must not, should or filter
 * header before its clause bodies.
 */
package com.dorrolia.rni.index.internal;

import java.util.Collection;
import java.util.List;

/**
 * This provides a formatted indented query print, for analysing queries. It may not always look pretty
 * but it can be useful.
 */
@SuppressWarnings("PMD.OnlyOneReturn")
final class FormattingQueryVisitor implements QueryVisitor<Void> {
    /**
     * Shared by the root visitor and every nested visitor, so all output lands in one buffer in
     * visiting order.
     */
    private final StringBuilder builder;
    /**
     * Written at the start of each line this visitor emits; it is four spaces per nesting level.
     */
    private final String prefix;

    private FormattingQueryVisitor(StringBuilder builder, String prefix) {
        this.builder = builder;
        this.prefix = prefix;
    }

    static String format(QuerySpec spec) {
        StringBuilder builder = new StringBuilder();
        spec.accept(new FormattingQueryVisitor(builder, ""));
        return builder.toString();
    }
    
    @Override
    public Void termQuery(QuerySpec selfSpec, IndexFields field, String value, float boost) {
        // Produces one line such as field:value^2.0, with the boost printed by StringBuilder's
        // float formatting.
        builder.append(prefix);
        builder.append(field.fieldName()).append(":");
        builder.append(value);
        builder.append("^").append(boost);
        builder.append("\n");
        return null;
    }

    @Override
    public Void fuzzyQuery(QuerySpec selfSpec, IndexFields field, String value, int maxEdits) {
        builder.append(prefix);
        // With maxEdits 2 the line begins "fuzzyQuery(2): ", and no boost is printed.
        builder.append(String.format("fuzzyQuery(%s): ", maxEdits));
        builder.append(field.fieldName()).append(":");
        builder.append(value);
        builder.append("\n");
        return null;
    }

    @Override
    public Void disjunctionMaxQuery(QuerySpec selfSpec, Collection<QuerySpec> disjuncts, float tieBreakerMultiplier) {
        builder.append(prefix);
        // %g gives six significant digits, so a tie breaker of 0.1 prints as 0.100000.
        builder.append(String.format("disjunctionMaxQuery(%g):\n", tieBreakerMultiplier));
        // One child visitor is reused for all disjuncts, since it carries no state beyond its
        // builder and prefix.
        FormattingQueryVisitor qv = new FormattingQueryVisitor(builder, prefix + "    ");
        for (QuerySpec spec : disjuncts) {
            spec.accept(qv);
        }
        return null;
    }

    @Override
    public Void phraseQuery(QuerySpec selfSpec, List<FieldSpec> fields, int slop) {
        builder.append(prefix);
        builder.append(String.format("phraseQuery(%d):\n", slop));
        FormattingQueryVisitor qv = new FormattingQueryVisitor(builder, prefix + "    ");
        // FieldSpec elements are passed as QuerySpec, so the phrase parts print like any other
        // node, one level deeper.
        for (QuerySpec spec : fields) {
            spec.accept(qv);
        }
        return null;
    }

    @Override
    public Void booleanQuery(QuerySpec selfSpec, List<ClauseSpec> clauseSpecs, int minMatches, boolean rootQuery) {
        builder.append(prefix);
        builder.append(String.format("booleanQuery(%s, %s):\n", minMatches, rootQuery));
        // Takes the same prefix as this node; the clause visitor indents its headers by four
        // spaces and the clause bodies by eight.
        BooleanClauseVisitor cv = new BooleanClauseVisitor(builder, prefix);
        for (ClauseSpec spec : clauseSpecs) {
            spec.accept(cv);
        }
        return null;
    }

    @Override
    public Void intRangeQuery(QuerySpec selfSpec, IndexFields field, int value, int range, float boost) {
        builder.append(prefix);
        // Prints value and range on the header line and the boost on a line of its own.
        builder.append(String.format("intRangeQuery(%d, %d):\n", value, range));
        builder.append("^").append(boost);
        builder.append("\n");
        return null;
    }
    
    private static final class BooleanClauseVisitor implements ClauseVisitor {
        final StringBuilder builder;
        final String prefix;
        final FormattingQueryVisitor queryVisitor;
        /**
         * Remembers the last header printed; it starts as NONE so the first clause always gets a
         * header.
         */
        State state = State.NONE;
        
        enum State {
            NONE, SHOULD, MUST, NOT, FILTER
        }

        BooleanClauseVisitor(StringBuilder builder, String prefix) {
            this.builder = builder;
            this.prefix = prefix;
            // Clause bodies sit eight spaces deeper than the booleanQuery line, four beneath their
            // header.
            queryVisitor = new FormattingQueryVisitor(builder, prefix + "        ");
        }
        
        @Override
        public void mustClause(QuerySpec spec) {
            // For clauses must, must, should, must, the output is "must:" with two bodies, then
            // "should:", then "must:" again; a header repeats whenever the clause kind changes.
            if (state != State.MUST) {
                builder.append(prefix);
                builder.append("    must:\n");
                state = State.MUST;
            }
            spec.accept(queryVisitor);
        }

        @Override
        public void mustNotClause(QuerySpec spec) {
            if (state != State.NOT) {
                builder.append(prefix);
                builder.append("    must not:\n");
                state = State.NOT;
            }
            spec.accept(queryVisitor);
        }
        
        @Override
        public void shouldClause(QuerySpec spec) {
            if (state != State.SHOULD) {
                builder.append(prefix);
                builder.append("    should:\n");
                state = State.SHOULD;
            }
            spec.accept(queryVisitor);
        }
        
        @Override
        public void filterClause(QuerySpec spec) {
            if (state != State.FILTER) {
                builder.append(prefix);
                builder.append("    filter:\n");
                state = State.FILTER;
            }
            spec.accept(queryVisitor);
        }
    }

}
