package com.dorrolia.rnt.options;

/**
 * Specifies whether to perform transliteration generation, or speech sound matching, in a
 * mode which tends to favor speed or accuracy.
 *
 */
public enum TradeoffEnum {

    /**
     * Approximately balance between speed and accuracy.
     */
    NORMAL(0),

    /**
     * Favor speed over accuracy.
     */
    FAST(0x20),

    /**
     * Favor accuracy over speed.
     */
    CAREFUL(0x40),

    /**
     * Use the most accurate matching available.
     */
    PRECISE(0x60);

    /**
     * The values occupy bits 5 and 6 (mask 0x60). PRECISE equals FAST | CAREFUL, so decode by
     * masking and comparing for equality rather than by testing a single bit.
     */
    private int val;

    /**
     * Private enum constructor.
     * @param x the bitmap.
     */
    TradeoffEnum(int x) {
        this.val = x;
    }

    int getBitmap() {
        return val;
    }

}
