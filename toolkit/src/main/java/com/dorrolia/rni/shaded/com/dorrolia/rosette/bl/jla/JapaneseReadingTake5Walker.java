/*
 * Dumps a Take5 reading dictionary as tab-separated text while the dictionary is walked. The
 * constructor writes the header row and wraps the dictionary in a JapaneseReadingDictionary. Each
 * complete key reported to foundAccept is looked up again through that wrapper and written with
 * its raw readings.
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

class JapaneseReadingTake5Walker implements Take5Walker {
    private final JapaneseReadingDictionary dictionary;
    private final Writer out;

    JapaneseReadingTake5Walker(Take5Dictionary dictionary, Writer out) throws IOException {
        final List<ITake5Dictionary> dictionaries = new ArrayList<>();
        dictionaries.add(new Take5DictionaryX(dictionary));
        // The wrapper is neither by-character nor syllable-separating, so the '|' separator plays
        // no part in mainGetReadings.
        this.dictionary = new JapaneseReadingDictionary(dictionaries, false, false, '|');
        this.out = out;
        out.write("Key\tReadings\n");
    }

    /**
     * Intentionally does nothing.
     */
    @Override protected final void finalize() {}

    @Override
    public void foundAccept(Take5Match match, char[] buffer, int buflen) {
        // Only the first match.getLength() chars of buffer form the key.
        String key = new String(buffer, 0, match.getLength());
        try {
            // Readings keep their '-' and '.' markers and are joined with commas; trim drops the
            // trailing tab when the reading list is empty.
            out.write(
                    (String.format("%s\t%s", key, String.join(",", dictionary.mainGetReadings(key, false)))).trim() +
                            "\n");
        } catch (IOException e) {
            // Writer failures are rethrown unchecked because the walker callbacks declare no
            // checked exceptions.
            throw new RuntimeException("cannot write TSV", e);
        }
    }

    /**
     * The limit and both callbacks write nothing, so only accepted keys appear in the output.
     */
    @Override
    public void foundLimit(Take5Match match, char[] buffer, int buflen) {
    }

    @Override
    public void foundBoth(Take5Match match, char[] buffer, int buflen) {

    }
}
