package com.dorrolia.rni.match.internal;

/**
 * Lookup of unigram frequencies by string.
 */
interface IUnigramModel {
    /**
     * Returns true if <code>ngram</code> exists in the unigram model,
     * false otherwise.
     * @param ngram unigram
     * @return true if present, false otherwise
     */
    boolean containsKey(String ngram);

    /**
     * Returns the unigram frequency for ngram <code>key</code>.  The model
     * is indexed for fast retrieval.
     * @param key ngram
     * @return unigam frequency
     */
    int get(String key);
}
