package com.dorrolia.rni.match.internal;

import java.io.File;
import java.io.IOException;

/**
 * Creates a <i>DNN</i> (<i>Deep Neural Network</i>) operator
 */
public interface DnnOperatorFactory {

    /**
     * Getter for name of factory
     * @return The <i>DnnOperatorFactory</i> name
     */
    String getOperatorName();

    /**
     * Creates a <i>Deep Neural Network</i> based on the given model and vector files
     * @param modelFile The model data to build the <i>DNN</i>
     * @param vectorFile The vector data to build the <i>DNN</i>
     * @return The <i>DNN</i> built with the given files
     * @throws IOException if the files cannot be read
     */
    DnnOperator create(File modelFile, File vectorFile) throws IOException;

}
