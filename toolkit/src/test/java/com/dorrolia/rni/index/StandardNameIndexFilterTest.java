package com.dorrolia.rni.index;

import org.junit.jupiter.api.Test;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StandardNameIndexFilterTest {

    @Test
    void equalScoresGiveTheirScoreAsCutoff() {
        // Fifty equal scores: rounding makes E[v²] - μ² slightly negative.
        assertEquals(0.3, StandardNameIndexFilter.calcScoreToCheck(Collections.nCopies(50, 0.3), 1.0), 1e-9);
    }
}
