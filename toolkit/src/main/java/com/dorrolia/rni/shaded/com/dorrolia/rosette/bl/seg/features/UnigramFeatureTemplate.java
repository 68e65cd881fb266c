package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * For unigram features, we're only looking at the hypothesis (i.e., the current state
 * of the world), in preloaded perceptron parameters.
 */
public abstract class UnigramFeatureTemplate extends FeatureTemplate {

    protected UnigramFeatureTemplate(FeatureEnum identifier) {
        super(identifier);
    }

    /**
     * Final, so every unigram feature reports UNIGRAM and no subclass can change it.
     */
    @Override
    public final Type type() {
        return Type.UNIGRAM;
    }
}
