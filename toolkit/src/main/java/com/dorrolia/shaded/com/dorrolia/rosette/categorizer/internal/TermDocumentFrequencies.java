package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Lexicon for term-document frequencies.
 */
public final class TermDocumentFrequencies {
    private final HashMap<String, Set<String>> termsToDocs;
    private int numDocs;

    public TermDocumentFrequencies() {
        termsToDocs = new HashMap<>();
    }

    /**
     * Records frequency of a new term-document combination.
     * @param input text content
     * @param docPath document identifier
     */
    public void addTermsForDoc(CategorizerInput input, String docPath) {
        for (Token tok : input.getTokens()) {
            // Each document is recorded once per term, so repeats of a term in one document count
            // once.
            termsToDocs.putIfAbsent(tok.getText(), new HashSet<>());
            termsToDocs.get(tok.getText()).add(docPath);
        }
        // Counts calls, so adding the same docPath twice counts it as two documents.
        ++numDocs;
    }

    /**
     * Gets total number of documents (more exactly, number of calls to {@link #addTermsForDoc(CategorizerInput, String)}).
     * @return number of documents
     */
    public int numDocs() {
        return numDocs;
    }

    /**
     * Gets number of documents with a specific term.
     * @param term term to look up
     * @return number of docs with term
     */
    public int numDocs(String term) {
        return termsToDocs.getOrDefault(term, Collections.emptySet()).size();
    }

    public HashMap<String, Set<String>> getTermsToDocs() {
        // The live map is returned, and changes by callers affect the counts.
        return termsToDocs;
    }

    public int getNumDocs() {
        return numDocs;
    }
}
