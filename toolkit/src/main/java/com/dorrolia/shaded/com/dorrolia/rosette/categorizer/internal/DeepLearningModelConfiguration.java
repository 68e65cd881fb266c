/*
 * Adds SavedModel tags, input and output layer names, and the deep-learning feature list to the
 * base ModelConfiguration. Lombok generates the getters and the chainable setters. When layer
 * names are null or the feature list is empty, DLModel supplies defaults.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

public class DeepLearningModelConfiguration extends ModelConfiguration {

    @Setter @Accessors(chain = true) @Getter
    private Set<String> modelTags;
    @Setter @Accessors(chain = true) @Getter
    private String inputLayerName;
    @Setter @Accessors(chain = true) @Getter
    private String outputLayerName;
    @Getter
    private List<DLFeature> dlFeatures;

    /**
     * Both spellings of this setter write the same field, so whichever runs last wins.
     */
    public void setDlFeatures(List<DLFeature> dlFeatures) {
        this.dlFeatures = dlFeatures;
    }

    /** Lower-case spelling of {@link #setDlFeatures(List)}. */
    @Deprecated
    public void setDlfeatures(List<DLFeature> dlFeatures) {
        this.dlFeatures = dlFeatures;
    }
}
