/*
 * Builds a prefix tree over token sequences, each ending at a node that holds its score, then
 * turns the scores into conditional probabilities. Callers add every sequence first, then call
 * rescore, which gives each unscored node the sum of its children and divides every child by its
 * parent; getStrings then flattens the tree into a map from each root-to-node token path to that
 * node's score.
 */
package com.dorrolia.rlp.names.hmm.operations;

import com.dorrolia.rlp.names.hmm.topology.HMMGraph;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DictBuilderTree {

    private static final Logger LOG = LoggerFactory.getLogger(DictBuilderTree.class);

    static class DBNode {

        Integer token;
        Double score;
        List<DBNode> children;

        DBNode(int token, Double score) {
            this.token = token;
            this.score = score;
            children = new ArrayList<>();
        }
    }

    DBNode root;

    public DictBuilderTree() {
        root = new DBNode(HMMGraph.INDEX_START_CLOUD, null);
    }

    /**
     * Removes the first element from the caller's list in place; the root, whose token is
     * INDEX_START_CLOUD, stands for that position.
     */
    public void add(List<Integer> word, double score) {
        word.remove(0);
        recadd(root, word, score);
    }

    /**
     * Adding the same path twice overwrites the end node's score with the later one.
     */
    private void recadd(DBNode node, List<Integer> word, double score) {
        if (word.isEmpty()) {
            node.score = score;
            return;
        }
        List<Integer> recword = new ArrayList<>(word);
        recword.remove(0);
        for (DBNode next : node.children) {
            if (next.token.equals(word.get(0))) {
                recadd(next, recword, score);
                return;
            }
        }
        // no matching child yet, so create one
        DBNode newNode = new DBNode(word.get(0), null);
        node.children.add(newNode);
        recadd(newNode, recword, score);
    }

    public void rescore() {
        recscore(root);
        recDiv(root);
    }

    /**
     * Children are divided before the parent itself is, so each node ends up as its own total over
     * its parent's total. Example: paths a,b scored 2 and a,c scored 6 give a the total 8, then b
     * 0.25, c 0.75 and a 1.
     */
    private void recDiv(DBNode node) {
        for (DBNode ch : node.children) {
            recDiv(ch);
            ch.score = ch.score / node.score;
        }
    }

    /**
     * Post-order pass: a node that already has a score keeps it even when sequences continue below
     * it, and only unscored nodes take the sum of their children.
     */
    private double recscore(DBNode node) {
        if (node.score != null) {
            for (DBNode child : node.children) {
                recscore(child);
            }
            return node.score;
        }
        double ret = 0;
        for (DBNode child : node.children) {
            ret += recscore(child);
        }
        node.score = ret;
        return ret;
    }

    private void recGet(Map<List<Integer>, Double> ret, DBNode node, List<Integer> hist) {
        // Keys include the root's token INDEX_START_CLOUD. Each child gets a copy, so stored keys
        // are never changed afterwards.
        hist.add(node.token);
        ret.put(hist, node.score);
        for (DBNode child : node.children) {
            recGet(ret, child, new ArrayList<>(hist));
        }
    }

    /**
     * Run rescore first: unscored interior nodes hold null, which Hashtable does not accept as a
     * value.
     */
    public Map<List<Integer>, Double> getStrings() {
        Map<List<Integer>, Double> ret = new Hashtable<>();
        recGet(ret, root, new ArrayList<>());
        return ret;

    }

    private void recPrint(DBNode node, String prefix) {
        LOG.debug("{}{}->{}", prefix, node.token, node.score);
        for (DBNode child : node.children) {
            recPrint(child, prefix + "  ");
        }
    }

    public void print() {
        LOG.debug("PRINTING!!!");
        recPrint(root, "");
    }

    /**
     * Counts every node, root included.
     */
    public int count() {
        return countREC(root);
    }

    private int countREC(DBNode node) {
        int ret = 1;
        for (DBNode kid : node.children) {
            ret += countREC(kid);
        }
        return ret;
    }
}
