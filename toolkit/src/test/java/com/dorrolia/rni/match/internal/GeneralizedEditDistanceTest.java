package com.dorrolia.rni.match.internal;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A rule that deletes a leading word, followed by a plain deletion, still counts as used.
 */
class GeneralizedEditDistanceTest {

    @Test
    void ruleBeforePlainDeletionOnEitherSideIsReported() {
        GeneralizedEditDistance ged = new GeneralizedEditDistance();
        ged.loadWildRule("ab", 0, 0.5);
        ged.finish();
        for (String[] pair : new String[][] {{"abxy", "y"}, {"y", "abxy"}}) {
            GeneralizedEditDistance.DistanceInfo info = ged.distance(pair[0], pair[1], 1.0);
            assertEquals(1.5, info.getDistance(), 1e-9);
            assertTrue(info.isAnyRulesUsed(), pair[0] + " vs " + pair[1]);
        }
    }
}
