package com.dorrolia.rni.dedupe;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.util.CloseableThrowsNothing;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turn a list of names into one or more clusters of Names, where members of a cluster are believed to be references
 * to the same real-world entity.
 */
public class Deduplicator implements CloseableThrowsNothing {

    private static final Logger LOG = LoggerFactory.getLogger(Deduplicator.class);

    long completionTime;
    int scorerCallsToLink;
    int failedScorerCallsToLink;
    int unsupportedPairsToLink;
    long scoreTimeToLink;

    int scorerCallsToFullLink;
    int failedScorerCallsToFullLink;
    int unsupportedPairsToFullLink;
    long scoreTimeToFullLink;

    private final ParameterUniverse universe;
    private final DuplicateSuggester suggester;
    private final MatchScorer matchScorer;
    private boolean doCompleteLinking = true;
    private boolean sequentialUIDs = true;

    Deduplicator(ParameterUniverse universe, DuplicateSuggester suggester) {
        LOG.debug("{} init", this);
        LOG.trace("backtrace", new Throwable());
        this.universe = universe;
        this.suggester = suggester;
        matchScorer = new MatchScorer(universe);
    }

    public Deduplicator(ParameterUniverse universe) {
        this(universe, new LSHDeduplicator());
    }

    public Deduplicator() {
        this(ParameterUniverse.STANDARD);
    }

    /**
     * Turn complete linking on or off.
     */
    public void setDoCompleteLinking(boolean doCompleteLinking) {
        this.doCompleteLinking = doCompleteLinking;
    }

    public void setSequentialUIDs(boolean sequentialUIDs) {
        this.sequentialUIDs = sequentialUIDs;
    }

    @Override
    public void close() {
        LOG.debug("{} close", this);
        matchScorer.close();
        suggester.close();
    }

    /**
     * For an ordered list of input names, produce an ordered list of cluster-ids.
     * In other words, produce one cluster-id per name, and each name gets the cluster-id assigned by this dedupper.
     */
    List<String> dedupeToList(List<Name> names, double threshold) throws NameIndexException, NameMatchingException {
        // Clusters are computed over the distinct completed names, then mapped back so the output
        // has exactly one entry per input name, in input order, including repeated names.
        List<NameCluster> clusters = dedupe(names, threshold);
        List<String> ret = new ArrayList<>();
        Map<String,String> uidClusterMap = new HashMap<>();
        for (NameCluster cluster : clusters) {
            for (Name name : cluster.getNames()) {
                // A later cluster overwrites an earlier entry for the same UID, so names sharing a
                // UID end up with whichever cluster was visited last.
                uidClusterMap.put(name.getUID(), cluster.getUID());
            }
        }
        for (Name name : names) {
            // A UID that never reached any cluster yields a null entry rather than an exception.
            ret.add(uidClusterMap.get(name.getUID()));
        }
        return ret;
    }

    /**
     * Keeps one cached scorer alive across consecutive suggestions with the same first node, so a
     * suggester that emits pairs grouped by their first node builds each scorer only once.
     */
    private class Consumer implements DuplicateSuggester.Consumer {
        Node scorerNode;
        MatchScorer.CachedScorer scorer;
        final double threshold;

        Consumer(double threshold) {
            LOG.debug("{} init", this);
            this.threshold = threshold;
        }

