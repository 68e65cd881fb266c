/*
 * Loads a per-language stopword list from a text file, always adds every single punctuation
 * character, and then answers exact, case-sensitive membership tests. A shared static set of
 * punctuation is built once when the class loads, and each instance copies it into its own set
 * after reading the file. A null or missing file path yields a punctuation-only set, while a read
 * failure is rethrown as RosetteRuntimeException.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.tvec.resolvers;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.EmbeddingDirectory;
import com.dorrolia.shaded.com.dorrolia.rosette.tvec.MiscUtils;
import com.dorrolia.shaded.com.google.common.base.Charsets;
import com.dorrolia.shaded.com.google.common.collect.Sets;
import com.dorrolia.util.LanguageCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read and interpret a stopwords file in a generous way.
 */
public class Stopwords {
    private static final Logger LOG = LoggerFactory.getLogger(Stopwords.class);
    private final static Set<String> PUNCT = Sets.newHashSet();
    private final Set<String> stopwords = Sets.newHashSet();

    static {
        final Pattern unicodePunct = Pattern.compile("\\p{Punct}", Pattern.UNICODE_CHARACTER_CLASS);
        final Pattern asciiPunct = Pattern.compile("\\p{Punct}");
        // Scans every char value and matches both the Unicode and the ASCII sense of \p{Punct}.
        // The set therefore holds only one-character strings, so a run of punctuation such as
        // three dots is not matched as one word.
        for (int i = 0; i < 65536; i++) {
            final String s = Character.toString((char) i);
            if (unicodePunct.matcher(s).matches() || asciiPunct.matcher(s).matches()) {
                PUNCT.add(s);
            }
        }
    }

    /**
     * @param directory where to find the stopwords files
     * @param languageCode for what language
     */
    public Stopwords(Path directory, LanguageCode languageCode) {
        // Expects a file named stopwords_ followed by the normalized language's two-letter ISO
        // 639-1 code and .txt.
        initialize(directory.resolve("stopwords_" + MiscUtils.normalizeNonStandardExtended(languageCode).ISO639_1() + ".txt"),
                languageCode);
    }

    public Stopwords(EmbeddingDirectory directory, LanguageCode langCode) {
        initialize(directory.stopwordsPath(langCode), langCode);
    }

    private void initialize(Path stopwordPath, LanguageCode langCode) {
        if (stopwordPath != null && Files.exists(stopwordPath)) {
            try (BufferedReader reader = Files.newBufferedReader(stopwordPath, Charsets.UTF_8)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Ignore the metadata in the line; keep only the text before '|' and '#'.
                    int pos = line.indexOf('|');
                    if (pos != -1) {
                        line = line.substring(0, pos);
                    }
                    pos = line.indexOf('#');
                    if (pos != -1) {
                        line = line.substring(0, pos);
                    }
                    line = line.trim();
                    if (!line.isEmpty()) {
                        stopwords.add(line);
                    }
                }
            } catch (IOException e) {
                throw new RosetteRuntimeException(e);
            }
        }

        if (stopwords.isEmpty()) {
            LOG.debug("No stopwords for language {}, using just punct", langCode.ISO639_3());
        }
        stopwords.addAll(PUNCT);
    }
    /**
     * Useful predicate.
     * @param word word to test
     * @return yes or no.
     */
    public boolean isStopword(String word) {
        return stopwords.contains(word);
    }
}
