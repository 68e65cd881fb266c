package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import com.dorrolia.shaded.com.ibm.icu.text.UnicodeSet;

/**
 * Some basic Unicode utilities.
 */
public final class Utilities {

    /**
     * Characters that may be stripped: default-ignorable extend/format/ZWJ characters (except U+E007F),
     * controls, whitespace, zero width space and low surrogates.
     */
    public static final UnicodeSet STRIPPABLE =
            new UnicodeSet("[  [    [:DI:] & [[:wb=Extend:] [:wb=Format:] [:wb=ZWJ:]]    - [\\x{E007F}]  ]"
                    + "  [[:Cc:] [:WSpace:] \\u200B]  [:blk=Low_Surrogates:]]")
                    .freeze();

    private Utilities() {
        //not constructable
    }

    /**
     * Check whether the character ending at index i is strippable.
     *
     * @param buffer source
     * @param i      index into source buffer. If the UTF-16 unit at i is a low surrogate preceded by a
     *               high surrogate, the code point starting at i - 1 is checked; an unpaired low
     *               surrogate counts as strippable.
     * @return whether we found a character to remove
     */
    public static boolean isStrippableFromEnd(char[] buffer, int i) {
        if (Character.isLowSurrogate(buffer[i])) {
            return (i == 0 || !Character.isHighSurrogate(buffer[i - 1]))
                    || STRIPPABLE.contains(Character.codePointAt(buffer, i - 1));
        } else {
            // If buffer[i] is a high surrogate followed by a low one, codePointAt returns the full
            // pair.
            return STRIPPABLE.contains(Character.codePointAt(buffer, i));
        }
    }

}
