package com.dorrolia.rni.match.internal;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.util.NEConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unigram model backed by a memory-mapped Take5 dictionary. Instances are cached per model file.
 */
public final class UnigramModelT5 implements IUnigramModel {
  /**
   * Keyed by the resolved model file, so every language and entity type whose configuration points
   * at the same file shares one mapped dictionary.
   */
  private static final Map<File, UnigramModelT5> INSTANCES = new ConcurrentHashMap<>();

  private Take5Dictionary t5dict;
  private ByteBuffer t5dictData;

  /**
   * @param unigramLMPath file path to Take5 unigram model
   * @throws IOException
   * @throws Take5Exception
   */
  public UnigramModelT5(File unigramLMPath) throws IOException, Take5Exception {
    try (FileInputStream fis = new FileInputStream(unigramLMPath)) {
      FileChannel fc = fis.getChannel();
      // The whole file is mapped read-only, and the mapping stays valid after the stream and
      // channel close at the end of this block.
      MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
      t5dict = new Take5Dictionary(mbb, fc.size());
      // get reads each entry's stored count from this buffer at the offset the dictionary match
      // gives.
      t5dictData = t5dict.getData();
    } //XXX How can we dispose of the UnigramModelT5 and its MappedByteBuffer?
  }

  /**
   * Creates or returns a Take5 unigram model for a given Name and overlay path. This is threadsafe.
   * @param name   the Name for which the model should be returned
   * @param path   overlay path with directory structure: [dir]/[ISO 639-3 lang code]_[PER|LOC|ORG]/[model file]
   * @return UnigramModelT5 for Name if it exists, else null
   * @throws IOException
   * @throws Take5Exception
   */
  public static UnigramModelT5 lookup(Name name, String path) throws IOException, Take5Exception {
    DataFileConfiguration cfg = DataFileConfiguration.getConfiguration(Pathnames.getOverlayRootDirectory(), path);
    File unigramLMPath =
            cfg.lookup(String.format("%s_%s", name.getLanguage().ISO639_3(), NEConstants.toString(name.getEntityType())));
    if (unigramLMPath == null) {
      return null;
    }

    // Lock-free fast path, then a recheck under the lock so two threads that miss at the same time
    // load the file only once.
    UnigramModelT5 rv = INSTANCES.get(unigramLMPath);
    if (rv != null) {
      return rv;
    }

    synchronized (INSTANCES) {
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
  public boolean containsKey(String token) {
    Take5Match match = t5dict.matchExact(token);
    return match != null;
  }

  @Override
  public int get(String token) {
    int count = 0;
    try {
      Take5Match match = t5dict.matchExact(token);
      if (match != null) {
        // An entry's value is a 4-byte int at the match offset; a token that is not present leaves
        // the count at 0.
        count = t5dictData.getInt(match.getOffsetValue());
      }
      return count;
    } catch (Take5Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Read in names from file and record proportion of names that fall in each frequency bin.
   * @param pathForLearningThresholds short entity names filename
   * @param normalize - normalize input (case)
   * @return - fractional representation of names per bin
   * @throws IOException
   */
  public double[] calculateDesiredBinProportions(File pathForLearningThresholds, boolean normalize) throws IOException {
    // The "<NBINS>" entry holds the bin count; a model without it gives 0, so both arrays are
    // empty.
    int nBins = get("<NBINS>");
    int[] binCounts = new int[nBins];
    int tokenCount = 0;
    try (BufferedReader in = new BufferedReader(
            new InputStreamReader(new FileInputStream(pathForLearningThresholds), StandardCharsets.UTF_8))) {
      String line;
      while ((line = in.readLine()) != null) {
        // Only the first tab-separated column is taken as the name.
        String name = line.split("\t")[0];
        if (normalize) {
          name = name.toLowerCase(Locale.ROOT);
        }
        // Leading whitespace or a blank line gives an empty token, which is skipped.
        String[] tokens = name.split("\\s+"); //split on spaces
        for (String token : tokens) {
          if (token.isEmpty()) {
            continue;
          }
          tokenCount++;
          double oldBin = get(token);
          int binFloored = (int) Math.floor(oldBin);
          // Tokens at bin nBins or above fall in no bin but still count in the denominator. With
          // 10 tokens and 2 of them beyond the last bin, the proportions sum to 0.8.
          if (binFloored < nBins) {
           binCounts[binFloored]++;
          }
        }
      }
    }
    double[] binProportions = new double[nBins];
    assert(tokenCount != 0);
    for (int i = 0; i < binCounts.length; i++) {
      binProportions[i] = (double) binCounts[i] / (double) tokenCount;
    }
    return binProportions;
  }

}