        @Override
        public void accept(Node a, Node b) throws NameMatchingException {
            Node aRoot = rootNode(a);
            Node bRoot = rootNode(b);

            // Pairs already in one tree need no score, and pairs that scored below threshold
            // before are never rescored.
            if (aRoot != bRoot && !checkFailed(a,b)) {
                scoreTimeToLink -= System.nanoTime();
                // The cached scorer is built for node a's name, so it must be replaced whenever
                // the first node of the pair changes; the old one is closed first so it is not
                // leaked.
                if (scorerNode != a) {
                    if (scorer != null) {
                        scorer.close();
                    }
                    LOG.trace("new scorer for {}", a.name);
                    scorer = matchScorer.createCachedScorer(a.name);
                    scorerNode = a;
                }

                // Link A and B if they give a good enough score in the asymmetric matching algorithm.
                if (!scorer.supportedTextDomain(b.name)) {
                    unsupportedPairsToLink++;
                } else {
                    scorerCallsToLink++;
                    double score = scorer.score(b.name);
                    if (score >= threshold) {
                        // Only roots carry the merged cluster and results lists; the lists left on
                        // bRoot are stale once it has a parent.
                        bRoot.parent = aRoot;
                        // A and B trees now merged
                        aRoot.cluster.addAll(bRoot.cluster);
                        aRoot.results.addAll(bRoot.results);
                        aRoot.results.add(new Result(a, b, score));
                    } else {
                        failedScorerCallsToLink++;
                        setFailed(a, b);
                    }
                }

                scoreTimeToLink += System.nanoTime();
            }
        }

        /**
         * Must run after the last suggestion, because the consumer owns the cached scorer it kept
         * open between pairs.
         */
        void finish() {
            LOG.debug("{} close", this);
            if (scorer != null) {
                scorer.close();
            }
        }
    }

    /**
     * Group the supplied Names into clusters, where each cluster contains Names believed
     * to be referring to the same real-world entity. Returns one cluster per entity found in
     * the input.
     */
    public List<NameCluster> dedupe(Iterable<Name> names, double threshold) throws NameIndexException, NameMatchingException {

        LOG.debug("{} dedup at {}", this, threshold);

        // Set up nodes for input Names
        Map<KeyName,Node> nodeTable = makeNodeTable(names);
        // Identical completed names share one node, so the suggester and scorer see each distinct
        // name once.
        Collection<Node> allNodes = nodeTable.values();
        LOG.trace("nodes: {}", allNodes);

        // Align each pair of similar enough names in different clusters.
        Consumer consumer = new Consumer(threshold);
        try {
            suggester.makeSuggestions(allNodes, nodeTable, threshold, consumer);
        } finally {
            // The scorer is closed before complete linking, which builds its own scorers per member.
            consumer.finish();
        }

        // With complete linking, clusters joined through single links are broken up
        // and rebuilt so that every member matches every other member.
        if (doCompleteLinking) {
            // Uses the single-link trees and their saved results as the starting point, so it must
            // come after suggestion.
            findCompletelyLinkedClusters(allNodes, threshold);
        }

        // Reified final clusters
        return makeClusters(allNodes);
    }

    /*
     * Forest data structure:
     * Each node starts as its own tree. When a suggested pair scores at or above the threshold,
     * the tree containing b becomes a subtree of the root of the tree containing a.
     */

    // Find the root of the tree containing n.
    private Node rootNode(Node n) {
        // No path compression or union by rank, so a chain of merges can make this walk as long as
        // the tree is deep.
        while (n.parent != null) { n = n.parent; }
        return n;
    }

