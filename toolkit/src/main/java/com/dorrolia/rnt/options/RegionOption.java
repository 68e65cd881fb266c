/*
 * Holds a RegionEnum choice in the bit 0x400 of a flags integer. setFlags clears that bit and ORs
 * in the choice's bits, and setValueFromFlags maps the bit back to DEFAULT or NORTH. SOUTH writes
 * zero, so it reads back as DEFAULT.
 */
package com.dorrolia.rnt.options;

public class RegionOption extends Option<RegionEnum> {

    public RegionOption(RegionEnum value) {
        this.value = value;
    }

    public RegionOption() {
        this.value = RegionEnum.DEFAULT;
    }

    @Override
    public int nativeOption() {
        return value.getBitmap();
    }

    @Override
    public int setFlags(int flags) {
        int mask = 0x400;
        // ORing in every enum bitmap keeps the mask covering all region bits; with these values it
        // stays 0x400.
        for (RegionEnum region : RegionEnum.values()) {
            mask |= region.getBitmap();
        }
        flags &= ~mask;
        flags |= nativeOption();
        return flags;
    }

    @Override
    public void setValueFromFlags(int flags) {
        switch (flags & 0x400) {
        case 0:
            value = RegionEnum.DEFAULT;
            break;
        case 1024:
            value = RegionEnum.NORTH;
            break;
        case 64:
            value = RegionEnum.SOUTH;
            break;
        default:
        throw new IllegalArgumentException("Unhandled RegionEnum flag");

        }
    }

}
