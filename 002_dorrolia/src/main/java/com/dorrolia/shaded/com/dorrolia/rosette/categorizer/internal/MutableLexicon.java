/*
 * Keeps a two-way mapping between words and ordinals numbered from 1, so 0 is free to mean "not
 * found". The mapping is filled from a one-word-per-line file or grown by adding feature keys, and
 * it can be written back in ordinal order. Reading that output back through the file constructor
 * gives the same ordinals. Reverse lookup only works when it was enabled at construction, because
 * only then is the word list kept beside the map.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import com.dorrolia.it.unimi.dsi.fastutil.objects.Object2IntMap;
import com.dorrolia.it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.google.common.base.Charsets;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A lexicon implementation supporting mutation.
 */
public final class MutableLexicon implements Lexicon {
    private static final Logger LOG = LoggerFactory.getLogger(MutableLexicon.class);

    /**
     * Maps each word to its ordinal, which starts at 1.
     */
    private final Object2IntMap<String> entries;
    /**
     * Index i holds the word with ordinal i + 1; filled only when allowLookupByOrdinal is set.
     */
    private final List<String> orderedWords;
    private final boolean allowLookupByOrdinal;

    /**
     * Initializes lexicon from text file, one entry per line.
     * @param presetPath file to load from
     * @throws IOException unlikely
     */
    public MutableLexicon(Path presetPath, boolean allowLookupByOrdinal) throws IOException {
        this.allowLookupByOrdinal = allowLookupByOrdinal;
        orderedWords = Lists.newArrayList();
        entries = new Object2IntOpenHashMap<>();
        int currentNum = 0;
        try (BufferedReader in = Files.newBufferedReader(presetPath, Charsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                // Line n of the file gets ordinal n, so the first line is 1.
                currentNum = currentNum + 1;

                // A repeated line would get a second ordinal for the same word, so loading stops
                // with an exception.
                if (entries.containsKey(line)) {
                    String msg = String.format("%s: duplicate key: %s", presetPath.getFileName(), line);
                    throw new RosetteRuntimeException(msg);
                }

                if (allowLookupByOrdinal) {
                    orderedWords.add(line);
                }
                entries.put(line, currentNum);
            }
        }
        LOG.info("allowLookupByOrdinal: {}", this.allowLookupByOrdinal);
    }

    public MutableLexicon(boolean allowLookupByOrdinal) {
        this.allowLookupByOrdinal = allowLookupByOrdinal;
        orderedWords = Lists.newArrayList();
        entries = new Object2IntOpenHashMap<>();
        LOG.info("allowLookupByOrdinal: {}", this.allowLookupByOrdinal);
    }

    /**
     * Adds entries from feature keys to this lexicon.
     * @param features to add
     */
    @Override
    public void add(Features features) {
        for (String feature : features.getKeys()) {
            String word = feature;
            if (!entries.containsKey(word)) {
                // New words continue the numbering after existing entries: with 3 entries, the
                // next unseen key gets 4. Keys already present keep their ordinal.
                entries.put(word, entries.size() + 1);
                if (allowLookupByOrdinal) {
                    orderedWords.add(word);
                }
            }
        }
    }

    /**
     * Looks up ordinal for entry.
     * @param word to look up
     * @return ordinal or 0 if word was not found
     */
    @Override
    public int lookup(String word) {
        // Ordinals start at 1, so the map's default of 0 for a missing key marks an unknown word.
        return entries.getInt(word);
    }

    public String lookupOrdinal(int ordinal) {
        // The list is also empty for a lexicon that allows ordinal lookup but holds no words yet,
        // so that case throws too.
        if (orderedWords.isEmpty()) {
            throw new UnsupportedOperationException("This lexicon doesn't support Look up by ordinal! It can be configured during instantiation.");
        }
        // An ordinal of 0 or one above size() fails with the list's index exception.
        return orderedWords.get(ordinal - 1); // ordinal starts from 1
    }

    /**
     * Opens the file as UTF-8 and delegates; the inner write closes the stream.
     */
    @Override
    public void write(Path path) throws IOException {
        try (Writer out = Files.newBufferedWriter(path, Charsets.UTF_8)) {
            write(out);
        }
    }

    /**
     * Wrapping and closing the BufferedWriter also closes the caller's writer.
     */
    @Override
    public void write(Writer out) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(out)) {
            if (orderedWords.isEmpty()) {
                // Without the ordered list, the TreeMap sorts entries by ordinal so that line n of
                // the output is again the word with ordinal n.
                final Map<Integer, String> ordinalToWord = Maps.newTreeMap();
                for (String w : entries.keySet()) {
                    ordinalToWord.put(entries.get(w), w);
                }
                for (int ordinal : ordinalToWord.keySet()) {
                    writer.write(ordinalToWord.get(ordinal));
                    writer.newLine();
                }
            } else {
                for (String word : orderedWords) {
                    writer.write(word);
                    writer.newLine();
                }
            }
        }
    }

    @Override
    public int size() {
        return entries.size();
    }
}
