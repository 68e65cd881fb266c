/*
 * Names accepted as feature ids, checked with valueOf when building a feature set.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

public enum DisambiguationFeatureEnum {
    TRANSITION,
    ARABIC_BIGRAM_COMPONENTS,
    KOREAN_FEATURES,
}
