/*
 * Loads a unigram language model that is stored as a memory-mapped Take5 dictionary, and answers
 * integer lookups for single tokens from it. lookup finds the model file for a name's language and
 * entity type through the data-file configuration. It returns one shared instance per file and
 * builds that instance under a lock on first use. get finds the token's exact match and reads the
 * int stored at that match's offset, returning 0 when the token is absent. The reserved key
 * "<NBINS>" holds the bin count, which calculateDesiredBinProportions uses to measure how a
 * training file's tokens spread over the bins.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.Pathnames;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UnigramModelT5 implements IUnigramModel {

    /**
     * Shared across all callers and keyed by the resolved model file, so each file is mapped and
     * parsed at most once per JVM.
     */
    private static final Map<File, UnigramModelT5> INSTANCES = new ConcurrentHashMap<>();

    private Take5Dictionary t5dict;
    private ByteBuffer t5dictData;

    public UnigramModelT5(File unigramLMPath) throws IOException, Take5Exception {
        // The mapping stays valid after the stream and channel are closed, so the dictionary can
        // keep reading it once this block ends.
        try (FileInputStream fis = new FileInputStream(unigramLMPath)) {
            FileChannel fc = fis.getChannel();
            MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            t5dict = new Take5Dictionary(mbb, fc.size());
            t5dictData = t5dict.getData();
        }
    }

    public static UnigramModelT5 lookup(Name name, String path) throws IOException, Take5Exception {
        DataFileConfiguration cfg = DataFileConfiguration.getConfiguration(new Pathnames().getBTRootDirectory(), path);
        File unigramLMPath = cfg.lookup(String.format(
            "%s_%s", name.getLanguage().ISO639_3(), NEConstants.toString(name.getEntityType())));
        // No file is configured for this language and entity type; the caller has to handle the
        // null, as UnigramService does by substituting a model that is always empty.
        if (unigramLMPath == null) {
            return null;
        }

        // double-check with a lock.
        UnigramModelT5 rv = INSTANCES.get(unigramLMPath);
        if (rv != null) {
            return rv;
        }
        synchronized (INSTANCES) {
            // A second read inside the lock stops two threads that both missed the first get from
            // mapping the same file twice.
            rv = INSTANCES.get(unigramLMPath);
            if (rv != null) {
                return rv;
            }
            rv = new UnigramModelT5(unigramLMPath);
            INSTANCES.put(unigramLMPath, rv);
            return rv;
        }
    }

    @Override
    public boolean containsKey(String token){
        // Only the presence of an exact match matters here; the stored value is not read.
        Take5Match match = t5dict.matchExact(token);
        return match != null;
    }

    @Override
    public int get(String token){
        try {
            int count = 0;
            Take5Match match = t5dict.matchExact(token);
            if (match != null) {
                // The stored value is a 4-byte int read at the match's offset in the dictionary's
                // data buffer.
                count = t5dictData.getInt(match.getOffsetValue());
            }
            return count;
        } catch (Take5Exception ex) {
            // The checked dictionary exception is rethrown unchecked so that get still fits the
            // IUnigramModel signature.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Learn thresholds from training data.
     * @param pathForLearningThresholds - path to training data from which thresholds would be estimated.
     * @param normalize - whether names are lowercased before tokenizing.
     * @return binProportions - one proportion per bin of the model, the desired proportions of
     *         tokens in pathForLearningThresholds that fall in each bin.
     * @throws IOException
     */
    public double[] calculateDesiredBinProportions(File pathForLearningThresholds, boolean normalize) throws IOException {

        // The bin count is stored in the model under a reserved key; if that key is missing, nBins
        // is 0 and every token falls outside the bins.
        int nBins = get("<NBINS>");
        int [] binCounts = new int[nBins];

        String line;
        int tokenCount = 0;
        try (BufferedReader in =
            new BufferedReader(
                new InputStreamReader(
                    new FileInputStream(pathForLearningThresholds), StandardCharsets.UTF_8))) {
            while ((line = in.readLine()) != null) {
                // Only the first tab-separated field is used; for example, "Anna Maria\tPERSON"
                // yields the tokens "Anna" and "Maria".
                String[] fields = line.split("\t");
                String name = fields[0];
                if (normalize) {
                    name = name.toLowerCase();
                }
                String[] tokens = name.split("\\s+");
                for (String token : tokens) {
                    // A name with leading whitespace makes split produce an empty first element,
                    // which must not be counted as a token.
                    if (token.isEmpty()) {
                        continue;
                    }
                    tokenCount++;
                    double oldBin = get(token);

                    // A token that is not in the model gets 0 and so lands in bin 0.
                    int binFloored = (int) Math.floor(oldBin);
                    // Tokens whose bin is nBins or higher still count toward tokenCount but toward
                    // no bin, so the proportions can add up to less than 1. With nBins 3 and token
                    // values 0, 2 and 5, binCounts is [1,0,1] and the result is [1/3, 0, 1/3].
                    if (binFloored < nBins) {
                        binCounts[binFloored]++;
                    }
                }
            }
        }

        double[] binProportions = new double[nBins];
        // When assertions are disabled and the file holds no tokens, each proportion is computed
        // as 0.0/0 and comes out as NaN.
        assert(tokenCount != 0);
        for (int i = 0; i < binCounts.length; i++) {
            binProportions[i] = (double) binCounts[i] / tokenCount;
        }
        return binProportions;
    }
}
