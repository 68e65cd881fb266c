/*
 * Dense int matrix in one flat column-major array, with cell (col, row) at col * rowCount + row.
 * It has a fixed size, is all zeros on creation, and does no per-dimension bounds checks.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.decoders;

import java.util.Arrays;

/**
 * n*m matrix with int values.
 */
public class IntMatrix {
  private int colCount;
  private int rowCount;
  private int[] values;

  public IntMatrix(int dimension) {
    this(dimension, dimension);
  }

  public IntMatrix(int cols, int rows) {
    colCount = cols;
    rowCount = rows;
    values = new int[cols * rows];
  }

  public void set(int col, int row, int value) {
    values[col * rowCount + row] = value;
  }

  public int get(int col, int row) {
    return values[col * rowCount + row];
  }

  public void increment(int col, int row) {
    values[col * rowCount + row] += 1;
  }

  public void zero() {
    Arrays.fill(values, 0);
  }

  public void fill(int val) {
    // The Viterbi decoder calls this with -1 to mark cells that have no predecessor yet.
    Arrays.fill(values, val);
  }

  public int getColCount() {
    return colCount;
  }

  public int getRowCount() {
    return rowCount;
  }

  public void increment(int col, int row, int value) {
    values[col * rowCount + row] += value;
  }

}
