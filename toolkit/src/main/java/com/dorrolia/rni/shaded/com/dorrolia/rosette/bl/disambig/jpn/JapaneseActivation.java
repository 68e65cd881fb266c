/*
 * Holds one pairing of two feature components and their string values under a feature, and turns
 * it into an integer hash for a given seed. The hash folds in a fixed order the feature's base
 * seed, both component codes and both string hashes, so swapping the components or the strings
 * changes the result. A static trace flag, shared by every instance, turns on logging of each
 * hash.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.jpn;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationActivation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JapaneseActivation implements DisambiguationActivation {

    private static final Logger LOG = LoggerFactory.getLogger(JapaneseActivation.class.getName());

    JapaneseFeatureComponent f1;
    JapaneseFeatureComponent f2;
    String s1;
    String s2;

    /**
     * Static, so one setTracit call switches tracing for every activation at once.
     */
    private static boolean tracit;
    JapaneseFeature feature;
    public static void setTracit(boolean atracit) {
        tracit = atracit;
    }

    public JapaneseActivation(
            JapaneseFeatureComponent f1,
            JapaneseFeatureComponent f2,
            String s1,
            String s2,
            JapaneseFeature feature) {
        this.f1 = f1;
        this.f2 = f2;
        this.s1 = s1;
        this.s2 = s2;
        this.feature = feature;

    }


    @Override
    public int hash(int seed) {
        int h = feature.getBaseHashSeed();
        // Polynomial fold: each step multiplies by the seed and adds the next part, and int
        // overflow wraps silently. With a base seed of 1 and a seed of 2, STEM's basis code 2048
        // gives 2 * 1 + 2048 = 2050 here.
        h = seed * h + f1.getBasisHashCode();
        h = seed * h + f2.getBasisHashCode();
        // A null string adds 0, but the multiplication still happens, so the later parts keep
        // their positions in the fold.
        int hCode1=0;
        if (s1 != null) {
            hCode1 = JapaneseFeature.hashCharsExt(seed, s1);
        }
        h = seed * h + hCode1;
        int hCode2 = 0;
        if (s2 != null) {
            hCode2 = JapaneseFeature.hashCharsExt(seed, s2);
        }
        h = seed * h + hCode2;

        if (tracit && LOG.isInfoEnabled()) {
            LOG.info(String.format("HASH AX %d seed %d fhc1 0x%03X hO1 0x%03X fhc2 0x%03X s2 %s H=%d", 0, seed, f1.getBasisHashCode(), hCode1, f2.getBasisHashCode(), s2, h));
        }

        return h;
    }


    public static boolean getTracit() {
        return tracit;
    }
  
}
