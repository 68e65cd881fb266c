package com.dorrolia.shaded.com.dorrolia.rosette.csc;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.DynamicUserDictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.DynamicTake5Dictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.MappedTake5Cache;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Take5DictionaryX;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd.CscUserDictionaryLineBuilder;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.RosetteUnsupportedLanguageException;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.util.LanguageCode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Creates {@link CSCCandidateGenerator}s and {@link CSCCodePointConverter}s for the language and
 * target language specified in the constructor.
 */
@Deprecated
public class CSCCandidateGeneratorFactory {

    private static final String STANDARD_DICTIONARY_NAME = "mpt.bin";

    private final char[] codePointArray;

    private final Path dictionaryDirectory;

    /**
     * Mutable and handed to every generator from this factory, so its order is the search order
     * for all of them.
     */
    private final List<CSCDictionary> dictionaries;

    private final LanguageCode language;

    private final LanguageCode targetLanguage;


    /**
     * Loads the standard dictionary and the code-point table for the language pair.
     * @param language the language
     * @param targetLanguage target language that is different from the language
     * @param dictionaryDirectory the directory whose csc subdirectory holds the dictionaries and code-point files.
     * @throws RosetteException if the configuration or the dictionary cannot be loaded
     */
    public CSCCandidateGeneratorFactory(LanguageCode language, LanguageCode targetLanguage,
                                        Path dictionaryDirectory) throws RosetteException {
        this.language = language;
        this.targetLanguage = targetLanguage;
        Configuration.get(language);
        // All dictionary and code-point files are read from the csc subdirectory of the given
        // directory.
        this.dictionaryDirectory = dictionaryDirectory.resolve("csc");
        dictionaries = new ArrayList<>();
        // The standard dictionary is loaded before the code-point table. If either load fails, the
        // constructor throws and no factory is created.
        dictionaries.add(dictionary());
        codePointArray = getCodePointArray();
    }

    public CSCCandidateGeneratorFactory(LanguageCode language, LanguageCode targetLanguage,
                                        File dictionaryDirectory) throws RosetteException {
        this(language, targetLanguage, dictionaryDirectory.toPath());
    }

    @Override
    protected final void finalize() {
        // intentionally does nothing
    }

    private CSCDictionary dictionary() throws RosetteException {
        // Example: SIMPLIFIED_CHINESE to TRADITIONAL_CHINESE gives "SCTTCmpt.bin". Any other
        // language throws before a file is opened.
        String filename = getLanguageChars(language) + "T" + getLanguageChars(targetLanguage) + STANDARD_DICTIONARY_NAME;
        Path dictFile = dictionaryDirectory.resolve(filename);
        return new CSCDictionary(new Take5DictionaryX(MappedTake5Cache.getMappedTake5Dictionary(dictFile, "main")));
    }

    private char[] getCodePointArray() {
        // Example: the same pair gives "sc2tc_codepoint.txt". Locale.ROOT keeps the lowercasing
        // independent of the default locale.
        String filename = getLanguageChars(language).toLowerCase(Locale.ROOT) + "2"
                + getLanguageChars(targetLanguage).toLowerCase(Locale.ROOT) + "_codepoint.txt";
        Path streamFile = dictionaryDirectory.resolve(filename);
        try {
            // The whole file is decoded as UTF-8 into one array, which every converter from this
            // factory shares. A missing or unreadable file becomes a RosetteRuntimeException.
            return new String(Files.readAllBytes(streamFile), StandardCharsets.UTF_8).toCharArray();
        } catch (IOException e) {
            throw new RosetteRuntimeException(e);
        }
    }

    private static String getLanguageChars(LanguageCode language) {
        if ((language == LanguageCode.SIMPLIFIED_CHINESE)) {
            return "SC";
        } else if (language == LanguageCode.TRADITIONAL_CHINESE) {
            return "TC";
        } else {
            throw new RosetteUnsupportedLanguageException(language,
                    "not supported for script conversion.");
        }
    }

    /**
     * Add a dictionary to the candidate generator. The dictionary
     * will be searched before previously added dictionaries.
     * @throws RosetteException if anything goes wrong creating the underlying data structure
     *                          or if the dictionary does not match the required structure
     */
    void addDictionary(Path dictionary, String take5EntrypointName) throws RosetteException {
        Take5Dictionary mappedDictionary = MappedTake5Cache.getMappedTake5Dictionary(dictionary, take5EntrypointName);
        CSCDictionary cscDictionary = new CSCDictionary(new Take5DictionaryX(mappedDictionary));
        // Index 0 gives this dictionary precedence. Generators already handed this list search it
        // too.
        this.dictionaries.add(0, cscDictionary);
    }

    /**
     * Add a fully dynamic user dictionary to the set of dictionaries.
     * @return the DynamicDictionary created
     * @throws RosetteException  if something goes wrong during internal database operations
     */
    DynamicUserDictionary addDynamicCscDictionary() throws RosetteException {
        DynamicTake5Dictionary dictionary =
                new DynamicTake5Dictionary(new CscUserDictionaryLineBuilder(new TreeMap<>()));
        this.dictionaries.add(0, new CSCDictionary(dictionary));
        return dictionary;
    }


    /**
     * Create a {@link CSCCandidateGenerator}.
     * @return composed of dictionaries and parameters
     */
    CSCCandidateGenerator newCandidateGenerator() {
        // Passes the list itself, not a copy, so later additions reach this generator.
        return new CSCCandidateGenerator(dictionaries);
    }

    /**
     * Create a {@link CSCCodePointConverter}.
     * @return a converter
     */
    CSCCodePointConverter newCodePointConverter() {
        return new CSCCodePointConverter(codePointArray);
    }
}
