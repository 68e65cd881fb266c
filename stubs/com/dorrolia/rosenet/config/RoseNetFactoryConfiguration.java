/*
 * STAND-IN for part of RoseNet, the maker's neural-network runtime, which cannot be had here:
 * the configuration of a RoseNet annotator factory. See RoseNetAnnotatorFactory.
 */
package com.dorrolia.rosenet.config;

/**
 * Factory settings: the model to load.
 */
public class RoseNetFactoryConfiguration {
    private ModelDirectory modelDirectory;

    public ModelDirectory getModelDirectory() {
        return modelDirectory;
    }

    public RoseNetFactoryConfiguration setModelDirectory(ModelDirectory modelDirectory) {
        this.modelDirectory = modelDirectory;
        return this;
    }
}
