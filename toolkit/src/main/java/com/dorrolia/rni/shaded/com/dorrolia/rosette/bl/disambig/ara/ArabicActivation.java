package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.ara;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.arabic.APOS;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationActivation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Class representing a particular feature activation for Arabic's OrigFeat style features.
 */
public class ArabicActivation implements DisambiguationActivation {
    private static final Logger LOG = LoggerFactory.getLogger(ArabicActivation.class.getName());
    /**
     * Static and shared by every instance, so turning tracing on affects all activations at once.
     */
    private static boolean tracit;

    /**
     * Exactly one of text and firstPos is set, depending on the constructor; hash reads firstPos
     * only when text is null.
     */
    ArabicFeatureComponent first, second;
    String text;
    APOS firstPos;
    APOS secondPos;
    OriginalArabicFeature feature;

    /**
     * The constructor for a POS x POS ArabicActivation.
     * @param first The first feature component.
     * @param second The second feature component.
     * @param firstPos The first APOS.
     * @param secondPos The second APOS.
     * @param feature The OriginalArabicFeature associated with the APOSs
     *   and the feature components, not the ArabicActivation per se.
     */
    public ArabicActivation(ArabicFeatureComponent first,
                            ArabicFeatureComponent second,
                            APOS firstPos,
                            APOS secondPos,
                            OriginalArabicFeature feature) {
        this.first = first;
        this.second = second;
        this.firstPos = firstPos;
        this.secondPos = secondPos;
        this.text = null;
        this.feature = feature;
    }

    /**
     * The constructor for a String x POS ArabicActivation.
     * @param first The first feature component.
     * @param second The second feature component.
     * @param text The String component.
     * @param secondPos The second APOS.
     * @param feature The OriginalArabicFeature associated with the APOS
     *   the String and the feature components, not the ArabicActivation per se.
     */
    public ArabicActivation(ArabicFeatureComponent first,
                            ArabicFeatureComponent second,
                            String text,
                            APOS secondPos,
                            OriginalArabicFeature feature) {
        this.first = first;
        this.second = second;
        this.firstPos = null;
        this.secondPos = secondPos;
        this.text = text;
        this.feature = feature;
    }

    @Override
    public int hash(int seed) {
        // Folds five values into a polynomial in seed, with int overflow wrapping: ((((base*s +
        // c1)*s + c2)*s + h3)*s + p2). The fold order matters, so swapping first and second gives
        // a different hash.
        int hash = feature.getBaseHashSeed();
        hash = seed * hash + first.getBasisHashCode();
        hash = seed * hash + second.getBasisHashCode();
        int hash3;
        // A POS x POS activation hashes the first APOS value, and a String x POS activation hashes
        // its text in the same slot.
        if (text == null) {
            hash3 = firstPos.getValue();
        } else {
            hash3 = OriginalArabicFeature.hashCharsExt(seed, text);
        }
        hash = seed * hash + hash3;
        hash = seed * hash + secondPos.getValue();

        // Checking isInfoEnabled as well as the flag skips the String.format cost when INFO is
        // off.
        if (tracit && LOG.isInfoEnabled()) {
            LOG.info(String.format("HASH AX %d seed %d fhc1 0x%03X hO1 0x%03X fhc2 0x%03X Pos2 0x%03X H=%d",
                    0, seed, first.getBasisHashCode(), hash3, second.getBasisHashCode(), secondPos.getValue(), hash));
        }
        return hash;
    }


    /**
     * Get the trace it.
     * @return The trace it.
     */
    public static boolean getTracit() {
        return tracit;
    }

    /**
     * Set the trace it.
     * @param b The trace it to set.
     */
    public static void setTracit(boolean b) {
        tracit = b;
    }

}
