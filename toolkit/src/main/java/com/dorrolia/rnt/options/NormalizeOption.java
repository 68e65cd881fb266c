/*
 * Boolean option, true by default, stored as the bit valued 4 of a flags integer. setFlags sets or
 * clears that bit alone, so false maps 0x7 to 0x3. setValueFromFlags restores the value from the
 * bit.
 */
package com.dorrolia.rnt.options;

/** Enables the "Normalize" option.
 *
 */
public class NormalizeOption extends Option<Boolean> {


    public NormalizeOption(boolean value) {
        this.value = value;
    }

    public NormalizeOption() {
        this.value = true;
    }

    @Override
    public int nativeOption() {
        return 4;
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
