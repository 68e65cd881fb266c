/*
 * Opens a name index store in one of three modes after a license check, and offers static helpers
 * to test for or delete an index on disk. Optimize and deleteDocumentByTerm each borrow the
 * store's pooled writer, commit, and return the writer in a finally block, and close hands off to
 * the store.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.names.util.CloseableThrows;
import com.dorrolia.rni.index.IndexNotFoundException;
import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.InvalidIndexException;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.shaded.org.apache.lucene.index.IndexWriter;
import com.dorrolia.shaded.org.apache.lucene.index.Term;

import java.io.IOException;

/**
 * Utility class for support of low-level indices.
 */
public abstract class AbstractStandardIndex implements CloseableThrows<NameIndexStoreException> {
    private static final float USUAL_BOOST = 1.2f;

    protected final LuceneNameIndexStore store;

    public enum OpenMode {
        CREATE,
        OPEN,
        MEMORY
    }

    /**
     * CREATE builds a new index with default data model flags, OPEN reads an existing one, and
     * MEMORY uses neither the pathname nor the description.
     */
    public AbstractStandardIndex(OpenMode mode, String indexPathname, String description) throws NameIndexStoreException {
        LicenseChecker.checkLicense();
        switch (mode) {
            case CREATE:
                store = LuceneNameIndexStore.create(indexPathname, description, new IndexStoreDataModelFlags());
                break;
            case OPEN:
                store = LuceneNameIndexStore.open(indexPathname);
                break;
            case MEMORY:
                store = LuceneNameIndexStore.createMemory(new IndexStoreDataModelFlags());
                break;
            default:
                throw new AssertionError("This can't happen");
        }
    }

    public static void delete(String indexPathname) throws NameIndexStoreException {
        LuceneNameIndexStore.delete(indexPathname);
    }

    /**
     * Both the not-found and the invalid-index failures of sentinel validation map to false.
     */
    public static boolean exists(String indexPathname) {
        try {
            LuceneNameIndexStore.validateSentinel(indexPathname);
            return true;
        } catch (IndexNotFoundException | InvalidIndexException e) {
            return false;
        }
    }

    public synchronized void optimize() throws IOException {
        LuceneResourcePool lrp = store.getResourcePool();
        IndexWriter iw = lrp.getWriter();
        try {
            // Merging down to one segment and then committing leaves the merged state in the index
            // before the writer is released.
            iw.forceMerge(1);
            iw.commit();
        } finally {
            lrp.releaseWriter();
        }
    }

    @Override
    public synchronized void close() throws NameIndexStoreException {
        store.close();
    }

    public void deleteDocumentByTerm(Term term) throws NameIndexStoreException {
        LuceneResourcePool lrp = store.getResourcePool();
        try {
            IndexWriter iw = lrp.getWriter();
            try {
                iw.deleteDocuments(term);
                iw.commit();
            } finally {
                // Inside finally, so the searcher is marked obsolete even when the delete or the
                // commit throws.
                lrp.markSearcherObsolete();
                lrp.releaseWriter();
            }
        } catch (IOException e) {
            throw new NameIndexStoreException(e);
        }
    }
}
