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
 * Parses TSV entries for JLA, converting them to an intermediate {@link JapaneseWordInfo}, and then outputting a Take5 binary.
 *
 * This method of building a Take5 from a TSV is very memory intensive.
 */
public class JapaneseWordInfoTsvParser {

    private final BufferedReader reader;

    /**
     * Constructor for the TSV parser. No validation is done against the inputs.
     * @param reader The input reader with the TSV formatted entries in the following format:
     *               TSV needs to contain the following headers:
     *               - key (the Take5 key; entries with the same key are merged)
     *               - pos (a comma delimited list of Part-Of-Speech short-names (eg. "n,vs"))
     *               - subpos (a comma delimited list of SubPart-Of-Speech short-names (eg. "fw,vs"))
     *               - conjug (a comma delimited list of conjugation short-names (eg. "nid,ts"))
     *               - flags (a comma delimited list of flag short-names (eg. "ne,pe"))
     *               - decompPattern (a comma delimited list of decomposition patterns for the key (eg. "1,1,1"))
     */
    public JapaneseWordInfoTsvParser(BufferedReader reader) {
        this.reader = reader;
    }

    /**
     * Converts the TSV into a Take5 binary.
     * @param out The output Take5 file
     * @throws IOException
     * @throws Take5BuildException
     */
    public void toTake5(File out) throws IOException, Take5BuildException {
        // Create builders.
        Take5Builder builder = new Take5BuilderFactory().build();
        Take5EntryPoint entryPoint = builder.newEntryPoint("main");
        // The TreeMap merges rows that share a key. It iterates keys in String order, and that is
        // the order the pairs are loaded into the entry point.
        Map<String, JapaneseWordInfo> wordInfoMap = new TreeMap<>();

        // Consume header.
        reader.readLine();
        // Starting with an empty string makes the first pass skip the body and read the first data
        // row.
        String line = "";

        while (line != null) {
            if (!line.isEmpty()) {
                // Keep trailing empty fields.
                String[] items = line.split("\t", -1);

                // More than six columns is an error. Fewer are padded by copyOf with null, so
                // missing trailing columns reach splitCommaDelimitedField as null.
                if (items.length > 6) {
                    throw new RuntimeException("malformed TSV");
                }

                items = Arrays.copyOf(items, 6);
                String key = items[0];
                int pos = JapanesePosData.posStringsToBitfield(TsvParser.splitCommaDelimitedField(items[1]));
                int subpos = JapanesePosData.subposStringsToBitfield(TsvParser.splitCommaDelimitedField(items[2]));
                int conjug = JapanesePosData.conjugStringsToBitfield(TsvParser.splitCommaDelimitedField(items[3]));
                int flags = JapanesePosData.flagsStringsToBitfield(TsvParser.splitCommaDelimitedField(items[4]));
                List<String> decompPatternList = TsvParser.splitCommaDelimitedField(items[5]);
                byte[] decompPattern = new byte[decompPatternList.size()];

                for (int i = 0; i < decompPattern.length; i++) {
                    // A non-numeric value throws NumberFormatException. Values are narrowed to a
                    // byte, so 300 is stored as 44 (300 - 256).
                    decompPattern[i] = (byte) Integer.parseInt(decompPatternList.get(i));
                }

                // An empty pattern array is serialized with count 0 and read back as null.
                JapaneseWordInfo.Entry entry = new JapaneseWordInfo.Entry(pos, subpos, conjug, flags, decompPattern);

                // Build the word info.
                if (wordInfoMap.containsKey(key)) {
                    // Rows with a repeated key are appended to the existing word info in file
                    // order.
                    wordInfoMap.get(key).addEntry(entry);
                } else {
                    JapaneseWordInfo wordInfo = new JapaneseWordInfo.Builder().entry(entry).build();
                    wordInfoMap.put(key, wordInfo);
                }
            }
            line = reader.readLine();
        }

        // Build Take5 entries.
        List<Take5Pair> take5Pairs = new ArrayList<>();
        wordInfoMap.forEach((k, v) -> {
            // Payloads are always little-endian, whatever the platform order.
            take5Pairs.add(new ComparableTake5Pair(new ReusableTake5Pair(k, v.toTake5Payload(ByteOrder.LITTLE_ENDIAN).toByteArray(), 1)));
        });

        entryPoint.loadContent(take5Pairs.iterator());
        // Every row's word info stays in memory until this build finishes.
        builder.buildToSink(Files.asByteSink(out));
    }
}
