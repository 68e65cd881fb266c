/*
 * Holds one symbol of an n-gram at depth n, together with its weighted count, its conditional
 * probability and the children for the next symbol. TrieModel's add, loadFromFile and
 * addOneTransform build chains of these nodes recursively, each call consuming the head of the
 * n-gram list. calcProb sets each probability to the node's count over its parent's count, and
 * lookup follows a path, stepping into an unknown child when a symbol is missing.
 */
package com.dorrolia.rlp.names.classifier;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each node in the trie is represented by a character probability distribution,
 * reflecting the probability of each character given the context of previous characters.
 *
 */
public class TrieNode {

    /**
     * Children keyed by the next code point.
     */
    private Map<Integer, TrieNode> rest;
    private int ch;
    /**
     * Depth from the root, 1 for the model's first-level nodes; addOneTransform and printLM
     * compare it with the order.
     */
    private int n;
    private double count;
    private double prob;

    TrieNode(int n, int ch) {
        setRest(new HashMap<Integer, TrieNode>());
        this.ch = ch;
        this.n = n;
        this.count = 0;
    }

    void add(List<Integer> ngram, double count, double parentCount) {
        this.count += count;
        // prob here is the increment over the parent's running total, not the accumulated ratio;
        // calcProb later sets the ratio from the totals.
        this.prob = count / parentCount;
        if (!ngram.isEmpty()) {
            int chN = ngram.remove(0);
            if (getRest().containsKey(chN)) {
                getRest().get(chN).add(ngram, count, this.count);
            } else {
                TrieNode nextTrie = new TrieNode(n + 1, chN);
                nextTrie.add(ngram, count, this.count);
                getRest().put(chN, nextTrie);
            }
        }
    }

    void calcProb(double parentCount) {
        // prob is this node's count over its parent's count, so 3 of 12 gives 0.25; the same rule
        // is applied down the whole subtree.
        this.prob = count / parentCount;
        for (TrieNode node : getRest().values()) {
            node.calcProb(count);
        }
    }

    void printLM(String ngram, int order, BufferedWriter out) throws IOException {
        // Output lines are comma-separated symbols, a tab, and the probability in %e form, which
        // TrieModel.loadFromFile parses. Order -1 writes every node; otherwise only nodes at depth
        // order are written, and recursion stops there.
        ngram += ch + ",";
        if (order == -1) {
            out.write(String.format("%s\t%e%n", ngram.substring(0, ngram.length() - 1), prob));
        } else if (order == n) {
            out.write(String.format("%s\t%e%n", ngram.substring(0, ngram.length() - 1), prob));
            return;
        }

        for (TrieNode node : getRest().values()) {
            node.printLM(ngram, order, out);
        }
    }

    void addOneTransform(int order, int alphSize) {
        // Each full-length n-gram gets one extra count.
        if (n == order) {
            count += 1;
            return;
        }

        // Nothing below an END_CHAR node is smoothed.
        if (ch == CharacterNgramLM.END_CHAR) {
            return;
        }

        // The alphabet size is reduced by one for the subtree of a BEG_CHAR node one level above
        // full order.
        if (ch == CharacterNgramLM.BEG_CHAR && n == order - 1) {
            alphSize = alphSize - 1;
        }

        for (TrieNode node : getRest().values()) {
            node.addOneTransform(order, alphSize);
        }

        // Reserves alphSize^(order-n) of extra mass, then adds a path of UNK_CHAR symbols down to
        // full order with count 1; for order 3, n 1 and alphSize 10 the count grows by 100.
        count += StrictMath.pow(alphSize, order - n);
        List<Integer> unk = new ArrayList<>();
        for (int i = n; i < order; i++) {
            unk.add(CharacterNgramLM.UNK_CHAR);
        }
        add(unk, 1, count);

        // Gives the unknown node at depth order-1 this node's count, so its own unknown child,
        // with count 1, gets 1 over that count from calcProb.
        if (n < order - 1) {
            TrieNode cur = null;
            cur = getRest().get(CharacterNgramLM.UNK_CHAR);
            for (int i = n; i < order - 2; i++) {
                cur = cur.getRest().get(CharacterNgramLM.UNK_CHAR);
            }

            if (cur != null) {
                cur.setCount(count);
            }
        }
    }

    double lookup(List<Integer> ngram) {
        // An empty list returns this node's prob, so the result is the probability stored on the
        // last node of the path.
        if (ngram.isEmpty()) {
            return prob;
        }

        int ch = ngram.remove(0);
        TrieNode next = getRest().get(ch);
        // At each level an unseen symbol falls back to this node's unknown child (UNK_CHAR) before
        // giving up with 0.
        if (next == null) {
            next = getRest().get(CharacterNgramLM.UNK_CHAR);
            if (next == null) {
                return 0.0;
            } else {
                return next.lookup(ngram);
            }
        } else {
            return next.lookup(ngram);
        }
    }

    void parse(List<Integer> ngram, double prob) {
        // Creates any missing nodes along the path and sets prob only on the last one;
        // intermediate nodes keep their own value, or 0.
        if (ngram.isEmpty()) {
            this.prob = prob;
        } else {
            int ch = ngram.remove(0);
            TrieNode next;
            if (getRest().containsKey(ch)) {
                next = getRest().get(ch);
            } else {
                next = new TrieNode(n + 1, ch);
                getRest().put(ch, next);
            }
            next.parse(ngram, prob);
        }
    }

    public Map<Integer, TrieNode> getRest() {
        return rest;
    }

    public void setRest(Map<Integer, TrieNode> rest) {
        this.rest = rest;
    }

    public int getCh() {
        return ch;
    }

    public void setCh(int ch) {
        this.ch = ch;
    }

    public int getN() {
        return n;
    }

    public void setN(int n) {
        this.n = n;
    }

    public double getCount() {
        return count;
    }

    public void setCount(double count) {
        this.count = count;
    }

    public double getProb() {
        return prob;
    }

    public void setProb(double prob) {
        this.prob = prob;
    }
}
