package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.Transforms;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrduTransforms implements Transforms {

    private static class Transform {

        final Pattern pattern;
        final String subst;

        Transform(Pattern pattern, String subst) {
            this.pattern = pattern;
            this.subst = subst;
        }
    }

    /**
     * Applied in this order by varyTokens, each to the variants the earlier ones produced, so a
     * later rule also sees their output.
     */
    private final Transform[] transforms = {
            // "ئ" -> "ی"
            new Transform(Pattern.compile(String.format("%s", '\u0626')), "\u06cc"),
            // "ؤ" -> "و"
            new Transform(Pattern.compile(String.format("%s", '\u0624')), "\u0648"),
            // "ھ" -> "ہ"
            new Transform(Pattern.compile(String.format("%s", '\u06be')), "\u06c1"),
            // final "ة" or "ۃ" -> "ہ"
            new Transform(Pattern.compile(String.format("[%s%s]$", '\u0629', '\u06c3')), "\u06c1")
    };

    /**
     * Normalizes Urdu text: removes diacritics and invisible marks, composes letters followed by
     * combining hamza or madda, and maps letter variants to their Urdu forms.
     *
     * @param stemmed If text is to be normalized to prepare the stem.
     * @return Normalized text.
     */
    @Override
    public String normalize(final String str,
                            final boolean stemmed) {
        char[] buf = str.toCharArray();

        int s = 0;
        int l = buf.length;
        // Here e is exclusive and end is the last index. For an empty string end is -1, but the
        // loop body never runs then.
        int e = s + l;
        int start = s;
        int end = s + l - 1;

        StringBuilder os = new StringBuilder();

        while (s < e) {
            switch (buf[s]) {
                case ' ':
                case '\u00a0': // NO-BREAK SPACE
                case '\u00ad': // SOFT HYPHEN
                case '\u0640': // TATWEEL
                case '\u200d': // zwj
                case '\u200e': // LEFT TO RIGHT MARK
                case '\u200f': // RIGHT TO LEFT MARK
                case '\ufeff': // ZERO WIDTH NO BREAKING SPACE (BOM)
                    ++s; // remove
                    continue;

                // tashkil (REMOVE)
                case '\u064c': // DAMMATAN
                case '\u064d': // KASRATAN
                case '\u064e': // FATHA
                case '\u064f': // DAMMA
                case '\u0650': // KASRA
                case '\u0651': // SHADDA
                case '\u0652': // SUKUN
                    ++s; // remove
                    continue;

                case '\u060f':
                    os.append('\u0639');
                    ++s;
                    continue;

                // normalize 'ى' + hamza above --> 'ئ'
                case '\u0649':
                    // The bounds check lets a letter at the end of the text pass through without
                    // reading past the buffer.
                    if (s + 1 < e && buf[s + 1] == '\u0654') { // HAMZA
                        os.append('\u0626');
                        s += 2;
                    } else if (s + 1 < e && buf[s + 1] != '\u0621') { // HAMZA
                        os.append('\u064a');
                        ++s;
                    } else {
                        os.append(buf[s++]);
                    }
                    continue;

                // normalize 'ي' or 'ی' + hamza above --> 'ئ'
                case '\u064a':
                case '\u06cc':
                    if (s + 1 < e && buf[s + 1] == '\u0654') { // HAMZA
                        os.append('\u0626');
                        s += 2;
                    } else {
                        os.append(buf[s++]);
                    }
                    continue;

                // normalize و to ؤ, when hamza comes after.
                case '\u0648':
                    if (s + 1 < e && buf[s + 1] == '\u0654') { // HAMZA
                        os.append('\u0624');
                        s += 2;
                    } else {
                        os.append(buf[s++]);
                    }
                    continue;

                case '\u0672': // alef with wavy hamza above
                case '\u0675': // high hamza alef
                    os.append('\u0623');
                    ++s;
                    continue;

                case '\u0673': // alef with wavy hamza below
                    os.append('\u0625');
                    ++s;
                    continue;

                case '\u0676':
                case '\u0677':
                    os.append('\u0624');
                    ++s;
                    continue;

                case '\u06aa':
                    os.append('\u06a9');
                    ++s;
                    continue;

                case '\u06d5':
                    os.append('\u0647');
                    ++s;
                    continue;

                case '\u200c': // ignore at boundaries.
                    if (s == start || s == end) {
                        ++s;
                        continue;
                    }
                    // else fall through.

                // normalize 'ا' + hamza or madda --> 'أ', 'إ', 'آ'
                case '\u0627':
                    if (s + 1 < e && buf[s + 1] == '\u0654') { // HAMZA
                        os.append('\u0623');
                        s += 2;
                    } else if (s + 1 < e && buf[s + 1] == '\u0655') { // HAMZA under
                        os.append('\u0625');
                        s += 2;
                    } else if (s + 1 < e && buf[s + 1] == '\u0653') { // MADDA ABOVE
                        os.append('\u0622');
                        s += 2;
                    } else os.append(buf[s++]);
                    continue;

                default:
                    os.append(buf[s++]);
            }
        }
        // The second pass relies on this one's output. 'ا' + hamza becomes 'أ' here and plain 'ا'
        // there, and U+06D5 becomes U+0647 here and then U+06BE or U+06C1 there.
        return normalizeUrduSpecific(os.toString(), stemmed);
    }

    /**
     * Maps remaining Arabic letter forms to Urdu ones. "Final" here means the last char of the
     * whole string, not of each word.
     */
    static private String normalizeUrduSpecific(String query, boolean stemmed) {
        char[] buf = query.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {
            switch (buf[i]) {
                case 'أ':
                case 'إ':
                case '\u0671': // alef wasla
                    sb.append('\u0627');
                    break;
                case '\u064B': // FATHATAN
                case '\u06e1': // SMALL HIGH DOTLESS HEAD OF KHAH
                    break;
                case '\u0670': // SUPERSCRIPT ALEF
                case '\u200C': // ZERO WIDTH NON JOINER
                    // kept only when not stemming
                    if (!stemmed) {
                        sb.append(buf[i]);
                    }
                    break;
                case 'ك':
                    sb.append('\u06A9');
                    break;
                case 'ي':
                case '\u0649':
                    sb.append('\u06cc');
                    break;
                case '\u06C0':
                    sb.append('\u06C2');
                    break;
                case '\u0647':
                    if (i < buf.length - 1) {
                        sb.append('\u06be');
                    } else {
                        sb.append('\u06c1');  // else final form.
                    }
                    break;
                case '\u0621':
                    // a final hamza is dropped when stemming
                    if (!stemmed || i < buf.length - 1) {
                        sb.append(buf[i]);
                    }
                    break;
                default:
                    sb.append(buf[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Applies every transform in turn. The variants set grows in place and is never cut back.
     */
    void varyTokens(Set<String> variants, int limit) {
        for (Transform t : transforms) {
            varyTokens(variants, limit, t.pattern, t.subst);
        }
    }

    void varyTokens(Set<String> variants, int limit, Pattern pattern, String subst) {
        // Results go into a separate set because variants cannot be changed while it is being
        // iterated.
        Set<String> newVariants = new TreeSet<>();
        for (String s : variants) {
            // Stops once existing plus new variants reach limit. For example, with 3 variants and
            // limit 5, at most 2 new strings are collected. A replacement equal to an existing
            // string adds nothing.
            if (variants.size() + newVariants.size() >= limit) {
                break;
            }
            Matcher m = pattern.matcher(s);
            // replaceAll rewrites every match, so a string with no match yields itself.
            String replacement = m.replaceAll(subst);
            if (!variants.contains(replacement)) {
                newVariants.add(replacement);
            }
        }
        variants.addAll(newVariants);
    }
}
