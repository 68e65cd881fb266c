/*
 * Exposes package-private parts of the analysis package to callers outside it. The constructor
 * builds an AnalysisDictionary over a wrapped Take5 dictionary, using an AnalysisParser and tag
 * lookup data for the given language. The static methods read or replace an analysis's
 * disambiguation buffer and create guessing candidate generators around a base generator.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Take5DictionaryX;
import com.dorrolia.rosette.RosetteException;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.util.LanguageCode;

import java.nio.ByteBuffer;
import java.nio.file.Path;

/**
 * Expose things that need to be set in package protected classes.
 */
@SuppressWarnings("checkstyle:HideUtilityClassConstructor")
public final class AnalysisDictionaryTunnel extends AnalysisDictionary {
    public static final char ANALYSIS_DATA_BREAK = '\uE100';
    public static final char ANALYSIS_ENTRY_DELIMITER = '\0';

    /**
     * Metadata key for the size of the disambiguation data field.
     */
    public static final String DISAMBIGUATION_DATA_SIZE_METADATA_KEY = "!DISAMBIGUATION_DATA_FIELD_SIZE";

    public AnalysisDictionaryTunnel(Take5Dictionary dictionary, Path dictionaryPath, LanguageCode lc) throws RosetteException {
        // The parser gets true for all three flags, so no tags are filtered from raw analyses and
        // compounds are decomposed, with component surface forms when the match has an index map.
        super(new Take5DictionaryX(dictionary), new AnalysisParser(lc, FstCache.getLookupSet(lc, "lookup-mor.txt").getLookupSharedData(), true, true, true), FstCache.getLookupSet(lc, "lookup-mor.txt").getLookupSharedData(), dictionaryPath);
    }

    public static ByteBuffer getDisambiguationData(Bl1Analysis analysis) {
        return analysis.getDisambiguationData();
    }

    public static void setDisambiguationData(Bl1Analysis analysis, ByteBuffer data) {
        analysis.setDisambiguationData(data);
    }

    /**
     * Each call returns a new wrapper around the given base generator.
     */
    public static EnglishGuessingCandidateGenerator getEnglishGuessingCandidateGenerator(CandidateGenerator base) {
        return new EnglishGuessingCandidateGenerator(base);
    }

    public static GenericGuessingCandidateGenerator getGenericGuessingCandidateGenerator(CandidateGenerator base) {
        return new GenericGuessingCandidateGenerator(base);
    }
}
