/*
 * A search position identified by a token index and an analysis index, with a mutable running
 * score that equality and hashing ignore.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.decoders;

/**
 * Analysis search lattice node.  Equality based solely on token and analysis index; score is just informational.
 */
final class DecoderNode {
  final int tokenIdx;
  final int analysisIdx;
  /**
   * Cumulative path score, set by the caller after creation; it starts at 0.0.
   */
  double score;

  private DecoderNode(int tokenIdx, int analysisIdx) {
    this.tokenIdx = tokenIdx;
    this.analysisIdx = analysisIdx;
  }

  public static DecoderNode from(int tokenIdx, int analysisIdx) {
    return new DecoderNode(tokenIdx, analysisIdx);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DecoderNode that = (DecoderNode) o;

    if (analysisIdx != that.analysisIdx) {
      return false;
    }
    if (tokenIdx != that.tokenIdx) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // For node (2, 3) this gives 2 * 31 + 3 = 65.
    int result = tokenIdx;
    result = 31 * result + analysisIdx;
    return result;
  }
}
