package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Transforms;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Normalization of Arabic tokens and generation of spelling variants
 * through an ordered list of regex transforms.
 */
public class ArabicTransforms implements Transforms {

    /**
     * One rule: replaceAll replaces every match of pattern in a variant with subst.
     */
    private static class Transform {
        final Pattern pattern;
        final String subst;

        Transform(Pattern pattern, String subst) {
            this.pattern = pattern;
            this.subst = subst;
        }
    }

    // Applied in order; each transform also works on the variants produced by the earlier ones.
    private final Transform[] transforms = {
            // Yeh or Alef Maksura followed by final Hamza, Yeh with Hamza.
            new Transform(Pattern.compile(String.format("[%s%s]%s$", '\u064A', '\u0649', '\u0621')),
                    "\u0626"),
            // Alef Wasla, letter Alef.
            new Transform(Pattern.compile(String.format("%s", '\u0671')),
                    "\u0627"),
            // Waw followed by Hamza, Waw with Hamza.
            new Transform(Pattern.compile(String.format("%s%s", '\u0648', '\u0621')),
                    "\u0624"),
            // Alef Maksura, letter Yeh.
            new Transform(Pattern.compile(String.format("%s", '\u0649')),
                    "\u064A"),
            // Final Heh, Teh Marbuta.
            new Transform(Pattern.compile(String.format("%s$", '\u0647')),
                    "\u0629"),
            // Final Teh Marbuta, Heh.
            new Transform(Pattern.compile(String.format("%s$", '\u0629')),
                    "\u0647"),
            // Final Yeh with Hamza, Yeh followed by Hamza.
            new Transform(Pattern.compile(String.format("%s$", '\u0626')),
                    "\u064A\u0621"),
            // Letter Yeh, Alef Maksura.
            new Transform(Pattern.compile(String.format("%s", '\u064A')),
                    "\u0649"),
            // Final Alef, Alef followed by Hamza.
            new Transform(Pattern.compile(String.format("%s$", '\u0627')),
                    "\u0627\u0621")


    };

    @Override
    public String normalize(String token, boolean normStem) {
        // For an empty token the loop never runs, end is -1 but never read, and the second pass
        // gets an empty string.
        char[] buf = token.toCharArray();
        int pos = 0;
        int length = buf.length;
        int limit = pos + length;
        int start = pos;
        int end = pos + length - 1;
        StringBuilder out = new StringBuilder();

        while (pos < limit) {

            switch (buf[pos]) {
                case '\u200C':
                    // ZWNJ matching the first or last character is dropped,
                    // otherwise it is handled like Alef below
                    if (buf[pos] == buf[start] || buf[pos] == buf[end]) {
                        pos++;
                        break;
                    }
                    // fall through
                case '\u0627':
                    // A base letter followed by combining Hamza above (U+0654), Hamza below
                    // (U+0655) or Madda (U+0653) is folded into the precomposed letter. Pos then
                    // advances by 2 to consume the mark. The pos + 1 < limit guard keeps a final
                    // letter from reading past the buffer.
                    if (pos + 1 < limit && buf[pos + 1] == '\u0654') {
                        out.append('\u0623');
                        pos += 2;
                    } else if (pos + 1 < limit && buf[pos + 1] == '\u0655') {
                        out.append('\u0625');
                        pos += 2;
                    } else if (pos + 1 < limit && buf[pos + 1] == '\u0653') {
                        out.append('\u0622');
                        pos += 2;
                    } else {
                        // Plain Alef, or an interior ZWNJ that fell through, is copied as is;
                        // normalizeArabicSpecific later drops every remaining ZWNJ.
                        out.append(buf[pos++]);
                    }
                    break;
                case '\u064A':
                case '\u06CC':
                    if (pos + 1 < limit && buf[pos + 1] == '\u0654') {
                        out.append('\u0626');
                        pos += 2;
                    } else {
                        out.append(buf[pos++]);
                    }
                    break;
                // Alef Maksura becomes Yeh only when another character follows and that character
                // is not Hamza. At the end of the token, or before Hamza, it is kept.
                case '\u0649':
                    if (pos + 1 < limit && buf[pos + 1] == '\u0654') {
                        out.append('\u0626');
                        pos += 2;
                    } else if (pos + 1 < limit && buf[pos + 1] != '\u0621') {
                        out.append('\u064A');
                        pos++;
                    } else {
                        out.append(buf[pos++]);
                    }
                    break;
                case '\u0672':
                case '\u0675':
                    out.append('\u0623');
                    pos++;
                    break;
                case '\u0673':
                    out.append('\u0625');
                    pos++;
                    break;
                case '\u0676':
                case '\u0677':
                    out.append('\u0624');
                    pos++;
                    break;
                case '\u0648':
                    if (pos + 1 < limit && buf[pos + 1] == '\u0654') {
                        out.append('\u0624');
                        pos += 2;
                    } else {
                        out.append(buf[pos++]);
                    }
                    break;
                case '\u06D5':
                    out.append('\u0647');
                    pos++;
                    break;
                // This only reaches U+06A9; the second pass then turns U+06A9 into U+0643, so both
                // end as U+0643.
                case '\u06aa':
                    out.append('\u06a9');
                    pos++;
                    break;

                // Formatting characters, spaces, tatweel and diacritics are dropped
                case '\u200D':
                case '\u200E':
                case '\u200F':
                case '\uFEFF':
                case '\u00A0':
                case '\u0640':
                case '\u064E':
                case '\u064F':
                case '\u0650':
                case '\u064C':
                case '\u064B':
                case '\u0652':
                case '\u064D':
                case '\u0651':
                case '\u00AD':
                case ' ':
                    pos++;
                    break;

                case '\u060F':
                    out.append('\u0639');
                    pos++;
                    break;

                default:
                    out.append(buf[pos++]);
            }
        }
        // The second pass sees this output, so positions there ignore dropped characters. A U+06CC
        // followed only by removed diacritics counts as final.
        return normalizeArabicSpecific(out.toString(), normStem);
    }

