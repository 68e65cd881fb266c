/*
 * Builds a binary Take5 file from tab-separated text of key and comma-separated readings, each
 * reading holding '|'-separated syllables. Each line's readings are packed by
 * readingsToTake5Payload into a payload. All pairs are gathered in memory, loaded into a single
 * "main" entry point, and written to the output file.
 */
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Converts tab-separated text to binary Take5, with no case conversion on the keys.
 */
public class ChineseReadingTsvParser {

    private final BufferedReader reader;

    public ChineseReadingTsvParser(BufferedReader reader) {
        this.reader = reader;
    }

    public void toTake5(File out) throws IOException, Take5BuildException {
        Take5Builder builder = new Take5BuilderFactory().build();
        Take5EntryPoint entryPoint = builder.newEntryPoint("main");

        // The first line is dropped as a header whatever it holds.
        reader.readLine(); // skip header

        List<Take5Pair> take5Pairs = new ArrayList<>();
        // The loop starts with an empty line, which the blank check skips, so reading begins at
        // the second line.
        for (String line = ""; line != null; line = reader.readLine()) {
            if (line.isEmpty()) {
                // skip blank lines
                continue;
            }
            // The limit of -1 keeps trailing empty fields, so "key\t" gives two items with an
            // empty second field.
            String[] items = line.split("\t", -1);
            if (items.length > 2) {
                throw new RuntimeException("malformed TSV");
            }
            // A line with no tab is padded to two items, leaving items[1] null.
            items = Arrays.copyOf(items, 2);
            String key = items[0];

            List<String> readings = TsvParser.splitCommaDelimitedField(items[1]);
            Take5Payload payload = ChineseReadingDictionary.readingsToTake5Payload(key, readings);
            take5Pairs.add(new ComparableTake5Pair(new ReusableTake5Pair(key, payload.toByteArray(), 1)));
        }
        entryPoint.loadContent(take5Pairs.iterator());
        builder.buildToSink(Files.asByteSink(out));
    }

}
