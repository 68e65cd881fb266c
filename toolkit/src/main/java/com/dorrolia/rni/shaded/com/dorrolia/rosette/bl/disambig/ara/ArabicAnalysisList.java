package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.ara;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.ArabicAnalysis;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.ArabicScriptAnalysis;

import java.util.List;

/**
 * An abstacting enum describing how to grab the full list of a single kind of analysis component
 * out of a token.
 */
public enum ArabicAnalysisList {
    /**
     * A list of one or more prefixes separated from the same analysis.
     */
    PREFIX(ArabicScriptAnalysis::getPrefixes),
    /**
     * A list of one or more APOS prefix tags separated from the same analysis.
     */
    PREFIX_TAG(ArabicScriptAnalysis::getPrefixTags),
    /**
     * A list of one or more Strings stems separated from the same analysis.
     */
    STEM(ArabicScriptAnalysis::getStems),
    /**
     * A list of one or more APOS stem tags separated from the same analysis.
     */
    STEM_TAG(ArabicScriptAnalysis::getStemTags),
    /**
     * A list of one or more suffixes separated from the same analysis.
     */
    SUFFIX(ArabicScriptAnalysis::getSuffixes),
    /**
     * A list of one or more APOS suffix tags separated from the same analysis.
     */
    SUFFIX_TAG(ArabicScriptAnalysis::getSuffixTags);

    /**
     * Each constant binds an ArabicScriptAnalysis getter, which is accepted here because
     * ArabicAnalysis is a subtype of it.
     */
    private ArabicAnalysisList.Extractor extractor;

    /**
     * Construct from function.
     * @param extractor function that pulls a list of the right kind out of an analysis
     */
    ArabicAnalysisList(ArabicAnalysisList.Extractor extractor) {
        this.extractor = extractor;
    }

    /**
     * Return a list of the appropriate kind of components from the given analysis.
     *
     * @param an a morphological analysis
     * @return a list
     */
    public List<?> extract(ArabicAnalysis an) {
        // The elements are Strings for PREFIX, STEM and SUFFIX and APOS values for the *_TAG
        // constants. Callers must cast to match the constant they used.
        return extractor.extract(an);
    }

    /**
     * The extractor gets a list of items out of an analysis. The list
     * may be generic.
     */
    public interface Extractor {
        /**
         * @param a the analysis to munge
         * @return an appropriate list
         */
        List<?> extract(ArabicAnalysis a);
    }
}
