package com.dorrolia.rni.index.internal;

import com.dorrolia.names.util.CloseableThrows;
import com.dorrolia.shaded.org.apache.lucene.analysis.Analyzer;
import com.dorrolia.shaded.org.apache.lucene.index.DirectoryReader;
import com.dorrolia.shaded.org.apache.lucene.index.IndexReader;
import com.dorrolia.shaded.org.apache.lucene.index.IndexWriter;
import com.dorrolia.shaded.org.apache.lucene.index.IndexWriterConfig;
import com.dorrolia.shaded.org.apache.lucene.search.IndexSearcher;
import com.dorrolia.shaded.org.apache.lucene.search.similarities.BM25Similarity;
import com.dorrolia.shaded.org.apache.lucene.store.Directory;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a resource pool and ensures that reader and writers are open if and only if
 * they are needed. Makes sure that the reader is refreshed in a timely fashion.
 */
public class LuceneResourcePool implements CloseableThrows<IOException> {
    /**
     * Guess what; logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(LuceneResourcePool.class);

    private final LuceneParameters luceneParameters;
    private final Directory directory;
    /**
     * Reference counts per searcher. The current searcher holds one for the pool, plus one for
     * every caller that has it. A searcher's reader is closed when its count reaches zero.
     */
    private final ConcurrentMap<IndexSearcher, Integer> searcherCounter = new ConcurrentHashMap<>();
    private volatile IndexSearcher currentSearcher;
    private volatile boolean searcherObsolete;
    private IndexWriter writer;
    private final Analyzer analyzer;
    /**
     * A single permit allows at most one writer holder at a time. Fairness serves waiting
     * transactions in arrival order.
     */
    private final Semaphore writeSemaphore = new Semaphore(1, true);

    /**
     * Construct pool, creating writer if needed.
     * @param directory the directory.
     * @param luceneParameters the Lucene params
     * @param create true if we also want to create the writer.
     * @throws IOException if Lucene can't.
     */
    LuceneResourcePool(Directory directory, LuceneParameters luceneParameters, boolean create) throws IOException {
        this.directory = directory;
        this.luceneParameters = luceneParameters;
        analyzer = new LuceneNameIndexStore.MinimalAnalyzer();
        if (create) {
            createWriter(create);
        }
    }

    private void createWriter(boolean create) throws IOException {
        IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
        if (create) {
            // CREATE discards any existing index in the directory. The append mode is used
            // whenever a writer is reopened later.
            iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
        } else {
            iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        }
        iwc.setMergePolicy(luceneParameters.getLogMergePolicy());
        iwc.setMaxBufferedDocs(luceneParameters.getMaxBufferedDocs());
        iwc.setSimilarity(new BM25Similarity());
        writer = new IndexWriter(directory, iwc);
    }

    /**
     * Mark the searcher obsolete.
     */
    public synchronized void markSearcherObsolete() {
        // Only flags the change; the reopen happens lazily in the next getSearcher.
        searcherObsolete = true;
    }

    /* called while holding write semaphore */
    void markWriterObsolete() {
        // Dropping the reference makes the next getWriter open a new writer.
        writer = null;
    }

    /**
     * Return an searcher. Caller does likewise to release this resource.
     * 
     * @return an searcher, not necessarily a new one.
     * @throws IOException
     *             if the Lucene machinery fails.
     */
    public IndexSearcher getSearcher() throws IOException {
        return getSearcher(null);
    }

