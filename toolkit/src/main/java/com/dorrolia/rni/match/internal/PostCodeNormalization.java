package com.dorrolia.rni.match.internal;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.CharOpenHashSet;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.CharSet;
import com.dorrolia.rni.match.address.AddressField;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognizes US, UK and Canadian postal codes in a string and normalizes their spacing.
 */
public final class PostCodeNormalization {

    private static final boolean GARBAGE_ALLOWED = true;

    private PostCodeNormalization() {}

    private final static String PUNCTUATION_LIT = " -";
    private final static Pattern PUNCTUATION_PAT = Pattern.compile("["+PUNCTUATION_LIT.replace("-", "\\-")+"]");
    private final static CharSet PUNCTUATION_SET = new CharOpenHashSet(PUNCTUATION_LIT.toCharArray());

    private enum Style {
        /**
         * Pattern.COMMENTS makes the spaces in these patterns insignificant, so this is three
         * letter-digit pairs with nothing between them, e.g. "K1A0B1".
         */
        CA("(?: [a-zA-Z][0-9] ){3}") {
            @Override
            String getNormalizedString(Matcher m) {
                String s = m.group();
                // Splits after the third character: "K1A0B1" becomes "K1A 0B1"; the case of the
                // input is kept.
                return s.substring(0, 3) + " " + s.substring(3);
            }

            @Override
            List<String> getPostCodePath(Matcher m) {
                String s = m.group().toUpperCase(Locale.ROOT);
                // "K1A0B1" gives "CA/K/1A//0B1/"; five slashes bound the segments that
                // PostCodePathScorer counts.
                return Collections.singletonList("CA/"+s.substring(0, 1)+"/"+s.substring(1, 3)+"//"+s.substring(3)+"/");
            }
        },
        UK("[a-zA-Z]{1,2} [0-9] [a-zA-Z0-9]? [0-9] [a-zA-Z]{2}") {
            @Override
            String getNormalizedString(Matcher m) {
                String s = m.group();
                // The last three characters are the inward code, so "SW1A1AA" becomes "SW1A 1AA"
                // whatever the outward length.
                int n = s.length() - 3;
                return s.substring(0, n) + " " + s.substring(n);
            }

            @Override
            List<String> getPostCodePath(Matcher m) {
                String s = m.group().toUpperCase(Locale.ROOT);
                // A digit in the second position means a one-letter area: "W1A0AX" splits after
                // "W", "SW1A1AA" after "SW".
                int split = Character.isDigit(s.charAt(1)) ? 1 : 2;
                int n = s.length() - 3;
                // "SW1A1AA" gives "UK//SW/1A/1AA/".
                return Collections.singletonList("UK//"+s.substring(0, split)+"/"+s.substring(split,n)+"/"+s.substring(n)+"/");
            }
        },
        /**
         * The nine-digit alternative comes first so a ZIP+4 is taken whole rather than as its
         * first five digits.
         */
        US("[0-9]{9} | [0-9]{5}") {
            @Override
            String getNormalizedString(Matcher m) {
                String s = m.group();
                if (s.length() > 5) {
                    return s.substring(0, 5) + " " + s.substring(5);
                } else {
                    return s;
                }
            }

            @Override
            List<String> getPostCodePath(Matcher m) {
                String s = m.group().toUpperCase(Locale.ROOT);
                if (s.length() > 5) {
                    // "123456789" gives "US//123/45/6789/"; a five-digit code gives "US//123/45/".
                    return Collections.singletonList("US//" + s.substring(0, 3) + "/"+s.substring(3,5)+"/"+s.substring(5)+"/");
                } else {
                    return Collections.singletonList("US//" + s.substring(0, 3) + "/"+s.substring(3)+"/");
                }
            }
        }
        ; // end of enum Style

        final Pattern pattern;

        Style(String p) {
            pattern = Pattern.compile(p, Pattern.COMMENTS);
        }

        abstract String getNormalizedString(Matcher m);

        abstract List<String> getPostCodePath(Matcher m);
    }

    // The order matters: the first style that matches wins.
    private static final Style[] STYLES = { Style.US, Style.UK, Style.CA};


    /**
     * Returns a normalized version of d, also modifying derived string lists if there's a match
     * @param d the original string
     * @param derivedStrings receives the post code path of a match; may be null
     * @return normalized string
     */
    public static String normalize(String d,
                                   Map<AddressField,List<String>> derivedStrings) {
        // Matching runs on the text after punctuation is removed, so "K1A 0B1" and "K1A-0B1" are
        // both found; offsets are then mapped back into d.
        d = AddressNormalization.DIACRITICS.matcher(d).replaceAll("");
        d = AddressNormalization.STRIP_CHARS.matcher(d).replaceAll("");
        String stripped = PUNCTUATION_PAT.matcher(d).replaceAll("");

        for (Style s : STYLES) {
            Matcher m = s.pattern.matcher(stripped);
            if (m.find()) {
                if (derivedStrings != null) {
                    derivedStrings.put(AddressField.POST_CODE_PATH, s.getPostCodePath(m));
                }
                int i = m.start();
                int j = m.end();
                // recall that stripped has no punctuation, which d might have. [i, j) covers the postcode
                // in d.
                i = originalIndex(d, i); // map the offsets in stripped back to offsets in d
                // Mapping j-1 and adding one places the end just after the last postcode
                // character, so punctuation that follows it is kept in the tail.
                j = 1 + originalIndex(d, j-1);
                // The postcode is padded with spaces on both sides so it stays a separate token
                // from the surrounding text.
                d = d.substring(0, i) + " " + s.getNormalizedString(m) + " " + d.substring(j);
                break;
            }
        }

        return d;
    }

    /**
     * Returns the index in d of the i-th character that is not punctuation, counting from zero;
     * punctuation before it is skipped. i must be less than the number of such characters, or
     * charAt throws.
     */
    private static int originalIndex(String d, int i) {
        int rv = 0; // index in d of the i-th non-punctuation character, skipping punctuation before it.
        for (;;) {
            // Leading punctuation is skipped before the check, so index 0 maps to the first
            // non-punctuation character, not to 0.
            while (PUNCTUATION_SET.contains(d.charAt(rv))) { rv++; }
            if (i <= 0) break;
            i--;
            rv++;
        }
        return rv;
    }
}
