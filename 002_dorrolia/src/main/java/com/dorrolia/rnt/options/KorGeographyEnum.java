/*
 * Korean geography choices, each holding the bits it adds to a native flags integer.
 */
package com.dorrolia.rnt.options;

public enum KorGeographyEnum {
    DEFAULT(0),
    NORTHKOREAN(0),
    SOUTHKOREAN(1536);

    private int val;

    KorGeographyEnum(int bitmap) {
        this.val = bitmap;
    }

    int getBitmap() {
        return this.val;
    }


}
