/*
 * Guesses Swedish base forms for a token by stripping common noun, adjective and verb endings with
 * regular expressions. The suffix tables are compiled once, in array order, into pattern arrays,
 * and the verb and noun matchers pick how to rebuild each base form from the index of the pattern
 * that matched. guessRegex runs every table on the token and, if the token starts with a listed
 * capital, runs them again on a copy whose first letter is lowercased. The result always holds the
 * token itself, plus each candidate stem.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import com.dorrolia.util.LanguageCode;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regex-based Swedish spell guesser that maps inflected nouns, adjectives and verbs to candidate base forms.
 */
class SwedishGuesser extends ScandinavianGuesser {
    private static final String CAPITAL = "[A-ZÄÅÇÉÖÜ]";
    private static final String LOWER = "[a-zàáâãäåæçèéêëíñóôöøúü]";
    private static final String CONSONANT = "[bcdfghjklmnpqrstvwxz]";

    /**
     * Order matters: matchNouns maps indexes 0–10 to rebuild rules, so reordering or inserting
     * entries changes results.
     */
    private static final String[] NOUNS = {
            "(" + LOWER + "+)ens?", "(" + LOWER + "+)ets?",
            "(" + LOWER + "+)ars?", "(" + LOWER + "+)arnas?", "(" + LOWER + "+)ers?", "(" + LOWER
            + "+)ernas?",
            "(" + LOWER + "+)enas?", "(" + LOWER + "+)as?", "(" + LOWER + "+)ans?", "(" + LOWER
            + "+)ors?",
            "(" + LOWER + "+)ornas?"
    };

    private static final String[] ADJS = {
            "(" + LOWER + "+)t", "(" + LOWER + "+)a", "(" + LOWER + "+)are", "(" + LOWER + "+)ast"
    };

    /**
     * Order matters: matchVerbs treats index 11, the last entry, specially.
     */
    private static final String[] VERBS = {
            "(" + LOWER + "+)as?", "(" + LOWER + "+)ars?", "(" + LOWER + "+)ades?", "(" + LOWER
            + "+)ats?",
            "(" + LOWER + "+)andes?", "(" + LOWER + "+)ers?", "(" + LOWER + "+)tes?", "(" + LOWER
            + "+)its?",
            "(" + LOWER + "+)ts?", "(" + LOWER + "+)(en|et|na|ta)", "(" + LOWER + "+)t",
            "(" + LOWER + "+)([" + CONSONANT
                    + "&&[^s]])s?"
    };

    private static final Pattern PAT_BEGINS_WITH_UPPER = Pattern.compile("^" + CAPITAL);
    private static final Pattern[] PAT_NOUNS;
    private static final Pattern[] PAT_ADJS;
    private static final Pattern[] PAT_VERBS;

    static {
        PAT_NOUNS = new Pattern[NOUNS.length];
        for (int i = 0; i < NOUNS.length; i++) {
            PAT_NOUNS[i] = Pattern.compile(NOUNS[i]);
        }

        PAT_ADJS = new Pattern[ADJS.length];
        for (int i = 0; i < ADJS.length; i++) {
            PAT_ADJS[i] = Pattern.compile(ADJS[i]);
        }

        PAT_VERBS = new Pattern[VERBS.length];
        for (int i = 0; i < VERBS.length; i++) {
            PAT_VERBS[i] = Pattern.compile(VERBS[i]);
        }
    }

    SwedishGuesser() {
        super(new Locale(LanguageCode.SWEDISH.ISO639_1()));
    }

    @Override
    Set<String> guessRegex(final String token) {
        Set<String> results = new HashSet<>();
        allMatches(results, token);
        Matcher m = PAT_BEGINS_WITH_UPPER.matcher(token);
        // The length check comes after find, which already fails on an empty token, so it does not
        // guard the call.
        if (token.length() > 0 && m.find()) {
            // A capitalised word such as "Bilar" is also tried as "bilar", so both forms'
            // candidates land in one set.
            allMatches(results, token.substring(0, 1).toLowerCase(Locale.ENGLISH) + token.substring(1));
        }

        return results;
    }

    private static void allMatches(Set<String> results, final String token) {
        results.addAll(matchVerbs(token));
        results.addAll(matchAdjectives(token));
        results.addAll(matchNouns(token));
        // The unchanged token is always a candidate, even when no pattern matches.
        results.add(token);
    }

    /**
     * Every pattern is tried with a full-string match, so one token can yield several guesses;
     * "hoppar" matches index 1 giving "hoppa" and index 11 giving "hoppara".
     */
    private static Set<String> matchVerbs(final String input) {
        Set<String> result = new HashSet<>();
        for (int i = 0; i < PAT_VERBS.length; i++) {
            Matcher m = PAT_VERBS[i].matcher(input);
            if (m.matches()) {
                // Index 11 keeps the final non-s consonant before adding "a": "skrivs" splits into
                // "skri" and "v", giving "skriva".
                if (i == 11) {
                    result.add(m.group(1) + m.group(2) + "a");
                } else {
                    result.add(m.group(1) + "a");
                }
            }
        }

        return result;
    }

    private static Set<String> matchAdjectives(final String input) {
        Set<String> result = new HashSet<>();
        for (Pattern patAdj : PAT_ADJS) {
            Matcher m = patAdj.matcher(input);
            // The bare stem is the guess: "stort" and "stora" both give "stor".
            if (m.matches()) {
                result.add(m.group(1));
            }
        }

        return result;
    }

    private static Set<String> matchNouns(final String input) {
        Set<String> result = new HashSet<>();
        for (int i = 0; i < PAT_NOUNS.length; i++) {
            Matcher m = PAT_NOUNS[i].matcher(input);
            if (m.matches()) {
                switch (i) {
                    case 0:
                    case 1:
                        // For "-en"/"-et" endings both the stem with "e" and the bare stem are
                        // kept: "bilen" gives "bile" and "bil".
                        result.add(m.group(1) + "e");
                        result.add(m.group(1));
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        result.add(m.group(1));
                        break;

                    case 6:
                        result.add(m.group(1) + "e");
                        break;

                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        // These a-class endings rebuild the stem plus "a": "flickor" gives
                        // "flicka".
                        result.add(m.group(1) + "a");
                        break;

                    default:
                        // Fires only if a noun pattern index has no case, which happens if NOUNS
                        // grows without a matching case here.
                        throw new RuntimeException("case not found = " + i);
                }
            }
        }

        return result;
    }
}