    /**
     * Per-character second pass. It never merges pairs, and its only positional test is the token
     * end for U+06CC.
     */
    private static String normalizeArabicSpecific(String token,
                                                  boolean normStem) {
        char[] buf = token.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {
            switch (buf[i]) {
                case '\u0671':
                    // Alef Wasla becomes plain Alef only when normalizing stems
                    if (normStem) {
                        sb.append('\u0627');
                    } else {
                        sb.append(buf[i]);
                    }
                    break;
                case '\u200C': // ZWNJ (non-joiner)
                    break;
                case '\u06a9':
                    sb.append('\u0643');
                    break;
                case '\u064B': // Fathatan diacritic
                    break;
                case '\u06BE': // Heh Doachashmee
                    sb.append('\u0647');
                    break;

                case '\u06C1': // Heh Goal
                    sb.append('\u0647');
                    break;
                // U+06CC becomes Alef Maksura only as the last character and Yeh anywhere else.
                case '\u06CC':
                    if (i != (buf.length - 1)) {
                        sb.append('\u064A');
                    } else {
                        sb.append('\u0649');
                    }
                    break;
                case '\u0670': // Superscript Alef diacritic
                    break;
                default:
                    sb.append(buf[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Grows variants in place. Each transform in turn runs over the whole set as it stands, so
     * later transforms also see earlier outputs, and the original tokens stay in the set. Because
     * replaceAll rewrites every match at once, a mixed form (one Yeh changed, another not) is
     * never produced.
     */
    void varyTokens(Set<String> variants, int limit) {
        for (Transform t: transforms) {
            varyTokens(variants, limit, t.pattern, t.subst);
        }

    }

    void varyTokens(Set<String> variants, int limit, Pattern pattern, String subst) {

        // use a temporary set to hold the new tokens so we don't interfere with iteration over the current set
        Set<String> newVariants = new TreeSet<>();
        for (String variant : variants) {
            // Strings already in variants are not counted, and the set never grows past limit. For
            // example, with limit 4 and three variants, at most one string is added. If variants
            // already hold limit or more, nothing is added.
            if (variants.size() + newVariants.size() >= limit) {
                break;
            }
            Matcher m = pattern.matcher(variant);
            // Substitutions hold only Arabic letters. A '$' or '\' in subst would be read as a
            // group reference or escape.
            String replacement = m.replaceAll(subst);
            if (!variants.contains(replacement)) {
                newVariants.add(replacement);
            }
        }
        variants.addAll(newVariants);

    }
}
