/*
 * Collects options and user dictionaries and turns them into a JapaneseReadingDictionary. The
 * setters return the builder for chaining and may be called in any order before build. Unset flags
 * default to false and the separator to the char zero value. Dictionaries keep the order in which
 * they were added.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.DynamicTake5Dictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.ITake5Dictionary;
import com.dorrolia.rosette.RosetteException;

import java.util.ArrayList;
import java.util.List;

public class JapaneseReadingDictionaryBuilder {
    boolean byCharacter;
    boolean separateSyllables;
    char separator;
    List<UserDictionary> dictionaries = new ArrayList<>();

    public JapaneseReadingDictionaryBuilder byCharacter(boolean byCharacter) {
        this.byCharacter = byCharacter;
        return this;
    }

    public JapaneseReadingDictionaryBuilder separateSyllables(boolean separateSyllables) {
        this.separateSyllables = separateSyllables;
        return this;
    }

    public JapaneseReadingDictionaryBuilder separator(char separator) {
        this.separator = separator;
        return this;
    }

    public JapaneseReadingDictionaryBuilder dictionary(UserDictionary dictionary) {
        dictionaries.add(dictionary);
        return this;
    }

    /**
     * Each path-based dictionary is loaded from disk through ReadingDictionary.getTake5. Any other
     * must already be a DynamicTake5Dictionary, as the cast requires, or a ClassCastException is
     * thrown. List order carries over into the built dictionary.
     */
    public JapaneseReadingDictionary build() throws RosetteException {
        List<ITake5Dictionary> dicts = new ArrayList<ITake5Dictionary>();
        for (UserDictionary userDictionary : dictionaries) {
            final ITake5Dictionary dict;
            if (userDictionary.isPath()) {
                dict = ReadingDictionary.getTake5(userDictionary.getPath());
            } else {
                dict = ((DynamicTake5Dictionary) userDictionary.getDictionary());
            }
            dicts.add(dict);
        }
        return new JapaneseReadingDictionary(dicts, byCharacter, separateSyllables, separator);
    }
}
