/*
 * Turns a QuerySpec tree into a Lucene Filter by visiting it. Term specs become single-term
 * TermsFilters. Disjunction-max specs become an OR ChainedFilter of their visited children.
 * Boolean specs are folded through a BooleanClauseVisitor, which collects one child filter per
 * clause and chains them. Boost, tie-breaker and minimum-match inputs have no effect on the
 * result. Fuzzy and span-near specs throw UnsupportedOperationException, so any tree containing
 * them cannot be filtered.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.shaded.org.apache.lucene.index.Term;
import com.dorrolia.shaded.org.apache.lucene.queries.ChainedFilter;
import com.dorrolia.shaded.org.apache.lucene.queries.TermsFilter;
import com.dorrolia.shaded.org.apache.lucene.search.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class FilterQueryVisitor implements QueryVisitor<Filter> {

  @Override
  public Filter termQuery(
    final QuerySpec selfSpec,
    final IndexFields field,
    final String value,
    final float boost) {
    return new TermsFilter(new Term(field.fieldName(), value));
  }

  @Override
  public Filter fuzzyQuery(
      final QuerySpec selfSpec,
      final IndexFields field,
      final String value,
      final int maxEdits) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Filter disjunctionMaxQuery(
      final QuerySpec selfSpec,
      final Collection<QuerySpec> disjuncts,
      final float tieBreakerMultiplier) {
    // Ignore the tie-break multiplier in a filter context.
    final List<Filter> filters = new ArrayList<Filter>();
    for (final QuerySpec disjunct : disjuncts) {
      // Each disjunct is visited recursively with this same visitor, so nested specs become nested
      // filters.
      filters.add(disjunct.accept(this));
    }
    return new ChainedFilter(filters.toArray(new Filter[filters.size()]),
                             ChainedFilter.OR);
  }

  @Override
  public Filter spanNearTermsQuery(
      final QuerySpec selfSpec,
      final List<FieldSpec> fields,
      final int slop,
      final boolean inOrder) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Filter booleanQuery(
      final QuerySpec selfSpec,
      final List<ClauseSpec> clauseSpecs,
      final int minMatches) {
    // Ignore the minimum matches argument in a filter context.
    final BooleanClauseVisitor bcv = new BooleanClauseVisitor(this);
    for (final ClauseSpec spec : clauseSpecs) {
      spec.accept(bcv);
    }
    // build throws when no clause was visited, so an empty clause list fails instead of producing
    // an empty filter.
    return bcv.build();
  }

  /**
   * Must and must-not clauses set the AND state, and should clauses set OR. Mixing the two raises
   * a RuntimeException at the first conflicting clause.
   */
  private static final class BooleanClauseVisitor implements ClauseVisitor {

    enum State {
      UNSET, AND, OR
    }

    final FilterQueryVisitor queryVisitor;
    final List<Filter> filters = new ArrayList<Filter>();
    /**
     * Stays UNSET until the first clause arrives, and build rejects UNSET.
     */
    State state = State.UNSET;

    BooleanClauseVisitor(final FilterQueryVisitor theQueryVisitor) {
      this.queryVisitor = theQueryVisitor;
    }

    @Override
    public void mustClause(final QuerySpec spec) {
      if (this.state == State.OR) {
        throw new RuntimeException("Bad filter specification: mixed clauses");
      }
      this.state = State.AND;
      this.filters.add(spec.accept(this.queryVisitor));
    }

    @Override
    public void mustNotClause(final QuerySpec spec) {
      if (this.state == State.OR) {
        throw new RuntimeException("Bad filter specification: mixed clauses");
      }
      this.state = State.AND;
      // A single child in an ANDNOT chain yields the documents it does not match, and that
      // negation then joins the outer AND like a must clause.
      this.filters.add(new ChainedFilter(new Filter[] { spec.accept(this.queryVisitor) },
                                         ChainedFilter.ANDNOT));
    }

    @Override
    public void shouldClause(final QuerySpec spec) {
      if (this.state == State.AND) {
        throw new RuntimeException("Bad filter specification: mixed clauses");
      }
      this.state = State.OR;
      this.filters.add(spec.accept(this.queryVisitor));
    }

    Filter build() {
      final int logic;
      switch (this.state) {
      case AND:
        logic = ChainedFilter.AND;
        break;
      case OR:
        logic = ChainedFilter.OR;
        break;
      default:
        throw new RuntimeException("Bad filter specification: no clauses");
      }
      // For example, must clauses A and B give ChainedFilter([A, B], AND).
      return new ChainedFilter(this.filters.toArray(new Filter[this.filters.size()]),
                               logic);
    }
  }
}
