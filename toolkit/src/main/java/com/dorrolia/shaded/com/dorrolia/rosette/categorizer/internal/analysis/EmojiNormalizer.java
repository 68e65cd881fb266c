package com.dorrolia.shaded.com.dorrolia.rosette.categorizer.internal.analysis;

import com.dorrolia.shaded.com.ibm.icu.lang.UCharacter;
import com.dorrolia.shaded.com.ibm.icu.lang.UProperty;

/**
 * Folds the variants of an emoji into one form: skin tone modifiers and the emoji presentation
 * selector are dropped, so the thumbs up of every skin tone gives the same token.
 */
public class EmojiNormalizer implements Normalizer {
    @Override
    public String normalize(String text) {
        if (!isEmoji(text)) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        text.codePoints()
                .filter(cp -> cp != 0xFE0F && !UCharacter.hasBinaryProperty(cp, UProperty.EMOJI_MODIFIER))
                .forEach(sb::appendCodePoint);
        return sb.toString();
    }

    /**
     * @return true if the text is exactly one emoji, which may be a sequence of several code
     * points (flags, keycaps, skin tones, ZWJ sequences).
     */
    public static boolean isEmoji(String text) {
        return UCharacter.hasBinaryProperty(text, UProperty.RGI_EMOJI);
    }
}
