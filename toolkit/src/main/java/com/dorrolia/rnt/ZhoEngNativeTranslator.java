/*
 * Extends the native Chinese-English translator. After full-name overrides are checked and the
 * parent has translated, any result whose translation contains '?' has its text replaced by a
 * reading built character by character from a pinyin dictionary loaded from the overlay root.
 * Results without '?', and results whose lookup fails, keep the parent's translation.
 */
package com.dorrolia.rnt;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rnt.internal.Take5Utils;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.util.TextDomain;

import java.util.List;

/** ZhoEng native translator: translations containing '?' are redone as pinyin from a Take5 dictionary. */
public class ZhoEngNativeTranslator extends NativeTranslator {
    private final Take5Dictionary t5dict;

    public ZhoEngNativeTranslator(TextDomain fromDomain, TextDomain toDomain, List<Class<?>> supportedOptions) throws RNTException {
        super(fromDomain, toDomain, supportedOptions);
        String endian = Endian.getEndianString();
        String path = Pathnames.getOverlayRootDirectory()
                + "/rlpnc/data/rnt/ref/zho_eng/pinyin_hans_dict_chars_" + endian + ".bin";
        this.t5dict = Take5Utils.loadT5dict(path);

    }

    @Override
    public List<TranslationResult> translate(ITranslatable input) throws RNTException {
        List<TranslationResult> overrideResults = checkFullnameOverrides(input);
        if (!overrideResults.isEmpty()) {
            return overrideResults;
        }
        List<TranslationResult> result = super.translate(input);
        for (TranslationResult option : result) {
            // Only results containing '?' are rebuilt. Their SegmentationResult must be present,
            // because getSegmentedName is called on it directly.
            if (option.getTranslation().contains("?")) {
                String segmented = option.getAdditionalInformation(SegmentationResult.class).getSegmentedName();
                String pinyin = getPinyinFromTake5(segmented);
                if (pinyin != null) {
                    option.setTranslation(pinyin);
                }
            }
        }
        return result;
    }

    private String getPinyinFromTake5(String input) {
        StringBuilder reading = new StringBuilder();
        try {
            // Lookup is per UTF-16 char, so a supplementary character is looked up as two separate
            // surrogate halves. Readings and unmatched chars are joined with no separator.
            for (char c: input.toCharArray()) {
                Take5Match t5result = t5dict.matchExact(String.valueOf(c));
                if (t5result != null) {
                    reading.append(t5result.getStringValue());
                } else {
                    reading.append(c);
                }
            }
        } catch (Take5Exception e) {
            // A dictionary error yields null, and the result keeps its native translation.
            return null;
        }
        return reading.toString();
    }
}
