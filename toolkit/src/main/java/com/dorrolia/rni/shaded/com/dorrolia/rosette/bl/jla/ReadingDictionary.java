package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.ITake5Dictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Take5DictionaryX;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5DictionaryBuilder;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.shaded.com.google.common.collect.Lists;
import com.dorrolia.shaded.com.ibm.icu.lang.UScript;
import com.dorrolia.shaded.internal.util.MappedPathCache;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the reading dictionaries to find the readings of Han characters.
 */
abstract class ReadingDictionary {
    protected static final char NO_SEPARATOR = '\ufffe';

    private final List<ITake5Dictionary> take5;
    /**
     * Whether the syllables of a reading are joined with the separator.
     */
    protected final boolean separateSyllables;
    /**
     * What separator to use for the reading(s), if any; NO_SEPARATOR means none.
     */
    protected char separator = NO_SEPARATOR;

    /**
     * The separator is used only when separateSyllables is true.
     */
    ReadingDictionary(List<ITake5Dictionary> take5, boolean separateSyllables, char separator) {
        this.take5 = take5;
        this.separateSyllables = separateSyllables;
        this.separator = separator;
    }

    /**
     * @param textString text for which the 'reading' is sought.
     * @return a list of all possible readings for the input string
     */
    protected List<String> getReadingsByCharacter(String textString) {
        // Empty text yields one empty reading. If any character yields no reading, the cartesian
        // product, and so the result, is empty.
        char[] text = textString.toCharArray();
        List<List<String>> readingsList = new ArrayList<>();

        for (int pos = 0; pos < text.length; pos++) {
            char t = text[pos];

            // Each entry of readingsList holds the alternative readings of one character, or the single
            // unchanged text of a run of non-Han characters, so that the cartesian product covers both.
            List<String> charReadingList = new ArrayList<>();

            if (hasSpecialReading(charReadingList, t)) {
                // A subclass handled this character.
                readingsList.add(charReadingList);
            } else {
                int script = UScript.getScript(t);

                if (script != UScript.HAN) {

                    // The character at pos always matches its own script, so the run holds at
                    // least one character.
                    int pos1 = pos;

                    // Collect the run of characters sharing this script, including the katakana middle dot
                    // and the katakana long vowel mark.
                    StringBuilder charReading = new StringBuilder();
                    while (pos1 < text.length) {
                        char c = text[pos1];
                        if (c == '\u30fb' || c == '\u30fc' || UScript.getScript(c) == script) {
                            charReading.append(c);
                        } else {
                            break;
                        }
                        ++pos1;
                    }

                    charReadingList.add(charReading.toString());
                    pos = pos1 - 1; // step back one so that the outer loop's increment doesn't skip a character.
                } else {
                    // Look up the readings of the single Han character in the dictionaries.
                    ITake5Dictionary[] dict = new ITake5Dictionary[1];

                    // dict is an out-parameter that lookup fills with the matching dictionary. The
                    // last argument is true only for the first character of the text.
                    addReadings(charReadingList, dict, lookup(text, pos, pos + 1, dict), readingsList.isEmpty());
                }

                readingsList.add(charReadingList);
            }
        }

        // Collect the combinations in a set so that there are no duplicates.
        Set<String> finalReadingsSet = new LinkedHashSet<>();

        // Two Han characters with 2 and 3 readings give 6 combinations, following the order of
        // each character's readings.
        for (List<String> innerList : Lists.cartesianProduct(readingsList)) {
            String sep = "";
            if (separateSyllables && separator != NO_SEPARATOR) {
                sep = String.valueOf(separator);
            }
            String listString = String.join(sep, innerList);
            finalReadingsSet.add(listString);
        }
        return new ArrayList<>(finalReadingsSet);
    }

    /**
     * Not all readings are easily derived for some languages/scripts.
     * Let the subclass handle readings for languages or scripts whose readings
     * are more complicated.
     */
    protected boolean hasSpecialReading(List<String> readingsList, char c) {
        return false;
    }

    /**
     * end is exclusive. Dictionaries are tried in list order and the first exact match wins; with
     * no match dict is left unchanged and null is returned.
     */
    protected Take5Match lookup(char[] text, int start, int end, ITake5Dictionary[] dict) {
        for (ITake5Dictionary t5d : take5) {
            Take5Match match = t5d.matchExact(text, start, end - start);
            if (match != null) {
                // Tell the caller which dictionary succeeded in this match.
                dict[0] = t5d;
                return match;
            }
        }
        return null;
    }

    /**
     * match is null when no dictionary had the character.
     */
    protected abstract void addReadings(List<String> readings, ITake5Dictionary[] dict, Take5Match match, boolean zFirstCall);

    /**
     * Factory method that produces the Take5 wrapper for the dictionary at the given path.
     */
    static ITake5Dictionary getTake5(Path path) throws RosetteException {
        ByteBuffer dictBuffer = MappedPathCache.get(path);
        Take5DictionaryBuilder builder = new Take5DictionaryBuilder(dictBuffer);
        final Take5Dictionary dict;
        try {
            dict = builder.build();
        } catch (Take5Exception e) {
            // The build failure is rethrown with the path so the bad file can be identified.
            throw new RosetteException("Possible corrupt dictionary; cannot open " + path, e);
        }
        return new Take5DictionaryX(dict);
    }
}
