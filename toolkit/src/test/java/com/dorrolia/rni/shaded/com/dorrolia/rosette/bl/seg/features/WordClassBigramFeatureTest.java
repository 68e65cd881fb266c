package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WordClassBigramFeatureTest {

    @Test
    void hashesFromItsOwnCode() {
        WordClassBigramFeature feature = new WordClassBigramFeature();
        assertEquals("wcbg".hashCode(), feature.baseHashSeed());
    }
}
