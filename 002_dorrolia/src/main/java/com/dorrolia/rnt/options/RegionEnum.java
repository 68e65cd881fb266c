/*
 * Region choices with their flag bits; DEFAULT and SOUTH both contribute zero.
 */
package com.dorrolia.rnt.options;

public enum RegionEnum {
    DEFAULT(0),
    NORTH(1024),
    SOUTH(0);

    private int val;

    RegionEnum(int bitmap) {
        this.val = bitmap;
    }

    int getBitmap() {
        return this.val;
    }


}
