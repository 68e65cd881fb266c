package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;

import java.util.List;

/**
 * After morphology, the correct interpretation must be selected. A disambiguator does that by
 * removing discarded analyses.
 */
public interface Disambiguator {
    /**
     * Reduce the number of possible interpretations of each token to a smaller number.
     * @param tokens tokens to work on.
     */
    void disambiguate(List<Token> tokens);
}