    private List<NameCluster> makeClusters(Iterable<Node> allNodes) {
        List<NameCluster> clusters = new ArrayList<>();
        // Sequential cluster UIDs start at 1 and follow the iteration order of the node table's
        // values.
        int uid = 1;
        for (Node root : allNodes) {
            // Only roots represent clusters; every other node is already listed in its root's
            // cluster.
            if (root.parent == null) {
                // New name cluster
                List<Name> names = new ArrayList<>();
                for (Node n : root.cluster) {
                    names.addAll(n.names);
                }
                LOG.trace("cluster: {} -> {}", root, names);
                NameCluster newCluster = new NameCluster(names, (sequentialUIDs) ? Integer.toString(uid++) : null, doCompleteLinking);

                // Build up the name-pair scores we saved.
                Map<UnorderedNamePair,Double> namePairScores = new HashMap<>();
                for (Result r : root.results) {
                    for (Name nameA : r.a.names) {
                        KeyName naKey = new KeyName(nameA);
                        for (Name nameB : r.b.names) {
                            // Every name under node a is paired with every name under node b using
                            // the one score recorded for the two nodes; for nodes holding 2 and 3
                            // names, that is 6 entries.
                            namePairScores.put(new UnorderedNamePair(nameA,nameB), r.score);
                        }
                    }
                }

                // The name with the lowest UID becomes the standard name.
                Name standardName = null;
                for (Name n : names) {
                    if (standardName == null) {
                        standardName = n;
                    } else {
                        // The standard name is chosen by comparing UIDs, not by position in the
                        // list.
                        int compare = NameCluster.compareUIDs(standardName.getUID(), n.getUID());
                        if (compare > 0) {
                            standardName = n;
                        }
                    }
                }
                assert standardName != null;
                newCluster.setStandardName(standardName);
                newCluster.setNamePairScores(namePairScores);

                // Save the score of each name against the standard name
                List<Double> scores = new ArrayList<>();
                for (Name n : names) {
                    // The standard name is scored only through saved pair scores, so a pair that
                    // was never scored gives whatever the cluster's lookup returns for a missing
                    // pair.
                    Double score = newCluster.lookUpScore(standardName, n);
                    scores.add(score);
                }
                newCluster.setScores(scores);

                clusters.add(newCluster);
            }
        }
        return clusters;
    }

    private void findCompletelyLinkedClusters(Iterable<Node> allNodes, double threshold) throws NameMatchingException {
        // Roots are collected first because refining changes parent links while the loop would
        // otherwise be running.
        List<Node> clusterRoots = new ArrayList<>();
        for (Node n : allNodes) {
            if (n.parent == null) {
                clusterRoots.add(n);
            }
        }
        for (Node root : clusterRoots) {
            refineCluster(root.cluster, root.results, threshold);
        }
    }

