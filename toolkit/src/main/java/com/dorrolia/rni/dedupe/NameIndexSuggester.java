/*
 * Uses a name index to suggest duplicates. Every node's name is added to a fresh in-memory index,
 * which is then optimized and committed. Each node's name is then queried, and every hit is mapped
 * back to its Node through nodeTable and passed to the consumer together with the queried node.
 * The index and the session are closed when makeSuggestions returns, and the two timers add up
 * over repeated calls.
 */
package com.dorrolia.rni.dedupe;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.rni.index.ClumpingNameIndexFilter;
import com.dorrolia.rni.index.INameIndex;
import com.dorrolia.rni.index.INameIndexSession;
import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexQueryResult;
import com.dorrolia.rni.index.StandardNameIndex;
import com.dorrolia.rni.match.NameMatchingException;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Map;

/**
 * Wrap the existing Name Index implementation so that it can be used as a de-duplicator.
 *
 */
class NameIndexSuggester implements DuplicateSuggester {
    /**
     * Elapsed nanoseconds, added up across calls. Each phase subtracts nanoTime when it starts and
     * adds nanoTime when it ends, so the field grows by the length of the phase.
     */
    private long indexTime;
    private long queryTime;

    NameIndexSuggester(ParameterUniverse universe) {
    }

    @Override
    public void makeSuggestions(final Collection<Node> allNodes,
                                final Map<KeyName, Node> nodeTable,
                                final double threshold,
                                final Consumer consumer)
            throws NameIndexException, NameMatchingException {
        try (INameIndex index = StandardNameIndex.createMemory(
                new IndexStoreDataModelFlags(),
                new ClumpingNameIndexFilter());
            INameIndexSession session = index.openSession()) {

            indexTime = indexTime - System.nanoTime();
            for (Node node : allNodes) {
                session.addName(node.name);
            }
            session.optimize();
            session.commit();

            indexTime = indexTime + System.nanoTime();
            queryTime = queryTime - System.nanoTime();
            for (Node a : allNodes) {
                NameIndexQuery query = new NameIndexQuery(a.name);
                for (NameIndexQueryResult queryResult : session.query(query)) {
                    // Each hit must map back to a node. A name that is missing from nodeTable
                    // stops the whole run with a RuntimeException.
                    Node b = nodeTable.get(new KeyName(queryResult.getName()));
                    if (b != null) {
                        // Time spent inside the consumer is left out of queryTime: the interval is
                        // closed before the call and opened again after it.
                        queryTime = queryTime + System.nanoTime();
                        consumer.accept(a, b);
                        queryTime = queryTime - System.nanoTime();
                    } else {
                        throw new RuntimeException(String.format("Failed to find %s!", queryResult.getName()));
                    }
                }
            }
            queryTime = queryTime + System.nanoTime();
        } catch (IOException e) {
            // An IOException from this block, including one raised while closing the resources, is
            // wrapped as a NameIndexException.
            throw new NameIndexException(e);
        }
    }

    @Override
    public void close() {
    }

    @Override
    public void reportStats(PrintStream out) {
        out.format("%20d index time%n%20d query time%n", indexTime, queryTime);
    }
}
