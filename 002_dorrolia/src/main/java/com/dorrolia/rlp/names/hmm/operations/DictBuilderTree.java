/*
 * Builds a prefix tree over integer token sequences, storing a score on the node where each
 * sequence ends. `add` strips the first token, then `recadd` walks or creates one child per token.
 * `rescore` should run after all adds. It first gives each unscored inner node the sum of its
 * children's values, then divides every child's score by its parent's. `getStrings` flattens each
 * root-to-node path, root token 0 included, into a map.
 */
package com.dorrolia.rlp.names.hmm.operations;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DictBuilderTree is a prefix tree of token sequences with their scores.
 *
 */
public class DictBuilderTree {
  private static final Logger LOG = LoggerFactory.getLogger(DictBuilderTree.class);

  class DBNode {
    Integer token;
    Double score;
    List<DBNode> children;

    DBNode(int token, Double score) {
      this.token = token;
      this.score = score;
      this.children = new ArrayList<>();
    }
  }

  DBNode root = new DBNode(0, null);

  public void add(List<Integer> word, double d) {
    // Removes the caller's first element in place, so the caller's list is changed.
    word.remove(0);
    this.recadd(this.root, word, d);
  }

  private void recadd(DBNode node, List<Integer> word, double d) {
    if (word.size()==0) {
      node.score = d;
      return;
    }
    List<Integer> recword = new ArrayList<>(word);
    recword.remove(0);
    for (DBNode next: node.children) {
      // Tokens are boxed Integers, so `equals` compares values where `==` could compare
      // identities.
      if (next.token.equals(word.get(0))) {
        this.recadd(next, recword, d);
        return;
      }
    }
    DBNode newNode = new DBNode(word.get(0), null);
    node.children.add(newNode);
    this.recadd(newNode, recword, d);
  }

  public void rescore() {
    this.recscore(this.root);
    this.recDiv(this.root);
  }

  private void recDiv(DBNode node) {
    for (DBNode n: node.children) {
      // Recursing first means grandchildren are divided by this child's raw score. For example,
      // parent 4.0 and child 1.0 give the child 0.25.
      recDiv(n);
      n.score = n.score / node.score;
    }
  }

  private double recscore(DBNode node) {
    // A scored node keeps its own score, but its children are still visited so their unscored
    // descendants get filled.
    if (node.score!=null) {
      for (DBNode n: node.children) {
        recscore(n);
      }
      return node.score;
    }
    double ret = 0.0;
    for (DBNode n: node.children) {
      ret+= recscore(n);
    }
    node.score = ret;
    return ret;
  }

  private void recGet(Map<List<Integer>, Double> ret, DBNode node, List<Integer> hist) {
    hist.add(node.token);
    ret.put(hist, node.score);
    for (DBNode n: node.children) {
      // Each child gets a copy of the path, so a key already stored in the map is never changed
      // later.
      recGet(ret, n, new ArrayList<>(hist));
    }
  }

  public Map<List<Integer>, Double> getStrings() {
    Map<List<Integer>, Double> ret = new Hashtable<>();
    recGet(ret, root, new ArrayList<>());
    return ret;
  }

  private void recPrint(DBNode node, String prefix) {
    LOG.debug("{}{}->{}", new Object[]{prefix, node.token, node.score});
    for (DBNode n: node.children) {
      recPrint(n, prefix+"  ");
    }
  }

  public void print() {
    LOG.debug("PRINTING!!!");
    recPrint(root, "");
  }

  public int count() {
    return countREC(root);
  }

  private int countREC(DBNode n) {
    int ret = 1;
    for (DBNode kid: n.children) {
      ret += countREC(kid);
    }
    return ret;
  }
}
