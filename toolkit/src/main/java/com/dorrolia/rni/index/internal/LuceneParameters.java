/*
 * Supplies fixed index-writer settings: a buffered-document limit and a merge policy that groups
 * segments by document count, with a merge factor of 100.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.shaded.org.apache.lucene.index.LogDocMergePolicy;
import com.dorrolia.shaded.org.apache.lucene.index.LogMergePolicy;

/**
 * Defines or retrieves various parameters for the lucene creation and setup.
 */
public final class LuceneParameters {
    private static final int MAX_BUFFERED_DOCS = 1000;
    private static final int MERGED_FACTOR = 100; 
    
    LuceneParameters() {
        // nothing
    }
    
    int getMaxBufferedDocs() {
        return MAX_BUFFERED_DOCS;
    }
    
    int getMergeFactor() {
        return MERGED_FACTOR;
    }
    
    LogMergePolicy getLogMergePolicy() {
        // A new policy is built on every call, so writers never share one policy instance.
        LogMergePolicy lmp = new LogDocMergePolicy();
        lmp.setMergeFactor(MERGED_FACTOR);
        return lmp;
    }


}
