package com.dorrolia.rlp;

import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.NEConstants;

public final class RLPNENameMap {
    // Cannot be instantiated
    private RLPNENameMap() {
    }

    /**
     * Given an RLP net namespace NE type, return the corresponding string representation.
     *
     * @param v the internal, numeric NE type in the RLP net namespace
     * @return the string representation of the NE type
     */
    public static String toString(int v) {
        // NEConstants names take priority; the jni lookup is used only when NEConstants has no
        // name for v.
        String rv = NEConstants.toString(new Integer(v));
        if (rv == null) {
            rv = jni.get_net_string(v);
        }
        return rv;
    }

    /**
     * Given a string representation of an RLP net namespace NE type, return the corresponding integer representation. If
     * the input string is one of the {@code NEConstants} strings, use that; otherwise, fall back to the jni. If
     * everything fails, re-throw the exception from NEConstants.
     *
     * @param s the NE type string
     * @return the integer representation of the given NE type
     * @throws com.dorrolia.util.InvalidNamedEntityTypeNameException if the NE type string appears to be invalid
     */
    public static int parse(String s) throws InvalidNamedEntityTypeNameException {
        try {
            // The NEConstants value wins when both tables know the name.
            int i = NEConstants.parse(s);
            return i;
        } catch (InvalidNamedEntityTypeNameException e) {
            int i = jni.get_net_int(s);
            // jni returns 0 for an unknown name, so 0 is never a valid result here; the original
            // NEConstants exception is rethrown.
            if (i == 0) {
                throw e;
            }
            return i;
        }
    }

    /**
     * Given an RLP source namespace NE type, return the corresponding string representation.
     *
     * @param v the internal, numeric NE type in the RLP source namespace
     * @return the string representation of the NE type
     */
    public static String toSourceString(int v) {
        return jni.get_nes_string(v);
    }

    /**
     * Given a string type in a given language's source namespace, return the corresponding internal type ID.
     *
     * @param lp LP of desired language
     * @param s  the NE type string
     * @return the corresponding integer source NE type
     */
    public static int parseSource(int lp, String s) {
        return jni.get_nes_int(lp, s);
    }

}
