package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.analysis;

import java.util.regex.Pattern;

/**
 * Writes the decimal digits of any script as ASCII digits, so 42 in Arabic-Indic digits and 42 in
 * ASCII give the same token.
 */
public class NumericNormalizer implements Normalizer {
    /** An optionally signed number with '.' or ',' between digit groups, e.g. -1,000.5. */
    private static final Pattern ASCII_NUMBER = Pattern.compile("[+-]?[0-9]+([.,][0-9]+)*");

    @Override
    public String normalize(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        text.codePoints().forEach(cp -> {
            if (Character.isDigit(cp)) {
                sb.append((char) ('0' + Character.digit(cp, 10)));
            } else {
                sb.appendCodePoint(cp);
            }
        });
        return sb.toString();
    }

    /**
     * @return true if the text, once normalized, is a plain ASCII number.
     */
    public static boolean isAsciiNumeric(String text) {
        return ASCII_NUMBER.matcher(new NumericNormalizer().normalize(text)).matches();
    }
}
