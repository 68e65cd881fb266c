package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.rlp.names.hmm.topology.HMMObservation;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5DictionaryBuilder;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.shaded.com.google.common.base.Charsets;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.com.google.common.io.CharSink;
import com.dorrolia.shaded.com.google.common.io.CharSource;
import com.dorrolia.shaded.com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * Implements 3-parameter probability tables.
 */
public class ThreeParamProbTable implements PersistentProbTable {

    protected Flat3DArray table;
    protected List<HMMObservation> obvTable = Lists.newArrayList();
    private int isize;
    private int jsize;
    private int ksize;

    /**
     * Observations are copied, so later changes to obvStrTable do not reach this table; ksize is
     * fixed from the copy.
     */
    public ThreeParamProbTable(int isize, int jsize, List<HMMObservation> obvStrTable) {
        this.isize = isize;
        this.jsize = jsize;
        this.obvTable.addAll(obvStrTable);
        this.ksize = obvTable.size();
        // The first axis holds isize + 2 slots, so valid i values run from 0 to isize + 1; loaders
        // and savers iterate over the same range.
        this.table = new Flat3DArray(this.isize + 2, this.jsize, this.ksize);
    }

    /**
     * Creates a table whose observations are the indices 0 to ksize - 1.
     */
    public ThreeParamProbTable(int isize, int jsize, int ksize) {
        this.isize = isize;
        this.jsize = jsize;
        this.ksize = ksize;

        // Each observation's code point equals its table index, so a flat file key "i|j|k"
        // addresses slot k directly.
        for (int i = 0; i < ksize; i++) {
            this.obvTable.add(new HMMObservation(i, i));
        }

        this.table = new Flat3DArray(isize + 2, jsize, ksize);
    }

    @Override
    public void loadFromFlatFile(String filename) throws IOException {
        final CharSource source =
                Files.asCharSource(new File(filename), Charsets.UTF_8);

        try (BufferedReader br = source.openBufferedStream()) {
            String line;
            while ((line = br.readLine()) != null) {
                // strip Unicode byte order mark if still present
                line = line.replaceAll("\ufeff", "");
                String[] strArr = line.split("\t");
                // Lines without a tab, such as blank lines, are skipped; a key with fewer than
                // three fields throws ArrayIndexOutOfBoundsException.
                if (strArr.length > 1) {
                    // index 0 represents the position, index 1 represents the state, and the index 2 represents the category
                    String[] indexes = strArr[0].split("\\|");
                    // The third key field is a code point, not a table index; it is mapped to a
                    // table index through obvTable before storing.
                    Integer obvCodePoint = Integer.parseInt(indexes[2]); // code point read from the model file
                    int index = -1;

                    // match the model file code point against the code point table in the model
                    for (int i = 0; i < obvTable.size(); i++) {
                        // Integer compared with int unboxes, so this is a numeric comparison; the
                        // first matching observation wins if code points repeat.
                        if (obvTable.get(i).codepoint == obvCodePoint) {
                            // get the index in the code point table matching the codepoint read from the model file
                            index = obvTable.get(i).tableIndex;
                            break;
                        }
                    }

                    // A code point absent from obvTable fails the whole load; rows already read
                    // stay stored.
                    if (index < 0) {
                        throw new RuntimeException(obvCodePoint + " is not found in the model " + filename);
                    }

                    this.setProbability( // assign the probability to the observation(category) state pair
                            Integer.parseInt(indexes[0]),  // value for axis i according to previous index 0
                            Integer.parseInt(indexes[1]),  // value for axis j according to previous index 1
                            index, // index in the code point table matching the codepoint read from the model file
                            Double.parseDouble(strArr[1]));
                }
            }
        }
    }

    @Override
    public void loadFromDictionary(String filename) throws IOException, Take5Exception {
        MappedByteBuffer mbb = Files.map(new File(filename), FileChannel.MapMode.READ_ONLY);

        Take5Dictionary t5dict = new Take5DictionaryBuilder(mbb).build();

        // Every (i, j, observation) key must be present in the dictionary; unlike the
        // two-parameter table, a missing key throws instead of leaving zero.
        for (int i = 0; i < isize + 2; i++) {
            for (int j = 0; j < jsize; j++) {
                int k = 0;
                while (k < ksize) {
                    int obvCodepoint = obvTable.get(k).codepoint;
                    String key = i + "|" + j + "|" + obvCodepoint;
                    Take5Match match;
                    try {
                        match = t5dict.matchExact(key);
                        if (match != null) {
                            double prob = match.getDoubleValue();
                            this.setProbability(i, j, obvTable.get(k).tableIndex, prob);
                            // k only advances on a match, and a miss throws, so the loop cannot
                            // spin on the same key.
                            k++;
                        } else {
                            throw new RuntimeException(key + " is not found in the model " + filename);
                        }
                    } catch (Take5Exception exception) {
                        throw new RuntimeException(exception);
                    }
                }
            }
        }
    }

    @Override
    public void saveToFlatFile(String filename) throws IOException {
        final CharSink sink = Files.asCharSink(new File(filename), Charsets.UTF_8);
        try (Writer br = sink.openBufferedStream()) {
            for (int i = 0; i < isize + 2; i++) {
                for (int j = 0; j < jsize; j++) {
                    for (int k = 0; k < ksize; k++) {
                        // Values below 1e-300 are zeroed in the table itself before writing, so
                        // saving also changes the in-memory state.
                        if (table.get(i, j, k) < 1e-300) {
                            this.setProbability(i, j, k, 0.0);
                        }
                        // Keys are written with the code point, matching what loadFromFlatFile
                        // expects, e.g. "1|0|65\t0.25".
                        br.write(i + "|" + j + "|" + obvTable.get(k).codepoint + "\t" + table.get(i, j, k) + System.getProperty("line.separator"));
                    }
                }
            }
        }
    }

    /**
     * Sets the probability to the values indexed by i, j, k.
     */
    public void setProbability(int i, int j, int k, double d) {
        table.set(i, j, k, d);
    }

    /**
     * Gets the probability from the  values indexed by i, j, k.
     */
    public double getProbability(int i, int j, int k) {
        return table.get(i, j, k);
    }
}
