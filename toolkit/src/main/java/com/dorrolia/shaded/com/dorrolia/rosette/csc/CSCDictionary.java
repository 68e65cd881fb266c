package com.dorrolia.shaded.com.dorrolia.rosette.csc;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.AnalysisCache;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.DynamicTake5Dictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.ITake5Dictionary;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;

import java.nio.ByteBuffer;

/**
 * Converts whole words through a Take5 dictionary. The value of a word holds its orthographic and
 * its lexemic conversion: their lengths as two 16-bit units, then their characters (the layout
 * that CscUserDictionaryLineBuilder writes). An empty lexemic conversion means the word has none
 * of its own, and the orthographic one serves for both levels.
 */
class CSCDictionary {
    private final ITake5Dictionary dictionary;

    CSCDictionary(ITake5Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    /**
     * A dynamic dictionary clears the cache whenever an entry is added, so no cached analysis
     * outlives the entries it came from. A null cache (caching off) is ignored.
     */
    void addCache(AnalysisCache<CSCAnalysis> analysisCache) {
        if (analysisCache != null && dictionary instanceof DynamicTake5Dictionary) {
            ((DynamicTake5Dictionary) dictionary).addAnalysisCache(analysisCache);
        }
    }

    /**
     * @return the conversion of the whole input at the given level, or null if the dictionary does
     * not hold the input.
     */
    CSCAnalysis generate(String input, CSConversionLevel conversionLevel) {
        Take5Match match = dictionary.matchExact(input);
        if (match == null) {
            return null;
        }
        ByteBuffer data = dictionary.getData();
        int offset;
        try {
            offset = match.getOffsetValue();
        } catch (Take5Exception e) {
            throw new RosetteRuntimeException(e);
        }
        int length = data.getChar(offset);
        int lexemicLength = data.getChar(offset + 2);
        int start = offset + 4;
        if (conversionLevel == CSConversionLevel.lexemic && lexemicLength > 0) {
            start += 2 * length;
            length = lexemicLength;
        }
        char[] translation = new char[length];
        for (int i = 0; i < length; i++) {
            translation[i] = data.getChar(start + 2 * i);
        }
        CSCAnalysis analysis = new CSCAnalysis();
        analysis.setTranslation(new String(translation));
        return analysis;
    }
}
