/*
 * Names the kinds of feature value taken from a Korean analysis. Each constant pairs an extractor
 * that pulls a list of values from the analysis with a flag saying whether those values are
 * strings or ints, and gets a hash basis code from its position. The three static lists fix which
 * components KoreanFeature combines and in what order.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.kor;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.InternalKoreanAnalysis;
import com.dorrolia.shaded.com.google.common.collect.ImmutableList;
import com.dorrolia.shaded.com.google.common.collect.Lists;

import java.util.List;

/**
 * Feature types.
 */
public enum KoreanFeatureComponent {
    TAG((InternalKoreanAnalysis a) -> { return a.getIntTags(); }, false),
    MORPHEME((InternalKoreanAnalysis a) -> { return a.getMorphemes(); }, true),
    /**
     * Same extractor as TAG, but its own basis code of 2050 keeps its hashes apart from TAG's.
     */
    PREVIOUS_TAG((InternalKoreanAnalysis a) -> { return a.getIntTags(); }, false),
    /**
     * Always yields a one-element list holding the analysis surface.
     */
    STRING((InternalKoreanAnalysis a) -> { return Lists.<String>newArrayList(a.getSurface()); }, true);

    @FunctionalInterface
    public interface Extractor {
        List<?> extract(InternalKoreanAnalysis a);
    }

    public static final List<KoreanFeatureComponent> PREVIOUS_FEATURES = ImmutableList.of(MORPHEME, TAG);
    public static final List<KoreanFeatureComponent> CURRENT_FEATURES = ImmutableList.of(TAG, MORPHEME, STRING);
    public static final List<KoreanFeatureComponent> TAG_FEATURES = ImmutableList.of(TAG);

    private static final int FEATURE_BASE_HASH_CODE = 2048;

    private boolean isString;
    private Extractor extractor;
    private int basisHashCode;

    KoreanFeatureComponent(Extractor extractor, boolean isString) {
        this.extractor = extractor;
        this.isString = isString;
        // Basis codes are ordinal plus 2048, so TAG is 2048 and STRING is 2051. Reordering or
        // inserting constants changes every activation hash computed from them.
        this.basisHashCode = this.ordinal() + FEATURE_BASE_HASH_CODE;
    }


    public List<?> extract(InternalKoreanAnalysis a) {
        return extractor.extract(a);
    }

    public boolean isString() {
        return isString;
    }

    public int getBasisHashCode() {
        return basisHashCode;
    }
}
