/*
 * Checks that the case classifier feature reports the fraction of capitalized tokens and the
 * fraction of lowercase tokens as separate values. It uses a three-token sentence with no token
 * filters.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.EnumSet;
import org.junit.jupiter.api.Test;

class FeatureFunctionTest {

    @Test
    void caseClassifierKeepsTheLowercaseTokenFractionApart() {
        // One of the three tokens is capitalized, two are lowercase.
        Features features = new Features(new Features.FeatureGenerator(
                EnumSet.of(FeatureFunction.CASE_CLASSIFIER), EnumSet.noneOf(TokenFilter.class)),
                new CategorizerInput(Arrays.asList(new Token("The", null, 0, 3),
                        new Token("cat", null, 4, 7), new Token("sat", null, 8, 11)), "The cat sat"));
        // The tolerance allows for rounding in the divisions by three.
        assertEquals(1.0 / 3, features.getValue("*CAP_TOK_FRAC*"), 1e-9);
        assertEquals(2.0 / 3, features.getValue("*LCASE_TOK_FRAC*"), 1e-9);
    }
}
