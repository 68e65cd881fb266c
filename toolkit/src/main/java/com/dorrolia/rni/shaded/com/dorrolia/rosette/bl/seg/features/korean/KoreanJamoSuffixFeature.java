/*
 * Builds a single unigram feature hash from the tail of the hypothesis after Unicode NFD
 * decomposition, so a Hangul syllable block splits into its jamo before the last two are taken. A
 * small CharSequence view lets the normalizer read the hypothesis's characters straight from its
 * backing array.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.korean;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.FeatureEnum;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.Hyp;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.features.UnigramFeatureTemplate;
import com.dorrolia.shaded.com.ibm.icu.text.Normalizer2;

/**
 * Korean jamo suffix for a single-word hypothesis.
 * The word is decomposed (NFD) into jamo and the last two characters
 * of the decomposition are hashed, if there are more than two.
 */

public class KoreanJamoSuffixFeature extends UnigramFeatureTemplate {

    /**
     * One NFD normalizer is held statically and shared by every call to hash.
     */
    private static final Normalizer2 NORMALIZER = Normalizer2.getNFDInstance();

    public KoreanJamoSuffixFeature() {
        super(FeatureEnum.KoreanJamoSuffix);
    }


    @Override
    public int getActivationCount() {
        return 1;
    }

    /**
     * Exposes the hypothesis's slice of the backing array as a CharSequence so it can be passed to
     * the normalizer without building a String first.
     */
    private static class KoreanCharSequence implements CharSequence {
        private final Hyp hypothesis;

        KoreanCharSequence(Hyp hypothesis) {
            this.hypothesis = hypothesis;
        }

        @Override
        public int length() {
            return KoreanJamoSuffixFeature.hypLength(hypothesis);
        }

        @Override
        public char charAt(int index) {
            // Index is relative to the hypothesis start: with start offset 10, index 2 reads
            // data[12].
            return hypothesis.getData()[hypothesis.getStartOffset() + index];
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Only length and charAt are supported; any caller that asks for a subsequence gets an
            // exception.
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public int hash(int index, int hashSeed, Hyp hypothesis) {
        String decomposed = NORMALIZER.normalize(new KoreanCharSequence(hypothesis));
        int hash = baseHashSeed();
        // A decomposition of two or fewer characters keeps only baseHashSeed; one of length 5
        // hashes the range 3 to 5, its final two jamo.
        if (decomposed.length() > 2) {
            hash = hashSeed * hash + hashChars(hashSeed, decomposed.toCharArray(), decomposed.length() - 2, decomposed.length());
        }
        return hash;
    }
}
