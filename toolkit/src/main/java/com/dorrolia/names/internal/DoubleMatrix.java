package com.dorrolia.names.internal;

import java.util.Arrays;

/**
 * A class to represent a rectangular matrix.
 */
public class DoubleMatrix {
    private int colCount;
    private int rowCount;
    /**
     * Cells are stored column by column: cell (col, row) is at col * rowCount + row, so in a 3-row
     * matrix (2, 1) is index 7.
     */
    private double[] values;


    /**
     * Construct a square matrix.
     * @param dimension number of rows and columns.
     */
    public DoubleMatrix(int dimension) {
        this(dimension, dimension);
    }

    /**
     * Construct a (cols, rows) matrix.
     * @param cols number of columns
     * @param rows number of rows
     */
    public DoubleMatrix(int cols, int rows) {
        this.colCount = cols;
        this.rowCount = rows;
        values = new double[cols * rows];
    }

    /**
     * A clone constructor.
     * @param that the one to clone.
     */
    public DoubleMatrix(DoubleMatrix that) {
        this.colCount = that.colCount;
        this.rowCount = that.rowCount;
        values = that.values.clone();
    }

    /**
     * Clear an existing matrix and resize if necessary. The indexed values are all set to 0.
     */
    public void resize(int newCols, int newRows) {
        // The array is only reallocated when growing; shrinking keeps the larger array, so
        // values.length can exceed cols * rows.
        int valueSize = newCols * newRows;
        if (values.length < valueSize) {
            values = new double[valueSize];
        } else {
            Arrays.fill(values, 0.0);
        }
        this.colCount = newCols;
        this.rowCount = newRows;
    }

    /**
     * Set the value of a cell.
     * @param col the column
     * @param row the row
     * @param value the value.
     */
    public void set(int col, int row, double value) {
        values[col * rowCount + row] = value;
    }

    /**
     * Increment the value of a cell.
     * @param col the column
     * @param row the row
     * @param value the value.
     */
    public void increment(int col, int row, double value) {
        values[col * rowCount + row] += value;
    }

    /**
     * Multiply the value of a cell.
     * @param col the column
     * @param row the row
     * @param value the value.
     */
    public void multiply(int col, int row, double value) {
        values[col * rowCount + row] *= value;
    }

    /**
     * Fetch the value of the cell.
     * @param col the column.
     * @param row the row.
     * @return the value.
     */
    public double get(int col, int row) {
        return values[col * rowCount + row];
    }

    /**
     * Wipe a matrix to all zeros.
     */
    public void zero() {
        Arrays.fill(values, 0.0);
    }

    /**
     * Number of columns in a matrix.
     * @return the column count.
     */
    public int getColCount() {
        return colCount;
    }
    /**
     * Number of rows in a matrix.
     * @return the row count.
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * Write out a matrix in the old format.
     * @return the values.
     */
    public String serializeForTake5() {
        StringBuilder builder = new StringBuilder();
        for (int x = 0; x < colCount * rowCount; x++) {
            if (values[x] == 0.0) {
                builder.append("0");
            } else {
                builder.append(values[x]);
            }
            builder.append(" ");
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return "DoubleMatrix[" + colCount + "," + rowCount + "]";
    }

    /**
     * Fills the whole backing array, including any surplus beyond cols * rows.
     */
    public void fill(float value) {
        Arrays.fill(values, value);
    }
}
