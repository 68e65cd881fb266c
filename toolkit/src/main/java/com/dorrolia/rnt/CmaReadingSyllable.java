/*
 * Holds a base reading and a set of variant suffixes, and expands them into the full list of
 * reading strings.
 */
package com.dorrolia.rnt;

import com.dorrolia.rni.match.internal.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Data holder for a syllable as we constructed it.
 */
public class CmaReadingSyllable {

    private final String readingWithoutVariants;
    private final Set<String> variants;

    public CmaReadingSyllable(String readingWithoutVariants, Set<String> variants) {
        this.readingWithoutVariants = readingWithoutVariants;
        this.variants = variants;
    }

    /**
     * Example: base ma with variants {1, 2} gives ma1 and ma2 in set order; with no variants the
     * list holds only the base, even if it is null.
     */
    public List<String> getVariations() {
        List<String> result = new ArrayList<>(1 + variants.size());
        for (String v : variants) {
            result.add(StringUtils.isStringNullOrEmpty(readingWithoutVariants) ? v : readingWithoutVariants + v);
        }
        if (result.isEmpty()) {
            result.add(readingWithoutVariants);
        }
        return result;
    }
}
