/*
 * Suggests candidate duplicate pairs without a name index. Each name becomes one bit vector per
 * token, with one bit per double metaphone bigram. Every pair of nodes is scored by the smallest
 * Hamming distance between any token of one name and any token of the other. Each node keeps an
 * NBestList of at most maxToCheck closest other nodes within maxAllowedDistance. Once all pairs
 * are scored, every list is drained into the consumer. The pairing loop is quadratic in the number
 * of nodes.
 */
package com.dorrolia.rni.dedupe;

import com.dorrolia.rni.index.HighRecallKeys;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.StandardNameIndex;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.internal.StringUtils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Suggests duplicates by the Hamming distance between double metaphone bigram feature vectors.
 *
 *
 */
class NearestNeighborSuggester implements DuplicateSuggester {
    // Letters from which double metaphone bigrams are built.
    private static final Alphabet ALPHABET = new Alphabet("0AFHJKLMNPRSTXZ");

    /**
     * Size limit of each node's NBestList. The default constructor uses 50 and no distance limit.
     */
    int maxToCheck;
    double maxAllowedDistance;

    NearestNeighborSuggester() {
        this(50, Double.POSITIVE_INFINITY);
    }

    NearestNeighborSuggester(int maxToCheck, double maxAllowedDistance) {
        this.maxToCheck = maxToCheck;
        this.maxAllowedDistance = maxAllowedDistance;
    }

    @Override
    public void makeSuggestions(final Collection<Node> allNodes, Map<KeyName, Node> nodeTable, double threshold, final Consumer consumer) throws NameIndexException, NameMatchingException {
        // An array lets the inner loop start at i + 1, so each unordered pair is scored once and
        // offered to both of its nodes.
        final Node[] nodeArray = allNodes.toArray(new Node[allNodes.size()]);
        int bestTokenDistance;
        Map<Node, NBestList> bestMatches = new HashMap<Node, NBestList>();
        Node node1;
        Node node2;

        // Feature vectors are computed once per node before the quadratic loop, not once per pair.
        Map<Node, List<BitSet>> nodeToFeatureVectors = new HashMap<Node, List<BitSet>>();
        for (Node node : allNodes) {
            nodeToFeatureVectors.put(node, generateBigramFeatureVectors(node.name));
        }

        // For each pair of nodes, offer the smallest token-to-token distance to both nodes' best lists
        for (int i = 0; i < nodeArray.length; i++) {
            node1 = nodeArray[i];
            List<BitSet> featureVectors1 = nodeToFeatureVectors.get(node1);
            NBestList bestNodesForNode1;
            if (bestMatches.containsKey(node1)) {
                bestNodesForNode1 = bestMatches.get(node1);
            } else {
                bestNodesForNode1 = new NBestList(maxToCheck, maxAllowedDistance);
                bestMatches.put(node1, bestNodesForNode1);
            }
            for (int j = i + 1; j < nodeArray.length; j++) {
                node2 = nodeArray[j];
                List<BitSet> featureVectors2 = nodeToFeatureVectors.get(node2);
                NBestList bestNodesForNode2;
                if (bestMatches.containsKey(node2)) {
                    bestNodesForNode2 = bestMatches.get(node2);
                } else {
                    bestNodesForNode2 = new NBestList(maxToCheck, maxAllowedDistance);
                    bestMatches.put(node2, bestNodesForNode2);
                }
                // Starts at Integer.MAX_VALUE so that the first token pair always lowers it. If
                // either name has no tokens, it stays at that value, and tryAdd rejects it
                // whenever maxAllowedDistance is finite.
                bestTokenDistance = Integer.MAX_VALUE;
                for (BitSet featureVector1 : featureVectors1) {
                    for (BitSet featureVector2 : featureVectors2) {
                        int tokenPairDistance = hammingDistance(featureVector1, featureVector2);
                        if (tokenPairDistance < bestTokenDistance) {
                            bestTokenDistance = tokenPairDistance;
                        }
                    }
                }
                // The same distance goes to both lists, so one node's list can keep a pair that
                // the other node's list drops.
                bestNodesForNode1.tryAdd(bestTokenDistance, node2);
                bestNodesForNode2.tryAdd(bestTokenDistance, node1);
            }
        }

        // For each node, consume the stored values in the heap.
        for (Node node : allNodes) {
            NBestList bestList = bestMatches.get(node);
            // NBestList keeps the largest distance at the head of its heap. Polling therefore
            // gives a node's suggestions from farthest to nearest and leaves the list empty.
            Node otherNode = bestList.poll();

            while (otherNode != null) {
                consumer.accept(node, otherNode);
                otherNode = bestList.poll();
            }
        }
    }

    /**
     * Counts the bits set in exactly one of the two vectors. The clone keeps xor from changing the
     * caller's vector. For bigrams {AK, KS} and {AK, KT}, the result is 2.
     */
    static int hammingDistance(BitSet featureVector1, BitSet featureVector2) {
        BitSet differences = (BitSet) featureVector1.clone();
        differences.xor(featureVector2);
        return differences.cardinality();
    }

    @Override
    public void reportStats(PrintStream out) {

    }

    @Override
    public void close() {

    }

    /**
     * Sets one bit per bigram in the first row returned by
     * StringUtils.computeBigramsForDoubleMetaphones. This gives one vector for the name instead of
     * one per token.
     */
    BitSet generateFeatureVector(Name name) throws NameIndexException {

        HighRecallKeys highRecallKeys = StandardNameIndex.generateHighRecallIndexKeys(name);
        BitSet featureVector = new BitSet(ALPHABET.numberOfBigrams);
        String[][] dmph = highRecallKeys.getDoubleMetaphone();
        String[][] altDMPH = highRecallKeys.getAltDoubleMetaphone();
        String[][] bigrams = StringUtils.computeBigramsForDoubleMetaphones(dmph, altDMPH);
        for (String bigram : bigrams[0]) {
            int index = ALPHABET.bigramToIndex(bigram);
            featureVector.set(index);
        }
        return featureVector;
    }

    List<BitSet> generateBigramFeatureVectors(Name name) throws NameIndexException {
        HighRecallKeys highRecallKeys = StandardNameIndex.generateHighRecallIndexKeys(name);
        List<BitSet> tokenBitSets = new ArrayList<BitSet>();
        String[][] dmph = highRecallKeys.getDoubleMetaphone();
        String[][] altDMPH = highRecallKeys.getAltDoubleMetaphone();
        // Only row 0 of each metaphone array is read. tokenNumber indexes the primary and
        // alternate codes in parallel, and their bigrams go into one set, so a bigram found in
        // both still sets a single bit.
        for (int tokenNumber = 0; tokenNumber < dmph[0].length; tokenNumber++) {
            Set<String> bigramSet = new HashSet<String>();
            StringUtils.collectBigrams(bigramSet, dmph[0][tokenNumber]);
            StringUtils.collectBigrams(bigramSet, altDMPH[0][tokenNumber]);
            BitSet bitSet = new BitSet(ALPHABET.numberOfBigrams);
            for (String bigram : bigramSet) {
                int index = ALPHABET.bigramToIndex(bigram);
                bitSet.set(index);
            }
            tokenBitSets.add(bitSet);
        }
        return tokenBitSets;
    }

    public Alphabet getAlphabet() {
        return ALPHABET;
    }

}
