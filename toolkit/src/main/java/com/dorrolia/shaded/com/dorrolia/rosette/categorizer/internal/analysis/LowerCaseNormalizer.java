package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.analysis;

import java.util.Locale;

/**
 * Lowercases text, independent of the default locale.
 */
public class LowerCaseNormalizer implements Normalizer {
    @Override
    public String normalize(String text) {
        return text.toLowerCase(Locale.ROOT);
    }
}
