package com.dorrolia.rni.dedupe;

import java.util.PriorityQueue;

/**
 * Maintains a list of the N nodes with the lowest distance.
 *
 */
class NBestList {
    PriorityQueue<ScoreAndNode> list;
    private final int maxSize;
    private final double maxAllowedDistance;

    /**
     * Construct a list with a top element count.
     * @param maxSize largest list size.
     * @param maxAllowedDistance largest distance that may be added.
     */
    NBestList(final int maxSize, final double maxAllowedDistance) {
        this.maxSize = maxSize;
        this.maxAllowedDistance = maxAllowedDistance;
        list = new PriorityQueue<ScoreAndNode>();
    }

    /**
     * Add a node to the list if the score is low enough.

     * @param distance Score
     * @param node for that score
     * @return true if it was added.
     */
    boolean tryAdd(final int distance, final Node node) {
        // The cutoff is inclusive: a distance equal to maxAllowedDistance is still accepted.
        if (distance > maxAllowedDistance) {
            return false;
        }
        // While the list is below maxSize every qualifying node goes in; with maxSize zero or less
        // nothing is ever added past this branch.
        if (list.size() < maxSize) {
            ScoreAndNode scoreAndNode = new ScoreAndNode(distance, node);
            return list.add(scoreAndNode);
        } else if (list.peek().score > distance) {
            list.poll();  // discard the least good (largest score)
            ScoreAndNode scoreAndNode = new ScoreAndNode(distance, node);
            return list.add(scoreAndNode);
        } else {
            // Did not make it into the list
            return false;
        }
    }

    /**
     * Returns nodes from worst to best, and null once empty.
     */
    public Node poll() {
        final ScoreAndNode nthBestScoreAndNode = list.poll();
        if (nthBestScoreAndNode == null) {
            return null;
        }
        return nthBestScoreAndNode.node;
    }

    /**
     * Unlike poll, this throws NullPointerException on an empty list.
     */
    public Node peek() {
        return list.peek().node;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public int size() {
        return list.size();
    }

    /**
     * Heap entry: a distance and its node.
     */
    static class ScoreAndNode implements Comparable<ScoreAndNode> {
        int score;
        Node node;

        ScoreAndNode(final int score, final Node node) {
            this.score = score;
            this.node = node;
        }

        @Override
        public int compareTo(final ScoreAndNode o) {
            // Orders by decreasing score, so the heap head is the worst entry.
            if (score == o.score) {
                // Equal scores order by descending uid, so among ties the larger uid sits nearer
                // the head and is evicted first.
                return Integer.compare(o.node.uid, this.node.uid);
            }
            return Integer.compare(o.score, this.score);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ScoreAndNode that = (ScoreAndNode) o;

            if (score != that.score) {
                return false;
            }

            // Equality uses only score and node uid, consistent with compareTo.
            return node.uid == that.node.uid;
        }

        @Override
        public int hashCode() {
            int result = score;
            result = 31 * result + node.uid;
            return result;
        }
    }
}
