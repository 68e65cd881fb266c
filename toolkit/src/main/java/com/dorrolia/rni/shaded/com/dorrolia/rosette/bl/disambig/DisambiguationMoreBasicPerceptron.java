/*
 * Base for perceptrons that hold a symbol table; feature templates control symbols only when the
 * flag, true by default, is set and the symbols don't hash.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

public abstract class DisambiguationMoreBasicPerceptron {

    protected DisambiguationSymbols symbols;
    private boolean featureTemplatesControlSymbols = true;

    public DisambiguationSymbols getSymbols() {
        return symbols;
    }

    public void setFeatureTemplatesControlSymbols(boolean ftcs) {
        featureTemplatesControlSymbols = ftcs;
    }

    public boolean isFeatureTemplatesControlSymbols() {
        return featureTemplatesControlSymbols && !symbols.isHashing();
    }


    abstract int size();
}
