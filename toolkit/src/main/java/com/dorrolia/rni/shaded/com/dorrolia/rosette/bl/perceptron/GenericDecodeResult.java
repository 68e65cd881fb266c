package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.perceptron;

/**
 * The result of a perceptron decode.
 */
public interface GenericDecodeResult {
}
