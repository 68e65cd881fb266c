/*
 * Holds the deep-learning settings that DLModel reads on top of the base configuration: the
 * SavedModel load tags, the input and output layer names, and the feature list. DLModel replaces
 * null layer names with defaults, and a null or empty feature list with the average embedding.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import java.util.List;
import java.util.Set;

public class DeepLearningModelConfiguration extends ModelConfiguration {
    private Set<String> modelTags;
    private String inputLayerName;
    private String outputLayerName;
    /**
     * The list order sets where each feature's values sit in the network input.
     */
    private List<DLFeature> dlFeatures;

    public Set<String> getModelTags() {
        return modelTags;
    }

    public void setModelTags(Set<String> modelTags) {
        this.modelTags = modelTags;
    }

    public String getInputLayerName() {
        return inputLayerName;
    }

    public void setInputLayerName(String inputLayerName) {
        this.inputLayerName = inputLayerName;
    }

    public String getOutputLayerName() {
        return outputLayerName;
    }

    public void setOutputLayerName(String outputLayerName) {
        this.outputLayerName = outputLayerName;
    }

    public List<DLFeature> getDLFeatures() {
        return dlFeatures;
    }

    public void setDLFeatures(List<DLFeature> features) {
        this.dlFeatures = features;
    }
}
