package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * Feature functions that are computed on bigram of hypotheses
 */
public abstract class BigramFeatureTemplate extends FeatureTemplate {

    protected BigramFeatureTemplate(FeatureEnum identifier) {
        super(identifier);
    }

    /**
     * Final so no bigram template can report itself as a unigram.
     */
    public final Type type() {
        return Type.BIGRAM;
    }

}
