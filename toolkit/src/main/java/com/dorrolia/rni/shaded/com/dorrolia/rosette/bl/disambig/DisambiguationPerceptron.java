/*
 * Gives a concrete, directly constructible perceptron type over the base disambiguation
 * perceptron.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

/**
 * Adds nothing; all behaviour comes from DisambiguationBasePerceptron.
 */
public class DisambiguationPerceptron extends DisambiguationBasePerceptron {

    public DisambiguationPerceptron(DisambiguationSymbols symbols,
                                    int maxFeatures,
                                    boolean fixedSize) {

        // Each argument is forwarded unchanged and in the same order to the base constructor.
        super(symbols, maxFeatures, fixedSize);
    }

}
