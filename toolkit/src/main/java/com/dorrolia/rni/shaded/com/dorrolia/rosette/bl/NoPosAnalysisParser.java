package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.fst.ImmutableStringToTag;
import com.dorrolia.util.LanguageCode;

/**
 * Parse an analysis result, but do not return any part of speech information.
 */
class NoPosAnalysisParser extends AnalysisParser {
    NoPosAnalysisParser(LanguageCode lang, ImmutableStringToTag stringToTag, boolean decomposeCompounds) {
        super(lang, stringToTag, true, true, decomposeCompounds);
    }

    @Override
    protected void getPartOfSpeech(int[] analysis, Bl1Analysis result) {
        // Every result leaves with no part of speech, a null tag set, and -1 as the part-of-speech
        // symbol.
        result.setPartOfSpeech(null);
        result.setTagSet(null);
        result.setPosSymbol(-1);
    }
}
