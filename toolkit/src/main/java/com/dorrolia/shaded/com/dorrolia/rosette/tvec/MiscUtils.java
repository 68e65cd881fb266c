package com.dorrolia.shaded.com.dorrolia.rosette.tvec;

import com.dorrolia.util.LanguageCode;

/**
 * Provides reusable methods for normalizing language code.
 */
public final class MiscUtils {

    private MiscUtils() {}

    /**
     * Normalize the given language code with {@link LanguageCode#normalizeNonStandard(LanguageCode)},
     * additionally merging Korean languages (e.g., {@link LanguageCode#NORTH_KOREAN},
     * {@link LanguageCode#SOUTH_KOREAN}) into just {@link LanguageCode#KOREAN}.
     */
    public static LanguageCode normalizeNonStandardExtended(LanguageCode languageCode) {
        // normalizeNonStandard runs first, so the Korean merge sees its output, not the raw code.
        languageCode = LanguageCode.normalizeNonStandard(languageCode);
        switch (languageCode) {
            case NORTH_KOREAN:
            case SOUTH_KOREAN:
                languageCode = LanguageCode.KOREAN;
                break;
            // All other codes are returned as normalizeNonStandard left them.
            default:
        }
        return languageCode;
    }
}
