package com.dorrolia.rni.index.internal;

import com.dorrolia.shaded.org.apache.lucene.index.LeafReaderContext;
import com.dorrolia.shaded.org.apache.lucene.search.ScoreDoc;
import com.dorrolia.shaded.org.apache.lucene.search.Scorer;
import com.dorrolia.shaded.org.apache.lucene.search.SimpleCollector;
import com.dorrolia.shaded.org.apache.lucene.search.TopDocs;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * This collector uses the ClumpingHeap to return only the top-scoring documents.
 */
public class ClumpingCollector extends SimpleCollector {

    /**
     * Not used by this class.
     */
    private static final int CLUMP_STORE_LENGTH = 32;

    /** amount of rounding error to allow for fp math to be non-associative. */
    private static final int CLUMP_ULPS = 3;
    
    /** comparator used to sort the returned list. */
    private static final Comparator<ScoreDoc> SCORE_DOC_COMPARATOR = new Comparator<ScoreDoc>() {
        @Override
        public int compare(ScoreDoc a, ScoreDoc b) {
            if (a.score > b.score) {
                return -1;
            } else if (b.score > a.score) {
                return +1;
            } else {
                // for equal scores, larger doc ids come first.
                return b.doc - a.doc;
            }
        }
    };

    private final ClumpingHeap<Integer> clumpingHeap;
    private int docBase;
    private Scorer scorer;

    /** Number of accepted inputs to the collector.  Does *not* imply that they were all put into the topmost docs. */
    private int totalHits;

    public ClumpingCollector(int maxResults) {
        this.clumpingHeap = new ClumpingHeap<>(maxResults);
    }

    @Override
    public void doSetNextReader(LeafReaderContext context) throws IOException {
        this.docBase = context.docBase;
    }

    @Override
    public void setScorer(Scorer scorer) {
        this.scorer = scorer;
    }

    @Override
    public void collect(int doc) throws IOException {
        float score = this.scorer.score();
        
        totalHits++;

        // docBase turns the leaf-relative doc into an index-wide id.
        clumpingHeap.collect(docBase + doc, score);
    }

    public TopDocs topDocs() {
        float[] scores = clumpingHeap.getScores();
        List<Integer> docIds = clumpingHeap.getThings();
        List<Integer> moreIds = clumpingHeap.getMoreThings();

        int count = docIds.size() + moreIds.size();
        ScoreDoc[] scoreDocs = new ScoreDoc[count];

        int i = 0;
        // Each heap score is read at the same index as its doc id.
        for (int j = docIds.size() - 1; j >= 0; j--) {
            scoreDocs[i++] = new ScoreDoc(docIds.get(j), scores[j]);
        }
        for (Integer docId : moreIds) {
            // Clump items are given the lowest heap score; they lie within a few ulps of it.
            scoreDocs[i++] = new ScoreDoc(docId, scores[0]);
        }
        assert i == count;

        // the clumping heap keeps no sorted order, so sort here.
        Arrays.sort(scoreDocs, SCORE_DOC_COMPARATOR);

        // totalHits counts every collected document, not only those returned.
        return new TopDocs(totalHits, scoreDocs, count > 0 ? scoreDocs[0].score : 0);
    }

    @Override
    public boolean needsScores() {
        return true;
    }
}
