/*
 * Pins two edge cases of the fuzzy string helpers: prefix matching with a prefix longer than its
 * target, and similarity under a costly deletion weight.
 */
package com.dorrolia.rni.match.internal;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StringUtilsTest {

    @Test
    void prefixOneCharLongerThanTargetMatchesWholeTarget() {
        // "abcd" is one character longer than "abc", so the match spans all three target
        // characters at distance 1.
        StringUtils.StringMatch match = StringUtils.startsWithSomethingLike("abc", "abcd", 0.25);
        assertEquals(3, match.length);
        assertEquals(1, match.distance);
    }

    @Test
    void costlyDeletionsOnLongerTargetKeepSimilarityPositive() {
        // Three extra target chars at deletion cost 3 give distance 9; the bound is 1 + 3 * 3.
        assertEquals(2.0 / 11, StringUtils.stringSimilarity("a", "abcd", 1, 3, 1), 1e-9);
    }
}
