package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features;

import com.dorrolia.internal.util.ISO15924Utils;
import com.dorrolia.util.ISO15924;

/**
 * If this hyp is a kanji (up to four characters) followed by hiragana,
 * the hiragana are considered to be an inflected word, for some random value of the term.
 */
public class JapaneseInflectedWordFeature extends UnigramFeatureTemplate {

    public JapaneseInflectedWordFeature() {
        super(FeatureEnum.JapaneseInflectedWord);
    }

    @Override
    public int getActivationCount() {
        return 1;
    }

    /**
     * Returns 0 (inactive) unless the whole hyp is 1 to 4 Han chars followed by one or more
     * Hiragana. Different stems with the same ending share a hash; e.g. two kanji plus two
     * hiragana hash only the last two chars.
     */
    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        char[] data = hypothesis.getData();
        int start = hypothesis.getStartOffset();
        int end = hypothesis.getEndOffset();
        // need to have between 1 and 4 characters of kanji, followed by hiragana
        int x;
        int kanjiCounter = 0;
        for (x = start; x < end; x++) {
            char c = data[x];
            ISO15924 script = ISO15924Utils.scriptForChar(c);
            if (script != ISO15924.Hani) {
                break;
            }
            kanjiCounter++;
        }
        if (kanjiCounter == 0 || kanjiCounter > 4) {
            return 0;
        }
        // require at least one hiragana
        int hiraCounter = 0;
        for (x = start + kanjiCounter; x < end; x++) {
            char c = data[x];
            ISO15924 script = ISO15924Utils.scriptForChar(c);
            if (script != ISO15924.Hira) {
                break;
            }
            hiraCounter++;
        }
        // Any non-Hiragana char after the Han run makes the lengths differ, so the hyp is
        // rejected.
        if (hiraCounter == 0 || kanjiCounter + hiraCounter != (end - start)) {
            return 0;
        }
        int hash = baseHashSeed();
        // hash is the hiragana ending -- start + kanji to end.
        hash = hashSeed * hash + hashChars(hashSeed, data, start + kanjiCounter, hypothesis.getEndOffset());
        return hash;
    }
}
