/*
 * Disambiguatable analysis for Korean that also exposes its tags as a primitive int list.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.ints.IntList;

public interface KoreanDisambiguatableAnalysis extends DisambiguatableAnalysis {
    IntList getIntTags();
    
}
