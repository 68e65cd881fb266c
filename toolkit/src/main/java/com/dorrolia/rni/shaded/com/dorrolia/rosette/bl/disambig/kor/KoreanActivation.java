/*
 * Records one pair of Korean feature values together with the two components that produced them,
 * and turns such a pair into an int hash for model lookup. The constructor and the Object-based
 * static hash split each value into a String or an int using the component's isString flag. Both
 * then reach the String/int overload, which does the arithmetic. For the same inputs, the instance
 * hash and the static Object path end with the same fields, so a stored activation hashes exactly
 * as the raw values would. A static trace flag is shared by every instance and turns on per-hash
 * logging.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.kor;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationActivation;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig.DisambiguationFeature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KoreanActivation implements DisambiguationActivation {
    private static final Logger LOG = LoggerFactory.getLogger(KoreanActivation.class.getName());
    /**
     * Process-wide switch read by every hash call and changed only through setTracit.
     */
    private static boolean tracit = false;

    KoreanFeatureComponent component1;
    KoreanFeatureComponent component2;
    String stringValue1;
    String stringValue2;
    int intValue1;
    int intValue2;
    final KoreanFeature<?> feature;

    /**
     * Each value must match its component's kind: a String when isString() is true, otherwise an
     * Integer. Anything else fails the cast with ClassCastException, and a null for an int
     * component fails on unboxing.
     */
    public KoreanActivation(KoreanFeatureComponent component1, KoreanFeatureComponent component2,
                            Object value1, Object value2, KoreanFeature<?> feature) {
        this.component1 = component1;
        this.component2 = component2;
        if (component1.isString()) {
            this.intValue1 = 0;
            this.stringValue1 = (String)value1;
        } else {
            this.intValue1 = (int) value1;
            this.stringValue1 = null;
        }
        if (component2.isString()) {
            this.intValue2 = 0;
            this.stringValue2 = (String)value2;
        } else if (value1 instanceof Integer) {
            this.intValue2 = (int)value2;
            this.stringValue2 = null;
        }
        this.feature = feature;
    }


    @Override
    public int hash(int seed) {
        return hash(component1, component2,
                    stringValue1, stringValue2, intValue1, intValue2,
                    this.feature,
                    seed);
    }


    public static int hash(KoreanFeatureComponent component1, KoreanFeatureComponent component2,
                           Object value1, Object value2, KoreanFeature<?> feature,
                           int seed) {
        int intValue1;
        String stringValue1;
        if (component1.isString()) {
            intValue1 = 0;
            stringValue1 = (String)value1;
        } else {
            intValue1 = (int) value1;
            stringValue1 = null;
        }
        String stringValue2;
        int intValue2;
        if (component2.isString()) {
            intValue2 = 0;
            stringValue2 = (String)value2;
        } else if (value1 instanceof Integer) {
            intValue2 = (int)value2;
            stringValue2 = null;
        } else {
            intValue2 = 0;
            stringValue2 = null;
        }
        return hash(component1, component2,
                    stringValue1, stringValue2, intValue1, intValue2,
                    feature, seed
        );
    }

    /**
     * Polynomial hash in int arithmetic, which wraps silently on overflow. It starts from the
     * feature's base seed, then folds in each component's basis code and each value hash by H =
     * seed * H + part, so swapping the two components changes H for a nonzero seed. With seed 0,
     * every earlier term is multiplied away and only the second value's hash remains. For example,
     * two TAG components with int values 5 and 7 go 2048, 2048, 5, 7, giving H = 7.
     */
    public static int hash(KoreanFeatureComponent component1, KoreanFeatureComponent component2,
                           String stringValue1, String stringValue2, int intValue1, int intValue2,
                           KoreanFeature<?> feature,
                           int seed) {
        int H = feature.getBaseHashSeed();
        H = seed * H + component1.getBasisHashCode();
        H = seed * H + component2.getBasisHashCode();
        int hash4;
        int hashO1;
        // A null string means the value came from an int component, so the int itself is the hash
        // part.
        if (stringValue1 == null) {
            hashO1 = intValue1;
        } else {
            hashO1 = DisambiguationFeature.hashCharsExt(seed, stringValue1);
        }
        H = seed * H + hashO1;
        if (stringValue2 == null) {
            hash4 = intValue2;
        } else {
            hash4 = DisambiguationFeature.hashCharsExt(seed, stringValue2);
        }
        H = seed * H + hash4;

        // The flag is checked first so that the formatting is skipped unless tracing is on and
        // INFO logging is enabled.
        if (tracit && LOG.isInfoEnabled()) {
            String dbg = String.format(
                    "HASH AX %d seed %d fhc1 0x%03X hO1 0x%03X fhc2 0x%03X hash4 0x%03X H=%d",
                    0, seed,
                    component1.getBasisHashCode(),
                    hashO1,
                    component2.getBasisHashCode(),
                    hash4,
                    H
            );
            LOG.info(dbg);
        }
        return H;
    }

    public static void setTracit(boolean atracit) {
        tracit = atracit;
    }

    public static boolean getTracit() {
        return tracit;
    }
}
