/*
 * Checks that the stop-word filter compares tokens as the generator leaves them. With a stop-word
 * list of only the and the case classifier set, the capitalized The is still dropped and Cat is
 * kept.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class TokenFilterTest {

    @Test
    void capitalisedStopwordIsRemovedWhenCaseIsKept() {
        // The case classifier skips lowercasing, so the filter sees "The" as written.
        Features.FeatureGenerator generator = new Features.FeatureGenerator(
                EnumSet.of(FeatureFunction.CASE_CLASSIFIER), EnumSet.of(TokenFilter.STOP_WORD), null,
                new Stopwords(new HashSet<>(Arrays.asList("the"))));
        CategorizerInput input = new CategorizerInput(Arrays.asList(
                new Token("The", null, 0, 3), new Token("Cat", null, 4, 7)), "The Cat");
        // normalizeAndFilter applies the generator's normalization and filters, then the texts of
        // the remaining tokens are collected in order.
        List<String> kept = Features.normalizeAndFilter(generator, input).getTokens().stream()
                .map(Token::getText).collect(Collectors.toList());
        // Cat keeps its capital letter, so the remaining token was not lowercased on the way
        // through.
        assertEquals(Arrays.asList("Cat"), kept);
    }
}
