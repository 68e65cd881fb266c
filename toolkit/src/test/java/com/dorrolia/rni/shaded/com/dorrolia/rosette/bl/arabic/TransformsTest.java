package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

class TransformsTest {

    @Test
    void normalizeDropsOnlyEdgeNonJoinersAndKeepsAFinalYehFinal() {
        // "mi-ravam" with a stray non-joiner at the end: only that one goes.
        String word = "\u0645\u06cc\u200c\u0631\u0648\u0645";
        assertEquals(word, new PersianTransforms().normalize(word + "\u200c", false));
        assertEquals(word, new UrduTransforms().normalize(word + "\u200c", false));
        // "ma'na" with fathatan over its final Farsi Yeh ends in Alef Maksura.
        assertEquals("\u0645\u0639\u0646\u0649", new ArabicTransforms().normalize("\u0645\u0639\u0646\u06cc\u064b", false));
    }

    @Test
    void variantsAlreadyPresentDoNotCountTowardTheLimit() {
        // Only the last word has an Alef Maksura; its Yeh variant still fits under the limit.
        Set<String> variants = new TreeSet<>(Set.of("\u0628\u0627\u0628", "\u0628\u0646\u062a", "\u0647\u062f\u0649"));
        new ArabicTransforms().varyTokens(variants, 4);
        assertTrue(variants.contains("\u0647\u062f\u064a"), variants.toString());
        // Persian: two words with a final Teh Marbuta; both get their Heh variant.
        variants = new TreeSet<>(Set.of("\u0628\u0627\u0628", "\u0633\u0627\u0639\u0629", "\u0637\u0644\u0628\u0629"));
        new PersianTransforms().varyTokens(variants, 5);
        assertTrue(variants.contains("\u0633\u0627\u0639\u0647") && variants.contains("\u0637\u0644\u0628\u0647"), variants.toString());
    }
}
