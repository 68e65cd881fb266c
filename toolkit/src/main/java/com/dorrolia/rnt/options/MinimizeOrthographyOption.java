/*
 * Boolean option, false by default, kept in the bit valued 8 of a flags integer. setFlags sets or
 * clears only that bit, so true maps 0x1 to 0x9, and setValueFromFlags reads it back.
 */
package com.dorrolia.rnt.options;

public class MinimizeOrthographyOption extends Option<Boolean> {

    public MinimizeOrthographyOption(boolean value) {
        this.value = value;
    }

    public MinimizeOrthographyOption() {
        this.value = false;
    }

    @Override
    public int nativeOption() {
        return 8;
    }

    @Override
    public int setFlags(int flags) {
        if (value) {
            flags |= nativeOption();
        } else {
            flags &= ~nativeOption();
        }
        return flags;
    }

    @Override
    public void setValueFromFlags(int flags) {
        value = (flags & nativeOption()) != 0;
    }

}
