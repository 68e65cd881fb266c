/*
 * STAND-IN for RoseNet, the maker's neural-network runtime, which cannot be had here. Without the
 * runtime no model can be loaded, so creating an annotator fails the way a missing model does:
 * with a RosetteRuntimeException naming the model directory, which the callers pass on like any
 * other failure to load a model.
 */
package com.dorrolia.rosette.rosenet.annotator;

import com.dorrolia.rosenet.config.RoseNetComponentConfiguration;
import com.dorrolia.rosenet.config.RoseNetFactoryConfiguration;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.Annotator;

/**
 * Creates annotators that run a RoseNet model.
 */
public class RoseNetAnnotatorFactory {
    private final RoseNetFactoryConfiguration configuration;

    public RoseNetAnnotatorFactory(RoseNetFactoryConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * @throws RosetteRuntimeException always: the model cannot be loaded without the runtime.
     */
    public Annotator createAnnotator(RoseNetComponentConfiguration componentConfiguration) {
        throw new RosetteRuntimeException("Cannot load the RoseNet model in "
                + configuration.getModelDirectory().getPath() + ": no RoseNet runtime is available.");
    }
}
