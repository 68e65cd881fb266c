/*
 * Guesses Norwegian lemmas by dropping a final lowercase "s" from tokens made only of ASCII and
 * Æ/Ø/Å letters, trying the token both as given and with its first character lowercased.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import com.dorrolia.util.LanguageCode;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lemma guesser for Norwegian.
 */
class NorwegianGuesser extends ScandinavianGuesser {
    private static final String UP1 = "[A-Z]";
    private static final String UP2 = "[\u00c6\u00d8\u00c5]";
    private static final String UPP = "[" + UP1 + UP2 + "]";
    private static final String LOW1 = "[a-z]";
    private static final String LOW2 = "[\u00e6\u00f8\u00e5]";
    private static final String LOW = "[" + LOW1 + LOW2 + "]";
    private static final String STEM_UPP = "(?:" + UPP + "*)";
    /**
     * This run of letters may be empty, so the one-letter token "s" also matches.
     */
    private static final String STEM = "(?:[" + LOW + UPP + "]" + "*)";
    private static final String ENDS_IN_S = STEM + "s$";
    private static final Pattern PAT_ENDS_IN_S = Pattern.compile(ENDS_IN_S);
    private static final Pattern PAT_BEGINS_WITH_UPPER = Pattern.compile("^" + STEM_UPP);

    NorwegianGuesser() {
        super(new Locale(LanguageCode.NORWEGIAN.ISO639_1()));
    }

    @Override
    Set<String> guessRegex(String token) {
        Set<String> result = new HashSet<>();
        addOtherMatches(result, token);

        // also try the token with its first letter lowercased
        Matcher m = PAT_BEGINS_WITH_UPPER.matcher(token);
        // This pattern can match zero characters, so find() always succeeds and only the length
        // check decides this pass; "Bergens" gives both "Bergen" and "bergen".
        if (token.length() > 0 && m.find()) {
            addOtherMatches(result, token.substring(0, 1).toLowerCase(Locale.ENGLISH) + token.substring(1));
        }

        return result;
    }

    private static void addOtherMatches(Set<String> matches, String token) {
        Matcher m = PAT_ENDS_IN_S.matcher(token);

        if (m.matches()) {
            // The set keeps one copy when both passes agree, as when "hus" gives "hu" twice.
            matches.add(token.substring(0, token.length() - 1));
        }
    }
}
