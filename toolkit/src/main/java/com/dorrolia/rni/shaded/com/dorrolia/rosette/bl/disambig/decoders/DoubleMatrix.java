/*
 * Dense double matrix stored in one flat array in column-major order, so cell (col, row) lives at
 * col * rowCount + row. Accessors do no per-dimension bounds checks, so a row past rowCount lands
 * in the next column; only indexes past the array end throw.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.decoders;

import java.nio.DoubleBuffer;
import java.util.Arrays;

/**
 * matrix implementation backed by a single double array.
 */
public class DoubleMatrix {
  private int colCount;
  private int rowCount;
  private double[] values;

  public DoubleMatrix(int dimension) {
    this(dimension, dimension);
  }

  public DoubleMatrix(int cols, int rows) {
    colCount = cols;
    rowCount = rows;
    values = new double[cols * rows];
  }

  public DoubleMatrix(int cols, int rows, DoubleBuffer buffer) {
    colCount = cols;
    rowCount = rows;
    values = new double[cols * rows];
    // Reads cols * rows doubles and advances the buffer's position; it throws
    // BufferUnderflowException if fewer remain.
    buffer.get(values);
  }

  private DoubleMatrix(DoubleMatrix that) {
    this.colCount = that.colCount;
    this.rowCount = that.rowCount;
    this.values = that.values.clone();
  }

  /**
   * Contents are discarded either way. A larger size gets a new zeroed array; otherwise the old
   * array is zeroed and reused, and any extra length stays as slack.
   */
  public void resize(int newCols, int newRows) {
    int valueSize = newCols * newRows;
    if (values.length < valueSize) {
      values = new double[valueSize];
    } else {
      Arrays.fill(values, 0);
    }
    colCount = newCols;
    rowCount = newRows;
  }

  public void set(int col, int row, double value) {
    // With 3 rows, cell (2, 1) is at index 2 * 3 + 1 = 7.
    values[col * rowCount + row] = value;
  }

  public void increment(int col, int row, double value) {
    values[col * rowCount + row] += value;
  }

  public void multiply(int col, int row, double value) {
    values[col * rowCount + row] *= value;
  }

  public double get(int col, int row) {
    return values[col * rowCount + row];
  }

  public void zero() {
    Arrays.fill(values, 0.0d);
  }

  public int getColCount() {
    return colCount;
  }

  public int getRowCount() {
    return rowCount;
  }

  /**
   * Writes the cols * rows values in column-major order, each followed by a space; any slack kept
   * by resize is left out.
   */
  public String serializeForTake5() {
    StringBuilder builder = new StringBuilder();
    for (int x = 0; x < colCount * rowCount; x++) {
      builder.append(Double.toString(values[x]));
      builder.append(' ');
    }
    return builder.toString();
  }

  public String toString() {
    return "DoubleMatrix[" + colCount + "," + rowCount + "]";
  }

  public void fill(double value) {
    Arrays.fill(values, value);
  }
}
