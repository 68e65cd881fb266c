/*
 * Checks that a region written into a zeroed flags int is read back as the same region by a fresh
 * option.
 */
package com.dorrolia.rnt.options;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RegionOptionTest {

    @Test
    void northWrittenToFlagsReadsBackAsNorth() {
        int flags = new RegionOption(RegionEnum.NORTH).setFlags(0);
        RegionOption read = new RegionOption();
        read.setValueFromFlags(flags);
        assertEquals(RegionEnum.NORTH, read.getValue());
    }
}
