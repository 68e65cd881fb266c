package com.dorrolia.rni.index.internal;

import com.dorrolia.names.util.CloseableThrows;
import com.dorrolia.rni.index.IndexNotFoundException;
import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.InvalidIndexException;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.shaded.org.apache.lucene.index.IndexWriter;
import com.dorrolia.shaded.org.apache.lucene.index.Term;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for various classes that do similar things with indices.
 */
public abstract class AbstractStandardIndex implements CloseableThrows<NameIndexStoreException> {
    /**
     * Default boost applied to term specs and should clauses when the caller gives none.
     */
    private static final float USUAL_BOOST = 1.2f;

    public enum OpenMode {
        CREATE,
        OPEN,
        MEMORY;
    }

    /**
     * The lucene store is managed by this base class.
     */
    protected final LuceneNameIndexStore store;

    /**
     * The license check runs before any store is touched, so an unlicensed call never creates or
     * opens an index.
     */
    public AbstractStandardIndex(OpenMode mode, String indexPathname, String description) throws NameIndexStoreException {
        LicenseChecker.checkLicense();
        switch (mode) {
        case CREATE:
            this.store = LuceneNameIndexStore.create(indexPathname, description, new IndexStoreDataModelFlags());
            break;
        case OPEN:
            this.store = LuceneNameIndexStore.open(indexPathname);
            break;
        case MEMORY:
            this.store = LuceneNameIndexStore.createMemory(new IndexStoreDataModelFlags());
            break;
        default:
            // Every OpenMode constant is handled above, so this is reached only if a constant is
            // added without a case.
            throw new AssertionError("This can't happen");
        }
    }

    /**
     * Delete this index on disk.
     * @param indexPathname Pathname for the index.
     * @throws NameIndexStoreException for problems deleting the directory.
     */
    public static void delete(String indexPathname) throws NameIndexStoreException {
        LuceneNameIndexStore.delete(indexPathname);
    }

    /**
     * Check for an existing index at the given path.
     * @param indexPathname the pathname to check.
     * @return true if this is a file-based index committed to disk.
     */
    public static boolean exists(String indexPathname) {
        // Existence is judged only by the sentinel check; a missing or invalid sentinel both count
        // as absent.
        try {
            LuceneNameIndexStore.validateSentinel(indexPathname);
            return true;
        } catch (IndexNotFoundException | InvalidIndexException e) {
            return false;
        }
    }

    /**
     * Merges down to a single Lucene index segment.
     * Synchronized to prevent other activity while this is happening, which avoids getting a busted state.
     * @throws IOException for Lucene errors.
     */
    public synchronized void optimize() throws IOException {
        LuceneResourcePool lrp = this.store.getResourcePool();
        IndexWriter iw = lrp.getWriter();  // let IOException slip out
        try {
            // Merging to one segment then committing makes the merged state durable before the
            // writer is released.
            iw.forceMerge(1);
            iw.commit();
        } finally {
            lrp.releaseWriter();
        }
    }

    /**
     * Flush and close the index.
     */
    @Override
    public synchronized void close() throws NameIndexStoreException {
        this.store.close();
    }

    /**
     * Delete a document based on a lucene Term pattern. The field/value for the term do <b>not</b> go through
     * any normalization; they must exactly match what was used for the field at index creation time.
     * @param term the term, exactly as tokenized for the field at index creation time.
     * @throws NameIndexStoreException for Lucene errors.
     */
    public void deleteDocumentByTerm(Term term) throws NameIndexStoreException {
        LuceneResourcePool lrp = this.store.getResourcePool();
        try {
            IndexWriter iw = lrp.getWriter();
            try {
                iw.deleteDocuments(term);
                iw.commit();
            } finally {
                // The searcher is marked obsolete after the commit, so later searches reopen and
                // stop seeing the deleted document.
                lrp.markSearcherObsolete();
                lrp.releaseWriter();
            }
        } catch (IOException e) {
            throw new NameIndexStoreException(e);
        }
    }


    /**
     * Add a specification for a term query.
     * @param field field setting for the query spec.
     * @param value string value for the term query.
     */
    public static void addQuerySpec(List<QuerySpec> specs, IndexFields field, String value) {
        specs.add(new FieldSpec(field, value, USUAL_BOOST));
    }

    /*
     * Add a specification for a term query with a specific boost.
     * @param field field setting for the query spec.
     * @param value string value for the term query.
     * @param boost how much of a boost to attach.
     */
    public static void addQuerySpec(List<QuerySpec> specs, IndexFields field, String value, float boost) {
        specs.add(new FieldSpec(field, value, boost));
    }

