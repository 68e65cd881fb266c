/*
 * Callback that receives the index of an active feature.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

public interface DisambiguatorActiveFeatureIterationProcedure {

    public void operate(int activeFeatureIndex);

}
