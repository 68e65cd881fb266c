package com.dorrolia.rni.dedupe;

/**
 * Arc showing a scored result.
 *
 */
class Result {
    /**
     * A scored arc between nodes a and b.
     */
    final Node a;
    final Node b;
    final double score;

    Result(Node a, Node b, double score) {
        this.a = a;
        this.b = b;
        this.score = score;
    }
}
