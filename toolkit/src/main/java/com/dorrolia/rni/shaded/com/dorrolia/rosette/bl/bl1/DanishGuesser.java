package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import com.dorrolia.util.LanguageCode;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DanishGuesser extends ScandinavianGuesser {

    private static final String UP1 = "[A-Z]";
    private static final String UP2 = "[\u00C6\u00D8\u00C5]";
    private static final String UPP = "[" + UP1 + UP2 + "]";
    private static final String LOW1 = "[a-z]";
    private static final String LOW2 = "[\u00E6\u00F8\u00E5]";
    private static final String LOW = "[" + LOW1 + LOW2 + "]";
    private static final String STEM_UPP = "(?:" + UPP + "*" + ")";
    private static final String STEM = "(?:[" + LOW + UPP + "]" + "*" + ")";
    private static final String ENDS_IN_S = STEM + "s" + "$";
    private static final Pattern PAT_ENDS_IN_S = Pattern.compile(ENDS_IN_S);
    private static final Pattern PAT_BEGINS_WITH_UPPER = Pattern.compile("^" + STEM_UPP);

    DanishGuesser() {
        super(new Locale(LanguageCode.DANISH.ISO639_1()));
    }

    /**
     * Produce a small set of possible stems from a token.
     * <p>
     * Does the following:
     * <ol><li>plural -s, by removing it.</li>
     * <li>the same after lower-casing the first character, so that
     * sentence-initial capitalized words are handled too.</li></ol>
     * @param token the token.
     * @return possibly empty set of stems.
     */
    @Override
    Set<String> guessRegex(String token) {
        // A set, so the two passes do not produce duplicate stems.
        Set<String> result = new HashSet<>();
        addOtherMatches(result, token);
        Matcher m = PAT_BEGINS_WITH_UPPER.matcher(token);
        // The length check keeps substring(0, 1) from throwing on "". The begins-with-upper
        // pattern allows zero uppercase characters, so find() succeeds for any nonempty token and
        // the lowered variant is always tried.
        if (token.length() > 0 && m.find()) {
            // Locale.ENGLISH keeps the result independent of the default locale. For example,
            // "Huses" adds "Huse" in the first pass and "huse" here.
            addOtherMatches(result, token.substring(0, 1).toLowerCase(Locale.ENGLISH) + token.substring(1));
        }
        return result;
    }

    private static void addOtherMatches(Set<String> matches, String token) {
        Matcher m = PAT_ENDS_IN_S.matcher(token);
        // The whole token must be pattern letters ending in s. "huses" gives "huse", a lone "s"
        // gives "", and a token containing a digit or hyphen adds nothing.
        if (m.matches()) {
            matches.add(token.substring(0, token.length() - 1));
        }
    }
}
