/*
 * Extends Name with the Lucene document id of the hit it came from, so rescoring can trace match
 * results back to documents; clone returns a new wrapper with the same id.
 */
package com.dorrolia.rni.solr;

import com.dorrolia.rni.match.Name;

/**
 * Internal class for tracking hits back to the document.
 */
final class NameWithDocId extends Name implements Cloneable {
    private int docId;

    NameWithDocId(int docId, Name name) {
        super(name);
        this.docId = docId;
    }

    public int getDocId() {
        return docId;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return new NameWithDocId(this.docId, this);
    }
}
