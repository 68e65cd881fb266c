/*
 * Tradeoff choices whose bits 32 and 64 combine into four values of one two-bit field.
 */
package com.dorrolia.rnt.options;

public enum TradeoffEnum {
    NORMAL(0),
    FAST(32),
    CAREFUL(64),
    PRECISE(96);

    private int val;

    TradeoffEnum(int bitmap) {
        this.val = bitmap;
    }

    int getBitmap() {
        return this.val;
    }
}
