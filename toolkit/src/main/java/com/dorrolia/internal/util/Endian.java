package com.dorrolia.internal.util;

import java.nio.ByteOrder;

/**
 * <p>
 * Determine the mnemonic for the native endian.
 *
 */
public final class Endian {
    /**
     * The private constructor stops instantiation; the class only offers static methods.
     */
    private Endian() {
    }

    /**
     * Obtains a {@link String} description for the
     * native byte order of the current host.
     * @return  "BE" if big-endian "LE" if little endian
     **/
    public static String getEndianString() {
        // Any order other than big-endian is reported as "LE".
        String endianMnemonic = "LE";  // anything other than big-endian is reported as little-endian
        ByteOrder bo = ByteOrder.nativeOrder();
        if (bo == ByteOrder.BIG_ENDIAN) {
            endianMnemonic = "BE";
        }
        return endianMnemonic;
    }
}
