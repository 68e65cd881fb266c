/*
 * Converts a tab-separated reading list into a Take5 binary file. After one header line is
 * skipped, each non-empty line supplies a key and a comma-separated readings field. The readings
 * are encoded through JapaneseReadingDictionary.readingsToTake5Payload. All pairs are held in
 * memory, then loaded into a single entry point named "main" before the binary is written to the
 * output file.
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
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JapaneseReadingTsvParser {
    private final BufferedReader reader;

    public JapaneseReadingTsvParser(BufferedReader reader) {
        this.reader = reader;
    }

    public void toTake5(File out) throws IOException, Take5BuildException {
        Take5Builder builder = new Take5BuilderFactory().build();
        Take5EntryPoint entryPoint = builder.newEntryPoint("main");

        // Eat header
        reader.readLine();

        List<Take5Pair> take5Pairs = new ArrayList<>();

        String line = "";
        while (line != null) {
            if (!line.isEmpty()) {
                // The -1 limit keeps trailing empty fields, so "key\t" yields two items; a line
                // with more than two fields is rejected.
                String[] items = line.split("\t", -1);
                if (items.length > 2) {
                    throw new RuntimeException("malformed TSV");
                }
                // Because of the padding, a line with only a key gets a null items[1] instead of
                // raising an index error.
                items = Arrays.copyOf(items, 6);
                String key = items[0];
                List<String> readings = TsvParser.splitCommaDelimitedField(items[1]);
                // Payloads are always written little-endian here.
                Take5Payload payload = JapaneseReadingDictionary.readingsToTake5Payload(readings, ByteOrder.LITTLE_ENDIAN);
                take5Pairs.add(new ComparableTake5Pair(new ReusableTake5Pair(key, payload.toByteArray(), 1)));
            }

            line = reader.readLine();
        }

        entryPoint.loadContent(take5Pairs.iterator());
        builder.buildToSink(Files.asByteSink(out));
    }
}
