package com.dorrolia.shaded.com.dorrolia.rosette.csc;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.AnalysisCache;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.DynamicUserDictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.DynamicTake5Dictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.udd.CscUserDictionaryLineBuilder;
import com.dorrolia.rosette.RosetteException;

import java.util.List;
import java.util.TreeMap;

/**
 * A candidate generator that looks up into zero or more
 * {@link CSCDictionary}s.
 */
class CSCCandidateGenerator {

    /**
     * This list is the one held by the CSCCandidateGeneratorFactory and by every other generator
     * for the same pair, so additions through any of them are visible to all.
     */
    private final List<CSCDictionary> dictionaries;

    /**
     * Constructor for a {@link CSCCandidateGenerator}.
     * @param dictionaries the dictionary list
     */
    CSCCandidateGenerator(List<CSCDictionary> dictionaries) {
        this.dictionaries = dictionaries;
    }

    /**
     * If the dictionaries are dynamic, add the given cache to them.
     */
    void addDynamicDictionaryCaches(AnalysisCache<CSCAnalysis> analysisCache) {
        for (CSCDictionary dictionary : dictionaries) {
            dictionary.addCache(analysisCache);
        }
    }

    /**
     * Add a fully dynamic user dictionary to the set of dictionaries.
     * @return the DynamicDictionary created
     * @throws RosetteException  if something goes wrong during internal database operations
     */
    DynamicUserDictionary addDynamicCscDictionary() throws RosetteException {
        DynamicTake5Dictionary dictionary =
                new DynamicTake5Dictionary(new CscUserDictionaryLineBuilder(new TreeMap<>()));
        // Index 0 makes the newest dictionary the first one searched.
        this.dictionaries.add(0, new CSCDictionary(dictionary));
        return dictionary;
    }

    /**
     * Look up the input in the dictionaries, in order.
     * @param inputWord the input word or phrase.
     * @param conversionLevel the method for converting
     * @return the first hit in a list of dictionaries.
     */
    public CSCAnalysis generate(String inputWord, CSConversionLevel conversionLevel) {
        // The first non-null result wins, so earlier dictionaries override later ones. Returns
        // null when no dictionary has the word.
        for (CSCDictionary generator : dictionaries) {
            CSCAnalysis result = generator.generate(inputWord, conversionLevel);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}
