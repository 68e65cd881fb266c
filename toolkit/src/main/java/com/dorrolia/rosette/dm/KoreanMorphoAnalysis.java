package com.dorrolia.rosette.dm;

/**
 * Analysis of a Korean token; a kind of its own, so that copies keep it.
 */
public final class KoreanMorphoAnalysis extends MorphoAnalysis {

    private KoreanMorphoAnalysis(Builder builder) {
        super(builder);
    }

    /**
     * Builds a {@link KoreanMorphoAnalysis}.
     */
    public static class Builder extends MorphoAnalysis.Builder<KoreanMorphoAnalysis, Builder> {

        /**
         * Starts an empty analysis.
         */
        public Builder() {
            super();
        }

        /**
         * Starts from a copy of every field of the analysis.
         */
        public Builder(KoreanMorphoAnalysis analysis) {
            super(analysis);
        }

        @Override
        public KoreanMorphoAnalysis build() {
            return new KoreanMorphoAnalysis(this);
        }
    }
}
