/*
 * Checks conversion from Simplified to Traditional Chinese. Words in a dynamic user dictionary are
 * looked up first, and any other text is converted char by char through a code-point table. Two
 * analyzers share one generator and one table: a lexemic analyzer with a cache and an orthographic
 * analyzer without one. Each dictionary entry holds a source word followed by one form per
 * conversion level. An entry added after a text was converted must replace the cached result for
 * that text.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.csc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.AnalysisCache;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.DynamicUserDictionary;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.util.LanguageCode;

import java.util.ArrayList;
import org.junit.jupiter.api.Test;

class CSCCandidateGeneratorAnalyzerTest {

    /**
     * Runs the analyzer on a fresh token and returns the translation the analyzer set on it.
     */
    private static String convert(CSCAnalyzer analyzer, String text) {
        Token token = new Token(text);
        analyzer.analyze(token);
        return token.getTranslation();
    }

    @Test
    void dictionaryWordsAtTheirLevelThenCodePointsAndCacheClearedOnAdd() throws Exception {
        CSCCandidateGenerator generator = new CSCCandidateGenerator(new ArrayList<>());
        DynamicUserDictionary dictionary = generator.addDynamicCscDictionary();
        // software: orthographic 軟件, lexemic (Taiwan usage) 軟體
        dictionary.add("软件", "軟件", "軟體");
        // The table has one slot per char from U+4E00 up to 国, and each char maps to itself except
        // 国, which maps to 國.
        char[] table = new char['国' - 0x4e00 + 1];
        for (int k = 0; k < table.length; k++) {
            table[k] = (char) (0x4e00 + k);
        }
        table['国' - 0x4e00] = '國';
        CSCCodePointConverter converter = new CSCCodePointConverter(table);
        AnalysisCache<CSCAnalysis> cache = new AnalysisCache<>(100);
        CSCAnalyzer lexemic = new CSCCandidateGeneratorAnalyzer(generator, converter, cache,
                LanguageCode.SIMPLIFIED_CHINESE, LanguageCode.TRADITIONAL_CHINESE, CSConversionLevel.lexemic);
        // The orthographic level is found by its name rather than by the enum constant.
        CSCAnalyzer orthographic = new CSCCandidateGeneratorAnalyzer(generator, converter, null,
                LanguageCode.SIMPLIFIED_CHINESE, LanguageCode.TRADITIONAL_CHINESE,
                CSConversionLevel.lookupByName("Orthographic"));

        assertEquals("軟體", convert(lexemic, "软件"));
        assertEquals("軟件", convert(orthographic, "软件"));
        // 中国x has no dictionary entry, so each char goes through the table: 中 maps to itself, 国
        // becomes 國, and x, outside the table, is unchanged.
        assertEquals("中國x", convert(lexemic, "中国x"));

        // The cached code-point answer must give way to a dictionary entry added later.
        dictionary.add("中国x", "中華x");
        // At this point the lexemic analyzer's cache already holds 中國x for this text, and the new
        // dictionary entry must still win.
        assertEquals("中華x", convert(lexemic, "中国x"));
    }
}
