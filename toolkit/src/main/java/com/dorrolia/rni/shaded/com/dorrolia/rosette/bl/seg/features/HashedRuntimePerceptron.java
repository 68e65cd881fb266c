package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

/**
 * Hashed versions have a different scoring mechanism.
 * This class pushes a little type hierarchy structure down into places that
 * we were previously counting on polymorphism.
 */
public interface HashedRuntimePerceptron {

    double getParameter(FeatureTemplate feature, Hyp hypothesis);
    /**
     * Looks only at activation index 0, so it suits features with a single activation.
     */
    double getSingleActivationParameter(FeatureTemplate feature, Hyp hypothesis);
    boolean isTracing();
    String [] getFeatureIds();
}
