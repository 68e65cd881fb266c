/*
 * Walks a Take5 dictionary and writes one tab-separated row of key and readings for each accepted
 * key. It wraps that same dictionary in a ChineseReadingDictionary set to tone-number output with
 * every reading, word lookup, syllables joined by '|' and readings joined by ','. This matches the
 * bar- and comma-delimited format that ChineseReadingTsvParser reads back in. The constructor
 * writes the header line before any row.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.ITake5Dictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Take5DictionaryX;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.rosette.internal.take5.Take5Walker;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints the Tab-Separated Values of the readings of all keys.
 *
 */
class ChineseReadingTake5Walker implements Take5Walker {

    private static final char DEFAULT_SUBSTITUTION_CHARACTER = '?';

    private final ChineseReadingDictionary dictionary;
    private final Writer out;

    ChineseReadingTake5Walker(Take5Dictionary dictionary, Writer out) throws IOException {
        List<ITake5Dictionary> dictionaries = new ArrayList<>();
        dictionaries.add(new Take5DictionaryX(dictionary));
        Converter converter = ReadingType.TONE_NUMBERS.getConverter(false);
        //                                                  generateAll  byCharacter  separateSyllables
        this.dictionary = new ChineseReadingDictionary(dictionaries, converter,     true,       false,              true, '|', DEFAULT_SUBSTITUTION_CHARACTER);
        this.out = out;
        // write header
        out.write("Key\tReadings\n");
    }

    @Override
    protected final void finalize() {}

    @Override
    public void foundAccept(Take5Match match, char[] buffer, int buflen) {
        // The key is only the first match-length chars of the walker's buffer, not buflen.
        final String key = new String(buffer, 0, match.getLength());
        try {
            // trim drops the trailing tab when a key yields no readings, and also any edge
            // whitespace.
            out.write(String.format("%s\t%s", key, String.join(",", dictionary.getReadings(key))).trim() + "\n");
        } catch (IOException e) {
            // IOException is wrapped because the walker callback cannot throw checked exceptions.
            throw new RuntimeException("cannot write TSV", e);
        }
    }

    /**
     * Only accepted keys produce rows, so this callback and foundBoth write nothing.
     */
    @Override
    public void foundLimit(Take5Match match, char[] buffer, int buflen) {
    }

    @Override
    public void foundBoth(Take5Match match, char[] buffer, int buflen) {
    }

}
