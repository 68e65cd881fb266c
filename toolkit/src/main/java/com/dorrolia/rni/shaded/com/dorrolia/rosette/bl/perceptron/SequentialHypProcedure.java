package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.perceptron;

/**
 * An operation applied to each hypothesis of a sequence, in turn.
 */
@FunctionalInterface
public interface SequentialHypProcedure {
    void operate(AbstractHyp hyp);
}
