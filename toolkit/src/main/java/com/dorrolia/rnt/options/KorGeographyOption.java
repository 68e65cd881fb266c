/*
 * Holds a Korean geography choice and writes it into the two-bit field 0x600 of a flags integer.
 * setFlags clears that field, then ORs in the chosen value's bits, so SOUTHKOREAN turns 0x1 into
 * 0x601. setValueFromFlags reads the field back.
 */
package com.dorrolia.rnt.options;

public class KorGeographyOption extends Option<KorGeographyEnum> {

    public KorGeographyOption(KorGeographyEnum value) {
        this.value = value;
    }

    public KorGeographyOption() {
        this.value = KorGeographyEnum.DEFAULT;
    }

    @Override
    public int nativeOption() {
        return value.getBitmap();
    }

    @Override
    public int setFlags(int flags) {
        int mask = 0x600;
        flags &= ~mask;
        flags |= nativeOption();
        return flags;
    }

    @Override
    public void setValueFromFlags(int flags) {
        switch (flags & 0x600) {
        case 0:
            value = KorGeographyEnum.DEFAULT;
            break;
        case 1536:
            value = KorGeographyEnum.SOUTHKOREAN;
            break;
            // NORTHKOREAN shares the DEFAULT bitmap
        default:
        // A field of 0x200 or 0x400 on its own matches no choice and is rejected here.
        throw new IllegalArgumentException("Unhandled KorGeographyEnum flag");

        }
    }

}
