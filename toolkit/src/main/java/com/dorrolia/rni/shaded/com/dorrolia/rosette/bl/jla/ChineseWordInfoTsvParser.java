package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rosette.internal.take5build.ReusableTake5Pair;
import com.dorrolia.rosette.internal.take5build.Take5BuildException;
import com.dorrolia.rosette.internal.take5build.Take5Builder;
import com.dorrolia.rosette.internal.take5build.Take5BuilderFactory;
import com.dorrolia.rosette.internal.take5build.Take5EntryPoint;
import com.dorrolia.rosette.internal.take5build.Take5Pair;
import com.dorrolia.shaded.com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * TSV that maps a string key to a delimited Chinese word info string.
 *
 * <p>
 * The word info string is composed of {@link ChineseWordInfo.Entry} fields.
 * {@link ChinesePosData} and {@link DecompPattern} are used to respectively
 * translate part of speech, type, rank, and decomposition pattern fields to
 * and from integers.
 * </p>
 *
 * <p>
 * Associated Take5 payload:
 * </p>
 *
 * <pre>
 * number of ChineseWordInfo.Entry items
 *   POS bitfield as int
 *   Type bitfield as int
 *   Rank bitfield as int
 *   number of decomp patterns
 *   decomp patterns as ints
 * ...
 * </pre>
 *
 * @see ChineseTake5Dictionary
 * @see ChineseWordInfo
 * @see ChineseWordInfo.Entry
 */
public class ChineseWordInfoTsvParser {
  private final BufferedReader reader;

  public ChineseWordInfoTsvParser(BufferedReader reader) {
    this.reader = reader;
  }

  /**
   * Duplicate keys merge: each later row adds an entry to the word info created for the first row
   * with that key.
   */
  public void toTake5(File out) throws IOException, Take5BuildException {
    Take5Builder builder = new Take5BuilderFactory().build();
    Take5EntryPoint entryPoint = builder.newEntryPoint("main");

    // A TreeMap, so the pairs reach loadContent sorted by key.
    Map<String, ChineseWordInfo> wordInfoMap = new TreeMap<>();
    // Omit header
    reader.readLine();
    // Starting at "" makes the first pass a no-op, because empty lines are skipped.
    for (String line = ""; line != null; line = reader.readLine()) {
      if (!line.isEmpty()) {
        // A limit of -1 keeps trailing empty fields, so a row whose decomposition field is empty
        // still splits into five fields.
        String[] items = line.split("\t", -1);
        if (items.length > 5) {
          throw new RuntimeException("malformed TSV");
        }
        // Rows with fewer than five fields are padded with null.
        items = Arrays.copyOf(items, 5);
        String key = items[0];
        int pos = ChinesePosData.posStringsToBitfield(TsvParser.splitCommaDelimitedField(items[1]));
        int type = ChinesePosData.typeStringsToBitfield(TsvParser.splitCommaDelimitedField(items[2]));
        int rank = ChinesePosData.rankStringsToBitfield(TsvParser.splitCommaDelimitedField(items[3]));
        List<String> decompPatternList = TsvParser.splitCommaDelimitedField(items[4]);
        byte[] decompPattern = new byte[decompPatternList.size()];
        for (int i = 0; i < decompPattern.length; i++) {
          // Values outside -128..127 wrap; for example, 200 becomes -56.
          decompPattern[i] = (byte) Integer.parseInt(decompPatternList.get(i));
        }
        ChineseWordInfo.Entry entry = new ChineseWordInfo.Entry(pos, type, rank, decompPattern);
        if (wordInfoMap.containsKey(key)) {
          wordInfoMap.get(key).addEntry(entry);
        } else {
          ChineseWordInfo wordInfo = new ChineseWordInfo.Builder().entry(entry).build();
          wordInfoMap.put(key, wordInfo);
        }
      }
    }
    List<Take5Pair> take5Pairs = new ArrayList<>();
    // Payloads are written little-endian, and readers must use the same order.
    wordInfoMap.forEach((k, v) ->
        take5Pairs.add(new ComparableTake5Pair(new ReusableTake5Pair(k, v.toTake5Payload(ByteOrder.LITTLE_ENDIAN).toByteArray(), 1)))
    );
    entryPoint.loadContent(take5Pairs.iterator());

    builder.buildToSink(Files.asByteSink(out));
  }
}
