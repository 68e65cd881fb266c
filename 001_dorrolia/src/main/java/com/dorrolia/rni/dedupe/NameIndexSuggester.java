/*
 * Builds a throwaway in-memory name index from the name of every node, then queries it once per
 * node and hands each source node and matched node to the consumer. The index and its session are
 * opened together in try-with-resources, so both are closed whether makeSuggestions returns or
 * throws. Each hit is mapped back to a node through nodeTable, which must therefore hold an entry
 * for every name the index can return. Index and query timings build up across calls and are
 * printed by reportStats.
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
 * Implement DuplicateSuggester using the index.
 */
class NameIndexSuggester implements DuplicateSuggester {

    /**
     * Nanosecond total: subtracting nanoTime at the start and adding it at the end adds the
     * elapsed span, e.g. start 100 and end 350 give 0 - 100 + 350 = 250.
     */
    private long indexTime;
    /**
     * Built up the same way as indexTime, but paused around each consumer call.
     */
    private long queryTime;

    NameIndexSuggester(ParameterUniverse parameterUniverse) {
    }

    @Override
    public void makeSuggestions(Collection<Node> allNodes, Map<KeyName, Node> nodeTable,
                                double scoreThreshold, Consumer consumer)
            throws NameIndexException, NameMatchingException, IOException {
        try (INameIndex index = StandardNameIndex.createMemory(new IndexStoreDataModelFlags(), new ClumpingNameIndexFilter());
             INameIndexSession session = index.openSession()) {
            indexTime -= System.nanoTime();
            for (Node node : allNodes) {
                session.addName(node.name);
            } 
            // Optimized and committed once, after all names are added and before any query runs,
            // so the query loop works against the finished index.
            session.optimize();
            session.commit();
            indexTime += System.nanoTime();

            queryTime -= System.nanoTime();
            for (Node source : allNodes) {
                NameIndexQuery query = new NameIndexQuery(source.name);
                for (NameIndexQueryResult queryResult : session.query(query)) {
                    Node target = nodeTable.get(new KeyName(queryResult.getName()));
                    // A result whose name has no node in nodeTable stops the whole run with a
                    // RuntimeException rather than being skipped.
                    if (target == null) {
                        throw new RuntimeException(String.format("Failed to find %s!", queryResult.getName()));
                    }
                    // time spent in the consumer is not counted as query time
                    queryTime += System.nanoTime();                
                    consumer.accept(source, target);
                    queryTime -= System.nanoTime();
                }
            }
            queryTime += System.nanoTime();
        }
    }

    @Override
    public void close() {
    }

    @Override
    public void reportStats(PrintStream out) {
        // Prints the two raw nanosecond totals, each right-aligned in a 20-character column on its
        // own line.
        out.format("%20d index time%n%20d query time%n", indexTime, queryTime);
    }
}
