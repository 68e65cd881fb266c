package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.heb;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.Char2CharMap;
import com.dorrolia.shaded.it.unimi.dsi.fastutil.chars.Char2CharOpenHashMap;

/**
 * Normalize input text, so that the regular version of code can match a variety
 * of character forms.
 */
class Normalization {
    /**
     * Maps letters to their final forms and a backtick to an apostrophe. The loop below turns
     * letters that are not in final position back to the regular form.
     */
    private static final Char2CharMap NORMALIZATIONS = new Char2CharOpenHashMap(6);

    static {
        NORMALIZATIONS.put('`', '\'');
        NORMALIZATIONS.put('\u05db', '\u05da'); // final kaf
        NORMALIZATIONS.put('\u05de', '\u05dd'); // final mem
        NORMALIZATIONS.put('\u05e0', '\u05df'); // final nun
        NORMALIZATIONS.put('\u05e4', '\u05e3'); // final pe
        NORMALIZATIONS.put('\u05e6', '\u05e5'); // final tzadi
    }

    private static final Char2CharMap TRANSLITERATIONS = new Char2CharOpenHashMap(29);

    static {
        TRANSLITERATIONS.put('a', '\u05d0'); // alef
        TRANSLITERATIONS.put('b', '\u05d1'); // bet
        TRANSLITERATIONS.put('g', '\u05d2'); // gimel
        TRANSLITERATIONS.put('d', '\u05d3'); // dalet
        TRANSLITERATIONS.put('h', '\u05d4'); // he
        TRANSLITERATIONS.put('w', '\u05d5'); // vav
        TRANSLITERATIONS.put('z', '\u05d6'); // zayin
        TRANSLITERATIONS.put('x', '\u05d7'); // het
        TRANSLITERATIONS.put('v', '\u05d8'); // tet
        TRANSLITERATIONS.put('i', '\u05d9'); // yod
        TRANSLITERATIONS.put('l', '\u05dc'); // lamed
        TRANSLITERATIONS.put('s', '\u05e1'); // samekh
        TRANSLITERATIONS.put('y', '\u05e2'); // ayin
        TRANSLITERATIONS.put('q', '\u05e7'); // qof
        TRANSLITERATIONS.put('r', '\u05e8'); // resh
        TRANSLITERATIONS.put('e', '\u05e9'); // shin
        TRANSLITERATIONS.put('t', '\u05ea'); // tav
        // final forms
        TRANSLITERATIONS.put('k', '\u05da');
        TRANSLITERATIONS.put('m', '\u05dd');
        TRANSLITERATIONS.put('n', '\u05df');
        TRANSLITERATIONS.put('p', '\u05e3');
        TRANSLITERATIONS.put('c', '\u05e5');
    }

    /**
     * Normalize the input string from various common (mis)spellings to a
     * normalized Hebrew form.
     *
     * @param input input string with (bad) Hebrew
     * @param transliterate whether to transliterate Latin characters
     * @return normalized Hebrew string
     */
    static String normalize(String input, boolean transliterate) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < input.length(); ++i) {
            char c = input.charAt(i);
            // Char2CharMap.get returns '\0' for a missing key, so '\0' means no entry. A
            // normalization entry takes precedence over transliteration.
            char n = NORMALIZATIONS.get(c);
            if (n != '\0') {
                c = n; // got a normalization from table
            } else if (transliterate) {
                char t = TRANSLITERATIONS.get(c);
                if (t != '\0') {
                    c = t; // got a transliteration from table
                }
            }

            // The final form is kept only before a hyphen, or on the last character unless that
            // character follows a double quote. The test reads the raw input neighbours, not their
            // mapped forms.
            if (i < input.length() - 1 ? input.charAt(i + 1) != '-'
                    : i != 0 && input.charAt(i - 1) == '"') {
                // letter not followed by a hyphen, or last letter after a
                // quote; un-finalize a final letter
                switch (c) {
                case '\u05da':
                    c = '\u05db';
                    break;
                case '\u05dd':
                    c = '\u05de';
                    break;
                case '\u05df':
                    c = '\u05e0';
                    break;
                case '\u05e3':
                    c = '\u05e4';
                    break;
                case '\u05e5':
                    c = '\u05e6';
                    break;
                default:
                }
            }

            result.append(c);
        }
        return result.toString();
    }
}
