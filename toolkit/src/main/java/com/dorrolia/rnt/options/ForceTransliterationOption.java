/*
 * Boolean option, false by default, held in the bit valued 2048 (0x800) of a flags integer.
 * setFlags sets or clears only that bit, so true maps 0 to 0x800, and setValueFromFlags reads it
 * back.
 */
package com.dorrolia.rnt.options;

public class ForceTransliterationOption extends Option<Boolean> {

    public ForceTransliterationOption(boolean value) {
        this.value = value;
    }

    public ForceTransliterationOption() {
        this.value = false;
    }

    @Override
    public int nativeOption() {
        return 2048;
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
