package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.INameIndexTransaction;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.shaded.org.apache.lucene.index.IndexReader;
import com.dorrolia.shaded.org.apache.lucene.index.IndexWriter;
import com.dorrolia.shaded.org.apache.lucene.search.IndexSearcher;

import java.io.IOException;

/**
 * Holds the resources of one transaction. Each is acquired lazily and handed back to the pool by
 * commit or rollback. Afterwards pool is null and the transaction is finished.
 */
public class LuceneNameIndexTransaction implements INameIndexTransaction {

    private LuceneResourcePool pool;
    private IndexWriter writer;
    private IndexReader reader;
    private IndexSearcher searcher;

    /**
     * Constructor. Save the pool.
     *
     * @param pool a pool of resources.
     */
    LuceneNameIndexTransaction(LuceneResourcePool pool) {
        this.pool = pool;
    }

    /**
     * Get a writer if we may and must.
     *
     * @return a Lucene writer.
     * @throws IOException if the Lucene machinery fails.
     */
    synchronized IndexWriter getWriter() throws IOException {
        // The first call takes the pool's single write permit, which stays held until commit or
        // rollback. Later calls return the same writer without acquiring again.
        writer = pool.getWriter(writer);
        return writer;
    }

    /**
     * Get a reader for this transaction, respecting updates made in this transaction.
     * @return an index reader.
     * @throws IOException if the Lucene machinery fails.
     */
    synchronized IndexReader getReader() throws IOException {
        // short term, this will do it.
        
        searcher = pool.getSearcher(searcher);
        // The reader belongs to the searcher and lives as long as the searcher's reference, so it
        // is never released on its own.
        reader = searcher.getIndexReader();
        return reader;
    }
    
    /**
     * Get a searcher for this transaction.
     *
     * @return at index searcher.
     * @throws IOException if the Lucene machinery fails.
     */
    synchronized IndexSearcher getSearcher() throws IOException {
        searcher = pool.getSearcher(searcher);
        return searcher;
    }

    @Override
    public void prepare() throws NameIndexStoreException {
        if (pool == null) {
            throw new NameIndexStoreException("prepare() on finished transaction.");
        }

        // There is nothing to prepare if this transaction never wrote.
        if (writer != null) {
            try {
                writer.prepareCommit();
            } catch (IOException e) {
                throw new NameIndexStoreException(e);
            }
        }

    }

    @Override
    public void commit() throws NameIndexStoreException {
        if (pool == null) {
            throw new NameIndexStoreException("prepare() on finished transaction.");
        }

        if (writer != null) {
            try {
                writer.commit();
            } catch (IOException e) {
                throw new NameIndexStoreException(e);
            }
            writer = null;
            // Marking the searcher obsolete before the permit is released makes the next
            // getSearcher reopen and see the committed changes.
            pool.markSearcherObsolete();
            pool.releaseWriter();
        }
        if (searcher != null) {
            try {
                pool.releaseSearcher(searcher);
            } catch (IOException e) {
                throw new NameIndexStoreException(e);
            }
            searcher = null;
        }

        pool = null;
    }

    @Override
    public void rollback() throws NameIndexStoreException {
        if (pool == null) {
            throw new NameIndexStoreException("prepare() on finished transaction.");
        }

        if (writer != null) {
            try {
                // Lucene's rollback closes the writer, so the pool must drop it while this
                // transaction still holds the permit. The next getWriter then opens a fresh one.
                writer.rollback();
            } catch (IOException e) {
                throw new NameIndexStoreException(e);
            }
            writer = null;
            pool.markWriterObsolete();
            pool.releaseWriter();
        }
        if (searcher != null) {
            try {
                pool.releaseSearcher(searcher);
            } catch (IOException e) {
                throw new NameIndexStoreException(e);
            }
            searcher = null;
        }

        pool = null;
    }
}
