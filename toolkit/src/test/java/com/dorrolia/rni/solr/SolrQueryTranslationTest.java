/*
 * Checks two paths that turn the core's query forms into the Lucene 4 queries Solr runs. One is
 * the private convertQuery of NameIndexingQueryComponent, applied to a built shaded Lucene query.
 * The other is SolrQueryVisitor walking a QuerySpec. Both tests build a boosted should term plus a
 * filter and share assertTranslated, so both paths must agree on clause order, occurrence, boosts
 * and a minimum-should-match of 1.
 */
package com.dorrolia.rni.solr;

import com.dorrolia.rni.index.internal.FieldSpec;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.index.internal.QuerySpec;
import com.dorrolia.rni.index.internal.QueryVisitor;
import com.dorrolia.shaded.org.apache.lucene.search.BoostQuery;
import com.dorrolia.shaded.org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.TermQuery;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * Lucene 6 queries and query specs of the core turned into the Lucene 4 queries Solr runs.
 */
class SolrQueryTranslationTest {

    /** The filtered clause must restrict without scoring, and the boosts and slop must carry over. */
    private static void assertTranslated(BooleanQuery q, String field) {
        assertEquals(1, q.getMinimumNumberShouldMatch());
        // The should term is expected first, in the order the clauses were added.
        BooleanClause should = q.clauses().get(0);
        assertEquals(BooleanClause.Occur.SHOULD, should.getOccur());
        assertEquals(new Term(field, "smith"), ((TermQuery) should.getQuery()).getTerm());
        // The 1.2 from the BoostQuery wrapper, or from the field spec, becomes the boost set on
        // the Lucene 4 term query itself.
        assertEquals(1.2f, should.getQuery().getBoost());
        // The filter is taken from the last clause, because the first test puts a phrase clause in
        // between.
        BooleanClause filter = q.clauses().get(q.clauses().size() - 1);
        assertEquals(BooleanClause.Occur.MUST, filter.getOccur());
        // A filter clause becomes MUST over a constant score query with boost 0, so it restricts
        // matches but adds nothing to the score.
        assertInstanceOf(ConstantScoreQuery.class, filter.getQuery());
        assertEquals(0f, filter.getQuery().getBoost());
    }

    @Test
    void firstPassQueryOfCoreConvertsToLucene4() throws Exception {
        com.dorrolia.shaded.org.apache.lucene.search.BooleanQuery.Builder b =
                new com.dorrolia.shaded.org.apache.lucene.search.BooleanQuery.Builder().setMinimumNumberShouldMatch(1);
        b.add(new BoostQuery(new com.dorrolia.shaded.org.apache.lucene.search.TermQuery(
                new com.dorrolia.shaded.org.apache.lucene.index.Term("f", "smith")), 1.2f),
                com.dorrolia.shaded.org.apache.lucene.search.BooleanClause.Occur.SHOULD);
        // Slop 1 on field f over the terms smt and jn.
        b.add(new PhraseQuery(1, "f", "smt", "jn"), com.dorrolia.shaded.org.apache.lucene.search.BooleanClause.Occur.SHOULD);
        b.add(new com.dorrolia.shaded.org.apache.lucene.search.TermQuery(
                new com.dorrolia.shaded.org.apache.lucene.index.Term("lang", "eng")),
                com.dorrolia.shaded.org.apache.lucene.search.BooleanClause.Occur.FILTER);
        // convertQuery is private, so it is reached by reflection; renaming it or changing its
        // parameter type breaks this lookup.
        Method convert = NameIndexingQueryComponent.class.getDeclaredMethod("convertQuery",
                com.dorrolia.shaded.org.apache.lucene.search.Query.class);
        convert.setAccessible(true);
        BooleanQuery q = (BooleanQuery) convert.invoke(new NameIndexingQueryComponent(), b.build());
        assertTranslated(q, "f");
        // Clause 1 is the phrase, and its slop of 1 has to survive conversion.
        assertEquals(1, ((org.apache.lucene.search.PhraseQuery) q.clauses().get(1).getQuery()).getSlop());
    }

    @Test
    void querySpecOfCoreVisitsToLucene4() {
        // A field spec with boost 1.2, matching the boosted term of the first test.
        QuerySpec term = new FieldSpec(IndexFields.NORMALIZED_DATA_FIELD, "smith", 1.2f);
        QuerySpec language = new FieldSpec(IndexFields.NAME_LANGUAGE_FIELD, "eng");
        // Each ClauseSpec is a lambda that calls back into the visitor with the clause kind:
        // should for the term, filter for the language.
        List<QueryVisitor.ClauseSpec> clauses = List.of(cv -> cv.shouldClause(term), cv -> cv.filterClause(language));
        QuerySpec root = new QuerySpec(true) {
            @Override
            public <T> T accept(QueryVisitor<T> qv) {
                // Asks the visitor for a boolean query over the two clauses, with a minimum
                // should-match of 1.
                return qv.booleanQuery(this, clauses, 1, true);
            }
        };
        // The visitor prefixes field names with "person__", so the term's field is that prefix
        // plus the normalized data field name.
        BooleanQuery q = (BooleanQuery) root.accept(new SolrQueryVisitor("person__"));
        assertTranslated(q, "person__" + IndexFields.NORMALIZED_DATA_FIELD.fieldName());
    }
}
