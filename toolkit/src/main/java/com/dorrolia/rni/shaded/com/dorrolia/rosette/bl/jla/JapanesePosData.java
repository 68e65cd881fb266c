/*
 * Builds two-way maps, once at class load, between each JapaneseLexcode bit and its field name
 * without the family prefix, one map per family. It exposes conversions between bitfields and
 * lists of names, which delegate to PosData with the matching map and MAX bound.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.jla;

import com.dorrolia.shaded.com.google.common.collect.BiMap;
import com.dorrolia.shaded.com.google.common.collect.HashBiMap;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Maps the bit constants of {@link JapaneseLexcode} to and from their names.
 */
final class JapanesePosData {
    private JapanesePosData() { }

    /**
     * Keyed by bit value; each family's MAX field is put in too, under the name MAX.
     */
    private static final BiMap<Integer, String> POS_STRINGS = HashBiMap.create();
    private static final BiMap<Integer, String> SUBPOS_STRINGS = HashBiMap.create();
    private static final BiMap<Integer, String> CONJUG_STRINGS = HashBiMap.create();
    private static final BiMap<Integer, String> FLAGS_STRINGS = HashBiMap.create();

    static {
        // Built from the JapaneseLexcode fields, so there is
        // no manually-entered data that could get out of sync with them.
        try {
            // getInt(null) needs every declared field to be a static int: an instance field or a
            // field of another type throws an unchecked exception that is not caught below and
            // fails class initialization. The substring lengths equal the prefix lengths, so
            // e_POS_AA becomes AA. Two fields of one family with the same value would leave only
            // one name, since put replaces the value of an existing key.
            for (Field field : JapaneseLexcode.class.getDeclaredFields()) {
                String fieldName = field.getName();
                int val = field.getInt(null);
                if (fieldName.startsWith("e_POS_")) {
                    POS_STRINGS.put(val, fieldName.substring(6));
                } else if (fieldName.startsWith("e_SUBPOS_")) {
                    SUBPOS_STRINGS.put(val, fieldName.substring(9));
                } else if (fieldName.startsWith("e_CONJUG_")) {
                    CONJUG_STRINGS.put(val, fieldName.substring(9));
                } else if (fieldName.startsWith("e_FLAGS_")) {
                    FLAGS_STRINGS.put(val, fieldName.substring(8));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static List<String> posBitfieldToStrings(int posBitfield) {
        return PosData.bitfieldToStrings(posBitfield, JapaneseLexcode.e_POS_MAX, POS_STRINGS);
    }

    static int posStringsToBitfield(List<String> posStrings) {
        // inverse() gives the name-to-bit view of the same map, so both directions stay
        // consistent.
        return PosData.stringsToBitfield(posStrings, POS_STRINGS.inverse());
    }

    static List<String> subposBitfieldToStrings(int subposBitfield) {
        return PosData.bitfieldToStrings(subposBitfield, JapaneseLexcode.e_SUBPOS_MAX, SUBPOS_STRINGS);
    }

    static int subposStringsToBitfield(List<String> subposStrings) {
        return PosData.stringsToBitfield(subposStrings, SUBPOS_STRINGS.inverse());
    }

    static List<String> conjugBitfieldToStrings(int conjugBitfield) {
        return PosData.bitfieldToStrings(conjugBitfield, JapaneseLexcode.e_CONJUG_MAX, CONJUG_STRINGS);
    }

    static int conjugStringsToBitfield(List<String> conjugStrings) {
        return PosData.stringsToBitfield(conjugStrings, CONJUG_STRINGS.inverse());
    }

    static List<String> flagsBitfieldToStrings(int flagsBitfield) {
        return PosData.bitfieldToStrings(flagsBitfield, JapaneseLexcode.e_FLAGS_MAX, FLAGS_STRINGS);
    }

    static int flagsStringsToBitfield(List<String> flagsStrings) {
        return PosData.stringsToBitfield(flagsStrings, FLAGS_STRINGS.inverse());
    }
}
