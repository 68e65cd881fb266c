/*
 * Parses a gender string, ignoring case, into one of three constants, each carrying a value on a
 * 0–1 scale with female near 1 and male near 0. parse returns null both for null input and for the
 * words none, null and unknown, and throws IllegalArgumentException for any other string.
 */
package com.dorrolia.rni.match.internal;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

public enum ExplicitGender {

    FEMALE(0.99),
    NONBINARY(0.5),
    MALE(0.01);

    private static final Map<String, ExplicitGender> PARSE_STRING_MAP = Map.of(
            "f", FEMALE,
            "female", FEMALE,
            "m", MALE,
            "male", MALE,
            "x", NONBINARY,
            "nb", NONBINARY,
            "nonbinary", NONBINARY,
            "non-binary", NONBINARY);

    private static final Set<String> PARSE_STRING_NONE_SET = Set.of("none", "null", "unknown");

    private final double genderValue;

    ExplicitGender(double value) {
        genderValue = value;
    }

    public double getGenderValue() {
        return genderValue;
    }

    public static ExplicitGender parse(String input) {
        if (input == null) {
            return null;
        }

        // Locale.ENGLISH keeps the lower-casing independent of the default locale.
        input = input.toLowerCase(Locale.ENGLISH);
        if (PARSE_STRING_MAP.containsKey(input)) {
            return PARSE_STRING_MAP.get(input);
        } else if (PARSE_STRING_NONE_SET.contains(input)) {
            return null;
        } else {
            throw new IllegalArgumentException("Cannot parse an ExplicitGender from input " + input);
        }

    }

}
