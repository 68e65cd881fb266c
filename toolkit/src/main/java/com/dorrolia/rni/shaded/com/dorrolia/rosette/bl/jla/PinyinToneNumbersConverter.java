package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import java.util.regex.Pattern;

/**
 * Produces unmarked pinyin followed by a tone digit, if the syllable has a tone.
 */
class PinyinToneNumbersConverter extends PinyinNoTonesConverter {
    /**
     * The default doubles as "no mark": a converter built with it appends nothing to a toneless
     * syllable.
     */
    private static final char DEFAULT_NO_TONE_MARK = '\ufffe';
    private static final Pattern NUMBER_REGEX = Pattern.compile("\\d");

    private final boolean convertUDiaeresisToV;
    private final char noToneMark;

    PinyinToneNumbersConverter(boolean convertUDiaeresisToV) {
        this(convertUDiaeresisToV, DEFAULT_NO_TONE_MARK);
    }

    PinyinToneNumbersConverter(boolean convertUDiaeresisToV, char noToneMark) {
        this.convertUDiaeresisToV = convertUDiaeresisToV;
        this.noToneMark = noToneMark;
    }

    @Override
    public String generateSyllable(char syll) {
        String syllable = super.generateSyllable(syll);
        // Optionally write the u with diaeresis as a v.
        if (convertUDiaeresisToV) {
            syllable = syllable.replace('\u00fc', 'v');
        }

        // Tone 0 means no tone digit; append the no-tone mark instead, if one is set.
        int tone = getToneFromSyllable(syll);
        if (tone == 0) {
            if (noToneMark != DEFAULT_NO_TONE_MARK) {
                syllable += noToneMark;
            }
        } else {
            syllable += tone;
        }

        return syllable;
    }

    /**
     * Assumes the form of the 'syllable' is unmarked pinyin with an optional trailing tone digit.
     */
    @Override
    public char generateBitfield(String str) {
        char bitfield;
        int lastIdx = str.length() - 1;

        // Only the last character is tested, and \d here matches ASCII 0-9 only. An empty string
        // fails at substring(-1).
        if (NUMBER_REGEX.matcher(str.substring(lastIdx)).matches()) {
            bitfield = super.generateBitfield(str.substring(0, lastIdx));
            // The tone goes in bits 8 and up, e.g. "ma3" gives the bitfield of "ma" with 0x300
            // added.
            bitfield |= (Integer.parseInt(str.substring(lastIdx)) << 8);
        } else {
            bitfield = super.generateBitfield(str);
        }
        return bitfield;
    }
}
