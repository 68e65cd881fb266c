/*
 * Holds a three-index probability table with an observation axis, and saves or loads it as
 * tab-separated "i|j|codepoint" lines or from a Take5 dictionary keyed the same way. The
 * observation's codepoint appears in the key, and obvTable maps it back to the third table index
 * on load. The first index has SPECIAL_CLOUD_NUM extra slots, which every save and load loop
 * covers.
 */
package com.dorrolia.rlp.names.hmm.probability;

import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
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

/** Cloud index start from 2 **/
public class ThreeParamProbTable implements PersistentProbTable {

    protected Flat3DArray table;

    protected List<HMMObservation> obvTable = Lists.newArrayList();

    /**
     * These hold the sizes before the first-index offset; loops add SPECIAL_CLOUD_NUM themselves.
     */
    private int isize, jsize, ksize;

    public ThreeParamProbTable(int isize, int jsize, List<HMMObservation> obvStrTable) {
        this.isize = isize;
        this.jsize = jsize;
        // Copies the entries into this table's own list, so later additions to the caller's list
        // do not change ksize.
        obvTable.addAll(obvStrTable);
        ksize = obvTable.size(); ;
        // the i dimension size + SPECIAL_CLOUD_NUM because of that offset in its index
        table = new Flat3DArray(this.isize + HMMGraph.SPECIAL_CLOUD_NUM, this.jsize, ksize);
    }

    public ThreeParamProbTable(int isize, int jsize, int ksize) {
        this.isize = isize;
        this.jsize = jsize;
        this.ksize = ksize;
        for (int i = 0 ; i < ksize ; i++) {
            // Without given observations, obvTable gets ksize entries built from (i, i), so keys
            // and lookups use these.
            obvTable.add(new HMMObservation(i, i));
        }

        // the i dimension size + SPECIAL_CLOUD_NUM because of that offset in its index
        table = new Flat3DArray(isize + HMMGraph.SPECIAL_CLOUD_NUM, jsize, ksize);
    }

    @Override
    public void loadFromFlatFile(String filename) throws IOException {
        CharSource source = Files.asCharSource(new File(filename), Charsets.UTF_8);
        try(BufferedReader br = source.openBufferedStream()) {
            String line;
            while ((line = br.readLine()) != null) {
                // Strips any byte-order mark so the first line's index still parses.
                line = line.replace("\uFEFF", "");
                String[] strArr = line.split("\t");
                // Lines without a tab-separated value are skipped.
                if (strArr.length > 1) {
                    String[] indexes = strArr[0].split("\\|");
                    int obvCodePoint = Integer.parseInt(indexes[2]);
                    int index = -1;
                    // Linear search for the codepoint; the first matching observation decides the
                    // table index.
                    for (HMMObservation o: obvTable) {
                        if (o.codepoint == obvCodePoint) {
                            index =  o.tableIndex;
                            break;
                        }
                    }
                    // An unknown codepoint aborts the whole load with a RuntimeException.
                    if (index < 0) {
                        throw new RuntimeException(obvCodePoint + " is not found in the model "+filename);
                    }
                    setProbability(Integer.parseInt(indexes[0]), Integer.parseInt(indexes[1])
                            , index, Double.parseDouble(strArr[1]));

                }
            }
        }
    }

    @Override
    public void loadFromDictionary(String filename) throws IOException, Take5Exception {
        MappedByteBuffer mbb = Files.map(new File(filename), FileChannel.MapMode.READ_ONLY);
        Take5Dictionary t5dict = new Take5DictionaryBuilder(mbb).build();
        // Every i, j, k key must be present in the dictionary; the first missing key aborts with a
        // RuntimeException.
        for (int i = 0; i < isize + HMMGraph.SPECIAL_CLOUD_NUM; i++)
            for (int j = 0; j < jsize; j++)
                for (int k = 0; k < ksize; k++) {
                    int obvCodepoint = obvTable.get(k).codepoint;
                    String key = i + "|" + j + "|" + obvCodepoint;
                    try {
                        Take5Match match = t5dict.matchExact(key);
                        if (match != null) {
                            double prob = match.getDoubleValue();
                            setProbability(i, j, obvTable.get(k).tableIndex, prob);
                        } else {
                            throw new RuntimeException(key + " is not found in the model "+filename);
                        }
                    } catch (Take5Exception e) {
                        throw new RuntimeException(e);
                    }
                }
    }

    @Override
    public void saveToFlatFile(String filename) throws IOException {
        CharSink sink = Files.asCharSink(new File(filename), Charsets.UTF_8);

        try(Writer br = sink.openBufferedStream()) {
            for (int i = 0; i < isize + HMMGraph.SPECIAL_CLOUD_NUM; i++)
                for (int j = 0; j < jsize; j++)
                    for (int k = 0; k < ksize; k++) {
                        // Values below 1e-300, negatives included, are zeroed in the table itself,
                        // not just in the file, so saving changes the in-memory data.
                        if (table.get(i, j, k) < 1e-300) setProbability(i, j, k, 0.0);
                        br.write(i + "|" + j + "|" + obvTable.get(k).codepoint + "\t" + table.get(i, j, k) + System.lineSeparator());
                    }
        }
    }

    public void setProbability(int i, int j, int k, double d) {
        table.set(i, j, k, d);
    }

    public double getProbability(int i, int j, int k) {
        return table.get(i, j, k);
    }

}
