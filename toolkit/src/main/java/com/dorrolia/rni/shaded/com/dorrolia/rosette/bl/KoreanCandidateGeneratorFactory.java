/*
 * Builds the Korean candidate generator chain. The constructor loads the FST lookup set by script
 * name and one KoreanAnalysisParser that every source shares; addDictionary registers user
 * dictionaries; newCandidateGenerator joins them with the main FST in a ListCandidateGenerator.
 * Dictionaries must be added before newCandidateGenerator is called, because it copies the list at
 * that moment.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.IncompatibleDictionaryException;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.LookupSet;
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
 * Creates a CandidateGenerator search path for Korean.
 *
 */
class KoreanCandidateGeneratorFactory extends CandidateGeneratorFactory {
    /**
     * Supplies both the FST and the string-to-tag table that the parser and each user dictionary
     * share.
     */
    private final LookupSet lookupSet;
    private final List<AnalysisDictionary> userDictionaries;
    private final KoreanAnalysisParser analysisParser;

    /**
     * @param lookupScriptName is the name of the lookup script to load, typically 'lookup.txt'.
     * @param decomposeCompounds if true, output is configured to decompose compounds.
     */
    KoreanCandidateGeneratorFactory(String lookupScriptName, boolean decomposeCompounds) {
        super(LanguageCode.KOREAN);
        this.lookupSet = FstCache.getLookupSet(language, lookupScriptName);
        this.userDictionaries = new ArrayList<>();
        this.analysisParser = new KoreanAnalysisParser(lookupSet.getLookupSharedData(), decomposeCompounds);
    }


    @Override
    void addDictionary(Path dictionary, String take5EntrypointName) throws RosetteException {
        Take5Dictionary mappedDictionary = MappedTake5Cache.getMappedTake5Dictionary(dictionary, take5EntrypointName);
        try {
            addDictionary(new Take5DictionaryX(mappedDictionary), dictionary);
        } catch (IncompatibleDictionaryException ide) {
            // Rewraps the error so the message names the dictionary path, keeping the original as
            // the cause.
            throw new IncompatibleDictionaryException(String.format("Dictionary %s uses unsupported tag", dictionary), ide);
        }
    }


    @Override
    void addDictionary(ITake5Dictionary dictionary) throws RosetteException {
        // A dictionary given as an object has no path, so null is recorded.
        addDictionary(dictionary, null);
    }

    private void addDictionary(ITake5Dictionary dictionary, Path dictionaryPath) throws RosetteException {
        // Inserting at index 0 puts the most recently added dictionary first; adding A and then B
        // gives the search order B, A, then the main FST.
        userDictionaries.add(0, new AnalysisDictionary(dictionary, analysisParser, lookupSet.getLookupSharedData(), dictionaryPath));
    }

    @Override
    CandidateGenerator newCandidateGenerator() {
        List<CandidateGenerator> generators = new ArrayList<>(userDictionaries);
        // The main FST always comes last, after every user dictionary.
        generators.add(new FSTCandidateGenerator(lookupSet, analysisParser));
        return new ListCandidateGenerator(generators);
    }

    @Override
    ImmutableStringToTag getStringToTag() {
        return lookupSet.getLookupSharedData();
    }
}
