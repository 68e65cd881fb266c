/*
 * Boolean option, false by default, stored as the bit valued 4096 of a native flags integer.
 * setFlags sets or clears only that bit, so false turns 0x1001 into 0x0001. setValueFromFlags
 * reads the bit back into the value.
 */
package com.dorrolia.rnt.options;

public class NoKanaPersonReadingsOption extends Option<Boolean> {

    public NoKanaPersonReadingsOption(boolean value) {
        this.value = value;
    }

    public NoKanaPersonReadingsOption() {
        this.value = false;
    }

    @Override
    public int nativeOption() {
        return 4096;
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