    private void refineCluster(List<Node> nodes, List<Result> results, double threshold) throws NameMatchingException {
        // Knock down the nodes to be all disconnected singletons.
        for (Node n : nodes) {
            n.parent = null;
            n.cluster = new ArrayList<>();
            n.cluster.add(n);
        }

        // Try merging nodes in the order of the highest scored results first.
        Collections.sort(results, (r1, r2) -> Double.compare(r2.score, r1.score));
        for (Result r : results) {
            // Endpoints may already be in merged trees, so their current roots are compared as
            // whole clusters.
            tryMerge(rootNode(r.a), rootNode(r.b), threshold);
        }

        // Put nodes into a stable order so the remaining merge attempts give the same result on rerun.
        Collections.sort(nodes, (a,b) -> a.uid - b.uid);

        // Quadratic pass over the nodes that are still unmerged roots.
        int len = nodes.size();
        for (int i=0; i<len; ++i) {
            Node a = nodes.get(i);
            if (a.parent == null) {
                for (int j=i+1; j<len; ++j) {
                    Node b = nodes.get(j);
                    // Once a has merged it is no longer a root, so the scan moves on to the next
                    // unmerged node.
                    if (b.parent == null && tryMerge(a, b, threshold)) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Try to link up the trees whose roots are a and b, using complete matching of
     * whole name clusters against each other.
     * @return true if it could be done.
     */
    private boolean tryMerge(Node a, Node b, double threshold) throws NameMatchingException {
        // If they've failed to match with complete listings before, skip them.
        if (disjoint(a.alreadyFailed, b.cluster) && disjoint(b.alreadyFailed, a.cluster)) {

            // Compare the smaller cluster to the bigger one.
            Node first;
            Node second;
            // On equal sizes a is scored against b.
            if (b.cluster.size() < a.cluster.size()) {
                first = b; second = a;
            } else {
                first = a; second = b;
            }

            // Find out if every member of the first cluster matches the second cluster
            boolean noMatch = true;
            scoreTimeToFullLink -= System.nanoTime();
            List<Result> newResults = new ArrayList<>();   // save scoring results in case it works

            for (Node n1 : first.cluster) {
                LOG.trace("new scorer for {}", n1.name);
                // try-with-resources closes each member's scorer, including on the early return
                // below.
                try (MatchScorer.CachedScorer scorer = matchScorer.createCachedScorer(n1.name)) {
                    for (Node n2 : second.cluster) {

                        if (!scorer.supportedTextDomain(n2.name)) {
                            unsupportedPairsToFullLink++;
                            // Unsupported pairs are skipped rather than treated as failures, so a
                            // merge can rest on only the pairs that could be scored.
                            continue;
                        }

                        scorerCallsToFullLink++;
                        double score = scorer.score(n2.name);
                        if (score < threshold) {
                            // Remember the failure so these clusters aren't compared as wholes again.
                            failedScorerCallsToFullLink++;
                            scoreTimeToFullLink += System.nanoTime();
                            // A single member pair below threshold rejects the merge of the whole
                            // clusters.
                            first.alreadyFailed.add(second);
                            // At least one of them isn't close enough.
                            return false;
                        }

                        newResults.add(new Result(n1, n2, score));
                        noMatch = false;
                    }
                }
            }

            scoreTimeToFullLink += System.nanoTime();
            if (noMatch) {
                return false;
            }

            // Every scored pair matched: a's tree becomes a subtree of b
            a.parent = b;
            // A and B trees now merged
            b.alreadyFailed.addAll(a.alreadyFailed);
            b.cluster.addAll(a.cluster);
            b.results.addAll(a.results);
            // Plus how each part matched each other now.
            b.results.addAll(newResults);

            return true;
        }
        return false;
    }

    /**
     * Returns true for an empty list without checking the set at all.
     */
    private static <T> boolean disjoint(Set<T> s, Iterable<T> l) {
        for (T x : l) {
            if (s.contains(x)) {
                return false;
            }
        }
        return true;
    }

    private Map<KeyName,Node> makeNodeTable(Iterable<Name> names) throws NameIndexException {
        Map<KeyName,Node> nodeTable = new HashMap<>();

        completionTime -= System.nanoTime();
        int uid = 0;
        for (Name n : names) {
            // Nodes are keyed on the completed name, so completion must run before the key is
            // made.
            n = n.obtainCompletedName();
            KeyName key = new KeyName(n);
            Node node = nodeTable.get(key);
            if (node == null) {
                // UIDs follow first appearance in the input, starting at 0; later duplicates only
                // add their name to the existing node.
                node = new Node(n, uid++);
                nodeTable.put(key, node);
            }
            node.names.add(n);
        }
        completionTime += System.nanoTime();
        return nodeTable;
    }

    /**
     * A failure is stored once, on the lower-UID node, so checkFailed must use the same ordering
     * to find it.
     */
    private static void setFailed(Node a, Node b) {
        if (a.uid < b.uid) {
            a.alreadyFailed.add(b);
        } else {
            b.alreadyFailed.add(a);
        }
    }

    private static boolean checkFailed(Node a, Node b) {
        if (a.uid < b.uid) {
            return a.alreadyFailed.contains(b);
        } else {
            return b.alreadyFailed.contains(a);
        }
    }

    void reportStats(PrintStream out) {
        out.format("%20d completion time%n", completionTime);
        suggester.reportStats(out);
        out.format("%20d unsupported pairs (single link)%n"
                + "%20d scorer calls (single link, %d below threshold)%n"
                + "%20d score time (single link)%n"
                + "%20d unsupported pairs (full link)%n"
                + "%20d scorer calls (full link, %d below threshold)%n"
                + "%20d score time (full link)%n",
                unsupportedPairsToLink,
                scorerCallsToLink, failedScorerCallsToLink, scoreTimeToLink,
                unsupportedPairsToFullLink,
                scorerCallsToFullLink, failedScorerCallsToFullLink, scoreTimeToFullLink);
    }
}
