/*
 * Static helpers that turn a flag bitfield into a list of names and back, using one map per
 * direction.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.shaded.com.google.common.math.IntMath;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class PosData {
    private PosData() {
    }

    static List<String> bitfieldToStrings(int bitfield, int maxFlag, Map<Integer, String> flagToStringMap) {
        List<String> flagsAsStrings = new ArrayList<>();
        int numPlaces;
        if (maxFlag == Integer.MIN_VALUE) {
            // A maxFlag of 1 << 31 is negative, which IntMath.log2 rejects, so set the loop bound directly.
            numPlaces = Integer.SIZE - 1;
        } else {
            // log2 with RoundingMode.UNNECESSARY throws unless maxFlag is a positive power of two;
            // maxFlag 8 gives 3, so bits 0 to 2 are read but not bit 3.
            numPlaces = IntMath.log2(maxFlag, RoundingMode.UNNECESSARY);
        }
        for (int place = 0; place < numPlaces; place++) {
            int bitmask = 1 << place;
            String flagAsStr = flagToStringMap.get((bitfield & bitmask));
            if (flagAsStr != null) {
                flagsAsStrings.add(flagAsStr);
            }
        }
        return flagsAsStrings;
    }

    static int stringsToBitfield(List<String> flagsAsStrings, Map<String, Integer> stringToFlagMap) {
        int bitfield = 0;
        for (String flagAsString : flagsAsStrings) {
            // An unknown name gives null, and unboxing it throws NullPointerException; repeated
            // names set the same bit again.
            bitfield |= stringToFlagMap.get(flagAsString);
        }
        return bitfield;
    }
}
