package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common;

public final class Utilities {

  private Utilities() {
  }

  /**
   * Sigmoid function.
   *
   * @param v the value
   * @return sigmoided value
   */
  public static double sigmoid(double v) {
    // Result lies in (0, 1); sigmoid(0) is 0.5.
    return 1.0 / (1.0 + Math.exp(-v));
  }

}
