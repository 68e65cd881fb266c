/*
 * Checks that normalization leaves a surrogate pair between two CJK characters unchanged rather
 * than splitting or dropping it.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NormalizationTest {

    @Test
    void keepsCharactersOutsideTheBasicPlane() {
        assertEquals("北\uD840\uDC00京", Normalization.normalize("北\uD840\uDC00京"));
    }
}
