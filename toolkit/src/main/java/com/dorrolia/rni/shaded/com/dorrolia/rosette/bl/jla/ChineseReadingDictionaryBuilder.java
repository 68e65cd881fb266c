/*
 * Collects the settings and dictionary paths for a ChineseReadingDictionary through chained
 * setters, then loads every path as a Take5 dictionary when build is called. Settings that are
 * never set keep Java defaults: false for the flags, the zero char for the separator and null for
 * the converter.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.ITake5Dictionary;
import com.dorrolia.rosette.RosetteException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

class ChineseReadingDictionaryBuilder {
    /**
     * Passed as the substitution, which the dictionary returns for a character that has no reading
     * match.
     */
    private static final char DEFAULT_SUBSTITUTION_CHARACTER = '?';

    private boolean      generateAll;
    private boolean byCharacter;
    private boolean      separateSyllables;
    private char         separator;
    private Converter    converter;
    /**
     * Paths are kept in the order they were added, and build loads them in that same order.
     */
    private final List<Path>  dictionaryFiles = new ArrayList<>();

    ChineseReadingDictionaryBuilder generateAll(boolean generateAll) {
        this.generateAll = generateAll;
        return this;
    }

    ChineseReadingDictionaryBuilder byCharacter(boolean byCharacter) {
        this.byCharacter = byCharacter;
        return this;
    }

    ChineseReadingDictionaryBuilder separateSyllables(boolean separateSyllables) {
        this.separateSyllables = separateSyllables;
        return this;
    }

    public ChineseReadingDictionaryBuilder separator(char separator) {
        this.separator = separator;
        return this;
    }

    public ChineseReadingDictionaryBuilder converter(Converter converter) {
        this.converter = converter;
        return this;
    }

    public ChineseReadingDictionaryBuilder dictionary(Path dictionary) {
        this.dictionaryFiles.add(dictionary);
        return this;
    }

    /**
     * Each call opens every listed file again and returns a new dictionary, so the builder can be
     * reused after more paths are added.
     */
    public ChineseReadingDictionary build() throws RosetteException {
        List<ITake5Dictionary> dicts = buildDictList(dictionaryFiles);
        // The byCharacter setting becomes the dictionary's readingsByCharacter flag, which skips
        // whole-word lookup.
        return new ChineseReadingDictionary(dicts, converter, generateAll, byCharacter, separateSyllables, separator, DEFAULT_SUBSTITUTION_CHARACTER);
    }

    private static List<ITake5Dictionary> buildDictList(List<Path> paths) throws RosetteException {
        List<ITake5Dictionary> dicts = new ArrayList<>(paths.size());
        for (Path dictionaryFile : paths) {
            dicts.add(ReadingDictionary.getTake5(dictionaryFile));
        }
        return dicts;
    }

}
