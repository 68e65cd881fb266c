package com.dorrolia.rosette.dm;

/**
 * Analysis of an Arabic token; a kind of its own, so that copies keep it.
 */
public final class ArabicMorphoAnalysis extends MorphoAnalysis {

    private ArabicMorphoAnalysis(Builder builder) {
        super(builder);
    }

    /**
     * Builds an {@link ArabicMorphoAnalysis}.
     */
    public static class Builder extends MorphoAnalysis.Builder<ArabicMorphoAnalysis, Builder> {

        /**
         * Starts from a copy of every field of the analysis.
         */
        public Builder(ArabicMorphoAnalysis analysis) {
            super(analysis);
        }

        @Override
        public ArabicMorphoAnalysis build() {
            return new ArabicMorphoAnalysis(this);
        }
    }
}
