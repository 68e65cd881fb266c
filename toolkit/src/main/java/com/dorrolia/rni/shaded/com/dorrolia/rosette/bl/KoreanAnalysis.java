package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl;

import java.util.List;

/**
 * A Korean analysis: a sequence of morphemes with their tags.
 */
public interface KoreanAnalysis {
    /**
     * @return morpheme tags
     */
     List<String> getTags();

    /**
     * @return morpheme sequence
     */
     List<String> getMorphemes();

    /**
     * @return true if the analysis was guessed
     */
     boolean isGuessed();
}
