/*
 * Boolean option, true by default, kept in the bit valued 8 of a flags integer. setFlags sets or
 * clears only that bit, and setValueFromFlags reports whether it is set.
 */
package com.dorrolia.rnt.options;

public class AlOption extends Option<Boolean> {

    public AlOption(boolean value) {
        this.value = value;
    }

    public AlOption() {
        this.value = true;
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
