/*
 * Scores a span of tokens on one side against a span on the other, either as an initialism or as a
 * single initial followed by one more token. info looks at one token pair and reports whether it
 * could begin and whether it could end such a span, using first letters, token lengths and
 * position. score takes inclusive span bounds. When caseSensitiveData is set it first tests one
 * single token against the first letters of the other span's tokens; otherwise, or when that
 * fails, it tries the initial-plus-following-token case using suffix probabilities from the
 * affixData table. Hebrew on either side widens the end test and lets one token give several
 * letters, and sameLetter lets Hebrew final and regular letter forms match everywhere.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterSet;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.util.LanguageCode;

import java.util.HashSet;
import java.util.Set;

/**
 * Scores initialisms and other combinations of single characters.
 */
public class InitialSubNameScorer implements SubNameScorer {
    /**
     * Scores and limits read once from the parameter profile at construction and shared by info
     * and score.
     */
    private final Params param;

    public static class Params extends ParameterSet {
        double initialismScore;
        double initialAndSuffixScore;
        int initialAndSuffixMinLength;
        /**
         * Longest token, in letters, that info treats as a possible run-together initialism; a
         * joinedTokenLimit of 4 gives 3, so "ibm" qualifies but "ibmx" does not.
         */
        int initialsRunTogether;
        boolean caseSensitiveData;

        @Override
        protected void setUp() {
            this.initialismScore = getDouble("initialismScore", 0.0, 1.0);
            this.initialAndSuffixScore = getDouble("initialAndSuffixScore", 0.0, 1.0);
            this.initialAndSuffixMinLength = getInt("initialAndSuffixMinLength", 0);
            this.initialsRunTogether = getInt("joinedTokenLimit", 0) - 1;
            this.caseSensitiveData = getBoolean("caseSensitiveData");
        }


    }

    public InitialSubNameScorer() {
        this(ParameterProfile.defaultProfile());
    }

    public InitialSubNameScorer(ParameterProfile pf) {
        this.param = pf.getParameterSet(Params.class);
    }

    /*
     * Determines whether the tokens at source position i0 and target position j0
     * could be the start or the end of an initialism spanning tokens of the other list.
     */
    @Override
    public <T extends Token> AffixInfo info(T[] source,
                                            T[] target,
                                            int i0, int j0,
                                            boolean calcBeta, ScoredTokenData bestSoFar) {
        String s = source[i0].getCommonData();
        String t = target[j0].getCommonData();
        LanguageCode sourceLanguage = source[i0].getContext().getLanguage();
        LanguageCode targetLanguage = target[j0].getContext().getLanguage();
        boolean usingHebrew = LanguageCode.HEBREW == sourceLanguage || LanguageCode.HEBREW == targetLanguage;

        int slen = s.length();
        int tlen = t.length();
        // Single char tokens represent initials but since we generate lots of them,
        // they need fast handling.
        if (slen == 0 || tlen == 0) {
            return null;
        }
        // Two single letters are never treated as the start or end of an initialism span here.
        if (slen == 1 && tlen == 1) {
            return null;
        }

        char s0 = s.charAt(0);
        char t0 = t.charAt(0);

        // A span can start only when both tokens share a first letter and at least one is short
        // enough to be an initialism, e.g. "ibm" against "international" with a limit of 3.
        boolean plausibleStart =
                s0 == t0 && (slen <= param.initialsRunTogether || tlen <= param.initialsRunTogether);
        // Exclude single-to-single, and require the initialism to end aligned with the right.
        boolean plausibleFinish1 =
                1 < slen && slen <= param.initialsRunTogether && (j0 >= slen - 1 || usingHebrew) &&
                possibleInitialismEnd(s, t, usingHebrew ? 3 : 1);
        // The end test requires at least slen - 1 tokens before j0, one for each earlier letter,
        // so "ibm" can end at "machines" only if j0 >= 2, and the short token's last letter must
        // equal the long token's first; Hebrew drops the position rule and compares up to three
        // trailing letters. plausibleFinish2 is the same test with the roles swapped.
        boolean plausibleFinish2 =
                1 < tlen && tlen <= param.initialsRunTogether && (i0 >= tlen - 1 || usingHebrew) &&
                possibleInitialismEnd(t, s, usingHebrew ? 3 : 1);
        return AffixInfo.create(plausibleStart, plausibleFinish1 || plausibleFinish2);
    }

