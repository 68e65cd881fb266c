/*
 * Holds a two-dimensional table of doubles indexed by (i, j) and moves it between two storage
 * forms: a UTF-8 text file of "i|j<TAB>value" lines and a memory-mapped Take5 dictionary keyed by
 * "i|j". Both loaders write cells through load. saveToFlatFile writes every cell in the same key
 * format the text loader reads. toString renders the rows in scientific notation. Cells that no
 * input line or dictionary key names keep their earlier value.
 */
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

public class TwoParamProbTable implements PersistentProbTable {

    protected DoubleMatrix data;
    protected Take5Dictionary t5dict;
    private int isize;
    private int jsize;

    public TwoParamProbTable(int isize, int jsize) {
        this.isize = isize;
        this.jsize = jsize;
        data = new DoubleMatrix(this.isize, this.jsize);
    }

    @Override
    public void loadFromFlatFile(String filename) throws IOException {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filename), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // strip Unicode byte order mark if still present
                line = line.replaceAll("\ufeff", "");
                String[] strArr = line.split("\t");
                // Lines without a tab-separated value, such as blank lines, are skipped; a line
                // like "3|1\t0.25" splits into indexes {"3","1"} and sets cell (3,1) to 0.25.
                if (strArr.length > 1) {
                    String[] indexes = strArr[0].split("\\|");
                    load(
                            Integer.parseInt(indexes[0]),
                            Integer.parseInt(indexes[1]),
                            Double.parseDouble(strArr[1]));
                }
            }
        }
    }

    @Override
    public void loadFromDictionary(String filename) throws IOException, Take5Exception {
        try (FileInputStream fis = new FileInputStream(filename)) {
            FileChannel fc = fis.getChannel();
            MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            // A mapped buffer stays valid after its channel closes, so the dictionary held in
            // t5dict can still be read below, outside the try block.
            t5dict = new Take5Dictionary(mbb, fc.size());
        }

        Take5Match match = null;
        for (int i = 0; i < isize; i++) {
            for (int j = 0; j < jsize; j++) {
                String key = i + "|" + j;
                try {
                    match = t5dict.matchExact(key);
                    // A key with no dictionary entry is skipped silently, leaving that cell
                    // unchanged.
                    if (match != null) {
                        double prob = match.getDoubleValue();
                        this.load(i, j, prob);
                    }
                } catch (Take5Exception exception) {
                    // A lookup failure is rethrown unchecked, so it aborts the whole load partway
                    // through and leaves the cells already filled in place.
                    throw new RuntimeException(exception);
                }
            }
        }
    }

    @Override
    public void saveToFlatFile(String filename) throws IOException {
        try (BufferedWriter br = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8))) {
            for (int i = 0; i < isize; i++) {
                for (int j = 0; j < jsize; j++) {
                    // Every cell is written, zeros included, in the "i|j<TAB>value" form that
                    // loadFromFlatFile parses, using the platform line separator.
                    br.write(i + "|" + j + "\t" + get(i, j) + System.getProperty("line.separator"));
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

    @Override
    public String toString() {
        String s = "";
        DecimalFormat sf = new DecimalFormat("0.00E00");

        for (int i = 0; i < isize; i++) {
            for (int j = 0; j < jsize; j++) {
                String newStr = sf.format(data.get(i, j));
                s += newStr + " ";

                // add space for alignment
                if (newStr.length() == 7) {
                    s += " ";
                }
            }
            s += "\n";
        }
        return s;
    }
}