    /**
     * Make a boolean QuerySpec out of a collection of clauses.
     * @param clauseSpecs The list of clauses (each of which knows how to visit itself, etc.)
     * @return flushed out QuerySpec.
     */
    public static QuerySpec makeBooleanQuery(List<QueryVisitor.ClauseSpec> clauseSpecs) {
        return makeBooleanQuery(clauseSpecs, 0, false);
    }

    /**
     * The DisMax-free flag is computed once here, from the clauses as they are now; clauses added
     * to the list afterwards still take part in accept but not in the flag.
     */
    public static QuerySpec makeBooleanQuery(List<QueryVisitor.ClauseSpec> clauseSpecs, int minMatches, boolean rootQuery) {
        DisMaxFreeClauseVisitor cv = new DisMaxFreeClauseVisitor();
        for (QueryVisitor.ClauseSpec clauseSpec:clauseSpecs) {
            clauseSpec.accept(cv);
        }
        // The anonymous spec keeps a reference to clauseSpecs, so the caller must not change that
        // list after this call.
        return new QuerySpec(cv.free) {
            @Override
            public <T> T accept(QueryVisitor<T> qv) {
                return qv.booleanQuery(this, clauseSpecs, minMatches, rootQuery);
            }
        };
    }

    /**
     * Add a Must clause to a cascading boolean.
     * @param clauses the list of ClauseSpecs under construction
     * @param field the field to search.
     * @param value the query term.
     */
    public static void addMustClause(List<QueryVisitor.ClauseSpec> clauses, IndexFields field, String value) {
        addMustClause(clauses, new FieldSpec(field, value));
    }

    /**
     * Add a Must clause to a cascading boolean.
     * @param clauses the list of ClauseSpecs under construction
     * @param querySpec the thing to add.
     */
    public static void addMustClause(List<QueryVisitor.ClauseSpec> clauses, QuerySpec querySpec) {
        clauses.add(cv -> cv.mustClause(querySpec));
    }


    /**
     * Add a filter clause to a cascading boolean.
     * @param clauses the list of ClauseSpecs under construction
     * @param querySpec the Filter spec to add.
     */
    public static void addFilterClause(List<QueryVisitor.ClauseSpec> clauses, QuerySpec querySpec) {
        clauses.add(cv -> cv.filterClause(querySpec));
    }

    /**
     * Add all the disjuncts (the lower "should" clauses) to the main clause list as a single
     * should subclause.
     * @param clauses the list of ClauseSpecs under construction.
     * @param disjuncts the list of individual should clauses.
     */
    public static void addShouldClausesAsSubQuery(List<QueryVisitor.ClauseSpec> clauses, List<QuerySpec> disjuncts) {
        // An empty disjunct list adds nothing, rather than an empty should clause.
        if (!disjuncts.isEmpty()) {
            addShouldClause(clauses, makeOrQuery(disjuncts));
        }
    }

    /**
     * Add a should clause to a cascading boolean.
     * @param clauses the list of ClauseSpecs under construction
     * @param field the field to search.
     * @param value the query term.
     */
    public static void addShouldClause(List<QueryVisitor.ClauseSpec> clauses, IndexFields field, String value) {
        addShouldClause(clauses, new FieldSpec(field, value, USUAL_BOOST));
    }


    /**
     * Add a should clause to a cascading boolean.
     * @param clauses the list of ClauseSpecs under construction
     * @param querySpec the thing to add.
     */
    public static void addShouldClause(List<QueryVisitor.ClauseSpec> clauses, QuerySpec querySpec) {
        clauses.add((cv) -> cv.shouldClause(querySpec));
    }

    /**
     * Turn some disjuncts into a single disjunct, for contribution to some more complex query.
     * @param disjuncts the disjuncts to smoosh together.
     * @return single smooshed together query spec.
     */
    static QuerySpec makeOrQuery(List<QuerySpec> disjuncts) {
        // A single disjunct is returned as-is instead of being wrapped in a one-clause boolean.
        if (disjuncts.size() == 1) {
            return disjuncts.get(0);
        }
        List<QueryVisitor.ClauseSpec> clauses = new ArrayList<>();

        for (QuerySpec disjunct:disjuncts) {
            addShouldClause(clauses, disjunct);
        }
        return makeBooleanQuery(clauses);
    }

    // Records whether every visited clause is DisMax-free.
    private static final class DisMaxFreeClauseVisitor implements QueryVisitor.ClauseVisitor {
        boolean free = true;
        @Override
        public void mustClause(QuerySpec spec) {
            this.free = free && spec.isDisMaxFree();
        }

        @Override
        public void mustNotClause(QuerySpec spec) {
            this.free = free && spec.isDisMaxFree();
        }

        @Override
        public void shouldClause(QuerySpec spec) {
            this.free = free && spec.isDisMaxFree();
        }

        @Override
        public void filterClause(QuerySpec spec) {
            this.free = free && spec.isDisMaxFree();
        }
    }
}