    // compare tokens to see if one is the end part of an initialism
    private boolean possibleInitialismEnd(String string1, String string2, int maxToCheck) {
        // Compares the last i letters of string1 with the first i letters of string2 for i from 1
        // up to maxToCheck, but always below both lengths; with maxToCheck 3 and string1 "abc"
        // only i = 1 and 2 are tried, and any match returns true.
        int string1Length = string1.length();
        int string2Length = string2.length();
        for (int i = 1; i <= maxToCheck && i < string1Length && i < string2Length; i++) {
            if (equalsWithHebrewFinals(string1.substring(string1Length - i), string2.substring(0, i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Letter-by-letter comparison of two equal-length strings through sameLetter, so a Hebrew
     * final form equals its regular form.
     */
    private boolean equalsWithHebrewFinals(String s1, String s2) {
        assert(s1.length() == s2.length());
        for (int i = 0; i < s1.length(); i++) {
            if (!sameLetter(s1.charAt(i), s2.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public <T extends Token> ScoredTokenData score(
            T[] source,
            T[] target,
            AffixInfo[][] affixData,
            int i0,
            int j0,
            int i1,
            int j1,
            ScoredTokenData bestSoFar) {
        // Bounds are inclusive, so i0 == i1 gives icount 1.
        int icount = 1 + i1 - i0;
        int jcount = 1 + j1 - j0;

        String source0 = source[i0].getCommonData();
        String target0 = target[j0].getCommonData();
        int s0len = source0.length();
        int t0len = target0.length();

        LanguageCode sourceLanguage = source[i0].getContext().getLanguage();
        LanguageCode targetLanguage = target[j0].getContext().getLanguage();
        boolean usingHebrew = LanguageCode.HEBREW == sourceLanguage || LanguageCode.HEBREW == targetLanguage;

        // A single source token is checked against the first letters of the jcount target tokens,
        // then a single target token against the source span; the first success returns
        // initialismScore.
        if (param.caseSensitiveData) {
            if (icount == 1) {
                if (source[i0].possibleInitialism(2, jcount)) {
                    if (matchingInitials(source0, target, j0, jcount, usingHebrew)) {
                        return new ScoredTokenData(param.initialismScore, SpanMatch.Reason.INITIALISM);
                    }
                }
            }
            if (jcount == 1) {
                if (target[j0].possibleInitialism(2, icount)) {
                    if (matchingInitials(target0, source, i0, icount, usingHebrew)) {
                        return new ScoredTokenData(param.initialismScore, SpanMatch.Reason.INITIALISM);
                    }
                }
            }
        }

        // From here only the initial-plus-following-token case remains, and it needs both first
        // tokens non-empty and starting with the same letter.
        if (s0len == 0 || t0len == 0) {
            return ScoredTokenData.NONE;
        }
        if (target0.charAt(0) != source0.charAt(0)) {
            return ScoredTokenData.NONE;
        }

        // One source token against a one-letter target token plus one more target token, e.g.
        // "jsmith" against "j" "smith", scored from the J-side suffix probabilities in cell
        // [i0][j1]; the mirrored case reads the I-side probabilities in cell [i1][j0].
        if (icount == 1 && jcount == 2 && t0len == 1) {
            return new ScoredTokenData(initialAndSuffixScore(affixData[i0][j1].getSuffixProbsJ()), SpanMatch.Reason.PREFIX_INITIAL);
        } else if (icount == 2 && jcount == 1 && s0len == 1) {
            return new ScoredTokenData(initialAndSuffixScore(affixData[i1][j0].getSuffixProbsI()), SpanMatch.Reason.PREFIX_INITIAL);
        }
        return ScoredTokenData.NONE;
    }

    /**
     * Takes the highest probability among indices 0 through length - 1 - initialAndSuffixMinLength
     * and scales it by initialAndSuffixScore; with 6 entries and a minimum of 2, indices 3 down to
     * 0 are scanned. A null array, or a minimum that leaves no index, gives 0.
     */
    private double initialAndSuffixScore(double[] probs) {
        if (probs == null) {
            return 0.0;
        }
        double p = 0;
        for (int i = probs.length - 1 - param.initialAndSuffixMinLength; i >= 0; i--) {
            if (probs[i] > p) {
                p = probs[i];
            }
        }
        return param.initialAndSuffixScore * p;
    }

    /**
     * Words that may be skipped inside a multi-token span when matching initials; lookups compare
     * token data exactly, so case must match.
     */
    private final static Set<String> ACRONYM_OPTIONALS = new HashSet<>();
    static {
        ACRONYM_OPTIONALS.add("of");
        ACRONYM_OPTIONALS.add("and");
    }

    /**
     * Do the tokens match the initials, allowing optional words and, for Hebrew, several letters per token?
     * @param initials an initialism, in Latin or Hebrew script.
     * @param tokens tokens to test against
     * @param idx start position
     * @param count how many tokens
     * @param usingHebrew whether the Hebrew-only rules should apply
     * */
    private static <T extends Token> boolean matchingInitials(String initials, T[] tokens,
                                                             int idx, int count, boolean usingHebrew) {
        // Three cases by length: one letter per token, fewer letters than tokens where the extra
        // tokens must be optional words, or more letters than tokens, allowed only under the
        // Hebrew rules.
        int len = initials.length();
        if (len == count) {
            for (int i = 0; i < len; i++) {
                if (!sameLetter(tokens[idx++].getCommonData().charAt(0), initials.charAt(i))) {
                    return false;
                }
            }
            return true;
        } else if (len < count) {
            // Bill.of.England
            // Build a set of positions and track them.
            int[] matches = new int[len];
            // room is how many tokens must be skipped, and matches[i] keeps the token offset where
            // letter i matched so the loop can back up.
            int room = count - len;
            // Each turn either matches letter i to token s, succeeds once every token is used,
            // fails when all room is spent, skips an optional word after the first letter, or
            // backs up to a later matched letter whose token was itself an optional word and skips
            // it instead. E.g. "bo" against "bank" "of" "oslo": 'o' first takes "of", "oslo" is
            // left over, so the loop backs up, skips "of" and matches 'o' to "oslo".
            for (int i = 0, s = 0; ; ) {
                if (i < len && sameLetter(tokens[idx+s].getCommonData().charAt(0), initials.charAt(i))) {
                    matches[i++] = s++;
                } else {
                    if (s == count) {
                        return true;
                    }
                    if (s - i == room) {
                        return false;
                    }
                    if (i < len && i > 0 && ACRONYM_OPTIONALS.contains(tokens[idx+s].data)) {
                        s++;
                    } else {
                        boolean ok = false;
                        while (i > 1) {
                            i--;
                            s = matches[i];
                            if (s - i < room && ACRONYM_OPTIONALS.contains(tokens[idx+s].data)) {
                                s++;
                                ok = true;
                                break;
                            }
                        }
                        if (!ok) return false;
                    }
                }
            }
        } else {
            if (usingHebrew) {
                // Rabbi Simon Bar Yochai -> RaShBaY (רשב"י)
                int extras = len - count;
                int extrasUsed = 0;
                int charIdx = 0;
                int last = idx + count - 1;
                for (char c : initials.toCharArray()) {
                    if (extrasUsed > extras || idx > last) {
                        return false;
                    }
                    // Stays in the current token while its next letter matches, never using its
                    // final letter, and only if the next token does not also start with c. E.g.
                    // "abcd" against "abx" "cy" "dz": a and b come from "abx", c from "cy" and d
                    // from "dz", ending on the last token, so the match succeeds.
                    if (charIdx < tokens[idx].getCommonData().length() - 1 &&
                            sameLetter(c, tokens[idx].getCommonData().charAt(charIdx)) &&
                            (idx == last ||
                                    !sameLetter(c, tokens[idx + 1].getCommonData().charAt(0)))) {
                        charIdx++;
                    } else {
                        if (charIdx == 0 || idx == last) {
                            return false;
                        }
                        // Each token's first letter is its own, and every letter after it uses up
                        // one of the allowed extras.
                        extrasUsed += charIdx - 1;
                        charIdx = 0;
                        idx++;
                        if (!sameLetter(c, tokens[idx].getCommonData().charAt(charIdx))) {
                            return false;
                        }
                        charIdx++;
                    }
                }
                // Succeeds only when the last token of the span is reached.
                return idx == last;
            } else {
                return false;
            }
        }
    }

    /**
     * For non-Hebrew text only identical characters match.
     */
    private static boolean sameLetter(char c1, char c2) {
        if (c1 == c2) return true;
        // Hebrew final letter forms match their regular forms
        switch (c1) {
        case '\u05da': return c2 == '\u05db';
        case '\u05db': return c2 == '\u05da';
        case '\u05dd': return c2 == '\u05de';
        case '\u05de': return c2 == '\u05dd';
        case '\u05df': return c2 == '\u05e0';
        case '\u05e0': return c2 == '\u05df';
        case '\u05e3': return c2 == '\u05e4';
        case '\u05e4': return c2 == '\u05e3';
        case '\u05e5': return c2 == '\u05e6';
        case '\u05e6': return c2 == '\u05e5';
        }
        return false;
    }

    /**
     * Lets other code test a word against the same optional-word set that matchingInitials uses.
     */
    public static boolean isAcronymOptional(String token) {
        return ACRONYM_OPTIONALS.contains(token);
    }
}