    /**
     * Get an searcher. Caller does likewise to release.
     * 
     * @param oldSearcher the old searcdher from another context
     * @return a new or modified searcher.
     * @throws IOException
     *             if the Lucene machinery fails.
     */
    /*
     * We have to ensure that the reader is consistent, and that the reader is
     * re-opened if necessary. A swap between readers is implemented
     * synchronizing on 'this'. Because the reader can become obsolete, the value
     * of reader has to be volatile. To ensure that the reader which is returned
     * is held, a reference counting scheme is used.
     * 
     * Nasty tiptoe through the land mines:
     * o There must be a synchronization to protect the current state of the
     * readers/searchers.
     * o The current searcher holds a reference count of 1 for the pool.
     * o The searcher handed to the caller has another reference count.
     * o The caller must increment the count _before_ releasing the old reader,
     * which has to happen under synchronized to prevent swaps happening between the
     * searcher swap and increment. Ugh.
     */
    public IndexSearcher getSearcher(IndexSearcher oldSearcher) throws IOException {
        IndexSearcher localCurrentSearcher;
        // enter synchronized.
        synchronized (this) {
            if (currentSearcher == null) {
                /* first use */
                IndexReader reader = DirectoryReader.open(directory);
                currentSearcher = createSearcher(reader);
                modifyCounter(currentSearcher, 1);
                searcherObsolete = false;
            } else if (searcherObsolete) {
                IndexReader currentReader = currentSearcher.getIndexReader();
                // openIfChanged returns null when the index is unchanged, and the current searcher
                // is then kept.
                IndexReader newReader = DirectoryReader.openIfChanged((DirectoryReader) currentReader);
                if ((newReader != null) && (newReader != currentReader)) {
                    IndexSearcher previousCurrentSearcher = currentSearcher;
                    currentSearcher = createSearcher(newReader);
                    // give the new current searcher the pool's reference,
                    // and drop the pool's reference to the previous one.
                    modifyCounter(currentSearcher, 1);
                    releaseSearcher(previousCurrentSearcher);
                }
                searcherObsolete = false;
            }
            // the current searcher is certainly valid and live.
            localCurrentSearcher = currentSearcher;
            // If there is no reuse, and we have a new one, give this guy a reference before the
            // lock goes, so no swap can close it in between.
            if (oldSearcher != localCurrentSearcher) {
                modifyCounter(localCurrentSearcher, 1);
            }
        }

        // If the current searcher is the one to reuse, no modifications.
        if (oldSearcher == localCurrentSearcher) {
            // The caller already holds a reference to this searcher, so its count stays as is.
            return oldSearcher;
        }

        // give back the old guy
        if (oldSearcher != null) {
            releaseSearcher(oldSearcher);
        }
        // Matches the similarity the writer is configured with.
        localCurrentSearcher.setSimilarity(new BM25Similarity());
        return localCurrentSearcher;
    }

    /**
     * Releases a searcher.
     * 
     * @param searcher
     *            the searcher.
     * @throws IOException
     *             if the Lucene machinery fails.
     */
    public void releaseSearcher(IndexSearcher searcher) throws IOException {
        // Once the count reaches zero the searcher leaves the map. It must not be passed here or
        // to getSearcher again.
        if (modifyCounter(searcher, -1) == 0) {
            IndexReader reader = searcher.getIndexReader();
            reader.close();
            searcherCounter.remove(searcher);
        }
    }

    /**
     * Gets a writer (just like the reader).
     * 
     * @return a writer
     * @throws IOException
     *             if the Lucene machinery fails.
     */
    public IndexWriter getWriter() throws IOException {
        return getWriter(null);
    }

    /**
     * Gets a writer (just like the reader), reusing the old one if given.
     * 
     * @param oldWriter an existing writer.
     * @return a writer
     * @throws IOException
     *             if the Lucene machinery fails.
     */
    public IndexWriter getWriter(IndexWriter oldWriter) throws IOException {
        if (oldWriter != null) {
            /* we have one already. Use it. */
            /* caller must not release! */
            return oldWriter;
        }
        writeSemaphore.acquireUninterruptibly();
        // we have the writer while we're holding the semaphore
        if (writer == null) {
            /* set up the writer */
            try {
                /* we know that the writer does not exist, and we don't want it to truncate. */
                createWriter(false);
            } catch (IOException e) {
                // Give the permit back, or every later getWriter would block forever.
                writeSemaphore.release();
                throw e;
            }
        }
        // The permit stays held until releaseWriter. The same writer is reused across holders
        // until markWriterObsolete drops it.
        return writer;
    }

    /**
     * Releases a writer.
     */
    public void releaseWriter() {
        writeSemaphore.release();
    }

    @Override
    public synchronized void close() throws IOException {
        if (currentSearcher != null) {
            IndexReader currentReader = currentSearcher.getIndexReader();
            currentReader.close();
        }
        if (writer != null) {
            writer.close();
        }
    }

    private IndexSearcher createSearcher(IndexReader r) throws IOException {
        IndexSearcher newSearcher = new IndexSearcher(r);
        // we assume that the caller is good.
        searcherCounter.put(newSearcher, 0);
        return newSearcher;
    }

    /* atomically adjusts the reference count and returns the new value */
    private int modifyCounter(IndexSearcher searcher, int delta) {
        while (true) {
            // Unboxing throws if the searcher is not registered. replace succeeds only if no other
            // thread changed the count since it was read; otherwise the loop retries.
            int counts = searcherCounter.get(searcher);
            boolean success = searcherCounter.replace(searcher, counts, counts + delta);
            if (success) {
                return counts + delta;
            }
        }
    }
}
