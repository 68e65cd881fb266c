package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.Configuration;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.IncompatibleDictionaryException;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.LookupSet;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.StringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.ITake5Dictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.MappedTake5Cache;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Take5DictionaryX;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.util.LanguageCode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A factory for producing candidate generators.
 * Any number of TAKE5 dictionaries may be added; the FST dictionary is then added after any of those.
 */
@Deprecated
public class Bl1CandidateGeneratorFactory extends CandidateGeneratorFactory {

    /**
     * Used by morphoCacheFile: for a language whose ISO639_3() is eng, dir resolves to
     * dir/eng/lookup-mor.bin.
     */
    private static final String MORPHO_CACHE_DICTIONARY_FILE_NAME = "lookup-mor.bin";

    private final LookupSet lookupSet;
    private final List<AnalysisDictionary> dictionaries;
    private final AnalysisParser analysisParser;
    /**
     * Starts false, so newCandidateGenerator returns the plain list generator unless the setter
     * turns guessing on.
     */
    private boolean generateGuessingCandidateGenerator;

    /**
     * Creates a new {@link CandidateGenerator} factory for a specified language directed at a specified script.
     * @param language the language.
     * @param script a script name.
     */
    public Bl1CandidateGeneratorFactory(LanguageCode language, String script) {
        // The public constructor turns on extended tags, compound component surface forms and
        // compound decomposition.
        this(language, script, true, true, true);
    }

    Bl1CandidateGeneratorFactory(LanguageCode language,
                               String script,
                               boolean deliverExtendedTags,
                               boolean compoundComponentSurfaceForms,
                               boolean decomposeCompounds) {
        super(language);

        // The parser and the FST generator both use this lookup set's shared data, so they see one
        // tag table.
        this.lookupSet = FstCache.getLookupSet(language, script);

        this.dictionaries = new ArrayList<>();

        // Languages in NO_POS_LANGUAGES get a NoPosAnalysisParser. It receives only
        // decomposeCompounds; the extended-tag and surface-form flags are dropped.
        if (!Configuration.NO_POS_LANGUAGES.contains(language)) {
            this.analysisParser = new AnalysisParser(language,
                                                     lookupSet.getLookupSharedData(),
                                                     deliverExtendedTags,
                                                     compoundComponentSurfaceForms,
                                                     decomposeCompounds);
        } else {
            this.analysisParser = new NoPosAnalysisParser(language, lookupSet.getLookupSharedData(), decomposeCompounds);
        }
    }

    void setGenerateGuessingCandidateGenerator(boolean generateGuessingCandidateGenerator) {
        this.generateGuessingCandidateGenerator = generateGuessingCandidateGenerator;
    }

    @Override
    void addDictionary(Path path, String entryPoint) throws RosetteException {
        Take5Dictionary take5Dictionary = MappedTake5Cache.getMappedTake5Dictionary(path, entryPoint);
        try {
            addDictionary(new Take5DictionaryX(take5Dictionary), path);
        } catch (IncompatibleDictionaryException ide) {
            // Rethrown with the dictionary path in the message, keeping the original as the cause.
            throw new IncompatibleDictionaryException(String.format(
                    "Dictionary %s uses unsupported tag", path), ide);
        }
    }

    @Override
    void addDictionary(ITake5Dictionary take5Dictionary) throws RosetteException {
            // In-memory dictionaries have no file, so a null path is recorded.
            this.addDictionary(take5Dictionary, null);
    }

    private void addDictionary(ITake5Dictionary take5Dictionary, Path path) throws RosetteException {
        // Inserting at index 0 puts the most recently added dictionary first in the list. The FST
        // generator is always appended after every dictionary.
        this.dictionaries.add(0, new AnalysisDictionary(take5Dictionary, analysisParser, lookupSet.getLookupSharedData(), path));
    }

    /**
     * Creates a new candidate generator with the added dictionaries and the FST dictionary.
     * @return a new candidate generator.
     */
    @Override
    public CandidateGenerator newCandidateGenerator() {
        // A fresh list on each call, so dictionaries added later do not alter generators already
        // returned.
        List<CandidateGenerator> generators = new ArrayList<>(dictionaries);
        generators.add(new FSTCandidateGenerator(lookupSet, analysisParser));

        ListCandidateGenerator base = new ListCandidateGenerator(generators);

        if (generateGuessingCandidateGenerator) {
            // Only English, Spanish and German get a guessing wrapper. Every other language gets
            // the unwrapped list generator even when guessing is on.
            switch (language) {
            case ENGLISH:
                return new EnglishGuessingCandidateGenerator(base);
            case SPANISH:
                return new GenericGuessingCandidateGenerator(base);
            case GERMAN:
                return new GermanGuessingCandidateGenerator(base, lookupSet.getLookupSharedData());
            default:
                break;
            }
        }

        return base;
    }

    /**
     * Returns the name of the FST dictionary cache file.
     * @return the file name.
     */
    static String morphoCacheFileName() {
        return MORPHO_CACHE_DICTIONARY_FILE_NAME;
    }

    /**
     * Returns the path of the FST dictionary cache file for a language.
     * @param dictionaryDirectory the directory
     * @param language the language
     * @return the dictionary file path
     */
    static Path morphoCacheFile(Path dictionaryDirectory, LanguageCode language) {
        Path mcacheDir = dictionaryDirectory.resolve(language.ISO639_3());
        return mcacheDir.resolve(morphoCacheFileName());
    }

    @Override
    StringToTag getStringToTag() {
        // The lookup set's shared data doubles as the string-to-tag table.
        return lookupSet.getLookupSharedData();
    }
}
