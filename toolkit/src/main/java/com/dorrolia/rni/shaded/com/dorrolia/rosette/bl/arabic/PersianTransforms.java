/*
 * Normalizes Persian tokens in two passes and generates spelling variants of them. normalize first
 * hands numeric-looking input to NumericToken and returns its normalized form when it is numeric.
 * Otherwise a first pass walks the characters with one-character lookahead, dropping tatweel, most
 * diacritics and invisible spacing characters and fusing alef, waw and yeh with a following hamza
 * or madda. normalizePersianSpecific then maps a further set of letters one-for-one onto single
 * forms. varyTokens grows a caller-owned set by applying each entry of transforms in turn,
 * stopping at a size limit.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1.NumericToken;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Transforms;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PersianTransforms implements Transforms {

    /**
     * A variant transform.
     */
    private static class Transform {
        final Pattern pattern;
        /**
         * Used as the replacement in Matcher.replaceAll, so a '$' or '\' in it would be read as a
         * group reference or escape, not literal text.
         */
        final String subst;
        Transform(Pattern pattern, String subst) {
            this.pattern = pattern;
            this.subst = subst;
        }
    }
    /**
     * The transformations to apply when generating variants.
     */
    private final Transform[] transforms = {
            new Transform(Pattern.compile(String.format("%s",
                    '\u0626')), "\u06cc"),
            new Transform(Pattern.compile(String.format("%s",
                    '\u0624')), "\u0648"),
            new Transform(Pattern.compile(String.format("[%s%s]",
                    '\u200c', '\u200d')), ""),
            new Transform(Pattern.compile(String.format("%s$",
                    '\u0629')), "\u0647"),
            new Transform(Pattern.compile(String.format("%s$",
                    '\u0629')), "\u062a"),
    };

    /**
     * Normalize a Persian token.
     *
     * @param token    is a raw input token
     * @param normStem if true then ZWNJ and superscript alef are dropped as well
     * @return the normalized token
     */
    @Override
    public String normalize(String token, boolean normStem) {
        // s is the read cursor and e the exclusive end; start and end are the first and last
        // indexes, kept fixed for the ZWNJ edge test. For an empty token end is -1 and the loop
        // below never runs.
        char[] buf = token.toCharArray();
        int s = 0;
        int l = buf.length;
        int e = s + l;
        int start = s;
        int end = s + l - 1;


        // Numeric tokens skip both character passes entirely. U+066C and U+066B are the Arabic
        // thousands and decimal separator code points, passed on to NumericToken.
        if (ArabicAnalyzerInner.ARABIC_NUM_PATTERN.matcher(token).matches()) {
            NumericToken numericToken = new NumericToken(token,
                    '\u066c', '\u066b');
            if (numericToken.isNumeric()) {
                return numericToken.getNormalized();
            }
        }

        StringBuilder os = new StringBuilder();

        while (s < e) {
            switch (buf[s]) {
                // U+0640 falls through to the diacritic cases and is dropped with them. U+064B is
                // not in this group; it survives this pass and is removed by
                // normalizePersianSpecific.
                case '\u0640':

                case '\u064c':
                case '\u064d':
                case '\u064e':
                case '\u064f':
                case '\u0650':
                case '\u0651':
                case '\u0652':
                    s += 1;
                    break;

                case '\u00a0':
                case ' ':
                case '\u00ad':
                case '\ufeff':
                case '\u200d':
                case '\u200e':
                case '\u200f':
                    // kill space
                    s += 1;
                    break;
                case '\u060f':
                    os.append('\u0639');
                    s += 1;
                    break;

                case '\u200c':
                    // This tests this character's position. A ZWNJ at the first or last index of
                    // the token is dropped.
                    if (s == start
                            || s == end) {
                        s += 1;
                        break;
                    }
                    // an inner ZWNJ is handled like ALEF
                    // fall through
                case '\u0627':
                    // combine ALEF with a following HAMZA or MADDA
                    if (s + 1 < e
                            && buf[s + 1] == '\u0654') {
                        os.append('\u0623');
                        s += 1 + 1;
                    } else if (s + 1 < e && buf[s + 1] == '\u0655') {
                        os.append('\u0625');
                        s += 1 + 1;
                    } else if (s + 1 < e && buf[s + 1] == '\u0653') {
                        os.append('\u0622');
                        s += 1 + 1;
                    } else {
                        os.append(buf[s++]);
                    }
                    break;
                case '\u0672':
                case '\u0675':
                    os.append('\u0623');
                    s += 1;
                    break;
                case '\u0673':
                    os.append('\u0625');
                    s += 1;
                    break;
                case '\u0676':
                case '\u0677':
                    os.append('\u0624');
                    s += 1;
                    break;

                case '\u0648':
                    if (s + 1 < e && buf[s + 1] == '\u0654') {
                        os.append('\u0624');
                        s += 1 + 1;
                    } else {
                        os.append(buf[s++]);
                    }
                    break;
                // Before U+0654 this becomes U+0626; before any other character except U+0621 it
                // becomes U+064A; at the end or before U+0621 it is kept. normalizePersianSpecific
                // later turns both U+0649 and U+064A into U+06CC, so only the hamza case changes
                // the final result.
                case '\u0649':
                    if (s + 1 < e && buf[s + 1] == '\u0654') {
                        os.append('\u0626');
                        s += 1 + 1;
                    } else if (s + 1 < e
                            && buf[s + 1] != '\u0621') {
                        os.append('\u064a');
                        s += 1;
                    } else {
                        os.append(buf[s++]);
                    }

                    break;

                case '\u064a':
                case '\u06cc':

                    if (s + 1 < e && buf[s + 1] == '\u0654') {
                        os.append('\u0626');
                        s += 1 + 1;
                    } else {
                        os.append(buf[s++]);
                    }
                    break;

                case '\u06aa':
                    os.append('\u06a9');
                    s += 1;
                    break;

                case '\u06d5':
                    os.append('\u0647');
                    s += 1;
                    break;

                default:
                    os.append(buf[s++]);
                    break;
            }
        }
        return normalizePersianSpecific(os.toString(), normStem);
    }

    /**
     * Runs on the first pass's output, mapping each character to at most one character, so the
     * result is never longer than its input. Forms built in the first pass are flattened here:
     * U+0627 U+0654 becomes U+0623, then U+0627.
     */
    private static String normalizePersianSpecific(String token, boolean normStem) {

        char[] buf = token.toCharArray();
        // We have a variable sized token at this point. Now StringBuilder is the easiest thing to play with
        StringBuilder sb = new StringBuilder();
        for (char c : buf) {
            switch (c) {

                case '\u0649':
                case '\u064a':
                    sb.append('\u06CC');
                    break;

                case '\u0643':
                    sb.append('\u06A9');
                    break;

                case '\u0623':
                case '\u0625':
                case '\u0671':
                    sb.append('\u0627');
                    break;

                case '\u064b':
                    break;

                // Kept when normStem is false and dropped when it is true. A ZWNJ reaching here is
                // always an inner one, since edge ones were removed in the first pass.
                case '\u200c':
                case '\u0670':
                    if (!normStem) {
                        sb.append(c);
                    }
                    break;

                case '\u06BE':
                case '\u06C1':
                    sb.append('\u0647');
                    break;

                case '\u06C2':
                    sb.append('\u06C0');
                    break;
                default:
                    sb.append(c);
                    break;

            }
        }
        return sb.toString();
    }

    /**
     * Transforms run in array order, and each pass sees variants added by earlier passes. The two
     * trailing U+0629 rules both read the original strings, still present in the set: from a set
     * holding one token ending in U+0629, the fourth pass adds the U+0647 ending and the fifth
     * adds the U+062A ending.
     */
    void varyTokens(Set<String> variants, int limit) {
        for (Transform t : transforms) {
            varyTokens(variants, limit, t.pattern, t.subst);
        }
    }

    /**
     * New strings are collected separately and added after the loop, so variants is not modified
     * while it is iterated. The limit check runs before each input, so the merged set never
     * exceeds limit. A string already in variants does not count toward the limit.
     */
    void varyTokens(Set<String> variants, int limit, Pattern pattern, String subst) {
        Set<String> newVariants = new TreeSet<String>();
        for (String s : variants) {
            // With 3 variants and limit 4, the first string is processed; once it yields one new
            // string, 3 + 1 reaches 4 and the loop stops. A limit at or below the current size
            // adds nothing.
            if (variants.size() + newVariants.size() >= limit) {
                break;
            }
            Matcher m = pattern.matcher(s);
            String replacement = m.replaceAll(subst);
            // A string the pattern does not match comes back unchanged, is already in variants,
            // and is skipped.
            if (!variants.contains(replacement)) {
                newVariants.add(replacement);
            }
        }

        variants.addAll(newVariants);
    }
}
