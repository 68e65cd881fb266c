package com.dorrolia.rni.index.internal;

import com.dorrolia.shaded.org.apache.commons.codec.language.DoubleMetaphone;
import com.dorrolia.util.LanguageCode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class for encoding with metaphones. Provides methods related to the
 * encoding for Latin text.
 * 
 */
public final class MetaphoneEncoder {
    /**
     * These patterns and the literal checks below are lowercase, so only lowercase tokens take the
     * rewriting branches.
     */
    private static final Pattern PAT_EDDIN = Pattern.compile("^(.*)[aeu]d{1,2}(i|ee)n$");
    private static final Pattern PAT_ALLAH = Pattern.compile("^(.*)[auo]l{1,2}ah$");
    private static final Pattern PAT_ABDUL = Pattern.compile("^(abd[eauo])([lrszntd])(.*)$");
    private static final Pattern PAT_ABU = Pattern.compile("^ab(?:ou|oo|o|u)(.{3,})$");

    private static final DoubleMetaphone DMPH;

    static {
        DMPH = new DoubleMetaphone();
        // Callers wanting another length get a fresh encoder through encode(value, alternate,
        // maxCodeLen), so this shared one always keeps 10.
        DMPH.setMaxCodeLen(10);
    }

    private MetaphoneEncoder() {
        /* do nothing */
    }

    /**
     * Performs some name-specific fixups for romanized Arabic-style names such as
     * the "-ddin" and "-llah" forms, the "abd" and "abu" forms, and the
     * "al"-with-assimilation forms.
     * 
     * @param s
     *            the text to convert
     * @param language
     *            a language code to allow language-specific processing
     * @return a string encoding of the input.
     */
    public static String postprocessLatin(String s, LanguageCode language) {

        String temp = s;

        if (language == LanguageCode.WESTERN_FARSI) {
            // Farsi only: drops a "-ye", "-e" or "-i" linker at a word end, so "ali-ye" becomes
            // "ali".
            temp = temp.replaceAll("-(?:ye|[ie])\\b", "");
        }

        temp = temp.replaceAll("\\s+", " ");
        // Hyphens become spaces unless they follow a word-initial "al", so "abd-allah" splits
        // while "al-rashid" stays one token.
        temp = temp.replaceAll("(?<!\\bal)-", " ");

        String[] tokens = temp.split("\\s+");
        StringBuilder results = new StringBuilder();
        boolean prependAl = false;

        for (int tx = 0; tx < tokens.length; tx++) {
            String t = tokens[tx];
            if (t.length() == 0) {
                continue;
            }
            if (tx != 0) {
                results.append(" ");
            }
            Matcher matEddin = PAT_EDDIN.matcher(t);
            Matcher matAllah = PAT_ALLAH.matcher(t);
            Matcher matAbdul = PAT_ABDUL.matcher(t);
            Matcher matAbu = PAT_ABU.matcher(t);

            // The branches emit extra variants beside or in place of the token, and the first
            // matching branch wins.
            if ("al".equals(t)) {
                prependAl = true;
                results.append("al");
            } else if (prependAl) {
                /* previous token was "al" */
                prependAl = false;
                results.append(t);
                // "al rashid" yields "al rashid arrashid": the assimilated form doubles the
                // initial consonant.
                if (arAssimilationLatin(t.charAt(0))) {
                    results.append(" ");
                    results.append("a");
                    results.append(t.charAt(0));
                    results.append(t);
                }
            } else if ((t.length() > 4) && t.startsWith("al-")) {
                results.append("al");
                results.append(t.substring(3));
                results.append(" ");
                results.append(t.substring(3));
                if (arAssimilationLatin(t.charAt(3))) {
                    results.append(" ");
                    results.append("a");
                    results.append(t.charAt(3));
                    results.append(t.substring(3));
                }
            } else if ((t.length() > 6) && t.startsWith("a") && (t.charAt(1) == t.charAt(2)) && arAssimilationLatin(t.charAt(1))) {
                results.append(t);
                results.append(" ");
                results.append(t.substring(2));
            } else if (matEddin.find() && (matEddin.end(1) >= 2)) {
                results.append(t.substring(matEddin.start(1), matEddin.end(1)));
                results.append(" din");
            } else if (matAllah.find() && (matAllah.end(1) >= 2)) {
                results.append(t);
                results.append(" ");
                results.append(t.substring(matAllah.start(1), matAllah.end(1)));
                results.append(" allah");
            } else if (matAbdul.find()) {
                results.append(t);
                // With an empty third group, "abdul" yields "abdul abd"; otherwise "abdulrahman"
                // yields "abdulrahman rahman".
                if (matAbdul.start(3) == matAbdul.end(3)) {
                    results.append(" abd");
                } else {
                    results.append(" ");
                    results.append(t.substring(matAbdul.start(3), matAbdul.end(3)));
                }
            } else if (matAbu.find()) {
                // The token itself is replaced: "abubakr" gives "abu bakr". A remainder starting
                // with 'l' also gets a copy without that letter.
                results.append(" abu ");
                results.append(t.substring(matAbu.start(1)));
                if (t.charAt(matAbu.start(1)) == 'l') {
                    results.append(" ");
                    results.append(t.substring(matAbu.start(1) + 1));
                }
            } else {
                results.append(t);
            }
        }

        temp = results.toString();
        return temp;
    }

    private static boolean arAssimilationLatin(char c) {
        switch (c) {
        case 'd':
        case 'l':
        case 'n':
        case 'r':
        case 's':
        case 't':
        case 'z':
            return true;
        default:
            return false;
        }
    }

    /**
     * Returns the metaphone encoding of the input string for the given metaphone
     * algorithm.
     * 
     * @param value
     *            the value to encode
     * @param alternate
     *            {@code true} if the alternate encoding should be returned, or
     *            {@code false} for the primary encoding.
     * @return the metaphone encoding
     */
    public static String encode(String value, boolean alternate) {
        return encode(value, alternate, DMPH);
    }

    /**
     * Returns the metaphone encoding of the input string for the given metaphone
     * algorithm.
     * 
     * @param value
     *            the value to encode
     * @param alternate
     *            {@code true} if the alternate encoding should be returned, or
     *            {@code false} for the primary encoding.
     * @param maxCodeLen
     *            the longest code length to compute
     * @return the metaphone encoding
     */
    public static String encode(String value, boolean alternate, int maxCodeLen) {
        DoubleMetaphone dmph = new DoubleMetaphone();
        dmph.setMaxCodeLen(maxCodeLen);
        return encode(value, alternate, dmph);
    }

    private static String encode(String value, boolean alternate, DoubleMetaphone dmph) {
        String rv = dmph.doubleMetaphone(value, alternate);
        if (rv != null) {
            rv = rv.replace(' ', 'Z');
            // Spaces become 'Z', and codes are padded to at least two characters: an empty code
            // becomes "ZZ" and "K" becomes "KK".
            if (rv.length() < 2) {
                if (rv.length() == 0) {
                    rv = "ZZ";
                } else {
                    rv = rv + rv;
                }
            }
        }
        return rv;
    }
}
