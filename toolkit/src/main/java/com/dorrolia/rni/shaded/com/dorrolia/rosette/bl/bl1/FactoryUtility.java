package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import com.dorrolia.shaded.com.google.common.collect.Maps;
import com.dorrolia.util.LanguageCode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A dictionary factory utility class.
 *
 * @param <DictType> the extended BasicTake5Dictionary class.
 */
public class FactoryUtility<DictType extends BasicTake5Dictionary> {

    /**
     * Both maps are filled together by addUserDefinedDictionary, so for each language the
     * dictionary at index i came from the path at index i. Being enum maps, they iterate languages
     * in enum declaration order.
     */
    protected Map<LanguageCode, List<DictType>> userDefinedDictionaries = Maps.newEnumMap(LanguageCode.class);
    protected Map<LanguageCode, List<Path>> languageToUserDictPaths = Maps.newEnumMap(LanguageCode.class);
    private Path dictionaryDirectory;

    public Path getDictionaryDirectory() {
        return dictionaryDirectory;
    }

    public void setDictionaryDirectory(Path dictionaryDirectory) {
        this.dictionaryDirectory = dictionaryDirectory;
    }

    /**
     * Record a user dictionary and its pathname for a language.
     *
     * @param language the language of the dictionary
     * @param dictionaryPathname the dictionary file pathname
     * @param dict the loaded dictionary to add
     */
    public void addUserDefinedDictionary(LanguageCode language, Path dictionaryPathname, DictType dict) {
        // Nothing checks for duplicates, so adding the same path twice records it twice. The first
        // add for a language creates its list.
        List<Path> paths = languageToUserDictPaths.get(language);
        if (paths == null) {
            paths = new ArrayList<Path>();
            languageToUserDictPaths.put(language, paths);
        }
        paths.add(dictionaryPathname);

        List<DictType> dicts = userDefinedDictionaries.get(language);
        if (dicts == null) {
            dicts = new ArrayList<DictType>();
            userDefinedDictionaries.put(language, dicts);
        }
        dicts.add(dict);
    }

    /**
     * These getters return the live maps, so a caller's changes show up here.
     */
    public Map<LanguageCode, List<DictType>> getUserDefinedDictionaries() {
        return userDefinedDictionaries;
    }

    public Map<LanguageCode, List<Path>> getLanguageToUserDictPaths() {
        return languageToUserDictPaths;
    }
}
