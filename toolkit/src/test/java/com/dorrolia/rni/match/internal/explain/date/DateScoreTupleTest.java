/*
 * Builds date score tuples that agree in every field except the day difference, then checks the
 * order compareTo puts them in.
 */
package com.dorrolia.rni.match.internal.explain.date;

import com.dorrolia.rni.match.internal.DateScorer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tuples equal in everything but the day difference order a missing difference first.
 */
class DateScoreTupleTest {

    /**
     * The scores, years, flag, weight and YEAR_DISTANCE component are fixed, so only
     * differenceInDays can decide a comparison.
     */
    private static DateScoreTuple tuple(Long differenceInDays) {
        return new DateScoreTuple(0.5, 0.5, "1974", "1975", false, 1.0,
                DateScorer.MatchComponent.YEAR_DISTANCE, differenceInDays);
    }

    @Test
    void nullDayDifferenceSortsFirst() {
        assertTrue(tuple(null).compareTo(tuple(-3L)) < 0);
        assertTrue(tuple(-3L).compareTo(tuple(null)) > 0);
        // -3 sorts before 2, so non-null differences compare by signed value, not by magnitude.
        assertTrue(tuple(-3L).compareTo(tuple(2L)) < 0);
        assertEquals(0, tuple(null).compareTo(tuple(null)));
    }
}
