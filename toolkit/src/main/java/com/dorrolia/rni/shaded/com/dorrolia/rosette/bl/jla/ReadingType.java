/*
 * Maps each reading output style to a new converter instance on every call; the diaeresis flag is
 * passed on only for TONE_NUMBERS and ignored by the other styles.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

/**
 * Reading output styles, each producing its own converter.
 */
enum ReadingType {
    NO_TONES {
        @Override
        Converter getConverter(boolean convertUDiaeresisToV) {
            return new PinyinNoTonesConverter();
        }
    },
    TONE_MARKS {
        @Override
        Converter getConverter(boolean convertUDiaeresisToV) {
            return new PinyinToneMarksConverter();
        }
    },
    TONE_NUMBERS {
        @Override
        Converter getConverter(boolean convertUDiaeresisToV) {
            // With the flag set, this converter writes u with diaeresis as v before appending the
            // tone digit.
            return new PinyinToneNumbersConverter(convertUDiaeresisToV);
        }
    },
    CJKTEX {
        @Override
        Converter getConverter(boolean convertUDiaeresisToV) {
            return new CjkTexConverter();
        }
    };

    abstract Converter getConverter(boolean convertUDiaeresisToV);
}
