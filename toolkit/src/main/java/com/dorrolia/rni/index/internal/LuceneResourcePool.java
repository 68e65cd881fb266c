/*
 * Pools Lucene search and write access over one Directory. Each searcher has a reference count in
 * searcherCounter: the pool holds one reference to currentSearcher, every getSearcher call that
 * returns a different searcher adds one for the caller, and releaseSearcher removes one, closing
 * the reader at zero. markSearcherObsolete makes the next getSearcher reopen the reader if the
 * index has changed. Writer access is serialized by a single fair permit, so each getWriter(null)
 * must be followed by exactly one releaseWriter. The writer is built lazily in CREATE_OR_APPEND
 * mode unless the constructor is asked to create the index.
 */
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

public class LuceneResourcePool implements CloseableThrows<IOException> {

   private static final Logger LOG = LoggerFactory.getLogger(LuceneResourcePool.class);


   private final LuceneParameters luceneParameters;
   private final Directory directory;
   /**
    * An entry is put at 0 by createSearcher and removed by releaseSearcher when the count returns
    * to 0; modifyCounter relies on the entry being present.
    */
   private final ConcurrentMap<IndexSearcher, Integer> searcherCounter = new ConcurrentHashMap<>();
   private volatile IndexSearcher currentSearcher;
   /**
    * Set by markSearcherObsolete and cleared only inside getSearcher, after the reopen attempt,
    * whether or not a new reader was found.
    */
   private volatile boolean searcherObsolete;
   private IndexWriter writer;
   private final Analyzer analyzer;

   /**
    * One permit gives one writer holder at a time; fairness hands it out in request order.
    */
   private final Semaphore writeSemaphore = new Semaphore(1, true);

   LuceneResourcePool(Directory directory, LuceneParameters luceneParameters, boolean create) throws IOException {
      this.directory = directory;
      this.luceneParameters = luceneParameters;
      this.analyzer = new AbstractLuceneIndexStore.MinimalAnalyzer();
      // With create set, the writer opens at once in OpenMode.CREATE, which starts a new index in
      // the directory; otherwise no writer exists until getWriter.
      if (create) {
         createWriter(create);
      }
   }

   private void createWriter(boolean create) throws IOException {
      IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
      if (create) {
         iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
      } else {
         iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
      }
      iwc.setMergePolicy(luceneParameters.getLogMergePolicy());
      iwc.setMaxBufferedDocs(luceneParameters.getMaxBufferedDocs());
      iwc.setSimilarity(new BM25Similarity());
      this.writer = new IndexWriter(directory, iwc);
   }

   /**
    * Mark the current searcher as obsolete, so it will be replaced later.
    */
   public synchronized void markSearcherObsolete() {
      this.searcherObsolete = true;
   }

   /**
    * Invalidate the current writer.
    */
   void markWriterObsolete() {
      // The next getWriter call builds a fresh writer in CREATE_OR_APPEND mode.
      this.writer = null;
   }

   /**
    * Return the current searcher.
    */
   public IndexSearcher getSearcher() throws IOException {
      return getSearcher(null);
   }

   /**
    * Return the current searcher.
    * <p>
    * If the current searcher is obsolete, reopen it if the index has changed.
    * <p>
    * If the method is called with a previous {@link IndexSearcher}, and the previous instance is the same as the
    * current instance, the previous instance will be returned.
    */
   public IndexSearcher getSearcher(IndexSearcher oldSearcher) throws IOException {
      // Example: the first call with null opens S1, which gets count 1 for the pool and 2 with the
      // caller's reference. Later the index changes and is marked obsolete, S2 is made with count
      // 1, and the pool's release drops S1 to 1. The caller then passes S1, so S2 rises to 2 and
      // S1 falls to 0, which closes its reader.
      final IndexSearcher localCurrentSearcher;
      synchronized (this) {
         if (this.currentSearcher == null) {
            IndexReader reader = DirectoryReader.open(directory);
            this.currentSearcher = createSearcher(reader);
            modifyCounter(this.currentSearcher, 1);
            this.searcherObsolete = false;
         } else if (searcherObsolete) {
            IndexReader currentReader = this.currentSearcher.getIndexReader();
            // openIfChanged gives null when nothing changed, and the current searcher is then
            // kept.
            IndexReader newReader = DirectoryReader.openIfChanged((DirectoryReader)currentReader);
            if (newReader != null && newReader != currentReader) {
               final IndexSearcher previousCurrentSearcher = this.currentSearcher;
               this.currentSearcher = createSearcher(newReader);
               modifyCounter(this.currentSearcher, 1);
               // Only the pool's reference is dropped, so the old reader stays open while callers
               // still hold it.
               releaseSearcher(previousCurrentSearcher);
            }

            this.searcherObsolete = false;
         }

         localCurrentSearcher = this.currentSearcher;
         // The caller's reference is taken under the lock, so a concurrent reopen cannot bring the
         // count to zero before this call returns.
         if (oldSearcher != localCurrentSearcher) {
            modifyCounter(localCurrentSearcher, 1);
         }
      }

      if (oldSearcher == localCurrentSearcher) {
         // The caller keeps its existing reference, and no count changes.
         return oldSearcher;
      }
      if (oldSearcher != null) {
         releaseSearcher(oldSearcher);
      }
      localCurrentSearcher.setSimilarity(new BM25Similarity());
      return localCurrentSearcher;
   }

   /**
    * Each reference taken by getSearcher needs one matching call.
    */
   public void releaseSearcher(IndexSearcher searcher) throws IOException {
      if (modifyCounter(searcher, -1) == 0) {
         IndexReader reader = searcher.getIndexReader();
         reader.close();
         searcherCounter.remove(searcher);
      }
   }

   public IndexWriter getWriter() throws IOException {
      return getWriter(null);
   }


   public IndexWriter getWriter(IndexWriter oldWriter) throws IOException {
      // A caller passing the writer it already got does not take the single permit again, which
      // would block.
      if (oldWriter != null) {
         /* Already called! */
         return oldWriter;
      }
      // The permit stays held after a successful return until releaseWriter.
      writeSemaphore.acquireUninterruptibly();
      if (writer == null) {
         try {
            createWriter(false);
         } catch (IOException e) {
            // The permit is given back before rethrowing, so a failed open does not leave later
            // writers blocked.
            writeSemaphore.release();
            throw e;
         }
      }
      return writer;
   }

   public void releaseWriter() {
      writeSemaphore.release();
   }


   @Override
   public synchronized void close() throws IOException {
      if (this.currentSearcher != null) {
         IndexReader currentReader = this.currentSearcher.getIndexReader();
         currentReader.close();
      }
      if (this.writer != null) {
         this.writer.close();
      }
   }

   private IndexSearcher createSearcher(IndexReader r) throws IOException {
      IndexSearcher newSearcher = new IndexSearcher(r);
      searcherCounter.put(newSearcher, 0);
      return newSearcher;
   }

   /**
    * Compare-and-set retry: replace succeeds only if the count is still the value just read, so
    * concurrent changes are never lost; the new count is returned.
    */
   private int modifyCounter(IndexSearcher searcher, int delta) {
      for (;;) {
         int count = searcherCounter.get(searcher);
         if (searcherCounter.replace(searcher, count, count + delta)) {
            return count + delta;
         }
      }
   }

}
