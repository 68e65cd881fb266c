/*
 * Converts the pipe-delimited dinflections.data file under hebrew-data in the working directory
 * into a UTF-8 tab-delimited .txt file. Each line's text before the first pipe becomes a
 * normalized key, and convertRestOfLine rewrites the other fields. Consecutive lines with the same
 * key are merged onto one output line, joined by INFLECTION_SEPARATOR.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb;

import com.dorrolia.rosette.RosetteRuntimeException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Normalize the .data file, converting it to a tab-delimited format.
 */
public final class ConvertToT5Format {
    /**
     * Unicode Private Use Area character placed between the merged inflection entries of one key.
     */
    static final char INFLECTION_SEPARATOR = '\uE000';

    private static final String DICT_PATH = "/hebrew-data";

    private ConvertToT5Format() {
    }

    public static void main(String[] args) throws IOException {
        String path = new File(".").getPath();
        convert(path + DICT_PATH + "/dinflections");
    }

    private static void convert(String fileName) throws IOException {
        try (BufferedReader bufRead = new BufferedReader(new InputStreamReader(
                new FileInputStream(fileName + ".data"), StandardCharsets.UTF_8));
                BufferedWriter out = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(fileName + ".txt"),
                                StandardCharsets.UTF_8))) {

            String line = bufRead.readLine();
            String prevKey = "";
            while (line != null) {
                // Lines without a pipe are skipped silently.
                int idx = line.indexOf('|');
                if (idx != -1) {
                    String key = Normalization.normalize(line.substring(0, idx), true);
                    String restOfLine = line.substring(idx + 1);
                    restOfLine = convertRestOfLine(restOfLine);
                    // Only adjacent lines merge, so a key that reappears later starts a new output
                    // line.
                    if (key.equals(prevKey)) {
                        // same word form, more info for inflection
                        out.write(" " + INFLECTION_SEPARATOR + restOfLine);
                    } else {
                        // The newline closes the previous record, so none is written before the
                        // first one; the last record is closed after the loop.
                        if (!prevKey.isEmpty()) {
                            out.write('\n');
                        }
                        out.write(key + "\t" + restOfLine);
                    }
                    prevKey = key;
                }
                line = bufRead.readLine();
            }
            out.write('\n');
        }
    }

    private static String convertRestOfLine(String restOfLine) {
        // split drops trailing empty strings, so at least ten fields must remain or the indexing
        // below throws.
        String[] fields = restOfLine.split("\\|");
        fields[3] = Normalization.normalize(fields[3], true);
        try {
            fields[6] = URLDecoder.decode(fields[6], StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new RosetteRuntimeException(e);
        }
        // The appended space leaves a character to keep when the field is empty, and it
        // un-finalizes the last letter: "k" becomes final kaf, then plain kaf because a space
        // follows it.
        fields[9] = Normalization.normalize(fields[9] + " ", true).substring(0, 1);
        return String.join("|", fields);
    }
}
