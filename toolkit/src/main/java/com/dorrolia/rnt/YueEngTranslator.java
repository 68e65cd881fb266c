/*
 * Produces Cantonese readings of names on top of the Chinese-English translator. The constructor
 * builds that delegate with the HYPY scheme and loads a Jyutping character dictionary from the
 * overlay root. translate first checks full-name overrides, then runs the delegate and rewrites
 * each result that carries a segmentation, giving it the Jyutping string and this translator's
 * domains. Results without a segmentation are returned as the delegate made them. Token-level
 * translation is not offered, and close releases the delegate.
 */
package com.dorrolia.rnt;

import com.dorrolia.internal.util.Endian;
import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.rnt.internal.IntermediateResult;
import com.dorrolia.rnt.internal.Take5Utils;
import com.dorrolia.rosette.internal.take5.Take5Dictionary;
import com.dorrolia.rosette.internal.take5.Take5Exception;
import com.dorrolia.rosette.internal.take5.Take5Match;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Translates Cantonese names by running the Chinese-English translator and replacing the
 * translation of each segmented result with its Jyutping reading looked up in a Take5 dictionary.
 *
 */
public class YueEngTranslator extends BasicTranslator {
    private static final Logger LOG = LoggerFactory.getLogger(YueEngTranslator.class);
    private final Take5Dictionary t5dict;
    private final BasicTranslator zhoEng;

    public YueEngTranslator(TextDomain fromDomain, TextDomain toDomain, List<Class<?>> supportedOptions) throws RNTException {
        super(fromDomain, toDomain, supportedOptions);
         zhoEng = BasicTranslatorFactory.create(LanguageCode.CHINESE, LanguageCode.ENGLISH,
                TransliterationScheme.HYPY);
        String btroot = Pathnames.getOverlayRootDirectory();
        String endian = Endian.getEndianString();
        // The file name ends in the platform's byte-order string, so the dictionary built for the
        // running machine's byte order is loaded.
        String path = btroot + "/rlpnc/data/rnt/ref/yue_eng/jyutping_dict_chars_" + endian + ".bin";
        this.t5dict = Take5Utils.loadT5dict(path);
    }

    @Override
    public List<TranslationResult> translate(ITranslatable input) throws RNTException {
        // A full-name override match returns at once, skipping both the delegate and the
        // dictionary lookup.
        List<TranslationResult> overrideResults = checkFullnameOverrides(input);
        if (!overrideResults.isEmpty()) {
            return overrideResults;
        }
        List<TranslationResult> result = zhoEng.translate(input);
        // The delegate's TranslationResult objects are changed in place, and the same list is
        // returned.
        for (TranslationResult tres : result) {
            SegmentationResult segmented = tres.getAdditionalInformation(SegmentationResult.class);
            if (segmented != null) {
                // getJyutPingFromTake5 returns null on a dictionary error; such a result keeps
                // the delegate's translation and domains.
                String jyutping = getJyutPingFromTake5(segmented.getSegmentedName());
                if (jyutping != null) {
                    tres.setTranslation(jyutping);
                    tres.setSourceDomain(this.fromDomain);
                    tres.setTranslationDomain(this.toDomain);
                }
            }
        }
        return result;
    }

    @Override
    public List<IntermediateResult> translateToken(String input) {
        throw new UnsupportedOperationException("YueEngTranslator does not translate individual tokens.");
    }

    private String getJyutPingFromTake5(String input) {
        // Iterating by code point keeps a supplementary character, which is stored as a surrogate
        // pair, together as one lookup key.
        int[] codePoints = input.codePoints().toArray();
        StringBuilder reading = new StringBuilder();
        try {
            for (int codePoint : codePoints) {
                String value = new String(Character.toChars(codePoint));
                Take5Match match = t5dict.matchExact(value);
                if (match != null) {
                    // Readings are appended with no separator, so two matched characters yield
                    // their two readings run together. Unmatched code points are copied unchanged.
                    reading.append(match.getStringValue());
                } else {
                    reading.append(Character.toString(codePoint));
                }
            }
        } catch (Take5Exception e) {
            LOG.error("Something unexpected happened with the Take5 Dictionary: {}", e.getMessage());
            return null;
        }
        return reading.toString();
    }

    @Override
    public void close() {
        zhoEng.close();
    }
}
