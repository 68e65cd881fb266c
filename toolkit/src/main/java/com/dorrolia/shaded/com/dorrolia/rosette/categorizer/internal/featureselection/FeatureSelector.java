package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.featureselection;

/**
 * The feature-selection steps a model configuration lists (its featureSelectors key). Selection
 * takes place when a model is trained, and no step is named or applied at run time.
 */
public enum FeatureSelector {
}
