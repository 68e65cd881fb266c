package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.perceptron;

/**
 * Base of the hypotheses that perceptron decoders score: segmentation and disambiguation
 * hypotheses.
 */
public abstract class AbstractHyp {
}
