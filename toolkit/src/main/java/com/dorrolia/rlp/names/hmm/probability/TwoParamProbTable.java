package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.names.internal.DoubleMatrix;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

/**
 * A class for 2-d probablity tables.
 */
public class TwoParamProbTable implements PersistentProbTable {
    protected DoubleMatrix data;
    protected Take5Dictionary t5dict; // a saved binary dictionary
    private int isize, jsize;

    /**
     * class initializer.
     * @param isize, i dimension
     * @param jsize, j dimension
     */
    public TwoParamProbTable(int isize, int jsize) {
        this.isize = isize;
        this.jsize = jsize;
        data = new DoubleMatrix(this.isize, this.jsize);
    }

    /**
     * use flat text format to load the table
     * @param filename the filename
     * @throws IOException if you have trouble finding the file.
     */
    public void loadFromFlatFile(String filename) throws IOException {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filename), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Strip the byte order mark anywhere in the line; otherwise Integer.parseInt fails
                // on the first key of a file saved with a BOM.
                line = line.replaceAll("\uFEFF", ""); //removed BOM
                String[] strArr = line.split("\t");
                // Lines without a tab, such as blank lines, are skipped. A key without "|" throws
                // ArrayIndexOutOfBoundsException.
                if (strArr.length > 1) {
                    String[] indexes = strArr[0].split("\\|");
                    // The line format is "i|j<TAB>prob": "3|5\t0.25" sets cell (3,5) to 0.25. This
                    // is the same format saveToFlatFile writes.
                    load(Integer.parseInt(indexes[0]), Integer.parseInt(indexes[1]), Double.parseDouble(strArr[1]));
                }
            }
        }
    }

    /**
     * use binary dictionary format to load the table
     * @param filename the filename.
     * @throws IOException if you have trouble finding the file.
     */
    public void loadFromDictionary(String filename) throws IOException, Take5Exception {
        try (FileInputStream fis = new FileInputStream(filename)) {
            FileChannel fc = fis.getChannel();
            // The mapping stays valid after the stream and channel close at the end of this block,
            // so t5dict can still read it.
            MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            t5dict = new Take5Dictionary(mbb, fc.size());
        }

        Take5Match match = null;
        // Only keys inside isize x jsize are looked up. Cells with no dictionary entry keep their
        // current value.
        for (int i = 0; i < isize; i++) {
            for (int j = 0; j < jsize; j++) {
                String key = i + "|" + j;
                try {
                    match = t5dict.matchExact(key);
                    if (match != null) {
                        double prob = match.getDoubleValue();
                        load(i, j, prob);
                    }
                } catch (Take5Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * dumps the table as text to a file.
     * @param filename the filename
     * @throws IOException for various reasons.
     */
    public void saveToFlatFile(String filename) throws IOException {
        try (BufferedWriter br = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8))) {
            for (int i = 0; i < isize; i++) {
                for (int j = 0; j < jsize; j++) {
                    // Double's default string form parses back to the same value, so
                    // loadFromFlatFile restores the table exactly.
                    br.write(i + "|" + j + "\t" + this.get(i, j) + System.lineSeparator());
                }
            }
        }
    }

    public void load(int i, int j, double d) {
        data.set(i, j, d);
    }

    public double get(int i, int j) {
        return data.get(i, j);
    }

    public int rows() {
        return data.getRowCount();
    }

    public int cols() {
        return data.getColCount();
    }

    public String toString() {
        StringBuilder s = new StringBuilder();
        DecimalFormat sf = new DecimalFormat("0.00E00");

        for (int i = 0; i < isize; i++) {
            for (int j = 0; j < jsize; j++) {
                String newStr = sf.format(data.get(i, j));
                s.append(newStr + " ");
                // "0.00E00" gives 7 characters for "1.50E03" but 8 for "1.50E-03". The extra space
                // keeps the columns aligned.
                if (newStr.length() == 7) {
                    s.append(" ");
                }
            }
            s.append("\n");
        }
        return s.toString();
    }
}
