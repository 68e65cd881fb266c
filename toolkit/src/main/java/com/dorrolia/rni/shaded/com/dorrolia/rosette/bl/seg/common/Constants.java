package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.seg.common;

public final class Constants {
    /**
     * This caps how long a word may grow by appending segments in BaseDecoder.decode.
     */
    public static final int LONGEST_WORD = 100;

    public static final int RESERVED_CODE_POINT_1 = 0xfff00;
    public static final int RESERVED_CODE_POINT_2 = 0xfff01;

    /**
     * These markers are in the BMP Private Use Area, so they cannot clash with ordinary text.
     */
    public static final char[] RESERVED_START = new char[] { 0xe111 };
    public static final char[] RESERVED_END = new char[] { 0xe222 };

    public static final String SPECIAL_NUMBER_WORD = new String(RESERVED_START) + "-number-" +
                                                     new String(RESERVED_END);

    public static final String SPECIAL_ADDRESS_WORD = new String(RESERVED_START) + "-address-" +
                                                      new String(RESERVED_END);

    /**
     * This is the two-char text of the decoder's start hypothesis, which is never reported as a
     * word.
     */
    public static final String SPECIAL_START_WORD = new String(RESERVED_START) +
                                                    new String(RESERVED_END);

    public static final int[] PRIMES = {26339969, 52679969, 105359939, 210719881, 421439783,
                                        842879579, 1685759167};

    /**
     * Part of speech for constituents that are not identified by the analyzer
     */
    public static final String NO_POS = "no-pos";

    /**
     * Constants used to validate the start of model files.
     * These depend on the endianness of the system that wrote them.
     */
    public static final int MODEL_HEADER_MAGIC_BE_1 = 0xfa11a1a3;
    /**
     * A header equal to an LE constant was written in the opposite byte order to the BE form. It
     * is the same value with its bytes reversed.
     */
    public static final int MODEL_HEADER_MAGIC_LE_1 = Integer.reverseBytes(MODEL_HEADER_MAGIC_BE_1);
    public static final int MODEL_HEADER_MAGIC_BE_2 = 0x000000001;
    public static final int MODEL_HEADER_MAGIC_LE_2 = Integer.reverseBytes(MODEL_HEADER_MAGIC_BE_2);

    private Constants() { }
}
