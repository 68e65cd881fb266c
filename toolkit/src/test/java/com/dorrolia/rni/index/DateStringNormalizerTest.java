package com.dorrolia.rni.index;

import com.dorrolia.rni.index.DateStringNormalizer.DateOrdering;
import com.dorrolia.util.LanguageCode;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class DateStringNormalizerTest {

    private static String[] normalize(String date, LanguageCode lang) {
        String normalized = DateStringNormalizer.charNormalize(date, lang);
        return DateStringNormalizer.calendarNormalize(DateStringNormalizer.parse(normalized, DateOrdering.YMD, lang), lang);
    }

    @Test
    void stopWordIsDroppedInAnyCase() {
        assertArrayEquals(new String[]{"", "", "1957"}, DateStringNormalizer.normalizeParseAndConvert("Circa 1957"));
    }

    @Test
    void japaneseDatesWithMissingFields() {
        // The first year of Heisei began on 8 January 1989.
        assertArrayEquals(new String[]{"", "", "1989"}, DateStringNormalizer.normalizeParseAndConvert("平成元年"));
        assertArrayEquals(new String[]{"", "1", "1989"}, normalize("平成元年1月", LanguageCode.JAPANESE));
        assertArrayEquals(new String[]{"29", "2", ""}, normalize("2月29日", LanguageCode.JAPANESE));
    }

    @Test
    void otherLanguagesMapMonthNames() {
        assertArrayEquals(new String[]{"23", "5", "1957"}, normalize("1957 may 23", LanguageCode.GERMAN));
    }
}
