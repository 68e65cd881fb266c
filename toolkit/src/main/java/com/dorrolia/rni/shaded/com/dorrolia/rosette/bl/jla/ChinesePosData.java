/*
 * Builds three two-way maps between ChineseLexcode constant values and their names when the class
 * loads, grouped by the POS_, TYPE_ and RANK_ prefixes. Static helpers then turn bitfields into
 * name lists and back through PosData. ChineseLexeme reads POS_STRINGS to report part-of-speech
 * names.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.shaded.com.google.common.collect.BiMap;
import com.dorrolia.shaded.com.google.common.collect.HashBiMap;

import java.lang.reflect.Field;
import java.util.List;

final class ChinesePosData {
    static final BiMap<Integer, String> POS_STRINGS = HashBiMap.create();
    static final BiMap<Integer, String> TYPE_STRINGS = HashBiMap.create();
    static final BiMap<Integer, String> RANK_STRINGS = HashBiMap.create();

    static {
        try {
            for (Field field : ChineseLexcode.class.getDeclaredFields()) {
                String fieldName = field.getName();
                // Every declared field is read before its prefix is checked, so each must be a
                // static field readable as an int.
                int val = field.getInt(null);
                if (fieldName.startsWith("POS_")) {
                    // The prefix is stripped, so POS_NT is stored as "NT". A repeated value
                    // replaces the earlier name.
                    POS_STRINGS.put(val, fieldName.substring(4));
                } else if (fieldName.startsWith("TYPE_")) {
                    TYPE_STRINGS.put(val, fieldName.substring(5));
                } else if (fieldName.startsWith("RANK_")) {
                    RANK_STRINGS.put(val, fieldName.substring(5));
                }
            }
        } catch (IllegalAccessException e) {
            // Wrapping the exception makes class initialization fail.
            throw new RuntimeException(e);
        }
    }

    private ChinesePosData() {
    }

    static List<String> posBitfieldToStrings(int posBitfield) {
        return PosData.bitfieldToStrings(posBitfield, Integer.MIN_VALUE, POS_STRINGS);
    }

    static int posStringsToBitfield(List<String> posStrings) {
        // The inverse view maps names back to values.
        return PosData.stringsToBitfield(posStrings, POS_STRINGS.inverse());
    }

    static List<String> typeBitfieldToStrings(int typeBitfield) {
        return PosData.bitfieldToStrings(typeBitfield, Integer.MIN_VALUE, TYPE_STRINGS);
    }

    static int typeStringsToBitfield(List<String> typeStrings) {
        return PosData.stringsToBitfield(typeStrings, TYPE_STRINGS.inverse());
    }

    static List<String> rankBitfieldToStrings(int rankBitfield) {
        return PosData.bitfieldToStrings(rankBitfield, 256, RANK_STRINGS);
    }

    static int rankStringsToBitfield(List<String> rankStrings) {
        return PosData.stringsToBitfield(rankStrings, RANK_STRINGS.inverse());
    }

}
