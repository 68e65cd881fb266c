package com.dorrolia.rnt.options;

/**
 * Specifies whether to perform Northern or Southern name transliteration.
 *
 */
public enum RegionEnum {

    /**
     * DEFAULT and SOUTH are both 0, so only NORTH sets a bit (bit 10, 0x400), and flags cannot
     * tell DEFAULT from SOUTH.
     */
    DEFAULT(0),

    NORTH(1 << 10),

    SOUTH(0);

    private int val;

    /**
     * Private enum constructor.
     * @param x the bitmap.
     */
    private RegionEnum(int x) {
        this.val = x;
    }

    int getBitmap() {
        return val;
    }

}
