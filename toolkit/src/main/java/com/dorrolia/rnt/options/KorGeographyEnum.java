package com.dorrolia.rnt.options;

/**
 * Specifies whether to use a North Korean or South Korean name transliterator.
 *
 */
public enum KorGeographyEnum {

    /**
     * Default behavior.
     */
    DEFAULT(0),

    /**
     * Use a North Korean name transliterator.
     */
    NORTHKOREAN(0),

    /**
     * Use a South Korean name transliterator.
     */
    SOUTHKOREAN(3 << 9);

    /**
     * DEFAULT and NORTHKOREAN both map to 0, so flags cannot tell them apart. SOUTHKOREAN is 0x600
     * (bits 9 and 10), and bit 10 is also RegionEnum.NORTH's bit.
     */
    private int val;

    /**
     * Private enum constructor.
     * @param bitmap the bitmap.
     */
    private KorGeographyEnum(int bitmap) {
        this.val = bitmap;
    }

    int getBitmap() {
        return val;
    }

}
