package com.dorrolia.rni.dedupe;

import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.match.NameMatchingException;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Map;

/**
 * <p>
 * A <code>DuplicateSuggester</code> helps {@link com.dorrolia.rni.dedupe.Deduplicator} cut down on the number
 * of expensive name-scoring operations. Without it, Deduplicator would have to call the scorer for every pair
 * of Names it receives.
 * </p>
 * <p>
 * The suggester reduces the number of scorer calls by proposing only plausible pairs. False negatives (Names that
 * may match but won't be considered as candidates) are bad because they can produce duplicate clusters.
 * </p>
 *
 * Deduplicator calls {@link DuplicateSuggester#makeSuggestions(Collection, Map, double, DuplicateSuggester.Consumer)} once for each
 * call to {@code dedupe(...)}, and the suggester reports pairs of Nodes representing similar Name variants
 * so that Deduplicator calls into the scorer to see how much they match.
 */
interface DuplicateSuggester extends CloseableThrowsNothing {

    /**
     * Receives the pairs of Nodes proposed by
     * {@link DuplicateSuggester#makeSuggestions(Collection, Map, double, DuplicateSuggester.Consumer)}.
     */
    interface Consumer {

        /**
         * Notify the consumer that these Nodes should be checked for potential merging.
         *
         * @param a the first node
         * @param b the second node
         * @throws NameMatchingException if the underlying scorer has a problem
         */
        void accept(Node a, Node b) throws NameMatchingException;
    }

    /**
     * Notify the consumer of pairs of Nodes whose Names should be scored.
     *
     * @param nodes graph nodes representing the Names submitted for deduping
     * @param table mapping from Name keys to the Nodes that hold them
     * @param threshold the scoring threshold Names must reach to be considered the same
     * @param consumer a callback which accepts pairs of Nodes that might represent similar Names.
     * @throws NameIndexException if generating index keys fails
     * @throws NameMatchingException if scoring fails
     */
    void makeSuggestions(Collection<Node> nodes, Map<KeyName,Node> table, double threshold, Consumer consumer) throws NameIndexException, NameMatchingException;

    void reportStats(PrintStream out);
}
