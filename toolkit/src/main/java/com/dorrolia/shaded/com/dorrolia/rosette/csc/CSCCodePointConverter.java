package com.dorrolia.shaded.com.dorrolia.rosette.csc;

/**
 * Converts text character by character through a code-point table.
 */
class CSCCodePointConverter {
    /** The code unit that the first table entry stands for. */
    private static final char TABLE_START = 0x4e00;

    /**
     * Entry k holds the replacement for code unit 0x4e00 + k; code units outside the table pass
     * through unchanged.
     */
    private final char[] table;

    CSCCodePointConverter(char[] table) {
        this.table = table;
    }

    /**
     * @return the converted text, always as long as the input
     */
    String translate(String input) {
        char[] result = input.toCharArray();
        for (int i = 0; i < result.length; i++) {
            int k = result[i] - TABLE_START;
            if (k >= 0 && k < table.length) {
                result[i] = table[k];
            }
        }
        return new String(result);
    }
}
