/*
 * Reads the same slash-separated date twice, switching the global dateOrdering parameter between
 * the reads, and checks that the day and month trade places.
 */
package com.dorrolia.rni.match.date;

import com.dorrolia.names.parameters.Parameters;
import com.dorrolia.rni.index.DateStringNormalizer.DateOrdering;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The dateOrdering parameter, defined and set as DateStringNormalizer.DateOrdering, decides how
 * DateSpecBuilder reads an ambiguous date.
 */
class DateOrderingParameterTest {

    @Test
    void dateOrderingParameterSwapsDayAndMonth() {
        try {
            // With DMY, "02/03/2000" gives day 2 and month 3; with MDY, the same string gives day
            // 3 and month 2.
            Parameters.set("dateOrdering", DateOrdering.DMY);
            DateSpec dmy = DateSpecBuilder.dateFromString("02/03/2000");
            Parameters.set("dateOrdering", DateOrdering.MDY);
            DateSpec mdy = DateSpecBuilder.dateFromString("02/03/2000");
            assertEquals(2, dmy.getDay());
            assertEquals(3, dmy.getMonth());
            assertEquals(3, mdy.getDay());
            assertEquals(2, mdy.getMonth());
        } finally {
            // Parameters are global, so the value is cleared even when an assertion fails, and
            // later tests do not inherit DMY or MDY.
            Parameters.setUndefined("dateOrdering");
        }
    }
}
